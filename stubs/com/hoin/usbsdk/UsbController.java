/*
 * Finds a USB device by vendor and product id and asks for permission through a broadcast whose
 * answer reaches the caller's Handler. The first send or read that opens the device claims an
 * interface and keeps its connection, endpoints and one read request until close releases them.
 * sendMsg encodes the text and sends it through sendByte.
 */
package com.hoin.usbsdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the printer maker's USB library (com.hoin.usbsdk.UsbController), which no registry
 * serves: the members UsbUnit calls, over android.hardware.usb.UsbManager. The printer is the
 * first interface of the device with a bulk OUT endpoint; its bulk IN endpoint, if any, is read.
 */
public class UsbController {

    private static final String ACTION_USB_PERMISSION = "com.hoin.usbsdk.USB_PERMISSION";

    private final Context mContext;
    private final Handler mHandler;
    private final UsbManager mUsbManager;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mOut, mIn;
    private UsbRequest mRequest;

    /** Hands the answer to a permission request to the Handler: what 0 granted, what 1 refused. */
    private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mContext.unregisterReceiver(this);
            mHandler.sendEmptyMessage(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ? 0 : 1);
        }
    };

    public UsbController(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public UsbDevice getDev(int vid, int pid) {
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (device.getVendorId() == vid && device.getProductId() == pid) {
                return device;
            }
        }
        return null;
    }

    public boolean isHasPermission(UsbDevice device) {
        return mUsbManager.hasPermission(device);
    }

    public void getPermission(UsbDevice device) {
        mContext.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    public void sendByte(byte[] data, UsbDevice device) {
        UsbDeviceConnection connection = open(device);
        if (connection != null) {
            connection.bulkTransfer(mOut, data, data.length, 3000);
        }
    }

    public void sendMsg(String msg, String charset, UsbDevice device) {
        try {
            sendByte(msg.getBytes(charset), device);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits for one packet from the printer: a buffer of the endpoint's packet size, zero where
     * nothing came; null when the device can't be read.
     */
    public byte[] revByte(UsbDevice device) {
        UsbDeviceConnection connection = open(device);
        UsbRequest request;
        synchronized (this) {
            if (connection == null || mIn == null) {
                return null;
            }
            if (mRequest == null) {
                mRequest = new UsbRequest();
                mRequest.initialize(connection, mIn);
            }
            request = mRequest;
        }
        ByteBuffer buffer = ByteBuffer.allocate(mIn.getMaxPacketSize());
        if (!request.queue(buffer) || connection.requestWait() != request) {
            return null;
        }
        return buffer.array();
    }

    public synchronized void close() {
        if (mRequest != null) {
            mRequest.close();
            mRequest = null;
        }
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
    }

    private synchronized UsbDeviceConnection open(UsbDevice device) {
        if (mConnection != null) {
            return mConnection;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint out = null, in = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        out = endpoint;
                    } else {
                        in = endpoint;
                    }
                }
            }
            if (out != null) {
                UsbDeviceConnection connection = mUsbManager.openDevice(device);
                if (connection == null || !connection.claimInterface(usbInterface, true)) {
                    return null;
                }
                mConnection = connection;
                mInterface = usbInterface;
                mOut = out;
                mIn = in;
                return connection;
            }
        }
        return null;
    }
}
