package com.ixvatro.efa.http;

import com.ixvatro.common.util.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/** Query-string values of the EFA requests, URL-encoded in their config's URLEncoding. */
public class EfaUrl {

	/**
	 * value URL-encoded in config's URLEncoding; in UTF-8 where the platform has no charset of that
	 * name (Java has none called "ISO_8859_6", which the Ireland config names).
	 */
	public static String encode(String value, AppConfig.EfaConfig config) {
		String charset = Charset.isSupported(config.URLEncoding) ? config.URLEncoding : "UTF-8";
		try {
			return URLEncoder.encode(value, charset);
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/** The base URL of config with one trailing slash, then request (e.g. "XML_STOPFINDER_REQUEST"). */
	public static String requestUrl(AppConfig.EfaConfig config, String request) {
		String url = config.BaseUrl;
		if (!url.endsWith("/")) {
			url += "/";
		}
		return url + request;
	}
}
