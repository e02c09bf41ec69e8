package com.ixvatro.efa.json.notification;

/** A time window of a push subscription: HHmm from and to, delay threshold, weekday bit mask. */
public class RequestFilterTime {
	private final String from;
	private final String to;
	private final int threshold;
	private final int daysOfWeek;

	public RequestFilterTime(String from, String to, int threshold, int daysOfWeek) {
		this.from = from;
		this.to = to;
		this.threshold = threshold;
		this.daysOfWeek = daysOfWeek;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public int getThreshold() {
		return threshold;
	}

	public int getDaysOfWeek() {
		return daysOfWeek;
	}
}
