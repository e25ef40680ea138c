/*
 * Fetches one account's profile on its own thread: it connects to ForInet's address within
 * ForInet.delayMilli, sends the account between two copies of ForInet.requestInfoProtocol, parses
 * the single reply line, unframed by ForInet.getRealMsg, as a fastjson JSONObject, and posts the
 * result to the caller's Handler.
 */
package com.example.study4dome2.utils;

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

//请求用户的基本信息：昵称、性别、诞辰、简介、StudyID
public class RequestInfoThread extends Thread {
    private String account;
    private Handler handler;

    public RequestInfoThread(String account, Handler handler) {
        this.account = account;
        this.handler = handler;
    }

    @Override
    public void run() {
        Socket socket = new Socket();
        InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
        Message message = new Message();
        try {
            socket.connect(isa, ForInet.delayMilli);
            PrintStream ps = new PrintStream(socket.getOutputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            ps.println(ForInet.requestInfoProtocol + account + ForInet.requestInfoProtocol);
            // what 4 carries the parsed object in obj; what 3 in the catch marks a connect or read
            // failure and leaves obj null.
            message.what = 4;
            message.obj = JSONObject.parseObject(ForInet.getRealMsg(br.readLine()));
        } catch (IOException e) {
            e.printStackTrace();
            message.what = 3;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sent only after the socket is closed; the Handler delivers it on its own looper, not on
        // this thread.
        handler.sendMessage(message);
    }
}
