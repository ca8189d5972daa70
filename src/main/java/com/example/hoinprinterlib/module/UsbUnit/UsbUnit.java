/*
 * Implements the printer transport over USB. connect scans a fixed table of vendor and product IDs
 * for the first attached match, and asks for permission if it is not yet held. Once permission is
 * held, it posts a message that marks the unit connected and starts a receive thread. Outgoing
 * bytes and text pass to UsbController only while a permitted device exists and the connected flag
 * is set. The handler reports state changes and forwards received data to the callback; destroy
 * stops the thread and closes the controller.
 */
package com.example.hoinprinterlib.module.UsbUnit;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.hoinprinterlib.module.PrinterCallback;
import com.example.hoinprinterlib.module.PrinterEvent;
import com.example.hoinprinterlib.module.PrinterModule;
import com.example.hoinprinterlib.utils.DebugLog;
import com.hoin.usbsdk.UsbController;

public class UsbUnit extends PrinterModule {

    private UsbController mUsbCtrl = null;
    private UsbDevice mDevice = null;
    private boolean mConnected = false;
    private PrinterCallback mCallback;
    private Context mContext;
    private RevMsgThread mRevThread;
    /**
     * Vendor ID and product ID pairs, one row per supported device, rebuilt on each connect.
     */
    private int[][] deviceInfo;


    public UsbUnit(Context context, PrinterCallback printerCallback) {
        mContext = context;
        mCallback = printerCallback;

    }

    @Override
    public void connect(Object params) {
        super.connect(params);
        // Any earlier controller is closed so that only one stays open; the new one reports back
        // through mHandler.
        if (mUsbCtrl != null) {
            mUsbCtrl.close();
        }
        mUsbCtrl = new UsbController(mContext, mHandler);
        /*设置可连接的USB设备的VID和PID信息*/
        deviceInfo = new int[5][2];
        deviceInfo[0][0] = 0x456;
        deviceInfo[0][1] = 0x808;

        deviceInfo[1][0] = 0x1CB0;
        deviceInfo[1][1] = 3;

        deviceInfo[2][0] = 0x0483;
        deviceInfo[2][1] = 0x5740;

        deviceInfo[3][0] = 0x0493;
        deviceInfo[3][1] = 0x8760;

        deviceInfo[4][0] = 0x0471;
        deviceInfo[4][1] = 0x55;

        /*如果已经连接上设备，再次连接打印机时需要强制断开连接再重连*/
        if (mConnected && mRevThread != null) {
            // Clearing the flag stops the receive loop at its next check, and the interrupt ends
            // it if it is sleeping.
            mConnected = false;
            mRevThread.interrupt();
            mRevThread = null;
        }

        // Rows are tried in order and the first attached device wins; if none is attached, mDevice
        // ends null.
        for (int i = 0; i < deviceInfo.length; i++) {

            mDevice = mUsbCtrl.getDev(deviceInfo[i][0], deviceInfo[i][1]);
            if (mDevice != null) {
                break;
            }

        }

        if (mDevice != null) {
            if (!mUsbCtrl.isHasPermission(mDevice)) {
                // Only a request is made here, and mConnected stays false. Sends therefore report
                // error 1009 until message 0 reaches the handler.
                mUsbCtrl.getPermission(mDevice);
            } else {
                DebugLog.LogD("obtaining USB device access permissions success");
                mHandler.obtainMessage(0).sendToTarget();
            }
        } else {
            if (mCallback == null) {
                return;
            }
            mCallback.onError(1006);
        }
    }

    @Override
    public void sendData(byte[] data) {
        super.sendData(data);
        // With no device or no permission the data is dropped without any callback; with
        // permission but no connection, error 1009 is reported.
        if (checkUsbPermission()) {
            if (!mConnected) {
                mCallback.onError(1009);
                return;
            }
            mUsbCtrl.sendByte(data, mDevice);
        }

    }

    @Override
    public void sendMessage(String msg, String code) {
        super.sendMessage(msg, code);
        if (checkUsbPermission()) {
            if (!mConnected) {
                mCallback.onError(1009);
                return;
            }
            mUsbCtrl.sendMsg(msg, code, mDevice);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        mConnected = false;
        if (mRevThread != null) {
            mRevThread.interrupt();
            mRevThread = null;
        }

        if (mUsbCtrl != null) {
            mUsbCtrl.close();
        }
        mUsbCtrl = null;
        mDevice = null;

        // State 7 is reported on every destroy, even when nothing was connected.
        mCallback.onState(7);
    }

    /**
     * 检车是否有USB访问权限
     *
     * @return
     */
    private boolean checkUsbPermission() {
        return mDevice != null && mUsbCtrl.isHasPermission(mDevice);
    }

    /**
     * Bound to the Looper of the thread that creates the UsbUnit, so that thread must have one.
     * Messages posted by the receive thread are handled there. Everything is ignored while there
     * is no callback.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            if (mCallback == null) {
                return;
            }
            switch (msg.what) {
                case 0:// 开启接收数据线程
                    mCallback.onState(6);
                    mConnected = true;
                    mRevThread = new RevMsgThread();
                    mRevThread.start();
                    break;
                case 1:
                    // The reference is dropped, and the loop itself ends once it sees mConnected
                    // false.
                    mCallback.onState(7);
                    mConnected = false;
                    mRevThread = null;
                    break;
                case 100:
                    // Received bytes are passed on as event 4, with the byte array as the payload.
                    mCallback.onEvent(new PrinterEvent(4, msg.obj));
                    break;
            }
        }
    };

    class RevMsgThread extends Thread {
        public void run() {
            try {
                // Polls every 20 ms while connected. A read is forwarded only if it has more than
                // one byte and its first byte is not 0x00.
                while (mConnected) {
                    byte[] revData = mUsbCtrl.revByte(mDevice);
                    if (revData != null && revData.length > 0 && revData[0] != 0x00) {
                        if (revData.length > 1) {
                            Message.obtain(mHandler, 100, revData).sendToTarget();
                        }
                    }
                    Thread.sleep(20);
                }
            } catch (InterruptedException er) {
                er.printStackTrace();
            }
        }
    }




}
