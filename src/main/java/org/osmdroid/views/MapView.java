package org.osmdroid.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.overlay.Overlay;

/**
 * The map in the config's coordinates (metres, x eastwards, y southwards like screen y) on a
 * plain background: its layers in order, then its markers and their info windows. A drag pans, a
 * double tap or a pinch zooms, a tap on a marker calls its listener or shows its info window, a
 * long press opens the context menu. Layers hear of size, moves, viewport changes and, while the
 * map is attached, a heartbeat every second.
 */
public class MapView extends View {

	/** The visible area; "lat" is the map's y and "lon" its x. */
	public static class BoundingBoxE6 {
		private final int latNorthE6, lonEastE6, latSouthE6, lonWestE6;

		public BoundingBoxE6(int latNorthE6, int lonEastE6, int latSouthE6, int lonWestE6) {
			this.latNorthE6 = latNorthE6;
			this.lonEastE6 = lonEastE6;
			this.latSouthE6 = latSouthE6;
			this.lonWestE6 = lonWestE6;
		}

		public int getLatNorthE6() {
			return latNorthE6;
		}

		public int getLatSouthE6() {
			return latSouthE6;
		}

		public int getLonEastE6() {
			return lonEastE6;
		}

		public int getLonWestE6() {
			return lonWestE6;
		}
	}

	/** Converts between map coordinates and pixels for the current viewport. */
	public class Projection {
		public BoundingBoxE6 getBoundingBox() {
			return getBoundingBox(center, zoomLevel);
		}

		/** The visible area once the map shows center at zoomLevel (layers are told before the map takes it). */
		public BoundingBoxE6 getBoundingBox(Odv center, int zoomLevel) {
			double halfWidth = getWidth() / 2d / getScale(zoomLevel);
			double halfHeight = getHeight() / 2d / getScale(zoomLevel);
			return new BoundingBoxE6((int) (center.getCoordY() - halfHeight), (int) (center.getCoordX() + halfWidth),
					(int) (center.getCoordY() + halfHeight), (int) (center.getCoordX() - halfWidth));
		}
	}

	private static final int BACKGROUND_COLOR = 0xfff2efe9;
	private static final int MARKER_COLOR = 0xff00704a;
	private static final long HEARTBEAT_MILLIS = 1000;

