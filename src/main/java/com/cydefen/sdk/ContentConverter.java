package com.cydefen.sdk;

import java.util.HashMap;

public interface ContentConverter {
	//Tango SDK will pass these tags to the converter when processConvert is called
    public static final String CONTENT_URL = "me.tango.sdk.content.url";
    public static final String CONTENT_THUMBNAIL_URL = "me.tango.sdk.content.thumbnail.url";
    public static final String CONTENT_MIME_TYPE = "me.tango.sdk.content.mime";
    public static final String CONTENT_THUMBNAIL_MIME_TYPE = "me.tango.sdk.content.thumbnail.mime";

    /**
     * Implement this function to convert the url of the content reference provided by Tango Share 
     * to a url that can be handled by the target platform.  The implementation of this function
     * will depend on the target platform's server.
     */
    public HashMap<Platform,MessagingAction> processConvert (HashMap<String,String>params);
}
