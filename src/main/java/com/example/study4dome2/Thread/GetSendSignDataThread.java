/*
 * Fetches the honour-board data in one socket request with an empty body, just the marker written
 * twice. After the socket is closed, the handler gets what 2 with the parsed JSONObject, or what 3
 * when connecting, writing or reading throws an IOException.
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

//获取光荣榜：年度、月度之星和佩戴勋章的用户
public class GetSendSignDataThread extends Thread {
    private Handler handler;

    public GetSendSignDataThread(Handler handler) {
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
            ps.println(ForInet.getSendSignDataProtocol + ForInet.getSendSignDataProtocol);
            message.what = 2;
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
        handler.sendMessage(message);
    }
}
