/*
 * Keeps the user's journey-planner profile: recent and favorite stops (Odv) and trips held in
 * in-memory lists backed by ProfileFileHelper storage, plus four SharedPreferences files for
 * planner settings, app state and Gson-encoded push and trip-monitoring lists. The shared instance
 * comes from getInstance(Context...), whose constructor prepares file storage, moves an existing
 * profile database into it and opens the preference files. init() then seeds default settings and
 * copies the committed settings into a working set. The working set feeds request parameters and
 * the changed-settings summary until commitCurrentPreferences() writes it back. Cached lists load
 * lazily while empty, and single stop or trip updates write storage first, then move the entry to
 * the front of the cache.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.R;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PushProperty;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One shared instance normally serves the app; it is created by the Context overloads of
 * getInstance.
 */
public class ProfileManager {
	protected Context context;

	/**
	 * Set only by the getInstance overloads that take a Context; the no-argument getInstance never
	 * assigns it.
	 */
	private static ProfileManager instance = null;
	private ProfileFileHelper profileHelper = null;
	private ProfileDBHelper dbHelper = null;

	private static int MAX_FAVORITE_ODVS = 10;
	private static int MAX_FAVORITE_TRIPS = 10;
	/**
	 * Passed to removeExcessiveLastOdvs after every insert, so stored recent-stop history is cut
	 * back to 25 entries.
	 */
	private static int MAX_LAST_ODVS = 25;
	/**
	 * Limit for stored recent trips, applied after each updateLastTrip or updateLastTripWithVias
	 * call.
	 */
	private static int MAX_LAST_TRIPS = 25;
	/**
	 * Limit for stored recent lines, applied in updateLastLine right after the insert.
	 */
	private static int MAX_LAST_LINES = 25;
	
	/**
	 * Key in appPrefs for a JSON map from line service id (net + ":" + branch + id) to whether
	 * push notifications are on for that line.
	 */
	public static final String NOTIFICATION_LINE_LIST_PREFERENCE_KEY = "NOTIFICATION_LINE_LIST_PREFERENCE_KEY";
	
	/**
	 * Key in appPrefs for the JSON list of PushProperty entries, stored exactly as received in
	 * updateSubscribedPushLinesInfo.
	 */
	public static final String SJP_NOTIFICATION_LINE_LIST_PREFERENCE_KEY = "SJP_NOTIFICATION_LINE_LIST_PREFERENCE_KEY";
	
	/**
	 * Key in appPrefs for the JSON list of Line objects written by saveFavoriteLines.
	 */
	public static final String FAVORITE_LINE_LIST_PREFERENCE_KEY = "FAVORITE_LINE_LIST_PREFERENCE_KEY";
	/**
	 * Key in appPrefs for the JSON list of Odv stops subscribed for notifications.
	 */
	public static final String NOTIFICATION_STOP_LIST_PREFERENCE_KEY = "NOTIFICATION_STOP_LIST_PREFERENCE_KEY";

	/**
	 * Key in appPrefs for the JSON list of Line objects kept by updateCompanionNotificationLines.
	 */
	public static final String COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY = "COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY";

	/**
	 * Key in appPrefs for the JSON list of TripMonitoringJob objects; it is rewritten as a whole
	 * on every change.
	 */
	public static final String TRIP_MONITORING_JOBS_KEY = "TRIP_MONITORING_JOBS_KEY";
	public static final String TRIP_MONITORING_PUSH_NOTIFICATION_PREFERENCES = "TRIP_MONITORING_PUSH_NOTIFICATION_PREFERENCES";

	/**
	 * Committed planner settings; init seeds defaults here and commitCurrentPreferences overwrites
	 * it from the working set.
	 */
	private SharedPreferences efaPrefs = null;
	/**
	 * Working copy of the planner settings; all parameter builders and getChangedParameters read
	 * from here, not from efaPrefs.
	 */
	private SharedPreferences currentEfaPrefs;
	private SharedPreferences historyViaPrefs = null; // location for "via"
														// history

	public static final String MY_PREFERENCES_NAME = "MyJPSettings"; // do not
																		// change
																		// this
	public static final String CURRENT_PREFERENCES_NAME = "CurrentJPSettings"; // do
																				// not
																				// change
																				// this

	public static final String HISTORY_LIST_VIA_PREFERENCES_NAME = "HistoryViaPreferences"; // do
																							// not
																							// change
																							// this
	
	public static final String CLIENT_STATE_PREFERENCES_NAME = "CompanionStatePreferences"; // do
																							// not
																							// change
																							// this

	public static final String FAVORITE_LIST_PREFERENCE_KEY = "FavoriteListPreference";
	public static final String DISRUPTION_FILTER_PREFERENCE_KEY = "DisruptionFilterPreference";
	/**
	 * App state file; setAppPreference stores every value here as a string.
	 */
	private SharedPreferences appPrefs;

	/**
	 * Becomes true once updateNotificationLines has stored a map; nothing in this class resets it.
	 */
	public boolean monitoredLinesSynchIsCompleted = false;
	/**
	 * The cached lists use "empty" to mean "not loaded", so their getters reload from storage
	 * whenever a list is empty.
	 */
	public ArrayList<Odv> lastOdvs = new ArrayList<Odv>();
	public ArrayList<FavoriteOdv> favoriteOdvs = new ArrayList<FavoriteOdv>();
	public ArrayList<Connection> lastTrips = new ArrayList<Connection>();
	public ArrayList<FavoriteConnection> favoriteTrips = new ArrayList<FavoriteConnection>();
	public ArrayList<TripMonitoringJob> tripMonitoringJobs = new ArrayList<TripMonitoringJob>();

	/**
	 * Returns the shared instance if one exists; otherwise it builds a manager with no context, no
	 * file storage and no preference files, and does not keep it, so each call before setup yields
	 * a new object.
	 */
	public static ProfileManager getInstance() {
		if (instance != null) {
			return instance;
		}

		return new ProfileManager(null, false);
	}

	public static ProfileManager getInstance(Context context) {
		return getInstance(context, true);
	}

	/**
	 * With createDatabase false, file storage is not prepared and no database migration runs. On
	 * an existing instance only a missing context field is filled in; the preference fields are
	 * set only in the constructor.
	 */
	public static ProfileManager getInstance(Context context, boolean createDatabase) {
		if (instance == null) {
			instance = new ProfileManager(context, createDatabase);
		}
		if (instance.context == null) {
			instance.context = context;
		}
		return instance;
	}

	/**
	 * The supplied helpers are used only if this call creates the shared instance; an existing
	 * instance keeps its own helpers.
	 */
	public static ProfileManager getInstance(Context context, ProfileFileHelper fileHelper, ProfileDBHelper dbHelper) {
		if (instance == null) {
			instance = new ProfileManager(context, true, fileHelper, dbHelper);
		}
		if (instance.context == null) {
			instance.context = context;
		}
		return instance;
	}



	public ProfileManager(Context context, boolean createDatabase) {
		this(context, createDatabase, null, null);
	}

