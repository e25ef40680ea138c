/*
 * Asks the server for an account's month report on a background thread and posts the parsed JSON
 * reply to a Handler. run opens a socket with ForInet's address, port and connect timeout, and
 * sends one line holding only the account wrapped in the report marker. It reads one reply line,
 * unwraps it with ForInet.getRealMsg and parses it into a JSONObject. The object goes to the
 * handler as obj with what 2, and the socket is closed in finally on every path.
 */
package com.example.study4dome2.Thread;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.ForInet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class GetMonthReportThread extends Thread{
    private String account;
    private Handler handler;
    public GetMonthReportThread(String account,Handler handler){
        this.account=account;
        this.handler=handler;
    }
    @Override
    public void run() {
        Socket socket=new Socket();
        InetSocketAddress isa=new InetSocketAddress(ForInet.usedip, ForInet.port);
        BufferedReader br;
        try {
            socket.connect(isa, ForInet.delayMilli);
            PrintStream ps=new PrintStream(socket.getOutputStream());
            br=new BufferedReader(new InputStreamReader(socket.getInputStream()));
            ps.println(ForInet.getMonthReportProtocol+account+ForInet.getMonthReportProtocol);
            JSONObject inobject=JSONObject.parseObject(ForInet.getRealMsg(br.readLine()));

            Message message=new Message();
            message.what=2;
            message.obj=inobject;
            // sendMessage queues the message, so the handler processes the JSONObject on its own
            // looper thread, not on this worker.
            handler.sendMessage(message);
        } catch (IOException e) {
            // If an IOException occurs, it is only printed and no message is sent.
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
