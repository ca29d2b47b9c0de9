package com.cydefen.sdk;

/**
 * Error codes of a Response. 0 is success and 1 means the request is still pending, so neither is
 * listed here.
 */
public enum ErrorCode {
    TANGO_SDK_NOT_AUTHENTICATED(2),
    TANGO_SDK_TANGO_APP_NOT_INSTALLED(3),
    TANGO_SDK_TANGO_APP_NO_SDK_SUPPORT(4),
    TANGO_SDK_IPC_SEND_FAILED(5),
    TANGO_SDK_INVALID_ARGUMENT(6),
    TANGO_SDK_PURCHASE_NOT_VALID(7),
    TANGO_SDK_WRAPPER_INVALID_JSON(8),
    TANGO_SDK_SYNC_TIMEOUT(9);

    private final int m_value;

    private ErrorCode(int value) {
        m_value = value;
    }

    public int getValue() {
        return m_value;
    }
}
