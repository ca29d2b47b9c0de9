/*
 * Lists the two target platforms, each with the fixed int that getValue returns.
 */
package com.cydefen.sdk;

/**
 * The platforms a message targets.
 */
public enum Platform {
    ANDROID(0),
    IOS(1);

    private final int m_value;

    private Platform(int value) {
        m_value = value;
    }

    public int getValue() {
        return m_value;
    }
}
