package com.cydefen.sdk;

/**
 * How the server rolls up the raw values of a metric.
 */
public enum RollUpCode {
    MIN(0),
    MAX(1),
    SUM(2),
    LAST(3),
    COUNT(4);

    private final int m_value;

    private RollUpCode(int value) {
        m_value = value;
    }

    public int getValue() {
        return m_value;
    }
}