	private final MapConfiguration mapConfig;
	/** Adding a layer tells it of this map, its size and its viewport. */
	private final ArrayList<Overlay> layers = new ArrayList<Overlay>() {
		@Override
		public boolean add(Overlay layer) {
			super.add(layer);
			layer.setMap(MapView.this);
			if (getWidth() > 0) {
				layer.setSize(getWidth(), getHeight());
			}
			if (center != null) {
				layer.updateViewport(center, zoomLevel);
			}
			return true;
		}
	};
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable heartbeat = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			for (Overlay layer : layers) {
				layer.onHeartbeat(now - lastHeartbeat);
			}
			lastHeartbeat = now;
			handler.postDelayed(this, HEARTBEAT_MILLIS);
		}
	};
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaleGestures;
	private long lastHeartbeat;
	private boolean moving;
	private float pinchFactor;
	private Odv center;
	private int zoomLevel;

	public MapView(Context context, MapConfiguration mapConfig) {
		super(context);
		this.mapConfig = mapConfig;
		density = context.getResources().getDisplayMetrics().density;
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (scaleGestures.isInProgress()) {
					return false;
				}
				if (!moving) {
					moving = true;
					for (Overlay layer : layers) {
						layer.setMoving(true);
					}
				}
				Odv newCenter = new Odv();
				newCenter.setCoords(center.getCoordX() + distanceX / getScale(), center.getCoordY() + distanceY / getScale());
				setMapCenter(newCenter);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				tap(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				setZoomLevel(zoomLevel + 1);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Without a long click listener this opens the context menu.
				performLongClick();
			}
		});
		scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				pinchFactor = 1;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				pinchFactor *= detector.getScaleFactor();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// One level for each doubling (or halving) of the distance between the fingers.
				setZoomLevel(zoomLevel + Math.round((float) (Math.log(pinchFactor) / Math.log(2))));
			}
		});
	}

	public List<Overlay> getLayers() {
		return layers;
	}

	public Projection getProjection() {
		return new Projection();
	}

	public Odv getMapCenterOdv() {
		return center;
	}

	public void setMapCenter(Odv center) {
		viewportChanged(center, zoomLevel);
		this.center = center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/** Sets the zoom level, kept within the config's levels. */
	public void setZoomLevel(int zoomLevel) {
		zoomLevel = Math.max(0, Math.min(zoomLevel, mapConfig.getNumberOfZoomlevels() - 1));
		viewportChanged(center, zoomLevel);
		this.zoomLevel = zoomLevel;
	}

	/** Tells the layers the new viewport while the map still shows the old one. */
	private void viewportChanged(Odv center, int zoomLevel) {
		if (center != null) {
			for (Overlay layer : layers) {
				layer.updateViewport(center, zoomLevel);
			}
		}
		postInvalidate();
	}

	/** Pixels per map metre at the current zoom level: the level's tile pixels over its real width. */
	private double getScale() {
		return getScale(zoomLevel);
	}

	private double getScale(int zoomLevel) {
		MapConfiguration.ZoomlevelConfiguration zoom = mapConfig.getZoomlevel(zoomLevel);
		return zoom == null ? 1 : zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;
	}

	private float toPixelX(Odv odv) {
		return (float) (getWidth() / 2d + (odv.getCoordX() - center.getCoordX()) * getScale());
	}

	private float toPixelY(Odv odv) {
		return (float) (getHeight() / 2d + (odv.getCoordY() - center.getCoordY()) * getScale());
	}

	public Marker addPoint(Odv odv, int layer) {
		return addPoint(odv, layer, false, null);
	}

	/** Adds a marker for odv, drawn above the markers of lower layers. */
	public Marker addPoint(Odv odv, int layer, boolean showInfoWindow, Marker.OnMarkerClickListener listener) {
		Marker m = new Marker(this, odv, layer);
		m.setOnMarkerClickListener(listener);
		synchronized (markers) {
			markers.add(m);
		}
		if (showInfoWindow) {
			m.showInfoWindow();
		}
		postInvalidate();
		return m;
	}

	public void removePoint(Marker marker) {
		synchronized (markers) {
			markers.remove(marker);
		}
		postInvalidate();
	}

	public void removePointsWithOriginOverlay(String origin) {
		synchronized (markers) {
			for (int i = markers.size() - 1; i >= 0; i--) {
				if (origin != null && origin.equals(markers.get(i).getOverlayOrigin())) {
					markers.remove(i);
				}
			}
		}
		postInvalidate();
	}

	public List<Marker> getMarkers() {
		synchronized (markers) {
			return new ArrayList<Marker>(markers);
		}
	}

	/** The markers shown at the current zoom level, in drawing order (by layer). */
	private List<Marker> getShownMarkers() {
		ArrayList<Marker> shown = new ArrayList<Marker>();
		for (Marker m : getMarkers()) {
			if (zoomLevel >= m.getMinZoomLevelToAppear()) {
				shown.add(m);
			}
		}
		Collections.sort(shown, new Comparator<Marker>() {
			@Override
			public int compare(Marker a, Marker b) {
				return a.getLayer() - b.getLayer();
			}
		});
		return shown;
	}

	/** Half the width and height of a marker's icon, or of the plain default dot. */
	private float[] getHalfSize(Marker m) {
		Bitmap icon = m.odv.getIcon();
		return icon != null ? new float[] { icon.getWidth() / 2f, icon.getHeight() / 2f } : new float[] { 8 * density, 8 * density };
	}

	/** A tap on a marker (the topmost) calls its listener, or else shows its info window; any other info window closes. */
	private void tap(float x, float y) {
		List<Marker> shown = getShownMarkers();
		Marker hit = null;
		for (int i = shown.size() - 1; i >= 0 && hit == null; i--) {
			float[] half = getHalfSize(shown.get(i));
			if (Math.abs(x - toPixelX(shown.get(i).odv)) <= half[0] && Math.abs(y - toPixelY(shown.get(i).odv)) <= half[1]) {
				hit = shown.get(i);
			}
		}
		for (Marker m : getMarkers()) {
			if (m != hit && m.isInfoWindowShown()) {
				m.closeInfoWindow();
			}
		}
		if (hit != null && (hit.getOnMarkerClickListener() == null || !hit.getOnMarkerClickListener().onMarkerClick(hit, this))) {
			hit.showInfoWindow();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleGestures.onTouchEvent(event);
		gestures.onTouchEvent(event);
		int action = event.getActionMasked();
		if (moving && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			moving = false;
			for (Overlay layer : layers) {
				layer.setMoving(false);
			}
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		for (Overlay layer : layers) {
			layer.setSize(w, h);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		lastHeartbeat = SystemClock.uptimeMillis();
		handler.postDelayed(heartbeat, HEARTBEAT_MILLIS);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(heartbeat);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		if (center == null) {
			return;
		}
		for (Overlay layer : layers) {
			layer.draw(canvas, this);
		}
		List<Marker> shown = getShownMarkers();
		paint.setStyle(Paint.Style.FILL);
		for (Marker m : shown) {
			Bitmap icon = m.odv.getIcon();
			if (icon != null) {
				canvas.drawBitmap(icon, toPixelX(m.odv) - icon.getWidth() / 2f, toPixelY(m.odv) - icon.getHeight() / 2f, null);
			} else {
				paint.setColor(MARKER_COLOR);
				canvas.drawCircle(toPixelX(m.odv), toPixelY(m.odv), 8 * density, paint);
			}
		}
		for (Marker m : shown) {
			if (m.isInfoWindowShown()) {
				drawInfoWindow(canvas, m);
			}
		}
	}

	/**
	 * Draws a marker's info window above its icon: its info view, or else its name (bold),
	 * description and sub-description lines on white.
	 */
	private void drawInfoWindow(Canvas canvas, Marker m) {
		float x = toPixelX(m.odv);
		float bottom = toPixelY(m.odv) - getHalfSize(m)[1];
		View view = m.getInfoView();
		if (view != null) {
			view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			canvas.save();
			canvas.translate(x - view.getMeasuredWidth() / 2f, bottom - view.getMeasuredHeight());
			view.draw(canvas);
			canvas.restore();
			return;
		}
		ArrayList<String> lines = new ArrayList<String>();
		for (String text : new String[] { m.odv.getName(), m.odv.getDescription(), m.getSubDescription() }) {
			if (text != null && text.length() > 0) {
				for (String line : text.split("\n")) {
					lines.add(line);
				}
			}
		}
		float pad = 6 * density;
		float lineHeight = 18 * density;
		paint.setTextSize(14 * density);
		float width = 0;
		for (String line : lines) {
			width = Math.max(width, paint.measureText(line));
		}
		float left = x - width / 2 - pad;
		float top = bottom - lines.size() * lineHeight - 2 * pad;
		paint.setTypeface(Typeface.DEFAULT);
		paint.setColor(Color.WHITE);
		canvas.drawRect(left, top, left + width + 2 * pad, bottom, paint);
		paint.setColor(Color.BLACK);
		for (int i = 0; i < lines.size(); i++) {
			paint.setTypeface(i == 0 && m.odv.getName() != null ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			canvas.drawText(lines.get(i), left + pad, top + pad + (i + 1) * lineHeight - 4 * density, paint);
		}
	}
}
