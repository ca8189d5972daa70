/*
 * Pairs an integer event code with an arbitrary payload for PrinterCallback.onEvent; toString
 * prints both, separated by a space.
 */
package com.example.hoinprinterlib.module;

public class PrinterEvent {

    public int event;

    public Object object;

    public PrinterEvent(int event, Object object) {
        this.event = event;
        this.object = object;
    }


    @Override
    public String toString() {
        return event + " " + object;

    }
}
