package com.cydefen.sdk;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Metrics {
	private final static String TAG = "tango.sdk.Session";
	
	private String m_metricId;
	private String m_value;
	private Set<RollUpCode> m_rollUps =  new HashSet<RollUpCode>();
	
	public Metrics(){}
	
	/**
	 * Construct a metric with only the metricId 
	 * The value is null by default
	 * 
	 * Use this constructor to get the computed metrics 
	 * 
	 * @param metricId  the metric id
	 */
	public Metrics(String metricId) {
		m_metricId = metricId;
	}
	
	/**
	 * Construct a metric with both metricId and value
	 * 
	 * Use this for setting raw metrics values 
	 * 
	 * @param metricId  the metric id
	 * @param value  the metric value 
	 */
	public Metrics(String metricId, String value) {
		m_metricId = metricId;
		m_value = value;
	}
	
	/**
	 * Add roll up code to a metrics 
	 * A metrics can have multiple roll ups
	 * 
	 * @param rollUp  the code in type enum RollUpCode
	 */
	public void addRollUp(RollUpCode rollUp) {
		m_rollUps.add(rollUp);
	}
	
	public JSONObject getRawJSONObject() {
	     JSONObject jsonObject = new JSONObject();
	     try {
			jsonObject.put("MetricId", m_metricId);
			jsonObject.put("Value", m_value);
			JSONArray jsonArray = new JSONArray(); 
			for(RollUpCode i: m_rollUps)
				jsonArray.put(i.getValue());
			jsonObject.put("RollUps", jsonArray);
	     } catch (Exception e) {
	    	 Log.e(TAG, "Wrong raw json object from metrics");
	     }
	     return jsonObject;
	}
	
	
	public JSONObject getComputedJSONObject() {
	     JSONObject jsonObject = new JSONObject();
	     try {
			jsonObject.put("MetricId", m_metricId);
			JSONArray jsonArray = new JSONArray(); 
			for(RollUpCode i: m_rollUps)
				jsonArray.put(i.getValue());
			jsonObject.put("RollUps", jsonArray);
	     } catch (Exception e) {
	    	 Log.e(TAG, "Wrong computed json object from metrics");
	     }
	     return jsonObject;
	}
}
