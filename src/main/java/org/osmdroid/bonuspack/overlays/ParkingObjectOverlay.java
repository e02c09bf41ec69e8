/*
 * Fetches the parking objects around the visible map area and shows each one as a marker on the
 * parent MapView, with an icon chosen from its live occupancy. requestPoints turns the viewport
 * into a center and radius and queues a ParkObjectRequest. nextRequest then starts the front of
 * the queue as activeRequest. That request's live callback delivers each object, and its response
 * or abort hands over to the next queued request. Movement, zooming below the minimum level and
 * disabling abort the active request, clear the queue and remove markers. Clicking a marker sends
 * a separate request for that object and fills its info window with the details.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpRequestManager;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.parking.ParkObjectRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * An Overlay to show the parking objects returned by ParkObjectRequests for the visible map area.
 * 
 */

public class ParkingObjectOverlay extends Overlay implements IHttpListener, LiveUpdateListener, Marker.OnMarkerClickListener {
	public static final String LOG_TAG = "ParkingObjectOverlay";
	int height, width;
	protected double factorX;
	protected double factorY;
	private final MapView mapView;

	/**
	 * Pending requests in arrival order; nextRequest takes them from the front, and the list is
	 * synchronized because callbacks may touch it.
	 */
	private final List<ParkObjectRequest> requestQueue = Collections.synchronizedList(new ArrayList<ParkObjectRequest>());
	private ParkObjectRequest activeRequest;
	/**
	 * IDs of started requests, kept so that disabling the overlay can cancel them through
	 * HttpRequestManager; the buffer is created with capacity 100.
	 */
	private final RingBuffer<Long> requestIDs = new RingBuffer<Long>(100);
	private boolean isMoving;

	private ArrayList<Marker> pointList = new ArrayList<Marker>();

	/**
	 * The object of the last clicked marker; requestParkObjects copies it before its request
	 * starts.
	 */
	private Odv selectedParkingObject = null;

	public ParkingObjectOverlay(Context ctx, MapConfiguration config, MapView parentView) {
		super(config, ctx);
		originOverlayTag = "ParkingObjectOverlay";

		this.mapView = parentView; 

		minZoomLevelToAppear = AppConfig.getInstance().Map_ParkingObject_MinZoomlevel;
		if (minZoomLevelToAppear == -1) minZoomLevelToAppear = config.getNumberOfZoomlevels() - 5;
	}

