package com.ixvatro.common.http;

/** A POST to an https server: request sends one and reports to listener with the new request as source. */
public class HttpsPostRequest extends HttpRequest {
	public static HttpsPostRequest request(String url, byte[] data, String contentType, IHttpListener listener) {
		HttpsPostRequest post = new HttpsPostRequest();
		post.setActive(true);
		post.send(url, "POST", data, contentType, false, listener);
		return post;
	}
}
