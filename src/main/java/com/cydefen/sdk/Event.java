package com.cydefen.sdk;

/**
 * An event notification from the native layer.
 */
public class Event {
    public int eventCode;

    public Event(int eventCode) {
        this.eventCode = eventCode;
    }
}
