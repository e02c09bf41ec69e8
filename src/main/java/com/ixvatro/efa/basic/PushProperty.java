/*
 * Holds push IDs, a key and a threshold, and turns the threshold into a one-element JSON array of
 * time intervals.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushProperty implements Serializable {
	private ArrayList<String> pushIDs;

	private String key;
	/**
	 * Stays -1 until setThreshold is called, and is sent as the Threshold value.
	 */
	private int threshold = -1;

	public PushProperty() {
	}

	public PushProperty(ArrayList<String> pushIDs, String key) {
		this.pushIDs = pushIDs;
		this.key = key;
	}

	public ArrayList<String> getPushIDs() {
		return pushIDs;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Builds a single interval from 0000 to 2359 with a fixed DaysOfWeek value. Any exception is
	 * printed and null is returned.
	 */
	public JSONArray getTimeIntervalsAsJSONArray() {
		JSONArray jaTPs = null;
		try {
			JSONObject jo = new JSONObject();
			jo.put("From", "0000");
			jo.put("To", "2359");
			jo.put("Threshold", threshold);
			jo.put("DaysOfWeek", "127");
			jaTPs = new JSONArray();
			jaTPs.put(jo);
		} catch (Exception ex) {
			System.out.println(ex.toString());
			jaTPs = null;
		}
		return jaTPs;
	}

	public void setThreshold(int _threshold) {
		this.threshold = _threshold;
	}
}
