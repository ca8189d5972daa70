/*
 * Opens the TCP socket that StreamUnit then reads and writes. It reports state 3 when connected,
 * state 0 on destroy and event 3 for received bytes.
 */
package com.example.hoinprinterlib.module.WifiUnit;

import com.example.hoinprinterlib.module.PrinterCallback;
import com.example.hoinprinterlib.module.StreamUnit;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A network printer: TCP to the host given to connect, port 9100.
 */
public class WifiUnit extends StreamUnit {

    private static final int PORT = 9100;
    private static final int CONNECT_TIMEOUT = 5000;

    public WifiUnit(PrinterCallback printerCallback) {
        super(printerCallback, 3, 0, 3);
    }

    @Override
    protected Closeable open(Object params) throws IOException {
        Socket socket = new Socket();
        // A host that does not accept within five seconds throws here, and connect reports error
        // 1002 because no connection is current.
        socket.connect(new InetSocketAddress((String) params, PORT), CONNECT_TIMEOUT);
        mInput = socket.getInputStream();
        mOutput = socket.getOutputStream();
        return socket;
    }
}
