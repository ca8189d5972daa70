/*
 * Base transport whose connect, send and destroy hooks do nothing. getState builds a status query
 * and routes it through the overridable sendData.
 */
package com.example.hoinprinterlib.module;

public class PrinterModule {


    public void connect(Object params) {

    }

    public void sendData(byte[] data) {

    }

    public void sendMessage(String msg, String code) {

    }

    public void destroy() {

    }


    public void getState(byte command) {
        sendData(new byte[]{0x10, 0x04, command});
    }



}
