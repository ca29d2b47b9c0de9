package com.cydefen.sdk;

import android.util.Log;

import org.json.JSONObject;

public class LeaderboardMetric {
	private final static String TAG = "tango.sdk.Session";
	
	private String m_metricId; 
	private RollUpCode m_rollUp; 
	private boolean m_ascending = false;
	
	/**
	 * Constructor for leaderboard metrics 
	 * By default Ascending is false
	 * 
	 * @param metricId  the metric id
	 * @param rollUp  the roll up code 
	 */
	public LeaderboardMetric(String metricId, RollUpCode rollUp) {
		m_metricId = metricId; 
		m_rollUp = rollUp;
	}
	
	/**
	 * Constructor for leaderboard metrics
	 * 
	 * @param metricId  the metric id
	 * @param rollUp  the roll up code 
	 * @param ascending  set true to make leaderboard ascending
	 */
	public LeaderboardMetric(String metricId, RollUpCode rollUp, boolean ascending) {
		m_metricId = metricId; 
		m_rollUp = rollUp;
		m_ascending = ascending;
	}
	
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
     try {
		jsonObject.put("MetricId", m_metricId);
		jsonObject.put("RollUp", m_rollUp.getValue());
		jsonObject.put("Ascending", m_ascending); 
     } catch (Exception e) {
    	 Log.e(TAG, "Wrong Computed json object from metrics");
     }
     return jsonObject;
    }
}
