/*
 * Fetches one month's analysis data for an account from the server on a background thread and
 * hands the parsed JSON to a Handler. run connects a socket to ForInet.usedip and ForInet.port,
 * using ForInet.delayMilli as the connect timeout. It writes one request line, reads one reply
 * line, strips it with ForInet.getRealMsg and parses the result as a JSONObject. The object is
 * sent as a message with what 2, and the socket is closed in finally whether or not the exchange
 * succeeded.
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

public class GetAnalyseMonthDataThread extends Thread{
    private String account;
    private String yearmonth;
    private Handler handler;
    public GetAnalyseMonthDataThread(String account,String yearmonth,Handler handler){
        this.account=account;
        this.yearmonth=yearmonth;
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
            // The account and year-month are wrapped in the same protocol marker, with
            // interProtocol between the two fields; println ends the request with a line break.
            ps.println(ForInet.getAnalyseMonthDataProtocol+account+ForInet.interProtocol+yearmonth+ForInet.getAnalyseMonthDataProtocol);
            JSONObject inobject=JSONObject.parseObject(ForInet.getRealMsg(br.readLine()));

            // This step is reached only if connect, write and readLine raised no IOException;
            // otherwise nothing is posted to the handler.
            Message message=new Message();
            message.what=2;
            message.obj=inobject;
            handler.sendMessage(message);
        } catch (IOException e) {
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
