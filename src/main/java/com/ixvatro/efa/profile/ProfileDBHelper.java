package com.ixvatro.efa.profile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Reads the legacy profile SQLite database for the migration. TODO(issue 2). */
public class ProfileDBHelper extends SQLiteOpenHelper {
	private final String name;

	public ProfileDBHelper(Context context, String name, int version) {
		super(context, name + ".db", null, version);
		this.name = name;
	}

	public static boolean isDBExisting(String name) {
		return false;
	}

	@Override
	public String getDatabaseName() {
		return name;
	}

	public void prepare() {}

	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
