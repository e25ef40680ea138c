/*
 * Puts an account's portrait at localpath/touxiang/<account>.jpg on a background thread. The
 * constructor builds and creates that directory before run. In run, a null picturepath means the
 * picture is downloaded from the server over a socket. Otherwise the file at picturepath is copied
 * there. The outcome is reported only through log lines and printed stack traces.
 */
package com.example.study4dome2.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;

import com.example.study4dome2.ForInet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LoadPicture extends Thread {
    private String account;
    private String picturepath;
    private Activity activity;
    private ImageView portrait;
    private String localpath;

    public LoadPicture(String account, String picturepath, String localpath) {
        this.account = account;
        this.picturepath = picturepath;
        // Every path used by run is built from this subdirectory.
        this.localpath=localpath+"/touxiang";
        Log.d("地址",this.localpath);
        File file=new File(this.localpath);
        if(!file.exists()){
            // The result of mkdirs is not checked. If the directory is still missing, opening the
            // output file in run throws FileNotFoundException, which is caught there as an
            // IOException.
            file.mkdirs();
        }
    }

    @Override
    public void run() {
        if(picturepath==null){
            //从服务器下载
            Socket socket=new Socket();
            InetSocketAddress isa=new InetSocketAddress(ForInet.usedip, ForInet.port);
            PrintStream ps=null;
            BufferedInputStream inputStream=null;
            BufferedOutputStream outputStream = null;
            try {
                socket.connect(isa, ForInet.delayMilli);
                ps=new PrintStream(socket.getOutputStream());
                // After this request line, the server's reply is read as the raw bytes of the
                // image.
                ps.println(ForInet.portraitInputProtocol+account+ForInet.portraitInputProtocol);

                //用于接收文件
                inputStream=new BufferedInputStream(socket.getInputStream());
                // The target file is named after the account, so a new download or copy overwrites
                // the earlier picture; a download goes to a .part file first and replaces the
                // picture only once it has all arrived.
                outputStream=new BufferedOutputStream(new FileOutputStream(localpath+"/"+account+".jpg.part"));
                int hasRead;
                byte[] buffer=new byte[1024];
                int length=0;
                // The stream carries no length, so reading goes on until read returns -1 when the
                // server closes its side; the byte total is only logged.
                while((hasRead=inputStream.read(buffer))!=-1){
                    length+=hasRead;
                    outputStream.write(buffer,0,hasRead);
                }
                Log.d("图片下载完毕：大小",""+length);
                outputStream.flush();
                // The stream is closed before the rename, so all buffered bytes are written to the
                // part file first.
                outputStream.close();
                new File(localpath+"/"+account+".jpg.part").renameTo(new File(localpath+"/"+account+".jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                // Each resource is null-checked because an exception can arise before it was
                // opened, for example when connect times out.
                if(ps!=null){
                    ps.close();
                }
                try {
                    if(inputStream!=null){
                        inputStream.close();
                    }
                    if(outputStream!=null){
                        outputStream.close();
                    }
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }else{
            //从本地图片
            try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(picturepath));
                 BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(localpath+"/" + account + ".jpg"))) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                int length=0;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    length+=bytesRead;
                }
                Log.d("完成复制，大小",length+"");
                outputStream.flush();
            } catch (FileNotFoundException e) {
                // This is thrown when picturepath cannot be opened or the target cannot be
                // created; nothing is copied in that case.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
