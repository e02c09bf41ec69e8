package com.ixvatro.common.http;

/** A POST request; an empty content type sends a form. */
public class HttpPostRequest extends HttpRequest {
	public void request(String url, byte[] data, String contentType, IHttpListener listener) {
		send(url, "POST", data, contentType, false, listener);
	}
}
