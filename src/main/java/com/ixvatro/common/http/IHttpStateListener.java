package com.ixvatro.common.http;

/** An IHttpListener that also hears each retry of a request. */
public interface IHttpStateListener extends IHttpListener {
	void onRetry(HttpRequest request, int retry, int maxRetries);
}
