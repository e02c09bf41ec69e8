/*
 * Reads the old profile database back as favorite and history objects. The constructor adds ".db"
 * for the file while getDatabaseName returns the bare name, and until setDatabaseFolder has run,
 * isDBExisting answers false for every name. prepare opens the database so onCreate or onUpgrade
 * can lay out the tables; each getter then runs one query, and each trip row runs one more to
 * fetch its vias from trip_vias by table name and _id. Odvs are read back through readOdv, the
 * counterpart of odvColumns.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.io.File;
import java.util.ArrayList;

/**
 * The legacy profile SQLite database (file "&lt;name&gt;.db"), read once to move its favorites and
 * history into file storage. Every table keeps its entries in list order (by _id); an Odv is held
 * in the columns odv_id, name, place, type, description, x and y, with a prefix where a row holds
 * more than one.
 */
public class ProfileDBHelper extends SQLiteOpenHelper {
	/**
	 * Table names serve both the schema and the queries; favorite_trips and last_trips are also
	 * stored as text in trip_vias.trip_table, so renaming one here would detach its stored vias.
	 */
	private static final String FAVORITE_ODVS = "favorite_odvs";
	private static final String LAST_ODVS = "last_odvs";
	private static final String FAVORITE_TRIPS = "favorite_trips";
	private static final String LAST_TRIPS = "last_trips";
	private static final String TRIP_VIAS = "trip_vias";
	private static final String LAST_LINES = "last_lines";

	/** The app's databases folder, known once a ProfileFileHelper has been built. */
	private static File databaseFolder = null;

	/**
	 * Bare name, without the ".db" suffix that the superclass gets.
	 */
	private final String name;

	public ProfileDBHelper(Context context, String name, int version) {
		super(context, name + ".db", null, version);
		this.name = name;
	}

	/** Remembers the databases folder of context, so isDBExisting can work without one. */
	static void setDatabaseFolder(Context context) {
		databaseFolder = context.getDatabasePath("profile.db").getParentFile();
	}

	public static boolean isDBExisting(String name) {
		// With no folder known the answer is false even when the file is there; otherwise, for
		// example, name "profile" checks for profile.db in that folder.
		return databaseFolder != null && new File(databaseFolder, name + ".db").exists();
	}

	/** The name without ".db", as ProfileManager compares and deletes it. */
	@Override
	public String getDatabaseName() {
		return name;
	}

	/** Opens the database, creating or upgrading its tables where needed. */
	public void prepare() {
		// The returned database is not kept here; SQLiteOpenHelper holds the open instance, which
		// the getters reach again through getReadableDatabase.
		getWritableDatabase();
	}

