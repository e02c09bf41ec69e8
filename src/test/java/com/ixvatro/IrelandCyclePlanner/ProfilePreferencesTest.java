/*
 * Checks ProfileManager's preference handling with the Ireland config installed. init fills
 * defaults around the user's own choices, commit and reset copy values between the current and
 * saved EFA preference sets, and the changed-parameter views report only differences from the
 * defaults. setUp installs a new config through AppConfig.init and then builds a new
 * ProfileManager singleton. Fields a test changes on cfg are therefore seen by the manager that
 * the same test calls.
 */
package com.ixvatro.IrelandCyclePlanner;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stubs.EfaStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** ProfileManager's preference sets with the Ireland config installed. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePreferencesTest {
	/**
	 * Kept so a test can change config fields, such as Mot_DefaultExcluded or
	 * Settings_UseIncludedMeans, before it calls into pm.
	 */
	private IrelandCyclePlannerConfig cfg;
	private ProfileManager pm;

	@Before
	public void setUp() throws Exception {
		cfg = new IrelandCyclePlannerConfig();
		// The config is installed before the manager is built, so the new manager starts with the
		// Ireland config current.
		AppConfig.init(cfg);
		// the singleton of an earlier test holds that test's context and preference files
		Field instance = ProfileManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Nulling the static field through reflection makes getInstance below construct a new
		// manager; without it the earlier manager would be returned.
		instance.set(null, null);
		pm = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void initCommitResetAndChangedSettingsText() {
		pm.setEfaPreference("changeSpeed", "slow");
		// init keeps the changeSpeed set just before it and fills the other keys from the config's
		// defaults, as the assertions below check.
		pm.init();
		SharedPreferences cur = pm.getCurrentEfaPrefs();
		assertEquals("slow", cur.getString("changeSpeed", null)); // the user's choice survives
		assertEquals("LEASTTIME", cur.getString("routeType", null));
		assertFalse(cur.contains("trITMOTvalue100")); // negative default walk time writes nothing
		assertEquals("true", pm.getAppPreference("AppCache.Enabled"));
		// Saved so a later check can show that a second init keeps the same install id.
		String installId = pm.getAppPreference("installid");

		// The edit reaches only the current set; commitCurrentPreferences copies it into the saved
		// set that getEfaPreferences reads below.
		cur.edit().putString("maxChanges", "3").commit();
		pm.commitCurrentPreferences();
		pm.init();
		assertEquals(installId, pm.getAppPreference("installid"));
		assertEquals("3", pm.getEfaPreferences().getString("maxChanges", null));
		cur.edit().putString("routeType", "LEASTCOST").commit();
		// Reset brings back the saved LEASTTIME over the uncommitted LEASTCOST, and it is visible
		// through cur, so cur still refers to the live current set.
		pm.resetCurrentPreferences();
		assertEquals("LEASTTIME", cur.getString("routeType", null));
		// Only values that differ from the defaults are listed, each with a display label:
		// maxChanges 3 from the commit and changeSpeed slow from the user; routeType is absent
		// because reset restored it.
		assertEquals("Changed settings: Max. changes 3, Walk speed slow", pm.getChangedSettingsText());
	}

	@Test
	public void changedParametersReportOnlyRealChanges() {
		// Set before init so that the current set gets MOT 4 as excluded by default.
		cfg.Mot_DefaultExcluded = "4";
		pm.init();
		assertFalse(pm.isMOTAllowed(4));
		// Removing exclMOT_4 undoes the default exclusion, exclMOT_5 = 1 adds one, and exclMOT_6 =
		// 0 writes an explicit zero that does not count as a change.
		pm.getCurrentEfaPrefs().edit().remove("exclMOT_4").putInt("exclMOT_5", 1).putInt("exclMOT_6", 0)
				.putBoolean("useProxFootSearch", true).putBoolean("bikeTakeAlong", true)
				.putString("lineRestriction", "403").commit();
		assertTrue(pm.isMOTAllowed(4));
		assertFalse(pm.isMOTAllowed(5));
		HashMap<String, String> changed = pm.getChangedParameters();
		assertEquals("0", changed.get("exclMOT_4")); // a default-excluded MOT allowed again
		assertEquals("1", changed.get("exclMOT_5"));
		assertFalse(changed.containsKey("exclMOT_6"));
		assertFalse(changed.containsKey("useProxFootSearch")); // ignored by the Ireland config
		// The MOT changes come first, with the re-allowed default one in its active form, then
		// bikeTakeAlong and lineRestriction; useProxFootSearch does not appear.
		assertEquals("Changed settings: Settings_exclMOT_active_4, Settings_exclMOT_5, bike taken along, local traffic only",
				pm.getChangedSettingsText());
	}

	@Test
	public void tripAndDepartureParametersExpandRelatedOptions() {
		// Maps bikeOpt to the names a and b; the value goes under b in trip parameters and under a
		// in departure parameters, never under bikeOpt itself.
		cfg.Settings_Related_MOT_Option_Types.put("bikeOpt", new ArrayList<String>(Arrays.asList("a", "b")));
		pm.getCurrentEfaPrefs().edit().putString("bikeOpt", "1").putBoolean("useProxFootSearch", true)
				.putString("routeType", "LEASTCOST").commit();
		HashMap<String, String> trip = new HashMap<String, String>();
		// The array lists keys to leave out, so routeType is missing from the trip map, while the
		// departure map below still carries it.
		pm.addTripParameter(trip, new String[] { "routeType" });
		assertEquals("1", trip.get("b"));
		assertFalse(trip.containsKey("bikeOpt"));
		assertFalse(trip.containsKey("routeType"));
		assertEquals("true", trip.get("useProxFootSearch"));
		// excludedMeans is used while Settings_UseIncludedMeans is false; once it is set to true,
		// includedMeans replaces it.
		assertEquals("checkbox", trip.get("excludedMeans"));

		HashMap<String, String> departure = new HashMap<String, String>();
		pm.addDepartureParameter(departure);
		assertEquals("1", departure.get("a"));
		assertEquals("LEASTCOST", departure.get("routeType"));
		// useProxFootSearch is added to trip parameters only.
		assertFalse(departure.containsKey("useProxFootSearch"));

		cfg.Settings_UseIncludedMeans = true;
		trip.clear();
		// A null list of keys to leave out is accepted.
		pm.addTripParameter(trip, null);
		assertEquals("checkbox", trip.get("includedMeans"));
		assertFalse(trip.containsKey("excludedMeans"));
	}

	@Test
	public void activeEfaKeyFallsBackToEfa1() throws Exception {
		EfaStubServer efa = new EfaStubServer(); // a switch loads the system's lines from its server
		efa.start();
		System.setProperty(AppConfig.SERVER_OVERRIDE_PROPERTY, efa.getBaseUrl());
		AppConfig.init(cfg);
		System.clearProperty(AppConfig.SERVER_OVERRIDE_PROPERTY);
		// An unknown stored key, here 7, makes getActiveEfaKey answer Efa1.
		GlobalDataManager.getInstance().saveGlobalValue("Efa.ActiveSystem.Key", 7);
		assertEquals("Efa1", pm.getActiveEfaKey());
		pm.setActiveEfaKey("Efa1"); // not an Ireland key: ignored
		assertEquals("Efa1", pm.getActiveEfaKey());
		assertNull(pm.getActiveEfa());
		pm.setActiveEfaKey("HireCycle");
		// The active system is the very object stored under HireCycle in the config's EfaConfigs.
		assertSame(cfg.EfaConfigs.get("HireCycle"), pm.getActiveEfa());
		// Clearing the global value keeps this key from reaching later tests that share
		// GlobalDataManager.
		GlobalDataManager.getInstance().saveGlobalValue("Efa.ActiveSystem.Key", null);
		efa.stop();
	}
}
