package com.ixvatro.efa.basic.tripMonitoring;

import java.io.Serializable;

/** A delay that the journey check reports for a monitored journey, in minutes. */
public class TripMonitoringDelay implements Serializable {
	private int delay;
	private int realTimeStatus;
	private String stopId;

	public TripMonitoringDelay(int delay, int realTimeStatus, String stopId) {
		this.delay = delay;
		this.realTimeStatus = realTimeStatus;
		this.stopId = stopId;
	}

	public int getDelay() {
		return delay;
	}

	public int getRealTimeStatus() {
		return realTimeStatus;
	}

	public String getStopId() {
		return stopId;
	}
}
