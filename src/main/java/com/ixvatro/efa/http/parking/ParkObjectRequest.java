package com.ixvatro.efa.http.parking;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;

/** Park objects around a point, or the details of one. TODO(issue 3). */
public class ParkObjectRequest extends HttpGetRequest {
	protected final Odv odv;
	protected final int radius;
	protected final IHttpListener listener;
	protected LiveUpdateListener liveListener;

	public ParkObjectRequest(Odv center, int radius, IHttpListener listener) {
		this.odv = center;
		this.radius = radius;
		this.listener = listener;
	}

	public ParkObjectRequest(Odv parkingObject, IHttpListener listener) {
		this(parkingObject, -1, listener);
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	@Override
	public void start() {
	}
}
