/*
 * Shows the notes from periodic AddInfoRequests as markers on the parent MapView. While the
 * overlay is enabled, the heartbeat starts a request at most once a minute, sending the filter
 * string as a parameter name set to "true". The response callback clears the previous markers. It
 * then turns each note that has a location into a marker whose text is the note's plain text plus
 * its validity range. Drawing does nothing itself: the markers live in the MapView, and pointList
 * keeps them so that removeAll and disabling can take them off again.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * An Overlay to show the notes of an AddInfoRequest.
 * 
 */

public class AddInfoOverlay extends Overlay implements IHttpListener {
	int height, width;
	protected double factorX;
	protected double factorY;
	private final MapView mapView;
	private String filter = null;
	

	
	/**
	 * Starts at -1 so that the first heartbeat after construction already passes the 60000 ms
	 * check and sends a request at once.
	 */
	private long lastDisruptionUpdate = -1;
	
	/**
	 * Markers this overlay added to the MapView; entries are added only in updateDisruptions and
	 * dropped only by removeAll.
	 */
	private ArrayList<Marker> pointList = new ArrayList<Marker>();

	private boolean isMoving;
	
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}
	
	

	public AddInfoOverlay(Context ctx, MapConfiguration config, MapView parentView) {
		super(config, ctx);
		mapView = parentView; 
		minZoomLevelToAppear = AppConfig.getInstance().Map_ParkAndRide_MinZoomlevel;
		// Without a configured minimum, markers appear from five levels below the number of
		// configured levels; with 18 levels that is level 13.
		if (minZoomLevelToAppear == -1) minZoomLevelToAppear = config.getNumberOfZoomlevels() - 5;
	}

	@Override
	public void setEnabled(boolean pEnabled) {
		super.setEnabled(pEnabled);
		if (pEnabled == false) {
			removeAll();
		}
	}

	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) {
	}
	
	@Override
	protected void onNewMapConfig() {
		MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);
		if (zoom != null) {
			// Pixels per real unit along each axis: 4 tiles of 256 px over a realWidth of 2048
			// give 1024 / 2048 = 0.5, and the 1D forces floating-point division.
			factorX = (1D * zoom.numberOfTilesX * zoom.tilePixelWidth) / zoom.realWidth;
			factorY = (1D * zoom.numberOfTilesY * zoom.tilePixelHeight) / zoom.realHeight;
		}
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		super.onHeartbeat(sinceLastHeartbeat);
		long now = System.currentTimeMillis();
		// Both the elapsed minute and the enabled state are required, so a disabled overlay sends
		// nothing and keeps its old timestamp.
		if (((now - lastDisruptionUpdate) > 60000) && this.isEnabled()) {
			AddInfoRequest ai = new AddInfoRequest(this);
			ai.getAdditionalParameters().put(filter, "true");
			ai.start();
			lastDisruptionUpdate = now;
		} 
	}

	@Override
	public void onAborted(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request instanceof AddInfoRequest && this.isEnabled()) {
			// Each response replaces the whole set of markers; nothing from an earlier response is
			// kept. A response that arrives once the overlay is disabled is dropped.
			removeAll();
			AddInfoRequest ai = (AddInfoRequest)request;
			ArrayList<Note> notes = ai.getNotes();
			updateDisruptions(notes);
		} 
	}
	
	/**
	 * removeAll() will remove all locally stored points from the map
	 */
	public void removeAll() {
		for (Marker point : pointList) {
			mapView.removePoint(point);
		}
		pointList.clear();
		mapView.postInvalidate();
	}
	
	
	protected void updateDisruptions(ArrayList<Note> notes) {
		for (Note note : notes) {
			if (note.getLocation() != null) {
				Odv odv = new Odv();
				odv.setCoords(note.getLocation().getCoordX(), note.getLocation().getCoordY());
				if (note.getHeader() != null) odv.setName(note.getHeader());
				// The note text may carry HTML markup, which fromHtml turns into plain text for
				// the description.
				String desc = Html.fromHtml(note.getText()).toString();
				
				// The validity line is appended only when both timestamps are positive, as a
				// newline plus "<from> Until <until>"; the end is replaced by the
				// UntilFurtherNotice text when its date string contains 2500.
				if ((note.getValidFrom() > 0) && (note.getValidUntil() > 0)) {
						String validFrom = DateTimeHelper.getDateString(note.getValidFrom(), null, false);
						String validUntil = DateTimeHelper.getDateString(note.getValidUntil(), null, false);
						if (validUntil.contains("2500")) {
							validUntil = I18n.get("UntilFurtherNotice");
						}
						desc += "\n" + validFrom + " " + I18n.get("Until") + " " + validUntil;
				}

				
				odv.setDescription(desc);
				
				// The symbol type is lower-cased into the resource name, so a type of "Warning"
				// looks up "map_disruption_warning".
				Bitmap icon = (note.getMapSymbolType() == null) ? null : ImageHelper.getBitmap(getContext(), "map_disruption_"+note.getMapSymbolType().toLowerCase());
				// Falls back to the generic information icon when the note has no symbol type or no
				// bitmap exists for it.
				if (icon==null) icon = ImageHelper.getBitmap(getContext(), "map_disruption_information");
				odv.setIcon(icon);
				
				// Keeping the returned marker in pointList is what lets removeAll take it off the
				// map later.
				Marker marker = mapView.addPoint(odv, 1);
				marker.setMinZoomLevelToAppear(AppConfig.getInstance().Map_ParkAndRide_MinZoomlevel);
				marker.setOverlayOrigin("AddInfoOverlay");
				pointList.add(marker);
			}
		}
	}

}
