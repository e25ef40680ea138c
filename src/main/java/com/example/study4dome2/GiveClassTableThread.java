/*
 * Sends one timetable cell click to the server on a background thread and reports the outcome to a
 * MyGridViewClickListener.MyHandler. The cell index within the current 42-cell period page is
 * turned into an absolute location and put in a JSON body with the account and title. The body is
 * wrapped in two copies of the add-timetable marker and written as one line over a new socket. The
 * one-line reply is stripped of its markers and compared with the generic success and fail codes.
 */
package com.example.study4dome2;

import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

class GiveClassTableThread extends Thread//本线程用于在服务器内更新课表数据
{
    //需要：参数：该点击标记课位置，课标题，课程时间段
    int position;
    MyGridViewClickListener.MyHandler myHandler;
    String title;
    String account;
    String time;
    public GiveClassTableThread(int position, String title,String account,String time, MyGridViewClickListener.MyHandler myHandler) {
        this.position = position;
        this.title = title;
        this.account = account;
        this.time = time;
        this.myHandler = myHandler;
    }

    @Override
    public void run()
    {
        //试图连接服务器
        Socket socket=new Socket();
        InetSocketAddress isa=new InetSocketAddress(ForInet.usedip,ForInet.port);
        try {
            socket.connect(isa,ForInet.delayMilli);
            //IO流
            PrintStream ps=new PrintStream(socket.getOutputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            //用账号、时间段换算后的位置和标题组装请求：
            JSONObject object=new JSONObject();
            object.put("account",account);
            // Each period holds 42 cells, so afternoon cells start at 42 and evening cells at 84;
            // for example, cell 5 clicked in the afternoon is sent as location 47. Any other time
            // string leaves the index unchanged.
            if (time.equals("morning")){
                this.position+=0;
            }else if (time.equals("afternoon")){
                this.position+=42;
            }else if (time.equals("evening")){
                this.position+=42*2;
            }
            object.put("location",position);
            object.put("title",title);
            //向服务器发送课表entrity点击情况
            String mes=ForInet.addclasstableProtocol+object+ForInet.addclasstableProtocol;
            ps.println(mes);

            // A closed connection gives null here, which getRealMsg turns into EOFException; that
            // and any JSON error land in the catch below, so no message reaches the handler.
            String result=ForInet.getRealMsg(br.readLine());

            Message message=new Message();

            message.what=1;
            if (result.equals(ForInet.success)){    //修改成功
                message.obj="修改成功";
               Log.d("GiveClassTable:","修改成功！");
            }else if (result.equals(ForInet.fail)){
                message.obj="修改失败，请重试！";
                Log.d("GiveClassTable:","修改失败！");
            }
            myHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
