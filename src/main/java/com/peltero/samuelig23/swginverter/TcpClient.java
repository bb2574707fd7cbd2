package com.peltero.samuelig23.swginverter;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * TCP link to the inverter's Wi-Fi module. run() blocks on the caller's thread: it connects, hands
 * every line the inverter sends to the listener, and returns when stopClient() is called, the
 * inverter closes the link or the connection fails.
 */
public class TcpClient {

    /** The inverter's Wi-Fi module; the system properties swg.host and swg.port override them. */
    public static final String SERVER_IP = "192.168.4.1";
    public static final int SERVER_PORT = 8080;

    public interface OnMessageReceived {
        void messageReceived(String message);
    }

    private final OnMessageReceived mMessageListener;
    private volatile boolean mRun = true;
    private volatile Socket mSocket;
    private volatile PrintWriter mBufferOut;
    // One writer thread, in order, that ends after a second without work.
    private final ThreadPoolExecutor mSender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    public TcpClient(OnMessageReceived listener) {
        mMessageListener = listener;
    }

    /** Sends the message as given, off the caller's thread; dropped while not connected. */
    public void sendMessage(final String message) {
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                PrintWriter out = mBufferOut;
                if (out != null) {
                    out.print(message);
                    out.flush();
                }
            }
        });
    }

    /** Makes run() return at once, connected or not. */
    public void stopClient() {
        mRun = false;
        close(mSocket);
    }

    public void run() {
        Socket socket = new Socket();
        mSocket = socket;
        try {
            if (!mRun) {
                return;
            }
            String host = System.getProperty("swg.host", SERVER_IP);
            int port = Integer.getInteger("swg.port", SERVER_PORT);
            socket.connect(new InetSocketAddress(host, port));
            mBufferOut = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while (mRun && (line = in.readLine()) != null) {
                mMessageListener.messageReceived(line);
            }
        } catch (IOException e) {
            if (mRun) {
                Log.e("TCP", "link to the inverter failed", e);
            }
        } finally {
            mBufferOut = null;
            close(socket);
        }
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("TCP", "close", e);
            }
        }
    }
}
