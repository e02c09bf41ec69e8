package com.ixvatro.efa.http.elevation;

import com.ixvatro.efa.http.EfaResponseHandler;

/** Fills ElevationData from an elevation profile response. TODO(issue 3). */
public class ElevationRequestResponseHandler extends EfaResponseHandler {
	protected final ElevationData elevationData;

	public ElevationRequestResponseHandler(ElevationData elevationData) {
		this.elevationData = elevationData;
	}
}
