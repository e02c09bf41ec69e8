package com.ixvatro.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The installed app configuration: one EfaConfig per journey-planner system, map and settings
 * defaults. An app installs its own subclass through init; getInstance returns it.
 */
public class AppConfig {

	/** Where and how one EFA journey-planner system is asked. */
	public static class EfaConfig {
		public String Label;
		public String BaseUrl;
		public String XMLEncoding = "UTF_8";
		public String URLEncoding = "UTF-8";
		public String TripRequest_AdditionalParameters;
		public String ElevationRequest_AdditionalParameters;
		public String TripRequestCommandElevationProfile_AdditionalParameters;
		public String JourneyCheckRequest_BaseUrl;
		public String TimeTableRequest_BaseUrl;
		public boolean RequiresSession = false;
		public boolean useGlobalID = true;
		public boolean usePlatformAccuracy = false;
	}

	/**
	 * System property that points every server URL of an installed config at another server
	 * (scheme, host and port, e.g. "http://127.0.0.1:8080"); paths stay.
	 */
	public static final String SERVER_OVERRIDE_PROPERTY = "ixvatro.server";

	private static AppConfig instance = null;

	public HashMap<String, EfaConfig> EfaConfigs = new HashMap<String, EfaConfig>();

	public String App_UnitOfLength = "m";
	public String CoordRequest_ResponseHandler = null;
	public boolean CyclePaths_TreatZeroUpwardsMetersAsMaxElevation = false;
	public String Map_Name = "ITMR";
	public int Map_InitX = 0;
	public int Map_InitY = 0;
	public int Map_InitZoomlevel = 0;
	public int Map_ParkAndRide_MinZoomlevel = -1;
	public int Map_ParkingObject_MinZoomlevel = -1;
	public int Map_Surroundings_POI_MinZoomlevel = 0;
	public String Map_Surroundings_POIDrawClasses = null;
	public int Map_VehicleSharing_MinZoomlevel = 0;
	public String Mot_DefaultExcluded = null;
	public boolean PartialTrip_UseHikePathNameFromAttributesForHikeSegments = false;
	public ArrayList<String> Settings_ChangedSettingsToIgnore = new ArrayList<String>();
	public String Settings_DefaultCycleType = "100";
	public int Settings_DefaultLineRestriction = -1;
	public int Settings_DefaultMaxCycleTime = -1;
	public int Settings_DefaultMaxWalkTime = -1;
	public String Settings_DefaultRouteType = "LEASTTIME";
	public boolean Settings_DefaultUseContacts = false;
	public boolean Settings_DefaultUseProxFootSearch = false;
	public boolean Settings_DefaultUseRealtime = true;
	public HashMap<String, ArrayList<String>> Settings_Related_MOT_Option_Types = new HashMap<String, ArrayList<String>>();
	public boolean Settings_UseIncludedMeans = false;
	public String Ticket_CurrencyCode = null;
	public String Ticket_UnitName = null;
	public boolean TripSettings_takeBikeAlong = false;

	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	/** Installs config, with its server URLs moved to the server that SERVER_OVERRIDE_PROPERTY names. */
	public static void init(AppConfig config) {
		String server = System.getProperty(SERVER_OVERRIDE_PROPERTY);
		if (server != null && !server.isEmpty()) {
			config.redirectServerUrls(server);
		}
		instance = config;
	}

	/** Replaces scheme, host and port of every server URL of this config with server. */
	protected void redirectServerUrls(String server) {
		for (EfaConfig efa : EfaConfigs.values()) {
			efa.BaseUrl = redirect(efa.BaseUrl, server);
			efa.JourneyCheckRequest_BaseUrl = redirect(efa.JourneyCheckRequest_BaseUrl, server);
			efa.TimeTableRequest_BaseUrl = redirect(efa.TimeTableRequest_BaseUrl, server);
		}
	}

	protected static String redirect(String url, String server) {
		if (url == null) {
			return null;
		}
		return url.replaceFirst("^[a-zA-Z]+://[^/]*", server.endsWith("/") ? server.substring(0, server.length() - 1) : server);
	}

	/** A variant with custom MOT options adds their changed values to result; the base has none. */
	public void updateChangedSettingsForCustomMOTOptions(Map<String, Object> prefs, HashMap<String, String> result) {
	}

	/** Text for changed custom MOT options that stand outside the changed parameters; none here. */
	public String getCustomChangedSettingsText() {
		return "";
	}

	/** Text ("name, ") for the changed custom MOT options among params; none here. */
	public String textForChangedCustomMOTOptions(HashMap<String, String> params) {
		return "";
	}
}
