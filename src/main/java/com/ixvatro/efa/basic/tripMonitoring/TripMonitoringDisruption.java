package com.ixvatro.efa.basic.tripMonitoring;

import java.io.Serializable;

/** A disruption that the journey check reports for a journey: the id of its additional-info note. */
public class TripMonitoringDisruption implements Serializable {
	private String addInfoId;

	public TripMonitoringDisruption(String addInfoId) {
		this.addInfoId = addInfoId;
	}

	public String getAddInfoId() {
		return addInfoId;
	}
}
