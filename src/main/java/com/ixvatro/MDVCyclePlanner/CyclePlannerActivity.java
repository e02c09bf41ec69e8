package com.ixvatro.MDVCyclePlanner;

import android.app.Activity;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvatro.IrelandCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.hermes.CycleHermesService;
import com.ixvatro.MDVCyclePlanner.mytrips.PersistentGpxTrackManager;
import com.ixvatro.MDVCyclePlanner.mytrips.PersistentTripManager;
import com.ixvatro.MDVCyclePlanner.ui.MyTripsListOverlay;
import com.ixvatro.MDVCyclePlanner.ui.OverlayController;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.POICategory;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
import java.util.Map;

import org.osmdroid.views.MapView;

/**
 * The cycle planner's main screen: the map with its layers, the routing panel with the trip
 * categories, home regions, my trips and HERMES guidance. An app variant supplies its regions,
 * POI categories, custom layers and trip categories. TODO(issue 5/6): routing panel, menu, my trips, HERMES.
 */
public abstract class CyclePlannerActivity extends Activity implements MyTripsListOverlay.OverlayListener, HERMESService.HERMESListener {

	/** A home region: map centre, name and the URL of its themed routes. */
	public static class HomeRegion {
		private final int x;
		private final int y;
		private final String homeRegionName;
		private final String themedRoutesUrl;

		public HomeRegion(int x, int y, String homeRegionName, String themedRoutesUrl) {
			this.x = x;
			this.y = y;
			this.homeRegionName = homeRegionName;
			this.themedRoutesUrl = themedRoutesUrl;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public String getHomeRegionName() {
			return homeRegionName;
		}

		public String getThemedRoutesUrl() {
			return themedRoutesUrl;
		}
	}

	protected TripView.TripViewIndivilualizationBuilder itTripIndiv;
	protected HomeRegion activeHomeRegion;
	protected ServiceConnection hermesConnection;
	protected CycleHermesService hermesService;
	protected boolean isHermesServiceRunning = false;

	private final ArrayList<POICategory> poiCategories = new ArrayList<POICategory>();
	private ArrayList<TripCategoryMetaData> tripCategories = new ArrayList<TripCategoryMetaData>();
	private MapConfiguration mapConfig;
	private MapView mapView;
	private OverlayController myTripsListOverlayController;
	private PersistentTripManager persistentTripManager;
	private PersistentGpxTrackManager persistentGpxTrackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProfileManager.getInstance(getApplicationContext()).init();
		ImageHelper.PACKAGE = getPackageName();
		I18n.init(getApplicationContext(), I18n.usedLanguage);

		FrameLayout root = new FrameLayout(this);
		mapConfig = new MapConfiguration();
		mapView = new MapView(this, mapConfig);
		AppConfig config = AppConfig.getInstance();
		Odv start = new Odv();
		start.setCoords(config.Map_InitX, config.Map_InitY);
		mapView.setMapCenter(start);
		mapView.setZoomLevel(config.Map_InitZoomlevel);
		root.addView(mapView);
		FrameLayout overlays = new FrameLayout(this);
		overlays.setVisibility(View.GONE);
		root.addView(overlays);
		myTripsListOverlayController = new OverlayController(overlays);
		setContentView(root);

		persistentTripManager = new PersistentTripManager(getApplicationContext());
		persistentGpxTrackManager = new PersistentGpxTrackManager(getApplicationContext());

		initMapLayers();
		initCustomMapLayers();
		tripCategories = initTripCategories();
		onAppInitialized();
	}

	public abstract Map<String, HomeRegion> getAvailableHomeRegions();

	protected abstract void initMapLayers();

	public void initCustomMapLayers() {
	}

	protected abstract ArrayList<TripCategoryMetaData> initTripCategories();

	protected abstract void switchHomeRegionSpecificIcons();

	protected abstract void showHomeRegionSelectionDialog();

	protected abstract void showInfoPage();

	protected abstract void showMyTripsListPanel();

	/** Called when the main screen is set up. */
	protected void onAppInitialized() {
	}

	protected void showRoutingOverlay() {
	}

	public ArrayList<POICategory> getPoiCategories() {
		return poiCategories;
	}

	public ArrayList<TripCategoryMetaData> getTripCategories() {
		return tripCategories;
	}

	public MapView getMapView() {
		return mapView;
	}

	public MapConfiguration getMapConfig() {
		return mapConfig;
	}

	public HomeRegion getActiveHomeRegion() {
		return activeHomeRegion;
	}

	/** Takes the stored home region again. */
	protected void reloadHomeRegion() {
	}

	public void onAvailableLevelsUpdated(View mapView, ArrayList<Integer> levels) {
	}

	/** The map's context menu showed or hid the POIs of drawingClass. */
	public void onContextMenuPoiDrawingClassesChanged(String drawingClass, boolean showStops) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	protected void activateMyTripsListOverlay() {
	}

	protected OverlayController getMyTripsListOverlayController() {
		return myTripsListOverlayController;
	}

	protected PersistentTripManager getPersistentTripManager() {
		return persistentTripManager;
	}

	protected PersistentGpxTrackManager getPersistentGpxTrackManager() {
		return persistentGpxTrackManager;
	}

	@Override
	public void onMyTripChosen(Object tripOrTrack) {
	}

	public boolean isHermesRunning() {
		return isHermesServiceRunning;
	}

	public void turnHermesOff() {
	}

	protected void addHermesListener(HERMESService service) {
		service.addListener(this);
	}

	protected void removeHermesListener(HERMESService service) {
		if (service != null) {
			service.removeListener(this);
		}
	}

	@Override
	public void onHermesProgress(HERMESService service) {
	}
}
