package com.cydefen.sdk;

/**
 * Receives the Session's event notifications, on the main thread.
 */
public interface EventHandler {
    public void handleEvent(Event event);
}
