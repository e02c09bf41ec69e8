package com.ixvatro.common.http;

import java.util.HashMap;

/** Knows the running requests by id, so that they can be cancelled. */
public class HttpRequestManager {
	private static HttpRequestManager instance;
	private final HashMap<Long, HttpRequest> running = new HashMap<Long, HttpRequest>();

	public static synchronized HttpRequestManager getInstance() {
		if (instance == null) {
			instance = new HttpRequestManager();
		}
		return instance;
	}

	synchronized void started(HttpRequest request) {
		running.put(request.getRequestID(), request);
	}

	synchronized void finished(HttpRequest request) {
		running.remove(request.getRequestID());
	}

	/** Aborts the running request with this id, if any. */
	public void cancelRequest(long requestID) {
		HttpRequest request;
		synchronized (this) {
			request = running.remove(requestID);
		}
		if (request != null) {
			request.abort();
		}
	}
}
