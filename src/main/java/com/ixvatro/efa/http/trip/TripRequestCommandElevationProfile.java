/*
 * Asks the trip service, within an existing session and request, for the elevation profile image
 * of one trip. generateUrl adds the session and request IDs, the trip index, the image sizes and
 * extra parameters to the base URL. On reply, the Set-Cookie header is stored on the
 * ElevationData, the XML is parsed into that same object by an ElevationRequestResponseHandler,
 * and the listener is told. There is no active check in the reply path.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;

import org.xml.sax.helpers.DefaultHandler;

public class TripRequestCommandElevationProfile extends TripRequest
{
	private final String sessionId;
	private final String requestId;
	private final int index;
	
	/**
	 * Default image sizes; setSize can replace them, and a negative value leaves that size
	 * parameter out of the URL.
	 */
	private int imageWidth = 345;
	private int imageHeight = 400;
	private int imageWidthScaled = 345;
	private int imageHeightScaled = 42;
	
	/**
	 * The object the reply is parsed into; setElevationData swaps it, so a caller can supply its
	 * own object to be filled.
	 */
	private ElevationData elevationData = new ElevationData();	
	
	public TripRequestCommandElevationProfile(String sessionId, String requestId, int index)
	{
		this.sessionId = sessionId;
		this.requestId = requestId;
		this.index = index;
	}

	@Override
	public String generateUrl()
	{
		String url = getBaseUrl();
		if(!url.endsWith("/"))
			url += "/";
		
		url += "XML_TRIP_REQUEST2?";

		// SessionID
		url += "sessionID=" + this.sessionId;		
		
		// requestID
		url += "&requestID=" + this.requestId;

		// command
		url += "&command=ElevationMultiTripProfile%3A" + (this.index + 1);
		
		// Image format
		url += "&imageFormat=PNG";
		
		// Image size
		if (this.imageWidth >= 0) {
			url += "&imageWidth=" + this.imageWidth;
		}
		
		if (this.imageHeight >= 0) {
			url += "&imageHeight=" + this.imageHeight;
		}
		
		if (this.imageWidthScaled >= 0) {
			url += "&imageWidth0=" + this.imageWidthScaled;
		}
		
		if (this.imageHeightScaled >= 0) {
			url += "&imageHeight0=" + this.imageHeightScaled;
		}
		
		// Add Y-Axis
		url += "&addYAxis=1";
				
		// Additional Parameter specified from handler  
		String addParams = this.generateAdditionalParameterString();
		// Handler parameters are added only when non-empty, while the permanent parameters below
		// are added whenever they are non-null.
		if (addParams != null && addParams.length() > 0)
		{
			url += "&";
			url += addParams;
		}

        // Additional permanent parameters
        addParams = this.getPermanentAdditionalParameterString();
        if(addParams != null) {
            url += "&";
            url += addParams;
        }

		return url;
	}

	public ElevationData getElevationData()
	{
		return this.elevationData;
	}
	
	@Override
	public void onResponseReceived(HttpRequest source)
	{
		// Stored before parsing, so the cookie is kept even if the XML gives no data.
		this.elevationData.setImageCookie(source.getConnectionHeader("Set-Cookie"));
		
		DefaultHandler handler = new ElevationRequestResponseHandler(this.elevationData);

		byte[] responseXml = HttpRequest.readStreamToArray(source.getInputStream());

		parseXmlResponse(responseXml, handler);

		setReturnCode(source.getReturnCode());

		if(getListener() != null)
			getListener().onResponseReceived(this);
	}

	public void setElevationData(ElevationData elevationData) {
		this.elevationData = elevationData;
	}


	public void setSize(int imageWidth, int imageHeight, int imageWidthScaled, int imageHeightScaled)
	{
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.imageWidthScaled = imageWidthScaled;
		this.imageHeightScaled = imageHeightScaled;
	}
	
	public void start()
	{
		String url = generateUrl();
		setActive(true);
		request(url, false, this);			
	}

}
