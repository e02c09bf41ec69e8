/*
 * Stores a profile's favorite and recent stops, trips and lines as JSON lists, one file for each
 * kind. Every change reads the whole file into memory, edits the list and writes the whole list
 * back. No list is cached between calls, so each call sees the file as it is on disk. An insert
 * first drops the entries that match the new one and then puts the new one at index 0. Lists grow
 * only through inserts, and they shrink to a length only when a removeExcessive method is called.
 */
package com.ixvatro.efa.profile;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps favorites and history in files: one Gson JSON list per kind in the folder
 * getFilesDir()/&lt;name&gt;. Lists are most recent first; a missing file is an empty list.
 */
public class ProfileFileHelper {
	/**
	 * File names inside folder(). Each file holds exactly one list type, given by the matching
	 * Type below.
	 */
	private static final String FAVORITE_ODVS = "favorite_odvs.json";
	private static final String FAVORITE_TRIPS = "favorite_trips.json";
	private static final String LAST_ODVS = "last_odvs.json";
	private static final String LAST_TRIPS = "last_trips.json";
	private static final String LAST_LINES = "last_lines.json";

	/**
	 * TypeToken keeps the generic element type, so Gson builds FavoriteOdv and similar objects
	 * instead of maps. The same Type is passed when a file is read and when it is written.
	 */
	private static final Type FAVORITE_ODV_LIST = new TypeToken<ArrayList<FavoriteOdv>>() {}.getType();
	private static final Type FAVORITE_TRIP_LIST = new TypeToken<ArrayList<FavoriteConnection>>() {}.getType();
	private static final Type ODV_LIST = new TypeToken<ArrayList<Odv>>() {}.getType();
	private static final Type TRIP_LIST = new TypeToken<ArrayList<Connection>>() {}.getType();
	private static final Type LINE_LIST = new TypeToken<ArrayList<Line>>() {}.getType();

	protected final Context context;
	protected final String name;
	private final Gson gson = new Gson();

	public ProfileFileHelper(Context context, String name) {
		this.context = context;
		this.name = name;
		// ProfileManager asks ProfileDBHelper.isDBExisting before it has a database helper.
		ProfileDBHelper.setDatabaseFolder(context);
	}

	/**
	 * Built anew on each call from getFilesDir() and name. It is not created here.
	 */
	private File folder() {
		return new File(context.getFilesDir(), name);
	}

	/**
	 * Should run before the first write, because FileOutputStream does not create missing folders.
	 * Without it, its IOException is caught and logged by write and the data is lost. A false
	 * result from mkdirs, for example when the folder already exists, is ignored.
	 */
	public void prepare() {
		folder().mkdirs();
	}

