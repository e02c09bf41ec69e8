package com.ixvatro.efa.http;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;

import org.xml.sax.helpers.DefaultHandler;

/**
 * An EFA request: a GET of generateUrl() whose XML reply is parsed by the handler that
 * createResponseHandler gives; then the listener hears of this request (onAborted when the
 * connection failed).
 */
public abstract class EfaRequest extends HttpGetRequest implements IHttpListener {
	protected IHttpListener listener;

	protected EfaRequest(IHttpListener listener) {
		this.listener = listener;
	}

	@Override
	public IHttpListener getListener() {
		return listener;
	}

	/** The handler that parses the reply into this request's results. */
	protected abstract DefaultHandler createResponseHandler();

	@Override
	public void start() {
		setActive(true);
		request(generateUrl(), false, this);
	}

	@Override
	public void onResponseReceived(HttpRequest source) {
		parseXmlResponse(readStreamToArray(source.getInputStream()), createResponseHandler());
		setReturnCode(source.getReturnCode());
		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}

	@Override
	public void onAborted(HttpRequest source) {
		if (listener != null) {
			listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest source) {
	}
}