	/**
	 * Order matters: file storage is prepared before the database import so the import has a
	 * target, and appPrefs is opened before the POI-category move, which writes to it.
	 */
	public ProfileManager(Context context, boolean createDatabase, ProfileFileHelper profileFileHelper, ProfileDBHelper profileDBHelper) {
		this.context = context;
		
		if (createDatabase) {
			if (profileHelper == null) {
				if (profileFileHelper != null) {
					this.profileHelper = profileFileHelper;
				} else {
					this.profileHelper = new ProfileFileHelper(context, "profile");
				}
				this.profileHelper.prepare();
			}

			// Whether a profile database exists decides both if a database helper is opened and if
			// the migration runs.
			boolean isDBExisting = ProfileDBHelper.isDBExisting("profile");

			// A supplied database helper is always kept; without one a helper (version 3) is
			// opened only when the database exists.
			if (profileDBHelper != null) {
				dbHelper = profileDBHelper;
			} else {
				if (isDBExisting) {
					dbHelper = new ProfileDBHelper(context, "profile", 3);
				}
			}

			if (dbHelper != null) {
				// The migration runs only when the database exists, even if a database helper was
				// supplied.
				if (isDBExisting) {
					this.convertDBToFileStorage(context, dbHelper.getDatabaseName());
				}
			}
		}
		
		// Without a context all four preference fields stay null, so every method that reads or
		// writes preferences needs a manager built with a context.
		if (context != null) {
			this.efaPrefs = context.getSharedPreferences(MY_PREFERENCES_NAME, Context.MODE_PRIVATE);
			this.currentEfaPrefs = context.getSharedPreferences(CURRENT_PREFERENCES_NAME, Context.MODE_PRIVATE);
			this.appPrefs = context.getSharedPreferences(CLIENT_STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
			this.historyViaPrefs = context.getSharedPreferences(HISTORY_LIST_VIA_PREFERENCES_NAME, Context.MODE_PRIVATE);
		}

		// move the hidden POI categories from the EFA preferences to the app preferences
		if ((efaPrefs != null) && (efaPrefs.contains("Map.POICategoriesSelection.HiddenCategories"))) {
			String value = efaPrefs.getString("Map.POICategoriesSelection.HiddenCategories", "");
			// The move runs once: the value is copied as a string into appPrefs and the key is
			// then deleted from efaPrefs, so later constructions skip this block.
			this.setAppPreference("Map.POICategoriesSelection.HiddenCategories", value);
			efaPrefs.edit().remove("Map.POICategoriesSelection.HiddenCategories").commit();
		}

		// correct old setting, if needed
		try {
			// bikeTakeAlong is normalised to a boolean: a stored int 2 becomes true, 0 becomes
			// false, and a missing key (-1) takes the configured default. If the key already holds
			// a boolean, getInt throws ClassCastException, the catch swallows it and the value is
			// left as it is.
			int bikeTakeAlong = efaPrefs.getInt("bikeTakeAlong", -1);
			boolean takeBikeAlong;
			if (bikeTakeAlong > 0) {
				takeBikeAlong = true;
			} else if (bikeTakeAlong == 0) {
				takeBikeAlong = false;
			} else {
				takeBikeAlong = AppConfig.getInstance().TripSettings_takeBikeAlong;
			}
			efaPrefs.edit().putBoolean("bikeTakeAlong", takeBikeAlong).apply();
		} catch (Exception ex) {
			// nothing to do :)
		}
	}

	/**
	 * Acts only when the context lists a database named dbName followed by ".db": it prepares the
	 * helper, imports all its data into file storage and then deletes the database file, logging
	 * whether the delete worked.
	 */
	protected void convertDBToFileStorage(Context context, String dbName) {
		String [] dbList = this.context.databaseList();
		for (int i = 0; i < dbList.length; i++) {
			if (dbList[i].equals(dbName + ".db")) {
				// need to convert!
				this.dbHelper.prepare();
				// copy database
				this.profileHelper.importFromDataBase(this.dbHelper);
				// delete database
				if (!this.context.deleteDatabase(dbName + ".db")) {
					MDVLogger.e("ProfileManager", "Could not delete database!");
				} else {
					MDVLogger.d("ProfileManager", "Database deleted!");
				}
			}
		}
	}

	/**
	 * Every key of the working set but useProxFootSearch is sent. Keys listed in
	 * Settings_Related_MOT_Option_Types are replaced by each related parameter, all carrying the
	 * same value.
	 */
	public void addDepartureParameter(HashMap<String, String> body) {
		// The four fixed flags go in first, so a working-set key with the same name overwrites
		// them. useProxFootSearch is the only key left out here.
		body.put("itOptionsActive", "1");
		body.put("ptOptionsActive", "1");
		body.put("imparedOptionsActive", "1");
		body.put("excludedMeans", "checkbox");

		Map<String, ?> prefs = currentEfaPrefs.getAll();
		Iterator<String> iter = prefs.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			checkRelatedParameters(key, prefs, body, true);
		}
	}

	/**
	 * Unlike addDepartureParameter, every working-set key is sent, including useProxFootSearch.
	 * The removal of keysDiscardedForSJP runs last, so it can also strip the fixed flags or
	 * parameters that checkRelatedParameters added.
	 */
	public void addTripParameter(HashMap<String, String> params, String [] keysDiscardedForSJP) {
		params.put("itOptionsActive", "1");
		params.put("ptOptionsActive", "1");
		params.put("imparedOptionsActive", "1");
		
        // The config switch picks exactly one of includedMeans or excludedMeans; the other is
        // never sent.
        if(AppConfig.getInstance().Settings_UseIncludedMeans) {
            params.put("includedMeans", "checkbox");
        }
        else {
            params.put("excludedMeans", "checkbox");
        }

		Map<String, ?> prefs = currentEfaPrefs.getAll();
		Iterator<String> iter = prefs.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			checkRelatedParameters(key, prefs, params, false);
		}
		
