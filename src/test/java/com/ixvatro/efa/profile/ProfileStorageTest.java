package com.ixvatro.efa.profile;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Favorites and history in files through ProfileManager, and the legacy database migration. */
@RunWith(RobolectricTestRunner.class)
public class ProfileStorageTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static Odv stop(String id, String name) {
		Odv odv = new Odv(name, 1, 2);
		odv.setID(id);
		return odv;
	}

	@Test
	public void favoritesAndHistorySurviveANewManager() {
		ProfileManager pm = new ProfileManager(ctx, true);
		pm.updateFavoriteOdv(stop("1", "Heuston"), "Work");
		pm.updateFavoriteTrip(stop("1", "Heuston"), stop("2", "Connolly"), Arrays.asList(new ViaPoint(stop("3", "Tara"))), "Commute");
		Odv here = GlobalDataManager.getInstance().getCurrentOdv().copy();
		here.setCoords(5, 6);
		pm.updateLastTrip(here, stop("2", "Connolly"));
		pm.updateLastOdv(stop("2", "Connolly"));
		Line line = new Line();
		line.setId("46A");
		pm.updateLastLine(line);

		ProfileManager again = new ProfileManager(ctx, true);
		assertEquals("Work", again.getFavoriteOdvs().get(0).getLabel());
		FavoriteConnection trip = again.getFavoriteTrips().get(0);
		assertEquals("Commute", trip.getName());
		assertEquals("Tara", trip.getVias().get(0).getPoint().getName());
		assertEquals(0, again.getLastTrips().get(0).getOrigin().getCoordX(), 0); // no position kept
		assertEquals("Connolly", again.getLastOdvs().get(0).getName());
		assertEquals("46A", again.getLastLines().get(0).getId());

		ProfileManager third = new ProfileManager(ctx, true); // saves before reading its caches
		third.updateFavoriteOdv(stop("4", "Pearse"), "Gym");
		third.updateLastTrip(stop("4", "Pearse"), stop("2", "Connolly"));
		assertEquals(2, third.getFavoriteOdvs().size());
		assertEquals(2, third.getLastTrips().size());
	}

	@Test
	public void entriesGoFirstReplaceEqualOnesAndAreTrimmed() {
		ProfileManager pm = new ProfileManager(ctx, true);
		for (int i = 0; i < 30; i++) {
			pm.updateLastOdv(stop("" + i, "Stop " + i));
		}
		pm.updateLastOdv(stop("28", "Stop 28 renamed"));
		Odv hidden = stop("99", "Hidden");
		hidden.getTags().add("DONT_SAVE_IN_PROFILE");
		pm.updateLastOdv(hidden);
		pm.removeLastOdv(stop("29", "other name"));
		ArrayList<Odv> last = new ProfileManager(ctx, true).getLastOdvs();
		assertEquals(24, last.size());
		assertEquals("Stop 28 renamed", last.get(0).getName());
		assertEquals("27", last.get(1).getID());

		pm.updateFavoriteOdv(stop("5", "Tara"), "A");
		pm.updateFavoriteOdv(stop("5", "Tara"), "B");
		ProfileManager fresh = new ProfileManager(ctx, true); // empty caches: asks the files
		assertTrue(fresh.isFavoriteOdv(stop("5", "x")));
		assertEquals("B", fresh.getFavoriteOdvs().get(0).getLabel());
		assertEquals(1, fresh.getFavoriteOdvs().size());

		Line a = new Line();
		a.setId("1");
		Line b = new Line();
		b.setId("2");
		pm.updateLastLine(a);
		pm.updateLastLine(b);
		pm.updateLastLine(a);
		assertEquals(Arrays.asList(a, b), pm.getLastLines());

		pm.clearHistory();
		pm.clearFavorites();
		fresh = new ProfileManager(ctx, true);
		assertTrue(fresh.getLastOdvs().isEmpty());
		assertFalse(fresh.isFavoriteOdv(stop("5", "x")));
	}

	@Test
	public void legacyDatabaseMovesIntoFilesAndIsDeleted() {
		SQLiteDatabase db = new ProfileDBHelper(ctx, "profile", 3).getWritableDatabase();
		db.execSQL("INSERT INTO favorite_odvs (label, odv_id, name, type, x, y) VALUES (?,?,?,?,?,?)",
				new Object[] { "Home", "7", "Tara", "stop", 1.5, 2.5 });
		db.execSQL("INSERT INTO last_odvs (odv_id, name, type) VALUES (?,?,?)", new Object[] { "8", "Heuston", "stop" });
		db.execSQL("INSERT INTO favorite_trips (trip_name, origin_odv_id, origin_type, dest_odv_id, dest_type) VALUES (?,?,?,?,?)",
				new Object[] { "Commute", "7", "stop", "8", "stop" });
		db.execSQL("INSERT INTO trip_vias (trip_table, trip_ref, stay_minutes, odv_id, type) VALUES (?,?,?,?,?)",
				new Object[] { "favorite_trips", 1, 10, "9", "stop" });
		db.execSQL("INSERT INTO last_trips (origin_odv_id, origin_type, dest_odv_id, dest_type) VALUES (?,?,?,?)",
				new Object[] { "8", "stop", "7", "stop" });
		db.execSQL("INSERT INTO last_lines (line_id, branch, net, mot_type) VALUES (?,?,?,?)", new Object[] { "123", "10", "ddb", 5 });
		db.close();

		ProfileManager pm = new ProfileManager(ctx, true);
		assertFalse(Arrays.asList(ctx.databaseList()).contains("profile.db"));
		assertFalse(ProfileDBHelper.isDBExisting("profile"));
		FavoriteOdv home = pm.getFavoriteOdvs().get(0);
		assertEquals("Home", home.getLabel());
		assertEquals(2.5, home.getCoordY(), 0);
		assertEquals("Heuston", pm.getLastOdvs().get(0).getName());
		FavoriteConnection fav = pm.getFavoriteTrips().get(0);
		assertEquals("Commute", fav.getName());
		assertEquals(10, fav.getVias().get(0).getStayMinutes());
		assertTrue(pm.isLastTrip(new Connection(stop("8", "a"), stop("7", "b"))));
		assertEquals("ddb:10123:::", pm.getLastLines().get(0).getEfaLineID());
	}
}
