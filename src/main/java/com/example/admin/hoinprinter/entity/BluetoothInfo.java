/*
 * Holds a Bluetooth device's name and MAC address; toString joins them with one space, as in
 * "Printer 00:11:22:33:44:55".
 */
package com.example.admin.hoinprinter.entity;

public class BluetoothInfo {

    private String mName;
    private String mMac;

    public BluetoothInfo(String name, String mac) {
        mName = name;
        mMac = mac;
    }

    public String getName() {
        return mName;
    }

    public String getMac() {
        return mMac;
    }

    @Override
    public String toString() {
        return mName + " " + mMac;
    }
}