	@Override
	protected void onNewMapConfig() {
		MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);
		if (zoom != null) {
			factorX = (1D * zoom.numberOfTilesX * zoom.tilePixelWidth) / zoom.realWidth;
			factorY = (1D * zoom.numberOfTilesY * zoom.tilePixelHeight) / zoom.realHeight;
		}
	}

	protected double getFactorX() {
		return factorX;
	}

	protected double getFactorY() {
		return factorY;
	}

	/**
	 * Starts the request at the front of the queue and makes it activeRequest; with the queue
	 * empty it only asks the map to repaint.
	 */
	private void nextRequest() {
		if (!requestQueue.isEmpty()) {
			activeRequest = requestQueue.remove(0);
			// The ID is recorded before start so that a cancel from setEnabled can reach the
			// request.
			synchronized (requestIDs) {
				requestIDs.add(activeRequest.getRequestID());
			}
			activeRequest.start();
		} else {
			mapView.postInvalidate();
		}
	}

	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) {
	}

	@Override
	public void onAborted(HttpRequest request) {
		Log.d(LOG_TAG,"Aborted!");
		// An aborted request frees the slot; the queue continues only while the overlay is
		// enabled. One already dropped for a newer request frees nothing.
		if (request != activeRequest) return;
		activeRequest = null;
		if (this.isEnabled()) {			
			nextRequest();
		} 
	}

	@Override
	public void setMoving(boolean isMoving) {
		super.setMoving(isMoving);
		// Every call, moving or not, aborts the active request and drops the queue. New points are
		// requested only on the change from moving to stopped, while enabled and at or above the
		// minimum zoom level.
		boolean wasMoving = this.isMoving;
		this.isMoving = isMoving;
		if (activeRequest != null) {
			activeRequest.abort();
			activeRequest = null;
		}
		requestQueue.clear();

		// A disabled overlay also loses every marker on the map tagged with this overlay's origin,
		// not only those in pointList.
		if (!this.isEnabled()) {
			mapView.removePointsWithOriginOverlay(originOverlayTag);
			pointList.clear();
		}

		if (wasMoving &&  !isMoving && mapView.getZoomLevel() >= minZoomLevelToAppear && this.isEnabled()) {
			requestPoints();
		}
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		this.width = width;
		this.height = height;
		// Resizing changes the visible area, so points are requested again for the new size.
		requestPoints();
	}

	public void requestPoints() {
		// Nothing is requested without a center, while moving, or below the minimum zoom level.
		if ((center != null) && !isMoving && (zoomlevel >= minZoomLevelToAppear)) {
			int radiusY = Math.abs(mapView.getProjection().getBoundingBox(center, zoomlevel).getLatSouthE6() - mapView
					.getProjection().getBoundingBox(center, zoomlevel).getLatNorthE6()) / 2;
			int radiusX = Math.abs(mapView.getProjection().getBoundingBox(center, zoomlevel).getLonEastE6() - mapView
					.getProjection().getBoundingBox(center, zoomlevel).getLonWestE6()) / 2;
			// The radius is half the larger side of the visible bounding box in microdegrees. A
			// latitude span of 20000 and a longitude span of 30000 give radiusY 10000, radiusX
			// 15000 and a radius of 15000.
			int radius = (radiusX > radiusY) ? radiusX : radiusY;
			ParkObjectRequest request = new ParkObjectRequest(center, radius, this);
			request.setLiveListener(this);
			requestQueue.add(request);
			nextRequest();
		}
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		// zoomIn and viewportChanged compare against the MapView's own zoom level and center, read
		// before super.updateViewport is called.
		boolean zoomlevelChanged = ((this.zoomlevel != zoomlevel));
		if (zoomlevelChanged) this.zoomlevel = zoomlevel;
		boolean zoomIn = ((mapView.getZoomLevel() > zoomlevel));
		boolean viewportChanged = zoomlevelChanged || (mapView.getMapCenterOdv().getCoordX() != center.getCoordX() || mapView.getMapCenterOdv().getCoordY() != center.getCoordY());
		super.updateViewport(center, zoomlevel);
		if (zoomlevel >= minZoomLevelToAppear) {
			// When the MapView's level is above the level passed in, the running request, the
			// queue and the markers are dropped before new points are requested.
			if (zoomIn) {
				if (activeRequest != null) {
					activeRequest.abort();
					activeRequest = null;
				}
				requestQueue.clear();
				removeAllPoints();
			}
			if (viewportChanged) {
				requestPoints();
			}			
		} else {
			if (activeRequest != null) {
				activeRequest.abort();
				activeRequest = null;
			}
			requestQueue.clear();
			removeAllPoints();
		}
	}

	public void removeAllPoints() {
		for (Marker point : pointList) {
			mapView.removePoint(point);
		}
		pointList.clear();
		mapView.postInvalidate();
	}

	@Override
	public void setEnabled(boolean pEnabled) {
		super.setEnabled(pEnabled);
		// Disabling cancels every remembered request ID, then removes this overlay's tagged
		// markers 500 ms later through a Handler bound to the calling thread's looper.
		if (pEnabled == false) {
			for(Long requestID : requestIDs) {
				HttpRequestManager.getInstance().cancelRequest(requestID);
			}
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mapView.removePointsWithOriginOverlay(originOverlayTag);
					mapView.postInvalidate();
				}}, 500);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// Responses from any request other than the current activeRequest are ignored; the current
		// one frees the slot and, while enabled, starts the next queued request.
		if (request != activeRequest) return;
		activeRequest = null;
		if (this.isEnabled()) {			
			nextRequest();
		} 
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		// Live objects are accepted only while enabled and while a request is active; each is
		// tagged as parking and typed as a POI before the duplicate check.
		if ((this.isEnabled()) && (activeRequest != null) && activeRequest.isActive()) {
			if (newContent instanceof Odv) {
				Odv p = (Odv)newContent;
				p.getTags().add("TAG_PARKING");
				p.setType(Odv.TYPE_ODV_POI);
				// Objects already shown, as judged by equalsIgnoreName, are skipped, so repeated
				// requests for overlapping areas do not stack markers.
				if (!containsPoint(p)) {
					String occupied = "";
					if (p.getAttributes() != null) {
						// Parkraumbelegung berechnen!
						if ( p.getAttributes().containsKey("PARKING_RT_FREE") &&
							 p.getAttributes().containsKey("PARKING_RT_OCC") && 
							 p.getAttributes().containsKey("NumberOfParkingPlaces")) {
							int countOfFreeParkingPlaces = 0;
							int percentageOfOccupiedPlaces = 0;
							try {
								countOfFreeParkingPlaces = Integer.parseInt(p.getAttribute("PARKING_RT_FREE"));
								percentageOfOccupiedPlaces = Integer.parseInt(p.getAttribute("PARKING_RT_OCC"));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							// Occupancy picks the icon suffix: 85% occupied with 20 free gives
							// "_low", 95% with 20 free gives "_high", and 100% or 10 or fewer free
							// gives "_full". If the free count fails to parse, both values stay 0
							// and the result is "_full". Without all three attributes, the plain
							// "parking_house" icon is used.
							if (percentageOfOccupiedPlaces < 90 && countOfFreeParkingPlaces > 10) occupied = "_low";
							else if (percentageOfOccupiedPlaces < 100 && countOfFreeParkingPlaces > 10) occupied = "_high";
							else occupied = "_full";
						}
					}
					p.setIcon(ImageHelper.getBitmap(getContext(), "parking_house"+occupied));
					// Passing this as the listener routes clicks on the marker to onMarkerClick.
					Marker marker = mapView.addPoint(p, 1, false, this);
					marker.setMinZoomLevelToAppear(AppConfig.getInstance().Map_ParkingObject_MinZoomlevel);
					marker.setOverlayOrigin(originOverlayTag);
					pointList.add(marker);
				}
			}  
		}
	}

	/**
	 * Compares against the markers already in pointList, synchronized on the overlay.
	 */
	private synchronized boolean containsPoint(Odv odv) {
		for (Marker marker : pointList) {
			if (marker.odv.equalsIgnoreName(odv)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onMarkerClick(final Marker marker, final MapView mapView) {
		// The info window opens at once with a waiting text, which the detail request's response
		// then replaces.
		selectedParkingObject = marker.odv;
		marker.setSubDescription(I18n.get("PleaseWait"));
		marker.showInfoWindow();
		requestParkObjects(marker, mapView);
		return true;
	}

	/**
	 * sends a park object request and shows its details in the marker's info window once the response arrives
	 */
	protected void requestParkObjects(final Marker marker, final MapView mapView) {
		// The details come from the attributes that the response writes into the object asked for,
		// kept here so that a later click does not change which object is described.
		final Odv selectedParkingObject = this.selectedParkingObject;
		ParkObjectRequest por = new ParkObjectRequest(selectedParkingObject, new IHttpListener() {			
			@Override
			public void onResponseReceived(HttpRequest request) {
	            // Builds one line for each attribute present on the object. The trend value is
	            // also looked up as a text key, so a value of "up" reads "Parking.OCCTrend.up".
	            // With none of the attributes, the NoInformationAvailable text is used.
	            String desc = "";
	            if (selectedParkingObject.getAttributes().containsKey("NumberOfParkingPlaces")) {
	            		desc += I18n.get("Parking.NumberOfAvailableSlots")+": "+selectedParkingObject.getAttributes().get("NumberOfParkingPlaces")+"\n";
	            }
	            if (selectedParkingObject.getAttributes().containsKey("PARKING_RT_FREE")) {
	            		desc += I18n.get("Parking.NumberOfFreeSlots")+": "+selectedParkingObject.getAttributes().get("PARKING_RT_FREE")+"\n";
	            }
	            if (selectedParkingObject.getAttributes().containsKey("PARKING_RT_OCC")) {
	            		desc += I18n.get("Parking.OCC")+": "+selectedParkingObject.getAttributes().get("PARKING_RT_OCC")+"%\n";
	            }
	            if (selectedParkingObject.getAttributes().containsKey("PARKING_RT_OCC_TREND")) {
	            		String trend = I18n.get("Parking.OCCTrend."+selectedParkingObject.getAttributes().get("PARKING_RT_OCC_TREND"));
	            		desc += I18n.get("Parking.OCCTrend")+": "+trend+"\n";
	            }
	            if (desc.length()==0) {
	            	desc += I18n.get("Parking.NoInformationAvailable");
	            }
	            marker.setSubDescription(desc);
				
				// The empty background task only serves to run onPostExecute, which AsyncTask runs
				// on the main thread, so the info window is shown again there with the new text.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						marker.showInfoWindow();
					}
				}.execute();
			}
			@Override
			public void onContentUpdate(HttpRequest request) {}
			@Override
			public void onAborted(HttpRequest request) {}			
		});
		por.start();
	}	
}
