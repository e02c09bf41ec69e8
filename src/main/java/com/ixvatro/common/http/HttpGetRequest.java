/*
 * Sends a GET without body through HttpRequest.send, honouring useCaches.
 */
package com.ixvatro.common.http;

/** A GET request. */
public class HttpGetRequest extends HttpRequest {
	public void request(String url, boolean useCaches, IHttpListener listener) {
		send(url, "GET", null, null, useCaches, listener);
	}
}
