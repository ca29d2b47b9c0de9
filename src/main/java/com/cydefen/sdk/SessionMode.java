package com.cydefen.sdk;

/**
 * How a request's Response is delivered: to its Callback, or to the caller waiting in a *Sync call.
 */
public enum SessionMode {
    AsyncMode,
    BlockingMode
}