	private static String odvColumns(String prefix) {
		// Seven columns, each name prefixed; for example "dest_" gives dest_odv_id, dest_name,
		// dest_place, dest_type, dest_description, dest_x and dest_y. readOdv looks up the same
		// names with the same prefix.
		return prefix + "odv_id TEXT, " + prefix + "name TEXT, " + prefix + "place TEXT, " + prefix + "type TEXT, "
				+ prefix + "description TEXT, " + prefix + "x REAL, " + prefix + "y REAL";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS on every table is what lets onUpgrade rerun this method on a filled
		// database without losing rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + FAVORITE_ODVS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, " + odvColumns("") + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + LAST_ODVS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + odvColumns("") + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + FAVORITE_TRIPS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_name TEXT, "
				+ odvColumns("origin_") + ", " + odvColumns("dest_") + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + LAST_TRIPS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ odvColumns("origin_") + ", " + odvColumns("dest_") + ")");
		// trip_table names the trip's table (favorite_trips or last_trips), trip_ref its _id.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TRIP_VIAS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_table TEXT, trip_ref INTEGER, "
				+ "stay_minutes INTEGER, " + odvColumns("") + ")");
		// Columns match the Line fields that getLastLines sets, one by one.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + LAST_LINES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, line_id TEXT, branch TEXT, "
				+ "name TEXT, number TEXT, direction TEXT, net TEXT, project TEXT, extension TEXT, mot_type INTEGER, "
				+ "description TEXT, destination TEXT)");
	}

	/** Adds the tables an older version lacks; existing tables are kept as they are. */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	public ArrayList<FavoriteOdv> getFavoriteOdvs() {
		ArrayList<FavoriteOdv> result = new ArrayList<FavoriteOdv>();
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + FAVORITE_ODVS + " ORDER BY _id", null);
		while (c.moveToNext()) {
			FavoriteOdv fav = new FavoriteOdv(readOdv(c, ""));
			// The label column exists only in favorite_odvs, so it is read here and not in
			// readOdv.
			fav.setLabel(c.getString(c.getColumnIndexOrThrow("label")));
			result.add(fav);
		}
		c.close();
		return result;
	}

	public ArrayList<Odv> getLastOdvs() {
		ArrayList<Odv> result = new ArrayList<Odv>();
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + LAST_ODVS + " ORDER BY _id", null);
		while (c.moveToNext()) {
			result.add(readOdv(c, ""));
		}
		c.close();
		return result;
	}

	public ArrayList<FavoriteConnection> getFavoriteTrips() {
		ArrayList<FavoriteConnection> result = new ArrayList<FavoriteConnection>();
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + FAVORITE_TRIPS + " ORDER BY _id", null);
		while (c.moveToNext()) {
			// The row's _id ties the trip to its vias, fetched with a second query while this
			// cursor is still open.
			result.add(new FavoriteConnection(readOdv(c, "origin_"), readOdv(c, "dest_"),
					getVias(FAVORITE_TRIPS, c.getLong(c.getColumnIndexOrThrow("_id"))),
					c.getString(c.getColumnIndexOrThrow("trip_name"))));
		}
		c.close();
		return result;
	}

	public ArrayList<Connection> getLastTrips() {
		ArrayList<Connection> result = new ArrayList<Connection>();
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + LAST_TRIPS + " ORDER BY _id", null);
		while (c.moveToNext()) {
			// As for favorites, but without a name, and vias come from rows whose trip_table is
			// last_trips.
			result.add(new Connection(readOdv(c, "origin_"), readOdv(c, "dest_"),
					getVias(LAST_TRIPS, c.getLong(c.getColumnIndexOrThrow("_id")))));
		}
		c.close();
		return result;
	}

	public ArrayList<Line> getLastLines() {
		ArrayList<Line> result = new ArrayList<Line>();
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + LAST_LINES + " ORDER BY _id", null);
		while (c.moveToNext()) {
			Line l = new Line();
			l.setId(c.getString(c.getColumnIndexOrThrow("line_id")));
			l.setBranch(c.getString(c.getColumnIndexOrThrow("branch")));
			l.setName(c.getString(c.getColumnIndexOrThrow("name")));
			l.setNumber(c.getString(c.getColumnIndexOrThrow("number")));
			l.setDirection(c.getString(c.getColumnIndexOrThrow("direction")));
			l.setNet(c.getString(c.getColumnIndexOrThrow("net")));
			l.setProject(c.getString(c.getColumnIndexOrThrow("project")));
			l.setExtension(c.getString(c.getColumnIndexOrThrow("extension")));
			l.setMotType(c.getInt(c.getColumnIndexOrThrow("mot_type")));
			l.setDescription(c.getString(c.getColumnIndexOrThrow("description")));
			l.setDestination(c.getString(c.getColumnIndexOrThrow("destination")));
			result.add(l);
		}
		c.close();
		return result;
	}

	private ArrayList<ViaPoint> getVias(String tripTable, long tripRef) {
		ArrayList<ViaPoint> result = new ArrayList<ViaPoint>();
		// Both keys are bound as arguments; tripTable must equal the text stored in trip_table,
		// for example "favorite_trips" for a favorite, and tripRef the trip's _id.
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + TRIP_VIAS + " WHERE trip_table = ? AND trip_ref = ? ORDER BY _id",
				new String[] { tripTable, String.valueOf(tripRef) });
		while (c.moveToNext()) {
			ViaPoint via = new ViaPoint(readOdv(c, ""));
			// stay_minutes is the one via column outside the shared Odv columns.
			via.setStayMinutes(c.getInt(c.getColumnIndexOrThrow("stay_minutes")));
			result.add(via);
		}
		c.close();
		return result;
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException when a prefixed column is absent, for
	 * example prefix "origin_" against last_odvs, so prefix and table must match.
	 */
	private static Odv readOdv(Cursor c, String prefix) {
		Odv odv = new Odv();
		odv.setID(c.getString(c.getColumnIndexOrThrow(prefix + "odv_id")));
		odv.setName(c.getString(c.getColumnIndexOrThrow(prefix + "name")));
		odv.setPlaceName(c.getString(c.getColumnIndexOrThrow(prefix + "place")));
		odv.setType(c.getString(c.getColumnIndexOrThrow(prefix + "type")));
		odv.setDescription(c.getString(c.getColumnIndexOrThrow(prefix + "description")));
		odv.setCoords(c.getDouble(c.getColumnIndexOrThrow(prefix + "x")), c.getDouble(c.getColumnIndexOrThrow(prefix + "y")));
		return odv;
	}
}
