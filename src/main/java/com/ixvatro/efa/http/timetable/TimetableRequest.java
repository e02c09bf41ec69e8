/*
 * Builds a timetable GET request for one line, sends it, and on reply parses the XML through a
 * TimetableResponseHandler before handing itself to the listener. The URL comes from the active
 * profile's timetable base URL, falling back to the general base URL. setLine must be called
 * before start, because generateUrl reads the line. An abort while the request is active triggers
 * up to three re-sends; after that the abort goes to the listener. abort() stops both the HTTP
 * request and any parse in progress, and a stopped parse leads to no callback.
 */
package com.ixvatro.efa.http.timetable;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;

public class TimetableRequest extends HttpGetRequest implements IHttpListener
{
	// Input Parameter
	private Line line;		
	/**
	 * When true, generateUrl adds base64=1, and the reply's ttb/stream text is then exposed
	 * through getBase64String.
	 */
	private boolean useBase64 = false;
	
	
	private IHttpListener listener = null;
	private byte[] response;	
	private TimetableResponseHandler handler;
	/**
	 * Counts re-sends made after aborts; onAborted stops re-sending once this reaches 3.
	 */
	private int retries = 0;
	
	// Output values / status values
	private String cookie;
	/**
	 * Last path segment of the reply's file path; set only when a listener is present and the
	 * reply contains a path.
	 */
	private String filename;
	
	private String timetableLink;
	private String base64String;
	
	public TimetableRequest(IHttpListener listener)
	{
		super();
		this.listener = listener;
	}
		
	@Override
	public void abort()
	{
		super.abort();
		if (this.handler != null)
		{
			this.handler.abort();
		}
	}
	
	/**
	 * Joins the configured base URL and the reply's file path with exactly one slash between them,
	 * e.g. base "a/b" and path "/c.pdf" give "a/b/c.pdf". Only one leading slash is removed from
	 * the path.
	 */
	private String buildTimetableLink(String timetableFileUrl)
	{
		String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();
        
        String url = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).TimeTableRequest_BaseUrl;
        if (url == null) {
            url = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).BaseUrl;
        }

        if(!url.endsWith("/")) {
            url += "/";
        }

        if(timetableFileUrl.startsWith("/"))
            timetableFileUrl = timetableFileUrl.substring(1);
        
		return url + timetableFileUrl;
	}
	
	/**
	 * Every parameter is followed by "&", so the finished URL always ends in "&". The base URL is
	 * chosen the same way as in buildTimetableLink.
	 */
	@Override
	public String generateUrl()
	{
		String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();
		String url = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).TimeTableRequest_BaseUrl;

        if (url == null) {
            url = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).BaseUrl;
        }

        if(!url.endsWith("/")) {
            url += "/";
        }

        url += "XML_TTB_REQUEST?";
		
		// Language parameter
		url += "language=";										
		url += I18n.usedLanguage;
		url += "&";		
		
		// Mode parameter
		url += "command=direct";									
		url += "&";
		
		String lineId;
		// A line id containing ":" is used as it is; otherwise the EFA line ID is used. Spaces
		// become "+", e.g. "a b:c" gives "a+b:c".
		if (this.line.getId() != null && this.line.getId().contains(":")) {
			lineId = this.line.getId().replace(" ", "+");
		} else {
			lineId = this.line.getEfaLineID().replace(" ", "+");
		}
		
		// A single leading colon is dropped, e.g. ":x:y" becomes "x:y".
		if (':' == lineId.charAt(0)) {
		    lineId = lineId.substring(1);
		}
		
		url += "line=" + lineId;
		url += "&";
		
		url += "outputFormat=1";
		url += "&";
		
		url += "contentFilter=TimingPoints";
		url += "&";

		if(this.useBase64)
		{
			url += "base64=1";
			url += "&";
		}
		
		
		return url;
	}


	public String getCookie()
	{
		return cookie;
	}

	public Line getLine() {
		return line;
	}

	public String getBase64String() {
		return base64String;
	}
	
	public String getFileName()
	{
		return this.filename;
	}
	
	/**
	 * timetableLink is only set in onResponseReceived, from a reply with a file path; otherwise
	 * this is null. At most one trailing "&" is removed.
	 */
	public String getTimetableLink()
	{
		// Sometimes there is a "&" at the end of the link, remove this
		if (this.timetableLink != null && this.timetableLink.endsWith("&")) {
			this.timetableLink = this.timetableLink.substring(0, this.timetableLink.length() - 1);
		}
			
		return this.timetableLink;
	}
	
	/**
	 * Marks the request active before sending; onAborted and onResponseReceived only act while it
	 * is active.
	 */
	public void start()
	{
		String url = generateUrl();
		setActive(true);
		request(url, false, this);			
	}
	

	/**
	 * While the request is active and fewer than three retries have been made, the URL is rebuilt
	 * and re-sent. onRetry receives the zero-based attempt number, so the first retry reports 0 of
	 * 3. Otherwise the source's return code is copied, and the listener gets this object rather
	 * than the inner source.
	 */
	@Override
	public void onAborted(HttpRequest source)
	{
		if (this.isActive() && this.retries < 3) {
			retries++;
			String url = generateUrl();
			setActive(true);
			request(url, false, this);
			
			if (listener instanceof IHttpStateListener) {
				((IHttpStateListener)this.listener).onRetry(source, retries - 1, 3);
			}
		} else {
			setReturnCode(source.getReturnCode());
			if (listener != null) {
				listener.onAborted(this);
			}
		}
	}

	@Override
	public void onContentUpdate(HttpRequest source)
	{}

	@Override
	public void onResponseReceived(HttpRequest source)
	{
		if (this.isActive()) {
			// Taken from the raw header before parsing, so it is available even when the body
			// parse is aborted.
			this.cookie = source.getConnectionHeader("Set-Cookie");		

			// A fresh handler is created for each reply and stored in the field, so abort() can
			// reach the parse in progress.
			this.handler = new TimetableResponseHandler();
			long begin = System.currentTimeMillis();
			this.response = HttpRequest.readStreamToArray(source.getInputStream());

			parseXmlResponse(this.response, this.handler);

			// False if abort() ran during parsing; in that case no return code is set and the
			// listener is not called.
			if(this.handler.isActive()) {
				Log.v("TimetableRequest", "Parsing took " + (System.currentTimeMillis()-begin) + "ms.");

				setReturnCode(source.getReturnCode());
				if(this.listener != null) {
					// The file name is the last path segment, e.g. "a/b/c.pdf" gives "c.pdf". Without
					// a file path in the reply, file name and link stay null.
					if (this.handler.getFileURL() != null) {
						String[] fileurl = this.handler.getFileURL().split("/");
						this.filename = fileurl[fileurl.length-1];

						this.timetableLink = buildTimetableLink(this.handler.getFileURL());
					}

					// Null when the reply had no ttb/stream element.
					this.base64String = this.handler.getBase64String();

					this.listener.onResponseReceived(this);
				}
			}
		}
	}

	public void setLine(Line line) {
		this.line = line;
	}

	public void setUseBase64(boolean useBase64)
	{
		this.useBase64 = useBase64;
	}

}
