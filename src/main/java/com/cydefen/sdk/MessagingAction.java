package com.cydefen.sdk;

/**
 * What the recipients on one Platform get: an action URL and its MIME type.
 */
public class MessagingAction {
    private String m_actionUrl;
    private String m_mimeType;

    public MessagingAction(String actionUrl, String mimeType) {
        m_actionUrl = actionUrl;
        m_mimeType = mimeType;
    }

    public String getActionUrl() {
        return m_actionUrl;
    }

    public String getMimeType() {
        return m_mimeType;
    }
}
