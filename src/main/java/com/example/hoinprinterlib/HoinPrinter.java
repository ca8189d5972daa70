/*
 * Gives apps one entry point for driving a receipt printer over Bluetooth, Wi-Fi or USB. A single
 * shared instance holds the current transport module, which swichMode picks by mode. Every print
 * call turns its arguments into raw command bytes or encoded text and hands them to that module's
 * sendData or sendMessage. Paper width is kept separately (58 mm by default, or 80 mm) and only
 * changes how images are scaled and encoded. Callers choose a mode, connect with the address that
 * mode expects, then issue print calls.
 */
package com.example.hoinprinterlib;

import am.util.printer.PrinterWriter;
import am.util.printer.PrinterWriter58mm;
import am.util.printer.PrinterWriter80mm;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.example.hoinprinterlib.module.BleUnit.BleUnit;
import com.example.hoinprinterlib.module.PrinterCallback;
import com.example.hoinprinterlib.module.PrinterModule;
import com.example.hoinprinterlib.module.UsbUnit.UsbUnit;
import com.example.hoinprinterlib.module.WifiUnit.WifiUnit;
import com.example.hoinprinterlib.utils.DebugLog;
import com.example.hoinprinterlib.utils.LibUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;

/**
 * 打印机外部接口
 *
 */
public class HoinPrinter {

    private PrinterCallback mCallback;
    private PrinterModule mPrinterModule;
    private Context mContext;
    private int mMode;
    /**
     * True selects 58 mm paper with a 384-dot image width; false selects 80 mm with 576 dots. Only
     * printImage reads it.
     */
    private boolean mType58 = true;

    /**
     * Shared object built by the first getInstance call and reused by every later one.
     */
    private static HoinPrinter instance = null;

    /**
     * 静态工厂方法
     * @return
     */
    public static HoinPrinter getInstance(Context context, int mode, PrinterCallback callback) {
        if (instance == null) {
            instance = new HoinPrinter(context, mode, callback);
        } else {
            // Later calls keep the same object but take the new mode, context and callback, which
            // destroys the previous module.
            instance.swichMode(context, mode, callback);
        }
        return instance;
    }

    private HoinPrinter(Context context, int mode, PrinterCallback callback) {
        swichMode(context, mode, callback);
    }

    /**
     * 开启蓝牙设备(使用蓝牙模式)
     */
    public void openBt() {
        // Bluetooth only: the module is cast to BleUnit, so calling this or the next three methods
        // in Wi-Fi or USB mode throws ClassCastException.
        if(mPrinterModule != null) {
            ((BleUnit)mPrinterModule).openBt();
        }
    }

    /**
     * 开启蓝牙搜索(使用蓝牙模式)
     */
    public void startBtDiscovery() {
        if(mPrinterModule != null) {
            ((BleUnit)mPrinterModule).startDiscovery();
        }
    }

    /**
     * 关闭蓝牙搜索(使用蓝牙模式)
     */
    public void stopBtDiscovery() {
        if(mPrinterModule != null) {
            ((BleUnit)mPrinterModule).cancleDiscovery();
        }
    }

    /**
     * 获取历史连接过的蓝牙设备(使用蓝牙模式)
     * @return
     */
    public Set<BluetoothDevice> getPairedDevice() {
        if(mPrinterModule != null) {
            return ((BleUnit)mPrinterModule).getPairedDevice();
        }
        // Null when no module exists, for example after swichMode with a mode other than 0, 1 or
        // 2.
        return null;
    }




    /**
     * 连接
     * @param params 参数依模式而定  1(Bluetooth)：macAddress(String) 0(Wifi)：ipAddress(String) 2(UsbPort)：return
     */
    public void connect(Object params) {
        if(mPrinterModule != null) {
            mPrinterModule.connect(params);
        }
    }

    /**
     * 切换模式
     * @param context
     * @param mode 1(Bluetooth) 0(Wifi) 2(UsbPort)
     * @param callback
     */
    public void swichMode(Context context, int mode, PrinterCallback callback) {
        this.mCallback = callback;
        this.mMode = mode;
        this.mContext = context;
        // The old module is destroyed before it is replaced so that its connection is released. An
        // unrecognised mode leaves mPrinterModule null.
        if(mPrinterModule != null) {
            mPrinterModule.destroy();
            mPrinterModule = null;

        }


        if (mode == 1) {
            mPrinterModule = new BleUnit(context, callback);
        } else if (mode == 0) {
            mPrinterModule = new WifiUnit(callback);
        } else if (mode == 2) {
            mPrinterModule = new UsbUnit(context, callback);
        }
    }

    /**
     * 切换纸张类型
     * @param type true 58mm false 80mm
     */
    public void switchType(boolean type) {
        this.mType58 = type;
    }

    /**
     * 释放打印机蓝牙端口，需要重新连接
     */
    public void destroy() {
        if(mPrinterModule != null) {
            mPrinterModule.destroy();
            // Clearing the field first keeps swichMode from destroying the same module twice.
            // swichMode then builds a fresh, unconnected module of the same mode, so the instance
            // stays usable after a new connect.
            mPrinterModule = null;
            swichMode(mContext, mMode, mCallback);
        }
    }

    /**
     * 设置居中或非居中
     * @param flag true 居中 false 非居中
     */
    public void setCenter(boolean flag) {
        if(mPrinterModule == null) {
            return;
        }
        mPrinterModule.sendData(new byte[]{0x1b, 0x61, (byte) (flag ? 1 : 0)});
    }