		if (keysDiscardedForSJP != null) {
			for (String key : keysDiscardedForSJP) {
				params.remove(key);
			}
		}
	}

	/**
	 * Values are turned into text with toString, so booleans become "true"/"false" and ints become
	 * decimals. If Settings_Related_MOT_Option_Types maps key "k" to two names, both names get k's
	 * value and "k" itself is not sent. Unmapped keys are copied directly, except
	 * useProxFootSearch in departure mode.
	 */
	private void checkRelatedParameters(String key, Map<String, ?> prefs, HashMap<String, String> body, boolean checkDepartureMonitorParms) {
		String parmValue = prefs.get(key).toString();

		if (AppConfig.getInstance().Settings_Related_MOT_Option_Types.containsKey(key)) {
			ArrayList<String> parms = AppConfig.getInstance().Settings_Related_MOT_Option_Types.get(key);
			for (String parm : parms) {
				body.put(parm, parmValue);
			}
		} else {
			if (checkDepartureMonitorParms && !key.equals("useProxFootSearch")) {
				body.put(key, parmValue);
			} else if (!checkDepartureMonitorParms) {
				body.put(key, parmValue);
			}
		}
	}

	/**
	 * Storage is cleared before the cache, so an empty cache reloads as empty from storage.
	 */
	public void clearFavoriteOdvs() {
		profileHelper.clearFavoriteOdvs();
		favoriteOdvs.clear();
	}

	public void clearFavorites() {
		profileHelper.clearFavoriteOdvs();
		profileHelper.clearFavoriteTrips();
		favoriteTrips.clear();
		favoriteOdvs.clear();
	}

	public void clearFavoriteTrips() {
		profileHelper.clearFavoriteTrips();
		favoriteTrips.clear();
	}

	public void clearTripHistory() {
		profileHelper.clearLastTrips();
		lastTrips.clear();
	}

	public void clearOdvHistory() {
		profileHelper.clearLastOdvs();
		lastOdvs.clear();
	}

	public void clearHistory() {
		profileHelper.clearLastOdvs();
		profileHelper.clearLastTrips();
		lastOdvs.clear();
		lastTrips.clear();
	}

	/**
	 * Clearing efaPrefs before the copy makes keys deleted from the working set also disappear
	 * from the committed settings.
	 */
	public void commitCurrentPreferences() {
		this.copyPreferences(this.currentEfaPrefs, this.efaPrefs, false);
	}

	/**
	 * Each key is committed in its own edit. Only Boolean, Integer and String values are copied;
	 * Long, Float and string-set values stay behind, which matters when noRemove is false and the
	 * target was cleared.
	 */
	protected void copyPreferences(SharedPreferences from, SharedPreferences to, boolean noRemove) {
		if (!noRemove) {
			to.edit().clear().commit();
		}
		
		Map<String, ?> prefs = from.getAll();
		Iterator<String> iter = prefs.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			Object value = prefs.get(key);
			
			if (value instanceof Boolean) {
				to.edit().putBoolean(key, (Boolean)value).commit();
			}
			else if (value instanceof Integer) {
				to.edit().putInt(key, (Integer)value).commit();
			}
			else if (value instanceof String) {
				to.edit().putString(key, value.toString()).commit();
			}
		}
	}

	/**
	 * Any failure reading the global value counts as missing. A missing key or one not present in
	 * EfaConfigs falls back to "Efa1".
	 */
	public String getActiveEfaKey() {
		String activeEfa = null;
		try {
			activeEfa = (String) GlobalDataManager.getInstance().getGlobalValue("Efa.ActiveSystem.Key");
		}
		catch (Exception e) { }
		
		if (activeEfa == null || !AppConfig.getInstance().EfaConfigs.containsKey(activeEfa)) {
			activeEfa = "Efa1";
		}

		return activeEfa;
	}
	
	public AppConfig.EfaConfig getActiveEfa() {
		return AppConfig.getInstance().EfaConfigs.get(this.getActiveEfaKey());        
	}

	/**
	 * Returns the parameter settings which have changed relative to the default settings
	 * @return a map with the changed parameter settings (and their new values)
	 */
	public HashMap<String, String> getChangedParameters() {
		// Compares the working set with the configured defaults. For example, with
		// Mot_DefaultExcluded "4,7" and no exclMOT_7 in the working set, the result gets exclMOT_7
		// = "0", meaning a default-excluded mode is now allowed.
		HashMap<String, String> result = new HashMap<String, String>();

		Map<String, Object> prefs = (Map<String, Object>) currentEfaPrefs.getAll();
		Iterator<String> iter = prefs.keySet().iterator();

		ArrayList<String> excluded = new ArrayList<String>();
		if (AppConfig.getInstance().Mot_DefaultExcluded != null) {
			excluded = new ArrayList<String>(Arrays.asList(AppConfig.getInstance().Mot_DefaultExcluded.split(",")));
		}
		
		for(String exclude : excluded) {
			String key = "exclMOT_" + exclude;
			if (!prefs.containsKey(key)) {
				result.put(key, "0");
			}
		}

		while (iter.hasNext()) {
			String key = iter.next();
			String value = prefs.get(key).toString();

			// Keys listed in Settings_ChangedSettingsToIgnore are skipped before any comparison,
			// including the exclMOT_ keys.
			if (AppConfig.getInstance().Settings_ChangedSettingsToIgnore.contains(key)) {
				continue;
			}

			// An exclusion counts as changed only if it is active (not "0") and the mode was not
			// excluded by default: "exclMOT_12" splits to "12", which is checked against the
			// default list.
			if (key.startsWith("exclMOT_")) {
				if (value.equals("0") || excluded.contains(key.split("_")[1])) {
					continue;
				} else {
					result.put(key, value);
				}
			}
			else if (key.equals("changeSpeed")) {
				if (!value.equals("normal")) {
					result.put(key, value);
				}
			}
			else if (key.equals("trITMOTvalue100")) {
				if (!value.equals(""+AppConfig.getInstance().Settings_DefaultMaxWalkTime)) {
					result.put(key, value);
				}
			}
			else if (key.equals("trITMOTvalue101")) {
				if (!value.equals(""+AppConfig.getInstance().Settings_DefaultMaxCycleTime)) {
					result.put(key, value);
				}
			}
			else if (key.equals("maxChanges")) {
				if (!value.equals("5")) {
					result.put(key, value);
				}
			}
			else if (key.equals("routeType")) {
				if (!value.equals(AppConfig.getInstance().Settings_DefaultRouteType)) {
					result.put(key, value);
				}
			}
			else if (key.equals("lineRestriction")) {
				if (!value.equals(""+AppConfig.getInstance().Settings_DefaultLineRestriction)) {
					result.put(key, value);
				}
			}
			else if (key.equals("bikeTakeAlong")) {
				// Boolean and int forms are both treated as off: "0" and "false" are skipped,
				// while "1" or "true" is reported.
				if (!value.equals("0") && !value.equals("false")) {
					result.put(key, value);
				}
			}
			else if (key.equals("cycleType")) {
				if (!value.equals(""+AppConfig.getInstance().Settings_DefaultCycleType)) {
					result.put(key, value);
				}
			}
			else if (key.equals("noSolidStairs")) {
				if (!value.equals("0") && !value.equals("false")) {
					result.put(key, value);
				}
			}
			else if (key.equals("noEscalators")) {
				if (!value.equals("0") && !value.equals("false")) {
					result.put(key, value);
				}
			}
			else if (key.equals("noElevators")) {
				if (!value.equals("0") && !value.equals("false")) {
					result.put(key, value);
				}
			}
			else if (key.equals("wheelchair") || key.equals("wheelchairImp")) {
				if (!value.equals("0") && !value.equals("false")) {
					result.put(key, value);
				}
			}
			else if (key.equals("useRealtime")) {
				// The boolean default is turned into "1" or "0" before comparing, so a stored "1"
				// with default true is not reported.
				if (!value.equals(AppConfig.getInstance().Settings_DefaultUseRealtime ? "1" : "0")) {
					result.put(key, value);
				}
			}
			else if (key.equals("useProxFootSearch")) {
	            // Booleans read from preferences give "true"/"false" through toString, which
	            // matches ""+ the boolean default.
	            if (!value.equals(""+ AppConfig.getInstance().Settings_DefaultUseProxFootSearch)) {
	            	result.put(key, value);
	            }
			}
		}

		// The config may add further entries for its custom mode options, based on the full
		// working set.
		AppConfig.getInstance().updateChangedSettingsForCustomMOTOptions(prefs, result);

		return result;
	}

	/**
	 * Builds a comma-separated, human-readable summary of getChangedParameters plus the config's
	 * custom option text, starting with the changed-settings label whenever anything differs; the
	 * result is empty when nothing changed.
	 */
	public String getChangedSettingsText() {
		String changedSettings = "";

		HashMap<String, String> params = ProfileManager.getInstance().getChangedParameters();

		String changedCustomMOTOptions = AppConfig.getInstance().getCustomChangedSettingsText();

		if (params.size() > 0 || changedCustomMOTOptions.length() > 0)
			changedSettings += context.getString(R.string.changed_settings_label) + " ";

		if (params.size() > 0) {
			ArrayList<String> alreadyExcludedMots = new ArrayList<String>();
			// Covers mode indexes 0 to 198. A mode is listed only when both its name and its
			// active text exist in I18n. Names already listed are skipped, so modes that share a
			// label appear once.
			for (int i = 0; i < 199; i++) {
				String name = I18n.get("Settings_exclMOT_" + i);
				String active = I18n.get("Settings_exclMOT_active_" + i);
				String key = "exclMOT_" + i;
				if (params.containsKey(key) && !alreadyExcludedMots.contains(name) && !"".equals(name) && !"".equals(active)) {
					// A value of "0" means a default-excluded mode was allowed, so its active text
					// is shown; any other value shows the mode name as excluded.
					if (params.get(key).equals("0")) {
						changedSettings += I18n.get(active) + ", ";
					}
					else {
						changedSettings += name + ", ";
					}
					alreadyExcludedMots.add(name);
				}
			}

			if (params.containsKey("wheelchair") || params.containsKey("wheelchairImp")) {
				changedSettings += context.getString(R.string.restriction_need_wheelchair_access) + ", ";
			}
			
			if (params.containsKey("noSolidStairs")) {
				changedSettings += context.getString(R.string.restriction_no_solid_stairs) + ", ";
			}
			if (params.containsKey("noEscalators")) {
				changedSettings += context.getString(R.string.restriction_no_escalators) + ", ";
			}
			if (params.containsKey("noElevators")) {
				changedSettings += context.getString(R.string.restriction_no_elevators) + ", ";
			}
			
			changedSettings += AppConfig.getInstance().textForChangedCustomMOTOptions(params);

			if (params.containsKey("cycleType")) {
				String value = params.get("cycleType");
				// Only cycle types 100, 101 and 102 have texts; other values add nothing.
				if (value.equals("100")) {
					changedSettings += context.getString(R.string.cycle_type_100) + ", ";
				} else if (value.equals("101")) {
					changedSettings += context.getString(R.string.cycle_type_101) + ", ";
				} else if (value.equals("102")) {
					changedSettings += context.getString(R.string.cycle_type_102) + ", ";
				}
			}

			if (params.containsKey("bikeTakeAlong")) {
				changedSettings += context.getString(R.string.bike_take_along) + ", ";
			}
			if (params.containsKey("lineRestriction")) {
				String value = params.get("lineRestriction");
				// Codes 400 to 403 have fixed texts; any other value is used as an I18n key.
				if (value.equals("400")) {
					changedSettings += context.getString(R.string.all_lines) + ", ";
				} else if (value.equals("401")) {
					changedSettings += context.getString(R.string.all_lines_without_ice) + ", ";
				} else if (value.equals("402")) {
					changedSettings += context.getString(R.string.traffic_without_extra_fares) + ", ";
				} else if (value.equals("403")) {
					changedSettings += context.getString(R.string.local_traffic_only) + ", ";
				} else {
					value = I18n.get(value);
					changedSettings += value + ", ";
				}
			}
			if (params.containsKey("routeType")) {
				String value = params.get("routeType");
				// Only the four known route types add text; other values add nothing.
				if (value.equals("LEASTTIME")) {
					changedSettings += context.getString(R.string.least_time) + ", ";
				} else if (value.equals("LEASTINTERCHANGE")) {
					changedSettings += context.getString(R.string.least_interchange) + ", ";
				} else if (value.equals("LEASTWALKING")) {
					changedSettings += context.getString(R.string.least_walking) + ", ";
				} else if (value.equals("LEASTCOST")) {
					changedSettings += context.getString(R.string.least_cost) + ", ";
				}
			}
			if (params.containsKey("trITMOTvalue101")) {
				String value = params.get("trITMOTvalue101");
				// The cycle time is shown without a unit, while walk time below gets the minutes
				// abbreviation.
				changedSettings += context.getString(R.string.cycle_time_title) + " " + value + ", ";
			}
			if (params.containsKey("trITMOTvalue100")) {
				String value = params.get("trITMOTvalue100");
				changedSettings += context.getString(R.string.walk_time_title) + ": " + value + " " + context.getString(R.string.minutes_abbreviation) + ", ";
			}
			if (params.containsKey("maxChanges")) {
				String value = params.get("maxChanges");
				changedSettings += context.getString(R.string.max_change_settings_label) + " " + value + ", ";
			}
			
			if (params.containsKey("changeSpeed")) {
				changedSettings += context.getString(R.string.walk_speed_title) + " ";
				String value = params.get("changeSpeed");
				if (value.equals("slow")) {
					changedSettings += context.getString(R.string.slow) + ", ";
				} else if (value.equals("normal")) {
					changedSettings += context.getString(R.string.normal) + ", ";
				} else if (value.equals("fast")) {
					changedSettings += context.getString(R.string.fast) + ", ";
				}
			}
			
			// When the default is on, any reported value means the user turned it off; when the
			// default is off, only a reported "true" adds text.
			if (AppConfig.getInstance().Settings_DefaultUseProxFootSearch) {
			    if (params.containsKey("useProxFootSearch")) {
			        changedSettings += context.getString(R.string.no_useProxFootSearch_summary) + ", ";
			    }
			}
			else {
			    if ("true".equalsIgnoreCase(params.get("useProxFootSearch"))) {
			        changedSettings += context.getString(R.string.with_useProxFootSearch_summary) + ", ";
			    }
			}
			
			if (params.containsKey("useRealtime")) {
				String value = params.get("useRealtime");
				if (value.equals("1")) {
					changedSettings += I18n.get("ChangedSettings.WithRealtime") + ", ";
				} else {
					changedSettings += I18n.get("ChangedSettings.WithoutRealtime") + ", ";
				}
			}

			// Removes the trailing ", " left by the last entry; this runs only when parameters
			// changed.
			if (changedSettings.length() > 0 && changedSettings.endsWith(", ")) {
				changedSettings = changedSettings.substring(0, changedSettings.length() - 2);
			}
		}

		// Joins the two parts: a summary ending "…, X" plus custom text "Y" becomes "…, X, Y".
		if (params.size() > 0 && !changedCustomMOTOptions.isEmpty()) {
			changedSettings += ", ";
		}
			
		changedSettings += changedCustomMOTOptions;

		return changedSettings;
	}

	/**
	 * Gives a query-style string with each working-set entry as key=value& and a trailing '&'.
	 * Values are not URL-encoded, related-parameter mapping is not applied and useProxFootSearch
	 * is included.
	 */
	public String getDepartureParameterString() {
		String result = "";
		result += "itOptionsActive=1" + "&";
		result += "ptOptionsActive=1" + "&";
		result += "imparedOptionsActive=1" + "&";
		result += "excludedMeans=checkbox" + "&";

		Map<String, ?> prefs = currentEfaPrefs.getAll();
		Iterator<String> iter = prefs.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = prefs.get(key).toString();

			result += key + "=" + value + "&";
		}
		return result;
	}

	/**
	 * Returns the live cached list, so callers that change it also change the cache without
	 * touching storage.
	 */
	public ArrayList<FavoriteOdv> getFavoriteOdvs() {
		if (this.favoriteOdvs.size() == 0) {
			this.favoriteOdvs = profileHelper.getFavoriteOdvs();
		}
		return this.favoriteOdvs;
	}

	public ArrayList<FavoriteConnection> getFavoriteTrips() {
		if (this.favoriteTrips.size() == 0) {
			this.favoriteTrips = profileHelper.getFavoriteTrips();
		}
		return this.favoriteTrips;
	}

	/**
	 * When nothing is stored, a new empty list is returned and the field stays empty, so the next
	 * call reads preferences again.
	 */
	public ArrayList<TripMonitoringJob> getTripMonitoringJobs() {
		if (this.tripMonitoringJobs.size() == 0) {
			Type listType = new TypeToken<ArrayList<TripMonitoringJob>>(){}.getType();
			Gson gson = new Gson();
			String monitoringJobstring = getAppPreferences().getString(TRIP_MONITORING_JOBS_KEY, "");
			if ("".equals(monitoringJobstring)) {
				return new ArrayList<TripMonitoringJob>();
			}
			tripMonitoringJobs = gson.fromJson(monitoringJobstring, listType);
		}

		return this.tripMonitoringJobs;
	}

	/**
	 * Replaces an equal job or, failing that, the first job with the same non-null id, then
	 * appends the new job at the end. The whole list is rewritten with apply(), which writes
	 * asynchronously, unlike the commit() used elsewhere.
	 */
	private synchronized void saveOrUpdateTripMonitoringJob(TripMonitoringJob tmj) {
		if (getTripMonitoringJobs().contains(tmj)) {
			tripMonitoringJobs.remove(tmj);
		} else {
			//we may have an existing job with the same id anyway
			for (TripMonitoringJob job : tripMonitoringJobs) {
				if (job.getId() != null && job.getId().equals(tmj.getId())) {
					// The loop stops right after the removal, so iteration never goes on over the
					// modified list.
					tripMonitoringJobs.remove(job);
					break;
				}
			}
		}

		tripMonitoringJobs.add(tmj);
		
		// clean up tmj journeys before saving them
		for (TripMonitoringJob job : tripMonitoringJobs)
		  for (TripMonitoringJourney journey : job.getJourneys())
		  {
		    journey.setDisruptions(null);
		    journey.setDelays(null);
		  }

		SharedPreferences prefs = this.getAppPreferences();
		Type listType = new TypeToken<ArrayList<TripMonitoringJob>>(){}.getType();
		Gson gson = new Gson();
		String jobs = gson.toJson(new ArrayList<TripMonitoringJob>(tripMonitoringJobs), listType);
		prefs.edit().putString(TRIP_MONITORING_JOBS_KEY, jobs).apply();
	}

	public SharedPreferences getAppPreferences() {
		return this.appPrefs;
	}

	/**
	 * Not cached: every call reads from file storage.
	 */
	public ArrayList<Line> getLastLines() {
		return profileHelper.getLastLines();
	}

	public ArrayList<Odv> getLastOdvs() {
		if (this.lastOdvs.size() == 0) {
			this.lastOdvs = profileHelper.getLastOdvs();
		}
		return this.lastOdvs;
	}

	public ArrayList<Connection> getLastTrips() {
		if (this.lastTrips.size() == 0) {
			this.lastTrips = profileHelper.getLastTrips();
		}
		return this.lastTrips;
	}
	
	public String getMobileCommunityID() {
		return appPrefs.getString("MobileCommunityUserID", null);
	}

	/**
	 * Permits are stored as a string. A missing value (parseInt of null) or an unparsable one
	 * throws NumberFormatException and yields -1.
	 */
	public int getMobileCommunityPermits() {
		String storedPermits = this.getAppPreference("MobileCommunityPermits");
        int permits = -1;
        
        try {
            permits = Integer.parseInt(storedPermits);
        }
        catch (NumberFormatException e) {
        	// nothing to do
        }
        return permits;
	}

	public SharedPreferences getEfaPreferences() {
		return this.efaPrefs;
	}

	public SharedPreferences getHistoryPreferences() {
		return this.historyViaPrefs;
	}

	public SharedPreferences getCurrentEfaPrefs() {
		return this.currentEfaPrefs;
	}

	public String getAppPreference(String name) {
		return this.appPrefs.getString(name, null);
	}
	
	/**
	 * Returns false when the key is absent; setAppPreference itself only writes strings.
	 */
	public boolean getBooleanAppPreference(String name) {
		return this.appPrefs.getBoolean(name, false);
	}
	
	public String getAppPreference(String name, String def) {
		return this.appPrefs.getString(name, def);
	}

	/**
	 * Always sends excludedMeans, whatever Settings_UseIncludedMeans says, and otherwise matches
	 * getDepartureParameterString.
	 */
	public String getTripParameterString() {
		String result = "";
		result += "itOptionsActive=1" + "&";
		result += "ptOptionsActive=1" + "&";
		result += "imparedOptionsActive=1" + "&";
		result += "excludedMeans=checkbox" + "&";

		Map<String, ?> prefs = currentEfaPrefs.getAll();
		Iterator<String> iter = prefs.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = prefs.get(key).toString();

			result += key + "=" + value + "&";
		}
		return result;
	}

	public boolean hasAppPreference(String name) {
		return this.appPrefs.contains(name);
	}

	/**
	 * Writes defaults into the committed settings only for keys not yet present, so user choices
	 * are kept. Default-excluded modes are stored as int 1, which is what isMOTAllowed treats as
	 * excluded.
	 */
	public void init() {
		final String defaultExcluded = AppConfig.getInstance().Mot_DefaultExcluded;
		
		if (defaultExcluded != null) {
			final String[] excluded = defaultExcluded.split(",");
			for (int i = 0; i < excluded.length; i++) {
				String key = "exclMOT_" + excluded[i];
				if (!efaPrefs.contains(key)) {
					efaPrefs.edit().putInt(key, 1).commit();
				}
			}
		}
		if (!efaPrefs.contains("trITMOTvalue100")) {
			// A negative configured default means no default is written for walk time or line
			// restriction; walk time is stored as an int, line restriction as a string.
			if (AppConfig.getInstance().Settings_DefaultMaxWalkTime >= 0) {
				efaPrefs.edit().putInt("trITMOTvalue100", AppConfig.getInstance().Settings_DefaultMaxWalkTime).commit();
			}
		}
		if (!efaPrefs.contains("lineRestriction")) {
			if (AppConfig.getInstance().Settings_DefaultLineRestriction >= 0) {
				efaPrefs.edit().putString("lineRestriction", "" + AppConfig.getInstance().Settings_DefaultLineRestriction).commit();
			}
		}
		if (!efaPrefs.contains("changeSpeed")) {
			efaPrefs.edit().putString("changeSpeed", "normal").commit();
		}
		if (!efaPrefs.contains("routeType")) {
			if ((AppConfig.getInstance().Settings_DefaultRouteType != null) && (AppConfig.getInstance().Settings_DefaultRouteType.length() > 0)) {
				efaPrefs.edit().putString("routeType", AppConfig.getInstance().Settings_DefaultRouteType).commit();
			}
		}
		if (!appPrefs.contains("AppCache.Enabled")) {
			this.appPrefs.edit().putString("AppCache.Enabled", "true").commit();
		}
        if (!efaPrefs.contains("useProxFootSearch")) {
            efaPrefs.edit().putBoolean("useProxFootSearch", AppConfig.getInstance().Settings_DefaultUseProxFootSearch).commit();
        }
		// The unit of length is loaded into the config from appPrefs, falling back to "m".
		AppConfig.getInstance().App_UnitOfLength = this.appPrefs.getString("UnitOfLength", "m");
		
		if (!getInstance().hasAppPreference("UseContacts.Enabled")) {
			if (AppConfig.getInstance().Settings_DefaultUseContacts) {
				getInstance().setAppPreference("UseContacts.Enabled", "true");
			} else {
				getInstance().setAppPreference("UseContacts.Enabled", "false");
			}
		}

		// A random install id is created once and then kept across later init calls.
		if (!getInstance().hasAppPreference("installid")) {
			getInstance().setAppPreference("installid", UUID.randomUUID().toString());
		}
        
		// Must run last so the defaults seeded above reach the working set.
		resetCurrentPreferences();
	}

	/**
	 * Searches the cache when it is loaded; otherwise asks storage directly without filling the
	 * cache. Matching uses equalsForEFA, not equals.
	 */
	public boolean isFavoriteOdv(Odv testOdv) {
		if (this.favoriteOdvs.size() > 0) {
			for (FavoriteOdv fav : this.favoriteOdvs) {
				if (testOdv.equalsForEFA(fav)) {
					return true;
				}
			}
			return false;
		}
		else {
			return profileHelper.containsFavoriteOdv(testOdv);
		}
	}

	public boolean isFavoriteTrip(Connection testTrip) {
		if (this.favoriteTrips.size() > 0) {
			for (Connection fav : this.favoriteTrips) {
				if (testTrip.equalsForEFA(fav)) {
					return true;
				}
			}            
			return false;
		}
		else {
			return profileHelper.containsFavoriteTrip(testTrip);
		}
	}

	public boolean isLastTrip(Connection testTrip) {
		if (this.lastTrips.size() > 0) {
			for (Connection entry : this.lastTrips) {
				if (entry.equalsForEFA(testTrip)) {
					return true;
				}
			}
			return false;
		}
		else {
			return profileHelper.isLastTrip(testTrip);
		}
	}

	/**
	 * A mode counts as excluded only when its stored int is exactly 1; a missing key or 0 allows
	 * it. For example, exclMOT_5 = 1 gives false for mot 5.
	 */
	public boolean isMOTAllowed( int mot) {
		String key = "exclMOT_"+mot;
		return currentEfaPrefs.getInt(key, 0) != 1;
	}
	
	public void removeFavoriteOdv(Odv testOdv) {
		profileHelper.removeFavoriteOdv(testOdv);
		removeFavoriteOdvFromCache(testOdv);
	}

	public void removeFavoriteOdv(FavoriteOdv testOdv) {
		profileHelper.removeFavoriteOdv(testOdv);
		removeFavoriteOdvFromCache(testOdv);
	}

	/**
	 * getFavoriteOdvs may load the cache from storage first. Only the first matching entry is
	 * removed.
	 */
	private void removeFavoriteOdvFromCache(Odv testOdv) {
		FavoriteOdv removeFav = null;
		for (FavoriteOdv fav : getFavoriteOdvs()) {
			if (testOdv.equalsForEFA(fav)) {
				removeFav = fav;
				break;
			}
		}
		if (removeFav != null) {
			this.favoriteOdvs.remove(removeFav);
		}
	}

	public void removeFavoriteTrips(FavoriteConnection testTrip) {
		profileHelper.removeFavoriteTrip(testTrip);
		removeFavoriteTripFromCache(testTrip);
	}

	private void removeFavoriteTripFromCache(FavoriteConnection testTrip) {
		Connection removeFav = null;
		for (Connection fav : getFavoriteTrips()) {
			if (testTrip.equalsForEFA(fav)) {
				removeFav = fav;
				break;
			}
		}
		if (removeFav != null) {
			this.favoriteTrips.remove(removeFav);
		}
	}

	/**
	 * Only storage is changed; recent lines have no in-memory cache.
	 */
	public void removeLastLine(Line testLine) {
		profileHelper.removeLastLine(testLine);
	}

	public void removeLastOdv(Odv testOdv) {
		profileHelper.removeLastOdv(testOdv);
		removeLastOdvFromCache(testOdv);
	}

	private void removeLastOdvFromCache(Odv testOdv) {
		Odv match = null;
		for (Odv entry : getLastOdvs()) {
			if (testOdv.equalsForEFA(entry)) {
				match = entry;
				break;
			}
		}
		if (match != null) {
			this.lastOdvs.remove(match);
		}
	}

	public void removeLastTrips(Connection testTrip) {
		profileHelper.removeLastTrip(testTrip);
		removeLastTripFromCache(testTrip);
	}

	private void removeLastTripFromCache(Connection testTrip) {
		Connection match = null;
		for (Connection entry : getLastTrips()) {
			if (testTrip.equalsForEFA(entry)) {
				match = entry;
				break;
			}
		}
		if (match != null) {
			this.lastTrips.remove(match);
		}
	}

	/**
	 * The cache is replaced with an empty list and "[]" is committed synchronously, so later saves
	 * start from an empty stored list.
	 */
	public void removeAllTripMonitoringJobs()
	{
	  tripMonitoringJobs=new ArrayList<TripMonitoringJob>();
      SharedPreferences prefs = this.getAppPreferences();
	  Type listType = new TypeToken<ArrayList<TripMonitoringJob>>(){}.getType();
      Gson gson = new Gson();		    
      String jobs = gson.toJson(new ArrayList<TripMonitoringJob>(tripMonitoringJobs), listType);
      prefs.edit().putString(TRIP_MONITORING_JOBS_KEY, jobs).commit();
	}


	public void removeMobileCommunityID() {
		appPrefs.edit().remove("MobileCommunityUserID").commit();
	}
	
	public void removeEfaPreference(String key) {
		efaPrefs.edit().remove(key).commit();
	}
	
	public void removeAppPreference(String key) {
		appPrefs.edit().remove(key).commit();
	}
	
	/**
	 * Discards unsaved working-set changes by copying the committed settings over it after
	 * clearing it.
	 */
	public void resetCurrentPreferences() {
		this.copyPreferences(this.efaPrefs, this.currentEfaPrefs, false);
	}
	
	/**
	 * Unknown keys are ignored. The key is stored globally, lines and notes are refreshed, and the
	 * HTTP XML encoding is taken from the config's encoding name; an unknown name is logged and
	 * the previous encoding stays in place.
	 */
	public void setActiveEfaKey(String activeKey) {
		if (!AppConfig.getInstance().EfaConfigs.containsKey(activeKey)) {
			return;
		}
		
		GlobalDataManager.getInstance().saveGlobalValue("Efa.ActiveSystem.Key", activeKey);
		
		GlobalDataManager.getInstance().refreshLines();
		GlobalDataManager.getInstance().refreshNotes();
		try {
			HttpRequest.XML_ENCODING =  Xml.Encoding.valueOf(AppConfig.getInstance().EfaConfigs.get(activeKey).XMLEncoding);
		} catch (IllegalArgumentException ex) {
			Log.e("ProfileManager", "Failed to change http request encoding. Did you misspelled the encoding the name ? \n" + ex.getMessage());
		}
	}

	public void setMobileCommunityID(String MobileCommunityID) {
		this.appPrefs.edit().putString("MobileCommunityUserID", MobileCommunityID).commit();
	}

	/**
	 * Writes only when the stored string differs from the new value, so repeated equal calls do
	 * not touch the file.
	 */
	public void setMobileCommunityPermits(int mobileCommunityPermits) {
		String storedPermits = this.getAppPreference("MobileCommunityPermits");
        
		if((storedPermits == null) || (!storedPermits.equals(String.valueOf(mobileCommunityPermits)))) {
			this.setAppPreference("MobileCommunityPermits", String.valueOf(mobileCommunityPermits));
		} else
        if(!storedPermits.equals(String.valueOf(mobileCommunityPermits))){
        	// nothing to do
        }
	}

	/**
	 * Writes to the committed settings, not the working set, so the change reaches request
	 * parameters only after resetCurrentPreferences. Returns the commit result, and false with
	 * nothing written for any other value type.
	 */
	public boolean setEfaPreference(String key, Object v) {
		boolean result = false;
		
		if (v instanceof Boolean) {
			result = this.efaPrefs.edit().putBoolean(key, (Boolean)v).commit();
		}
		else if (v instanceof String) {
			result = this.efaPrefs.edit().putString(key, (String)v).commit();
		}
		else if (v instanceof Integer) {
			result = this.efaPrefs.edit().putInt(key, (Integer)v).commit();
		}
		else if (v instanceof Long) {
			result = this.efaPrefs.edit().putLong(key, (Long)v).commit();
		}
		else if (v instanceof Float) {
			result = this.efaPrefs.edit().putFloat(key, (Float)v).commit();
		}
		
		return result;
	}

	/**
	 * A null key is rejected before any edit is opened.
	 */
	public void setAppPreference(String key, String v) {
		if (key == null) {
			throw new IllegalStateException("A null key will corrupt the preference file!");
		}
		this.appPrefs.edit().putString(key, v).commit();
	}

	public void setAppPreference(String key, int v) {
		if (key == null) {
			throw new IllegalStateException("A null key will corrupt the preference file!");
		}
		// Ints are stored as decimal strings, which is why getMobileCommunityPermits parses the
		// value back.
		String value = String.valueOf(v);
		this.appPrefs.edit().putString(key, value).commit();
	}

	/**
	 * Changes only the in-memory config; the "UnitOfLength" entry that init reads is left as it
	 * is.
	 */
	public void setUnitOfLength(String unit) {
		AppConfig.getInstance().App_UnitOfLength = unit;
	}

	public void updateFavoriteOdv(Odv testOdv, String label) {
		// Stops tagged DONT_SAVE_IN_PROFILE are never stored as favorites.
		if (testOdv.getTags().contains("DONT_SAVE_IN_PROFILE")) {
			return;
		}
		FavoriteOdv newFav = new FavoriteOdv(testOdv);
		newFav.setLabel(label);
		profileHelper.insertOrUpdateFavoriteOdv(newFav);

		// Storage is updated first, so if the cache was empty it reloads with the new favorite,
		// which is then removed and added again at index 0, leaving one copy at the front.
		this.removeFavoriteOdvFromCache(newFav);
		this.favoriteOdvs.add(0, newFav);
	}

	/**
	 * Replaces the stored favorites only; the cached list keeps its old contents.
	 */
	public void updateFavoriteOdvs(ArrayList<FavoriteOdv> odvs) {
		profileHelper.replaceFavoriteOdvs(odvs);
	}

	public void updateFavoriteTrip(Odv origin, Odv destination, List<ViaPoint> vias, String name) {
		Odv originOdv = origin;
		// A current-position origin is copied with coordinates set to 0,0, so the stored favorite
		// holds no location while the caller's object stays as it was.
		if (origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			originOdv = origin.copy();
			originOdv.setCoords(0, 0);
		}

		FavoriteConnection conn = new FavoriteConnection(originOdv, destination, vias, name);
		profileHelper.insertOrUpdateFavoriteTrip(conn);

		this.removeFavoriteTripFromCache(conn);
		this.favoriteTrips.add(0, conn);
	}

	public void updateFavoriteTrips(ArrayList<FavoriteConnection> favoriteConnections) {
		profileHelper.replaceFavoriteTrips(favoriteConnections);
	}

	public void updateLastLine(Line testLine) {
		profileHelper.insertOrUpdateLastLine(testLine);
		profileHelper.removeExcessiveLastLines(MAX_LAST_LINES);
	}

	/**
	 * Tagged stops are not recorded. Trimming to MAX_LAST_ODVS applies to storage; the cached list
	 * only gets the entry moved to the front.
	 */
	public void updateLastOdv(Odv testOdv) {
		if (testOdv.getTags().contains("DONT_SAVE_IN_PROFILE")) {
			return;
		}


		profileHelper.insertOrUpdateLastOdv(testOdv);
		profileHelper.removeExcessiveLastOdvs(MAX_LAST_ODVS);
		removeLastOdvFromCache(testOdv);
		this.lastOdvs.add(0, testOdv);
	}

	/**
	 * A non-empty via list routes to updateLastTripWithVias; null or empty routes to the plain
	 * two-point version.
	 */
	public void updateLastTrip(Odv origin, Odv dest, List<ViaPoint> via) {

		if ((via != null) && (via.size() > 0)) {
			updateLastTripWithVias(origin, dest, via);
		} else {
			updateLastTrip(origin, dest);
		}
	}

	public void updateLastTrip(ViaPoint origin, ViaPoint dest, List<ViaPoint> via) {

		if ((via != null) && (via.size() > 0)) {
			updateLastTripWithVias(origin, dest, via);
		} else {
			updateLastTrip(origin, dest);
		}
	}

	/**
	 * A null origin becomes a copy of the current position, which is then zeroed below. dest must
	 * not be null, and either end tagged DONT_SAVE_IN_PROFILE stops the save.
	 */
	public void updateLastTrip(ViaPoint origin, ViaPoint dest) {
		if (origin == null) {
			origin = new ViaPoint(GlobalDataManager.getInstance().getCurrentOdv().copy());
		}

		if (origin.getPoint().getTags().contains("DONT_SAVE_IN_PROFILE") || dest.getPoint().getTags().contains("DONT_SAVE_IN_PROFILE")) {
			return;
		}

		if (origin.getPoint().getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			origin = origin.copy();
			origin.getPoint().setCoords(0, 0);
		}

		// Storage is updated before the cache, so an empty cache reloads with this trip and the
		// removal then leaves a single copy at the front.
		Connection conn = new Connection(origin, dest);

		profileHelper.insertOrUpdateLastTrip(conn);
		removeLastTripFromCache(conn);
		this.lastTrips.add(0, conn);
		profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);

	}

	public void updateLastTrip(Odv origin, Odv dest) {

		if (origin == null) {
			origin = GlobalDataManager.getInstance().getCurrentOdv().copy();
		}
		if (origin.getTags().contains("DONT_SAVE_IN_PROFILE") || dest.getTags().contains("DONT_SAVE_IN_PROFILE")) {
			return;
		}

		if (origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			origin = origin.copy();
			origin.setCoords(0, 0);
		}

		Connection conn = new Connection(origin, dest);

		profileHelper.insertOrUpdateLastTrip(conn);
		profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
		removeLastTripFromCache(conn);
		this.lastTrips.add(0, conn);
	}

	/**
	 * The via points are added to the connection after it is built, in the given order.
	 */
	public void updateLastTripWithVias(Odv origin, Odv dest, List<ViaPoint> via) {

		if (origin == null) {
			origin = GlobalDataManager.getInstance().getCurrentOdv().copy();
		}
		if (origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			origin = origin.copy();
			origin.setCoords(0, 0);
		}

		Connection conn = new Connection(origin, dest);
		if (via != null) {
			conn.getVias().addAll(via);
		}
		profileHelper.insertOrUpdateLastTrip(conn);
		removeLastTripFromCache(conn);
		this.lastTrips.add(0, conn);
		profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
	}

	public void updateLastTripWithVias(ViaPoint origin, ViaPoint dest, List<ViaPoint> via) {

		if (origin == null) {
			origin = new ViaPoint(GlobalDataManager.getInstance().getCurrentOdv().copy());
		}
		if (origin.getPoint().getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			origin = origin.copy();
			origin.getPoint().setCoords(0, 0);
		}

		Connection conn = new Connection(origin, dest);
		if (via != null) {
			conn.getVias().addAll(via);
		}
		profileHelper.insertOrUpdateLastTrip(conn);
		removeLastTripFromCache(conn);
		this.lastTrips.add(0, conn);
		profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
	}

	/**
	 * Returns null when nothing is stored, when the stored JSON is empty ("[]" or "{}"), or when
	 * no lines are known. Otherwise every known line is in the map, with its stored flag or false.
	 * Example id: net "ab", branch "1", id "23" gives "ab:123".
	 */
	public HashMap<Line, Boolean> getNotificationLines() {
		HashMap<Line, Boolean> notificationLinesList = null;
		Gson gson = new Gson();
		Type mapType = new TypeToken<HashMap<String, Boolean>>(){}.getType();
		String notificationLinesListString =  getAppPreferences().getString(NOTIFICATION_LINE_LIST_PREFERENCE_KEY, "");
		if ("".equals(notificationLinesListString) || "[]".equals(notificationLinesListString) || "{}".equals(notificationLinesListString)) {
			return notificationLinesList;
		}
		HashMap<String, Boolean> mapToRestore = gson.fromJson(notificationLinesListString, mapType);
		ArrayList<Line> lines  = new  ArrayList<Line>(GlobalDataManager.getInstance().getLines());
		if (lines == null || lines.size() == 0) {
			return notificationLinesList;
		}

		notificationLinesList = new HashMap<Line, Boolean>();

		for (Line ln : lines) {
			if (ln != null) {
				String serviceId = ln.getNet()+":"+ln.getBranch()+ln.getId();
				if (mapToRestore.get(serviceId) != null) {
					notificationLinesList.put(ln, mapToRestore.get(serviceId) );
				} else {
					notificationLinesList.put(ln, false);
				}
			}
		}

		return notificationLinesList;
	}

	/**
	 * Returns null, not an empty list, when no favorite lines were ever saved.
	 */
	public ArrayList<Line> getFavoriteLines() {
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<Line>>(){}.getType();

		String linesListString =  getAppPreferences().getString(FAVORITE_LINE_LIST_PREFERENCE_KEY, "");
		return "".equals(linesListString) ? null : gson.fromJson(linesListString, listType);
	}

	/**
	 * Saves a list of lines to be used in favorite lines in the line monitoring feature.
	 *
	 * @param favoriteLines the lines to save
	 */
	public void saveFavoriteLines(ArrayList<Line> favoriteLines) {
		SharedPreferences prefs = this.getAppPreferences();
		Type listType = new TypeToken<ArrayList<Line>>(){}.getType();
		Gson gson = new Gson();
		String linesListString = gson.toJson(favoriteLines, listType);
		prefs.edit().putString(FAVORITE_LINE_LIST_PREFERENCE_KEY, linesListString).commit();
	}

	/**
	 * Update push notification monitoring list.
	 *
	 * @param lines list of lines
	 * @param insert {@code true} save given lines
	 * 				 {@code false} remove given lines
	 */
	public synchronized void updateCompanionNotificationLines(ArrayList<Line> lines, boolean insert) {
		ArrayList<Line> previousNotificationLines = getCompanionNotificationLines();
		ArrayList<Line> linesToRemove = new ArrayList<>();
		if (insert) {
			previousNotificationLines.addAll(lines);
			saveCompanionNotificationLines(previousNotificationLines);
		} else {
			for (int i = 0; i < lines.size(); i++) {
				Line newLine = lines.get(i);
				String newServiceId = newLine.getNet() + ":" + newLine.getBranch() + newLine.getId();
				for (int j = 0; j < previousNotificationLines.size(); j++) {
					Line previousLine = previousNotificationLines.get(j);
					String previousServiceId = previousLine.getNet() + ":" + previousLine.getBranch() + previousLine.getId();
					if (newServiceId.equalsIgnoreCase(previousServiceId)) {
						linesToRemove.add(previousLine);
						break;
					}
				}
			}

			previousNotificationLines.removeAll(linesToRemove);
			saveCompanionNotificationLines(previousNotificationLines);
		}
	}

	public void deleteCompanionNotificationLines() {
		SharedPreferences prefs = this.getAppPreferences();
		if (prefs.contains(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY)) {
			prefs.edit().remove(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY).commit();
		}
	}

	private void saveCompanionNotificationLines(ArrayList<Line> companionNotificationLines) {
		SharedPreferences prefs = this.getAppPreferences();
		Type listType = new TypeToken<ArrayList<Line>>(){}.getType();
		Gson gson = new Gson();
		String linesListString = gson.toJson(companionNotificationLines, listType);
		prefs.edit().putString(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY, linesListString).commit();
	}

	/**
	 * Never returns null: an empty list stands in for "nothing stored".
	 */
	@NonNull
	public ArrayList<Line> getCompanionNotificationLines() {
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<Line>>(){}.getType();

		String linesListString =  getAppPreferences().getString(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY, "");
		return "".equals(linesListString) ? new ArrayList<Line>() : gson.fromJson(linesListString, listType);
	}

	/**
	 * Lines are stored by service id, so two Line objects with the same id collapse into one entry
	 * and the one met last in iteration wins.
	 */
	public synchronized void updateNotificationLines(HashMap<Line, Boolean> notificationLines) {
		System.out.println("");
		SharedPreferences prefs = this.getAppPreferences();
		HashMap<String, Boolean> mapToSave = new HashMap<String, Boolean>();
		for (Line ln : notificationLines.keySet()) {
			String serviceId = ln.getNet()+":"+ln.getBranch()+ln.getId();
			mapToSave.put(serviceId, notificationLines.get(ln));
		}
		Type mapType = new TypeToken<HashMap<String, Boolean>>(){}.getType();

		Gson gson = new Gson();
		String notificationLinesListString = gson.toJson(mapToSave, mapType);
		prefs.edit().putString(NOTIFICATION_LINE_LIST_PREFERENCE_KEY, notificationLinesListString).commit();

		monitoredLinesSynchIsCompleted = true;
		android.util.Log.i("PUSH", "refreshingLines: Update Complete");
	}

	/**
	 * After storing the raw list, each known line is set true only if some property key splits
	 * into net and branch+id matching it. Example: key "ab:123" matches net "ab", branch "1", id
	 * "23". If getNotificationLines returns null, the flags map is not rewritten.
	 */
	public void updateSubscribedPushLinesInfo(ArrayList<PushProperty> subscribedLines) {
		SharedPreferences prefs = this.getAppPreferences();
		Type listType = new TypeToken<ArrayList<PushProperty>>() {}.getType();
		Gson gson = new Gson();
		String notificationLinesListString = gson.toJson(subscribedLines, listType);

		// the subscribed lines are stored unchanged
		prefs.edit().putString(SJP_NOTIFICATION_LINE_LIST_PREFERENCE_KEY, notificationLinesListString).commit();

		HashMap<Line, Boolean> newLinesMap = new HashMap<Line, Boolean>();
		// match the subscribed lines against the known lines via their service identifier
		HashMap<Line, Boolean> lines = getNotificationLines();
		if (lines != null) {
			// for each line store the current status 'included / excluded' for push notification
			for (Line ln : lines.keySet()) {
				boolean identifierFound = false;
				for (PushProperty property : subscribedLines) {
					String[] identifier = property.getKey().split(":");
					if (identifier[0].equals(ln.getNet()) && identifier[1].equals(ln.getBranch() + ln.getId())) {
						identifierFound = true;
						break;
					}
				}
				newLinesMap.put(ln, identifierFound);
			}
			android.util.Log.i("PUSH", "refreshingLines: new LinesMap "+newLinesMap.size());
			updateNotificationLines(newLinesMap);
		}
	}

	/**
	 * Overwrites the whole stored stop list.
	 */
	public void updateNotificationStops(ArrayList<Odv> subscribedStops) {
		SharedPreferences prefs = this.getAppPreferences();
		Type listType = new TypeToken<ArrayList<Odv>>() {}.getType();
		Gson gson = new Gson();
		String notificationStopsListString = gson.toJson(subscribedStops, listType);
		prefs.edit().putString(NOTIFICATION_STOP_LIST_PREFERENCE_KEY, notificationStopsListString).commit();
	}

	/**
	 * Synchronize the subscribed trips received from push service with the existing tripMonitoringJobs
	 *
	 * @param newSubscribedTrips list of the last subscribed trips
	 */
	public void updateSubscribedPushTrips(ArrayList<TripMonitoringJob> newSubscribedTrips) {
		removeAllTripMonitoringJobs();
		for (TripMonitoringJob job : newSubscribedTrips) {
			saveOrUpdateTripMonitoringJob(job);
		}
	}

	/**
	 * Returns null when nothing was ever stored.
	 */
	public ArrayList<PushProperty> getSubscribedPushLinesInfos() {
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<PushProperty>>(){}.getType();
		String arrayListString =  getAppPreferences().getString(SJP_NOTIFICATION_LINE_LIST_PREFERENCE_KEY, "");
		return "".equals(arrayListString) ? null : gson.fromJson(arrayListString, listType);
	}

	public ArrayList<Odv> getNotificationStops() {
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<Odv>>(){}.getType();
		String arrayListString =  getAppPreferences().getString(NOTIFICATION_STOP_LIST_PREFERENCE_KEY, "");
		return "".equals(arrayListString) ? null : gson.fromJson(arrayListString, listType);
	}

	/**
	 * Given lines are kept in the map with false rather than deleted. Removing before putting
	 * makes the given Line object replace the stored key object.
	 */
	public void removeNotificationLines(ArrayList<Line> lines) {
		HashMap<Line, Boolean> previousLines = getNotificationLines();
		for (Line entry : lines) {
			if (previousLines.containsKey(entry)) {
				previousLines.remove(entry);
			}
			previousLines.put(entry, false);
		}
		updateNotificationLines(previousLines);
	}

	public void removeNotificationLineIds(ArrayList<String> serviceIdList) {
		getNotificationLines();
	}

	/**
	 * Same as removeNotificationLines but with true, so the given lines are switched on and
	 * stored.
	 */
	public void addNotificationLines(ArrayList<Line> lines) {
		HashMap<Line, Boolean> previousLines = getNotificationLines();
		for (Line entry: lines) {
			if (previousLines.containsKey(entry)) {
				previousLines.remove(entry);
			}
			previousLines.put(entry, true);
		}
		updateNotificationLines(previousLines);
	}

	/**
	 * Stops are deduplicated by getID. The list is written only when the stop is new.
	 */
	public void addNotificationStop(Odv stop) {
		ArrayList<Odv> previousStops = getNotificationStops();
		if (null == previousStops) {
			previousStops = new ArrayList<Odv>();
		}
		String stopId = stop.getID();
		boolean found = false;
		for (Odv entry : previousStops) {
			if (entry.getID().equals(stopId)) {
				found = true;
				break;
			}
		}
		if (!found) {
			previousStops.add(stop);
			updateNotificationStops(previousStops);
		}
	}

	/**
	 * Each new stop is checked against the growing list, so duplicates within stops are added
	 * once; the list is written even if nothing was added.
	 */
	public void addNotificationStops(ArrayList<Odv> stops) {
		ArrayList<Odv> previousStops = getNotificationStops();
		if (null == previousStops) {
			previousStops = new ArrayList<Odv>();
		}
		for (Odv stop : stops) {
			boolean found = false;
			String stopId = stop.getID();
			for (Odv entry : previousStops){
				if (entry.getID().equals(stopId)) {
					found = true;
					break;
				}
			}
			if (!found) {
				previousStops.add(stop);
			}
		}
		updateNotificationStops(previousStops);
	}



	/**
	 * Keeps only the stored stops that match none of the given stops under equalsForEFA, then
	 * overwrites the stored list.
	 */
	public void removeNotificationStops(ArrayList<Odv> stops) {
		ArrayList<Odv> previousStops = getNotificationStops();

		ArrayList<Odv> newStops = new ArrayList<Odv>();

		for (Odv previousStop : previousStops) {
			boolean found = false;
			for (Odv unsubscribedStop : stops) {
				if (previousStop.equalsForEFA(unsubscribedStop)) {
					found = true;
				}
			}
			if (!found) {
				newStops.add(previousStop);
			}
		}
		updateNotificationStops(newStops);
	}

	/**
	 * Starts one stop-finder request per stored key. When a response has matches, its first match
	 * is added via addNotificationStop, which skips stops already present by id; aborted requests
	 * add nothing.
	 */
	public void restoreSubcribedStops(ArrayList<PushProperty> syncSubscribedStopsToRestore) {

		for (PushProperty entry : syncSubscribedStopsToRestore) {
			StopFinderRequest stopFinderRequest = new StopFinderRequest(entry.getKey(), new IHttpListener() {
				@Override
				public void onAborted(HttpRequest request) {

				}

				@Override
				public void onContentUpdate(HttpRequest request) {

				}

				@Override
				public void onResponseReceived(HttpRequest request) {
					StopFinderRequest sfRequest = (StopFinderRequest) request;
					if (sfRequest.getPossibleMatches() != null && sfRequest.getPossibleMatches().size() > 0) {
						addNotificationStop(sfRequest.getPossibleMatches().get(0));
					}
				}
			});
			stopFinderRequest.start();
		}


	}
	
	/**
	 * Uses the same matching as saveOrUpdateTripMonitoringJob (equal job, else first job with the
	 * same id) but appends nothing, then strips transient journey data and commits the list
	 * synchronously.
	 */
	public void removeNotificationTrip(TripMonitoringJob tripMonitoringJob)
	{
	  if (getTripMonitoringJobs().contains(tripMonitoringJob))
	    tripMonitoringJobs.remove(tripMonitoringJob);
	  else
      for (TripMonitoringJob job : tripMonitoringJobs) {
        if ((job.getId() != null) && (job.getId().equals(tripMonitoringJob.getId()))) {
          tripMonitoringJobs.remove(job);
          break;
        }
      }

    for (TripMonitoringJob tmj : tripMonitoringJobs)
      for (TripMonitoringJourney journey : tmj.getJourneys())
      {
        journey.setDisruptions(null);
        journey.setDelays(null);
      }
    
    
      SharedPreferences prefs = this.getAppPreferences();
	  Type listType = new TypeToken<ArrayList<TripMonitoringJob>>(){}.getType();
      Gson gson = new Gson();		    
      String jobs = gson.toJson(new ArrayList<TripMonitoringJob>(tripMonitoringJobs), listType);
      prefs.edit().putString(TRIP_MONITORING_JOBS_KEY, jobs).commit();
	}

	public void restoreSubscribedTrips(ArrayList<PushProperty> syncSubscribedTripsToRestore) {
	}
	
	/**
	 * Public entry to saveOrUpdateTripMonitoringJob, which is synchronized.
	 */
	public void addOrUpdateNotificationTrip(TripMonitoringJob tripMonitoringJob){
		saveOrUpdateTripMonitoringJob(tripMonitoringJob);
	}

    }