	/**
	 * Returns a new, modifiable list when the file is missing. It does the same when Gson returns
	 * null, which happens for an empty file, and on an IOException. Callers can therefore add to
	 * and remove from the result without a null check.
	 */
	private <T> ArrayList<T> read(String fileName, Type type) {
		File file = new File(folder(), fileName);
		if (!file.exists()) {
			return new ArrayList<T>();
		}
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			ArrayList<T> list = gson.fromJson(reader, type);
			return list != null ? list : new ArrayList<T>();
		} catch (IOException e) {
			return new ArrayList<T>();
		}
	}

	/**
	 * FileOutputStream truncates the file, so each call replaces the whole stored list.
	 */
	private void write(String fileName, List<?> list, Type type) {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(folder(), fileName)), StandardCharsets.UTF_8)) {
			gson.toJson(list, type, writer);
		} catch (IOException e) {
			android.util.Log.e("ProfileFileHelper", "Could not write " + fileName + ": " + e.getMessage());
		}
	}

	/** Cuts the list in fileName to its first max entries. */
	private void trim(String fileName, Type type, int max) {
		// For example, 12 stored entries with max 10 rewrite the file with entries 0 to 9. At 10
		// or fewer entries, nothing is written.
		ArrayList<Object> list = read(fileName, type);
		if (list.size() > max) {
			write(fileName, list.subList(0, max), type);
		}
	}

	/** Copies the legacy database's favorites and history into the files, then closes it. */
	public void importFromDataBase(ProfileDBHelper db) {
		// Each call overwrites whatever file of that kind already exists. The database is closed
		// only after all five lists are written.
		write(FAVORITE_ODVS, db.getFavoriteOdvs(), FAVORITE_ODV_LIST);
		write(FAVORITE_TRIPS, db.getFavoriteTrips(), FAVORITE_TRIP_LIST);
		write(LAST_ODVS, db.getLastOdvs(), ODV_LIST);
		write(LAST_TRIPS, db.getLastTrips(), TRIP_LIST);
		write(LAST_LINES, db.getLastLines(), LINE_LIST);
		db.close();
	}

	public void clearFavoriteOdvs() {
		write(FAVORITE_ODVS, new ArrayList<FavoriteOdv>(), FAVORITE_ODV_LIST);
	}

	public void clearFavoriteTrips() {
		write(FAVORITE_TRIPS, new ArrayList<FavoriteConnection>(), FAVORITE_TRIP_LIST);
	}

	public void clearLastOdvs() {
		write(LAST_ODVS, new ArrayList<Odv>(), ODV_LIST);
	}

	public void clearLastTrips() {
		write(LAST_TRIPS, new ArrayList<Connection>(), TRIP_LIST);
	}

	public ArrayList<FavoriteOdv> getFavoriteOdvs() {
		return read(FAVORITE_ODVS, FAVORITE_ODV_LIST);
	}

	public ArrayList<FavoriteConnection> getFavoriteTrips() {
		return read(FAVORITE_TRIPS, FAVORITE_TRIP_LIST);
	}

	public ArrayList<Line> getLastLines() {
		return read(LAST_LINES, LINE_LIST);
	}

	public ArrayList<Odv> getLastOdvs() {
		return read(LAST_ODVS, ODV_LIST);
	}

	public ArrayList<Connection> getLastTrips() {
		return read(LAST_TRIPS, TRIP_LIST);
	}

	/**
	 * Matching uses equalsForEFA, called on the given odv with each stored entry, not equals.
	 */
	private static boolean containsOdv(List<? extends Odv> list, Odv odv) {
		for (Odv entry : list) {
			if (odv.equalsForEFA(entry)) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsTrip(List<? extends Connection> list, Connection c) {
		for (Connection entry : list) {
			if (c.equalsForEFA(entry)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removing through the iterator drops every match, not only the first. It also avoids the
	 * ConcurrentModificationException that list.remove inside a for-each loop would throw.
	 */
	private static void removeOdv(List<? extends Odv> list, Odv odv) {
		for (Iterator<? extends Odv> it = list.iterator(); it.hasNext();) {
			if (odv.equalsForEFA(it.next())) {
				it.remove();
			}
		}
	}

	private static void removeTrip(List<? extends Connection> list, Connection c) {
		for (Iterator<? extends Connection> it = list.iterator(); it.hasNext();) {
			if (c.equalsForEFA(it.next())) {
				it.remove();
			}
		}
	}

	public boolean containsFavoriteOdv(Odv odv) {
		return containsOdv(getFavoriteOdvs(), odv);
	}

	public boolean containsFavoriteTrip(Connection c) {
		return containsTrip(getFavoriteTrips(), c);
	}

	public boolean isLastTrip(Connection c) {
		return containsTrip(getLastTrips(), c);
	}

	public void removeFavoriteOdv(Odv odv) {
		ArrayList<FavoriteOdv> list = getFavoriteOdvs();
		removeOdv(list, odv);
		write(FAVORITE_ODVS, list, FAVORITE_ODV_LIST);
	}

	public void removeFavoriteTrip(Connection c) {
		ArrayList<FavoriteConnection> list = getFavoriteTrips();
		removeTrip(list, c);
		write(FAVORITE_TRIPS, list, FAVORITE_TRIP_LIST);
	}

	public void removeLastLine(Line l) {
		ArrayList<Line> list = getLastLines();
		// Lines match by equals, and every equal entry is removed.
		for (Iterator<Line> it = list.iterator(); it.hasNext();) {
			if (l.equals(it.next())) {
				it.remove();
			}
		}
		write(LAST_LINES, list, LINE_LIST);
	}

	public void removeLastOdv(Odv odv) {
		ArrayList<Odv> list = getLastOdvs();
		removeOdv(list, odv);
		write(LAST_ODVS, list, ODV_LIST);
	}

	public void removeLastTrip(Connection c) {
		ArrayList<Connection> list = getLastTrips();
		removeTrip(list, c);
		write(LAST_TRIPS, list, TRIP_LIST);
	}

	/** Puts odv first, in place of an equal favorite. */
	public void insertOrUpdateFavoriteOdv(FavoriteOdv odv) {
		// Example: with stored [A, B, C] and odv matching B by equalsForEFA, the stored list
		// becomes [odv, A, C].
		ArrayList<FavoriteOdv> list = getFavoriteOdvs();
		removeOdv(list, odv);
		list.add(0, odv);
		write(FAVORITE_ODVS, list, FAVORITE_ODV_LIST);
	}

	/**
	 * Writes odvs as given, with no removal of duplicates and no reordering.
	 */
	public void replaceFavoriteOdvs(ArrayList<FavoriteOdv> odvs) {
		write(FAVORITE_ODVS, odvs, FAVORITE_ODV_LIST);
	}

	public void insertOrUpdateFavoriteTrip(FavoriteConnection c) {
		ArrayList<FavoriteConnection> list = getFavoriteTrips();
		removeTrip(list, c);
		list.add(0, c);
		write(FAVORITE_TRIPS, list, FAVORITE_TRIP_LIST);
	}

	public void replaceFavoriteTrips(ArrayList<FavoriteConnection> c) {
		write(FAVORITE_TRIPS, c, FAVORITE_TRIP_LIST);
	}

	public void insertOrUpdateLastLine(Line l) {
		ArrayList<Line> list = getLastLines();
		// Unlike removeLastLine, this removes only the first entry equal by equals.
		list.remove(l);
		list.add(0, l);
		write(LAST_LINES, list, LINE_LIST);
	}

	/**
	 * Inserts never cut the list, so callers call this separately to bound the stored history.
	 */
	public void removeExcessiveLastLines(int max) {
		trim(LAST_LINES, LINE_LIST, max);
	}

	public void insertOrUpdateLastOdv(Odv odv) {
		ArrayList<Odv> list = getLastOdvs();
		removeOdv(list, odv);
		list.add(0, odv);
		write(LAST_ODVS, list, ODV_LIST);
	}

	public void removeExcessiveLastOdvs(int max) {
		trim(LAST_ODVS, ODV_LIST, max);
	}

	public void insertOrUpdateLastTrip(Connection c) {
		ArrayList<Connection> list = getLastTrips();
		removeTrip(list, c);
		list.add(0, c);
		write(LAST_TRIPS, list, TRIP_LIST);
	}

	public void removeExcessiveLastTrips(int max) {
		trim(LAST_TRIPS, TRIP_LIST, max);
	}
}
