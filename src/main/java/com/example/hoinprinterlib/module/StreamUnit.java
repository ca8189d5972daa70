package com.example.hoinprinterlib.module;

import android.os.Handler;
import android.os.Looper;

import com.example.hoinprinterlib.utils.DebugLog;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * What WifiUnit and BleUnit share: a stream connection that is opened and written on one worker
 * thread and read on another, with every callback delivered on the main looper.
 */
public abstract class StreamUnit extends PrinterModule {

    protected final PrinterCallback mCallback;
    private final int mConnectedState, mDisconnectedState, mReceivedEvent;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** One thread at most, ending when idle, so a destroyed unit still takes sends (and answers 1009). */
    private final ExecutorService mWorker = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private Closeable mConnection;
    /** Set by open together with the connection it returns. */
    protected volatile InputStream mInput;
    protected volatile OutputStream mOutput;

    protected StreamUnit(PrinterCallback callback, int connectedState, int disconnectedState, int receivedEvent) {
        mCallback = callback;
        mConnectedState = connectedState;
        mDisconnectedState = disconnectedState;
        mReceivedEvent = receivedEvent;
    }

    /**
     * Opens the connection to params (blocking), sets mInput and mOutput and returns it.
     */
    protected abstract Closeable open(Object params) throws IOException;

    @Override
    public void connect(final Object params) {
        mWorker.execute(() -> {
            close();
            Closeable connection;
            InputStream input;
            try {
                synchronized (this) {
                    mConnection = connection = open(params);
                    input = mInput;
                }
            } catch (IOException | RuntimeException e) {
                DebugLog.LogD("connect failed, " + e);
                lost(null);
                return;
            }
            mMainHandler.post(() -> mCallback.onState(mConnectedState));
            new Thread(() -> read(connection, input)).start();
        });
    }

    @Override
    public void sendData(final byte[] data) {
        mWorker.execute(() -> {
            OutputStream output = mOutput;
            if (output == null) {
                mMainHandler.post(() -> mCallback.onError(1009));
                return;
            }
            try {
                output.write(data);
                output.flush();
            } catch (IOException e) {
                DebugLog.LogD("send failed, " + e);
                lost(mConnection);
            }
        });
    }

    @Override
    public void sendMessage(String msg, String code) {
        try {
            sendData(msg.getBytes(code));
        } catch (UnsupportedEncodingException e) {
            DebugLog.LogD("unknown charset " + code);
        }
    }

    @Override
    public void destroy() {
        mWorker.execute(this::close);
        mMainHandler.post(() -> mCallback.onState(mDisconnectedState));
    }

    private void read(Closeable connection, InputStream input) {
        byte[] buffer = new byte[1024];
        try {
            int length;
            while ((length = input.read(buffer)) > 0) {
                byte[] data = Arrays.copyOf(buffer, length);
                mMainHandler.post(() -> mCallback.onEvent(new PrinterEvent(mReceivedEvent, data)));
            }
        } catch (IOException e) {
            DebugLog.LogD("read stopped, " + e);
        }
        lost(connection);
    }

    /**
     * A connection that failed or ended while it was still the current one is reported as 1002.
     */
    private synchronized void lost(Closeable connection) {
        if (connection == mConnection) {
            close();
            mMainHandler.post(() -> mCallback.onError(1002));
        }
    }

    private synchronized void close() {
        mInput = null;
        mOutput = null;
        if (mConnection != null) {
            try {
                mConnection.close();
            } catch (IOException e) {
                DebugLog.LogD("close failed, " + e);
            }
            mConnection = null;
        }
    }
}
