package com.ixvatro.efa.http.point;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.common.http.IHttpListener;

import java.util.ArrayList;

/** XML_STOPFINDER_REQUEST for a name or id. TODO(issue 3). */
public class StopFinderRequest extends HttpGetRequest {
	protected final String search;
	protected final IHttpListener listener;
	protected final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();

	public StopFinderRequest(String search, IHttpListener listener) {
		this.search = search;
		this.listener = listener;
	}

	public ArrayList<Odv> getPossibleMatches() {
		return possibleMatches;
	}

	@Override
	public void start() {
	}
}
