/*
 * Runs a login exchange on its own thread as soon as it is constructed, then reports the outcome
 * to the caller's Handler. run sends info, id and pw as UTF strings followed by the int version,
 * then reads a reply word, and for a member reply reads three more strings. whatResult maps the
 * reply to message what 1 or 2, while any exception, including the ten-second read timeout, yields
 * what 3.
 */
package com.hs.pcphonebuy3.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class LoginThread implements Runnable
{
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private Handler handler;
    private String info, id, pw, join, end;
    /**
     * Sent as the final int of the request, and always zero here.
     */
    private int version = 0; 

    public LoginThread(Handler handler, String info, String id, String pw)
    {
        this.handler = handler;
        this.info = info;
        this.id = id;
        this.pw = pw;
        // The thread starts inside the constructor, so callers never call start themselves.
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run()
    {
        try
        {
            socket = new Socket(ConstantInfo.IP, ConstantInfo.socket_login);
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());

            out.writeUTF(info);
            out.flush();
            out.writeUTF(id);
            out.flush();
            out.writeUTF(pw);
            out.flush();
            out.writeInt(version);
            out.flush();
            
            String result = in.readUTF();
            Log.v("buy", result);
            if (result.equals("member"))
            {
                join = in.readUTF();
                end = in.readUTF();
                // a third value follows and is discarded
                in.readUTF();
            }
            socket.close();
            whatResult(result);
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
            Message message = handler.obtainMessage(3);
            handler.sendMessage(message);
        }
    }
    
    private void whatResult(String result)
    { 
        // Replies other than member or notmember send no message at all.
        if (result.equals("member"))
        {
            Message message = handler.obtainMessage(1);
            handler.sendMessage(message);
        }
        else if (result.equals("notmember"))
        {
            Message message = handler.obtainMessage(2);
            handler.sendMessage(message);
        }
    }
}
