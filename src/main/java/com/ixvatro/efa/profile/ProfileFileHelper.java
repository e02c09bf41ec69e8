package com.ixvatro.efa.profile;

import android.content.Context;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/** Keeps favorites and history in files. TODO(issue 2). */
public class ProfileFileHelper {
	protected final Context context;
	protected final String name;

	public ProfileFileHelper(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public void prepare() {}
	public void importFromDataBase(ProfileDBHelper db) {}
	public void clearFavoriteOdvs() {}
	public void clearFavoriteTrips() {}
	public void clearLastOdvs() {}
	public void clearLastTrips() {}
	public ArrayList<FavoriteOdv> getFavoriteOdvs() { return new ArrayList<FavoriteOdv>(); }
	public ArrayList<FavoriteConnection> getFavoriteTrips() { return new ArrayList<FavoriteConnection>(); }
	public ArrayList<Line> getLastLines() { return new ArrayList<Line>(); }
	public ArrayList<Odv> getLastOdvs() { return new ArrayList<Odv>(); }
	public ArrayList<Connection> getLastTrips() { return new ArrayList<Connection>(); }
	public boolean containsFavoriteOdv(Odv odv) { return false; }
	public boolean containsFavoriteTrip(Connection c) { return false; }
	public boolean isLastTrip(Connection c) { return false; }
	public void removeFavoriteOdv(Odv odv) {}
	public void removeFavoriteTrip(Connection c) {}
	public void removeLastLine(Line l) {}
	public void removeLastOdv(Odv odv) {}
	public void removeLastTrip(Connection c) {}
	public void insertOrUpdateFavoriteOdv(FavoriteOdv odv) {}
	public void replaceFavoriteOdvs(ArrayList<FavoriteOdv> odvs) {}
	public void insertOrUpdateFavoriteTrip(FavoriteConnection c) {}
	public void replaceFavoriteTrips(ArrayList<FavoriteConnection> c) {}
	public void insertOrUpdateLastLine(Line l) {}
	public void removeExcessiveLastLines(int max) {}
	public void insertOrUpdateLastOdv(Odv odv) {}
	public void removeExcessiveLastOdvs(int max) {}
	public void insertOrUpdateLastTrip(Connection c) {}
	public void removeExcessiveLastTrips(int max) {}
}
