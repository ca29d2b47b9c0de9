/*
 * Creates one SessionImpl on the first call and returns that same instance afterwards, under the
 * class lock.
 */
package com.cydefen.sdk;

/**
 * Gives the process-wide Session.
 */
public class SessionFactory {
    private static Session s_session;

    public static synchronized Session getSession() {
        if (s_session == null) {
            s_session = new SessionImpl();
        }
        return s_session;
    }
}
