package com.prisatro.ipc;

import com.cydefen.sdk.Event;
import com.cydefen.sdk.Response;

/**
 * What the native layer reaches in the Java session: answers, events, and bringing the app back.
 */
public interface TaskStateController {
    public void bringToForeground();

    public void postSessionUpdate(Response response);

    public void processEventNotification(Event event);
}
