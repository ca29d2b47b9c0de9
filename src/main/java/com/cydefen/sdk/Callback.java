package com.cydefen.sdk;

/**
 * Receives the Response of an asynchronous Session request, on the main thread.
 */
public interface Callback {
    public void process(Response response);
}
