package com.ixvatro.common.http;

/** Hears how a request ends: a response, an abort (failed or cancelled connection), or new content. */
public interface IHttpListener {
	void onResponseReceived(HttpRequest request);

	void onAborted(HttpRequest request);

	void onContentUpdate(HttpRequest request);
}
