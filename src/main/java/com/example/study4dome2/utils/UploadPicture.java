/*
 * Uploads a local picture file to a server in the background and reports progress to the given
 * handler. run opens a socket and sends a text header with the account and file size. It then
 * sends the account again with writeUTF, followed by the raw file bytes. The handler receives the
 * running byte total after each chunk.
 */
package com.example.study4dome2.utils;

import android.os.Message;
import android.util.Log;

import com.example.study4dome2.EditUserInfo;
import com.example.study4dome2.ForInet;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class UploadPicture extends Thread{
    private String account;
    private String picturePath;
    private EditUserInfo.MyHandler handler;
    public UploadPicture(String account,String picturePath,EditUserInfo.MyHandler handler){
        this.account=account;
        this.picturePath=picturePath;
        this.handler=handler;
        Log.d("本机图片地址",picturePath);
    }

    public void run(){
        Socket socket = new Socket();
        InetSocketAddress isa=new InetSocketAddress(ForInet.usedip, ForInet.port);
        DataOutputStream dout = null;
        BufferedInputStream in = null;
        try {
            // The connect waits at most ForInet.delayMilli milliseconds; a timeout or any later
            // failure ends up in the catch below, which only prints it.
            socket.connect(isa,ForInet.delayMilli);
            File file=new File(picturePath);
            int filesize=(int)file.length();
            PrintStream ps=new PrintStream(socket.getOutputStream());
            // The header line and the data stream below share one socket output stream, so this
            // header reaches the server before the payload bytes.
            ps.println(ForInet.portraitOutputProtocol+account+ForInet.interProtocol+filesize+ForInet.portraitOutputProtocol);
            in=new BufferedInputStream(new FileInputStream(picturePath));
            dout=new DataOutputStream(socket.getOutputStream());
            // writeUTF sends a two-byte length and then the account, ahead of the raw bytes.
            dout.writeUTF(account);
            byte[] by=new byte[1024];
            int j=0,sum=0;
            while((j=in.read(by))!=-1){
                Thread.sleep(100);
                dout.write(by,0,j);
                sum+=j;
                Log.d("上传进度",""+(j));
                Message message = new Message();
                message.what=EditUserInfo.UPLOADPROGRESS;
                // arg1 carries the cumulative total, not the chunk size; reads of 1024, 1024 and
                // 452 bytes give 1024, 2048 and 2500.
                message.arg1=sum;
                handler.sendMessage(message);
            }
            Log.d("完成上传，大小",""+sum);
            Thread.sleep(2000);
            dout.flush();
        } catch(Exception e) {
            e.printStackTrace();
        }finally {
            // Each close has its own try, so a failure closing one stream still lets the others
            // close.
            try {if (dout != null) dout.close(); } catch (IOException e) {e.printStackTrace();}
            try {if (in != null) in.close(); } catch (IOException e) {e.printStackTrace();}
            try {socket.close(); } catch (IOException e) {e.printStackTrace();}
        }
    }
}
