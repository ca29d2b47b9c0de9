package com.cydefen.sdk;

/**
 * The kind of a transition URL. getValue() is the position, as HandleUrlResult reads values()[n].
 */
public enum HandleUrlResultType {
    HANDLE_URL_RESULT_ERROR,
    HANDLE_URL_RESULT_SUCCESS;

    public int getValue() {
        return ordinal();
    }
}
