/*
 * Sends a purchase record to the server on a background thread started by the constructor and
 * reports back through a Handler. run writes id and info as UTF strings, reads one UTF reply, and
 * passes it to sendResult. Any exception, including the ten-second timeout, reports failure
 * instead. Success posts what 1 with a Bundle, and failure posts what 2 with no data.
 */
package com.hs.pcphonebuy3.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class SendPurchaseThread implements Runnable
{
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private Handler handler = null;
    private String id;
    private String info = "";

    public SendPurchaseThread(Handler handler, String id, String info)
    {
        this.handler = handler;
        this.id = id;
        this.info = info;
        Thread thread = new Thread(this);
        thread.start();
    }
    
    @Override
    public void run()
    {
        try
        {
            socket = new Socket(ConstantInfo.IP, ConstantInfo.socket_sendPurchase);
            socket.setSoTimeout(10000);
            
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            
            out.writeUTF(id);
            out.flush();
            out.writeUTF(info);
            out.flush();

            String end = in.readUTF();
            socket.close();
            sendResult(true, end);
        }
        catch (Exception e)
        {
            try
            {
                if (socket != null)
                    socket.close();
            }
            catch (Exception e2)
            {
            }
           sendResult(false, "");
        }
    }
    
    private void sendResult(boolean sent, String end)
    {
        if (sent)
        {
            // The Bundle id is the first comma-separated field of info, not the id field: for info
            // "a,b" it is "a", and info with no comma yields the whole string.
            String client_id = info.split(",")[0];
            Message message = handler.obtainMessage(1);
            Bundle bundle = new Bundle();
            bundle.putString("id", client_id);
            bundle.putString("end", end); 
            message.setData(bundle);
            handler.sendMessage(message);
        }
        else
        {
            Message message = handler.obtainMessage(2);
            handler.sendMessage(message);
        }
    }
}
