package com.ixvatro.common.http;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An HTTP request that runs off the main thread with HttpURLConnection. Its listener hears
 * onResponseReceived with this request as source (the body through getInputStream), or
 * onAborted when the connection fails, the server answers with an error code, or abort() was
 * called. A failed connection leaves the request active, so that a listener may retry it.
 * Listeners hear the requests one at a time, so that what one does with a reply never overlaps
 * what another does.
 */
public class HttpRequest {
	public static Xml.Encoding XML_ENCODING = Xml.Encoding.UTF_8;

	private static final AtomicLong nextRequestID = new AtomicLong(1);
	private static final Object LISTENER_LOCK = new Object();

	protected long requestID = nextRequestID.getAndIncrement();
	private volatile boolean active = false;
	private volatile boolean aborted = false;
	private int returnCode = -1;
	private byte[] responseBody = new byte[0];
	private Map<String, List<String>> responseHeaders;
	private IHttpListener listener;

	/** The URL this request asks; requests that build one override it. */
	public String generateUrl() {
		return null;
	}

	/** Sends the request; requests that build their own URL override it. */
	public void start() {
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** Stops the request: it turns inactive, and its listener hears onAborted instead of a response. */
	public void abort() {
		aborted = true;
		setActive(false);
	}

	public long getRequestID() {
		return requestID;
	}

	public IHttpListener getListener() {
		return listener;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	/** The body of the last response. */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(responseBody);
	}

	/** The first value of a header of the last response, or null. */
	public String getConnectionHeader(String name) {
		if (responseHeaders != null) {
			for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
					return e.getValue().get(0);
				}
			}
		}
		return null;
	}

	/** Sends method to url off the main thread (with data as body when not null). */
	protected void send(final String url, final String method, final byte[] data, final String contentType, final boolean useCaches,
			IHttpListener listener) {
		this.listener = listener;
		this.aborted = false;
		HttpRequestManager.getInstance().started(this);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				execute(url, method, data, contentType, useCaches);
			}
		}, "HttpRequest-" + requestID);
		t.setDaemon(true);
		t.start();
	}

	private void execute(String url, String method, byte[] data, String contentType, boolean useCaches) {
		IHttpListener l = listener;
		boolean ok = false;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod(method);
			con.setUseCaches(useCaches);
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			if (data != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", contentType == null || contentType.isEmpty() ? "application/x-www-form-urlencoded" : contentType);
				try (OutputStream out = con.getOutputStream()) {
					out.write(data);
				}
			}
			returnCode = con.getResponseCode();
			responseHeaders = con.getHeaderFields();
			InputStream in = returnCode >= 400 ? con.getErrorStream() : con.getInputStream();
			responseBody = in == null ? new byte[0] : readStreamToArray(in);
			con.disconnect();
			ok = returnCode < 400;
		} catch (IOException e) {
			android.util.Log.w("HttpRequest", "Request " + requestID + " to " + url + " failed: " + e);
		} finally {
			HttpRequestManager.getInstance().finished(this);
		}
		if (l != null) {
			synchronized (LISTENER_LOCK) {
				if (ok && !aborted) {
					l.onResponseReceived(this);
				} else {
					l.onAborted(this);
				}
			}
		}
	}

	/** Reads in to its end; an I/O error ends it early. */
	public static byte[] readStreamToArray(InputStream in) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
		} catch (IOException e) {
			android.util.Log.w("HttpRequest", "Reading a response failed: " + e);
		}
		return bos.toByteArray();
	}

	/** Parses an XML response with handler (namespace aware, so local names are set). */
	public void parseXmlResponse(byte[] response, DefaultHandler handler) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new ByteArrayInputStream(response)), handler);
		} catch (Exception e) {
			android.util.Log.w("HttpRequest", "Parsing response " + requestID + " failed: " + e);
		}
	}
}
