/*
 * Receives a unit's numeric states, error codes and events; StreamUnit posts each one on the main
 * looper.
 */
package com.example.hoinprinterlib.module;

public interface PrinterCallback {

    void onState(int state);

    void onError(int errorcode);

    void onEvent(PrinterEvent event);
}