    /**
     * 打印文本
     * @param text
     * @param isDoubleHeight
     * @param isDoubleWidth
     * @param isBold
     * @param isCenter
     */
    public void printText(String text, boolean isDoubleHeight, boolean isDoubleWidth, boolean isBold, boolean isCenter) {
        if(mPrinterModule == null) {
            return;
        }
        // Example: bold plus double width gives 0x08 | 0x20 = 0x28 as the mode byte.
        byte[] printMode = {0x1b, 0x21, getFontCode(isDoubleHeight, isDoubleWidth, isBold)};
        byte[] align = {0x1b, 0x61, (byte) (isCenter ? 1 : 0)};
        // Alignment and print mode are sent before the text so that both apply to it; the text
        // goes out encoded as GBK.
        mPrinterModule.sendData(align);
        mPrinterModule.sendData(printMode);
        mPrinterModule.sendMessage(text, "GBK");
    }

    /**
     * 获取纸张类型
     * @return
     */
    public boolean getType58() {
        return mType58;
    }

    /**
     * 打印图片
     * @param imgPath TFCard下的图片路径
     * @param center
     */
    public void printImage(String imgPath, boolean center) {
        if(TextUtils.isEmpty(imgPath)) {
            DebugLog.LogD("imgpath is empty.");
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        if(bitmap == null) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int maxImgSize = mType58 ? 384 : 576;

        if(width > maxImgSize) {
            // Example: a 768×400 bitmap on 58 mm paper has a ratio of 768/384 = 2, so it is
            // resized to 384×200. Images no wider than the limit keep their size.
            float scaledHeight = (float)height / ((float)width / maxImgSize);
            bitmap = LibUtil.setImgSize(bitmap, maxImgSize, (int)scaledHeight, width, height);
        }
        try {
            PrinterWriter printerWriter;
            // The writer is sized to the same dot width used for scaling above.
            if(mType58)
                printerWriter = new PrinterWriter58mm(384, 384);
            else
                printerWriter = new PrinterWriter80mm(576, 576);
            if(center)
                printerWriter.setAlignCenter();
            ArrayList<byte[]> datas = printerWriter.getImageByte(bitmap);
            byte[] dataAndClose = printerWriter.getDataAndClose();

            // A null close block is reported to the callback as error 1010, and nothing is sent.
            if(dataAndClose == null) {
                if(mCallback != null) {
                    mCallback.onError(1010);
                }
                return;
            }
            try {
                datas.add(printerWriter.getDataAndClose());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if(datas == null) {
                DebugLog.LogD("imgpath is empty, datas is null, maybe is TFCard");
                return;
            }
            // Chunks go out in list order, so the image bytes precede the appended close block.
            for(byte[] data : datas) {
                mPrinterModule.sendData(data);
            }
            // Because all flags are false, this also resets alignment to left and the font mode to
            // 0 for whatever prints next.
            printText(".\r\n", false,false,false,false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 打印二维码
     *
     * @param alignMode        对齐方式 0左对齐 1对齐方式 2右对齐
     * @param charSize         二维码块大小 3~8
     * @param QRCodeInfo:      二维码信息
     */
    public void printQRCode(int alignMode, int charSize, String QRCodeInfo) {
        try {
            byte[] codeBytes = QRCodeInfo.getBytes("GBK");
            byte[] qrCommand = {0x1b, 0x5a, 0x00, 0x00, 0x00, 0x00, 0x00};

            qrCommand[3] = (byte) alignMode;

            // 二维码块大小，超出范围时使用默认值
            if (charSize > 8 || charSize < 3)
                charSize = 6;
            qrCommand[4] = (byte) charSize;

            // 二维码数据长度(低位, 高位)
            qrCommand[5] = (byte) (codeBytes.length % 256);
            qrCommand[6] = (byte) (codeBytes.length / 256);

            // The header goes first, then the raw data whose length it announces.
            mPrinterModule.sendData(qrCommand);
            mPrinterModule.sendData(codeBytes);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }

    public void printBarCode() {
        // Sends a fixed barcode whose data is the digits 1 to 6, ended by a 0x00 byte; no argument
        // changes it.
        mPrinterModule.sendData(new byte[]{0x1d, 0x6b, 0x04, '1', '2', '3', '4', '5', '6', 0x00});
    }

    public void openBox() {
        mPrinterModule.sendData(new byte[]{0x1b, 0x70, 0x00, 0x3c, (byte) 0xff});
    }

    public void testCutting() {
        mPrinterModule.sendData(new byte[]{0x1d, 0x56, 0x42, 0x00});
    }

    public void getState(byte state) {
        // PrinterModule.getState wraps the byte in a three-byte status query and sends it through
        // the current module's sendData.
        mPrinterModule.getState(state);
    }


    /**
     * 获取字体标识码
     * @param isDoubleHeight
     * @param isDoubleWidth
     * @param isBold
     * @return
     */
    private byte getFontCode(boolean isDoubleHeight, boolean isDoubleWidth, boolean isBold) {
        // Each flag ORs in its own bit (bold 0x08, double height 0x10, double width 0x20), so all
        // three give 0x38 and none gives 0x00.
        int fontCode = 0x00;
        fontCode = isBold ? (fontCode | 0x08) : fontCode;
        fontCode = isDoubleHeight ? (fontCode | 0x10) : fontCode;
        fontCode = isDoubleWidth ? (fontCode | 0x20) : fontCode;
        return (byte) fontCode;
    }

}
