/*
 * Drives the default Bluetooth adapter: it turns the adapter on, runs discovery, and lists bonded
 * devices. Discovery results reach the callback through a receiver that is registered on first
 * use. Connecting runs open on StreamUnit's worker thread, which opens an RFCOMM socket and hands
 * its streams to StreamUnit for reading and writing. destroy unregisters the receiver before
 * StreamUnit closes the connection.
 */
package com.example.hoinprinterlib.module.BleUnit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.example.hoinprinterlib.module.PrinterCallback;
import com.example.hoinprinterlib.module.PrinterEvent;
import com.example.hoinprinterlib.module.StreamUnit;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * A Bluetooth printer: RFCOMM (serial port profile) to the MAC address given to connect.
 */
public class BleUnit extends StreamUnit {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context mContext;
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private boolean mReceiverRegistered = false;

    /** Each device that discovery finds is handed on as event 1. */
    private final BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCallback.onEvent(new PrinterEvent(1, intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)));
        }
    };

    public BleUnit(Context context, PrinterCallback printerCallback) {
        // Connected state 4, disconnected state 5, which destroy posts, and event 5 for bytes the
        // printer sends back.
        super(printerCallback, 4, 5, 5);
        mContext = context;
    }

    public void openBt() {
        if (!mAdapter.isEnabled()) {
            mAdapter.enable();
        }
    }

    public void startDiscovery() {
        // The flag keeps repeated discoveries from registering the receiver twice, and it tells
        // destroy whether there is one to unregister.
        if (!mReceiverRegistered) {
            mContext.registerReceiver(mFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            mReceiverRegistered = true;
        }
        // Cancelling first restarts a discovery that is already running.
        mAdapter.cancelDiscovery();
        mAdapter.startDiscovery();
    }

    public void cancleDiscovery() {
        mAdapter.cancelDiscovery();
    }

    public Set<BluetoothDevice> getPairedDevice() {
        return mAdapter.getBondedDevices();
    }

    @Override
    protected Closeable open(Object params) throws IOException {
        mAdapter.cancelDiscovery();
        // params must be a MAC address String. A malformed one makes getRemoteDevice throw
        // IllegalArgumentException, which connect catches and reports as a lost connection.
        BluetoothSocket socket = mAdapter.getRemoteDevice((String) params).createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
        mInput = socket.getInputStream();
        mOutput = socket.getOutputStream();
        return socket;
    }

    @Override
    public void destroy() {
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mFoundReceiver);
            mReceiverRegistered = false;
        }
        super.destroy();
    }
}
