/*
 * Holds one item id and its value and builds a new JSON object with the keys ItemId and Value on
 * each call. If a put throws, the error is logged and the object is returned as far as it got.
 */
package com.cydefen.sdk;

import android.util.Log;

import org.json.JSONObject;

public class Possession {
	private final static String TAG = "tango.sdk.Session";

	private String m_itemId;
	private String m_value;

	/**
	 * @param itemId  the item id
	 * @param value  the value of the item
	 */
	public Possession(String itemId, String value) {
		m_itemId = itemId;
		m_value = value;
	}

	public JSONObject getJSONObject() {
	     JSONObject jsonObject = new JSONObject();
	     try {
			jsonObject.put("ItemId", m_itemId);
			jsonObject.put("Value", m_value);
	     } catch (Exception e) {
	    	 Log.e(TAG, "Wrong json object from possession");
	     }
	     return jsonObject;
	}
}
