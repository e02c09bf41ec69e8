package com.ixvatro.MDVCyclePlanner.mytrips;

import android.content.Context;

import com.ixvatro.efa.basic.Trip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Keeps saved trips across restarts: one Java-serialised trip a file in the app's "mytrips" folder. */
public class PersistentTripManager {
	protected final Context context;

	public PersistentTripManager(Context context) {
		this.context = context;
	}

	private File getFolder() {
		File folder = new File(context.getFilesDir(), "mytrips");
		folder.mkdirs();
		return folder;
	}

	/** Writes the trip into a new file named by the current time. */
	public void saveTrip(Trip trip) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getFolder(), "trip_" + System.currentTimeMillis() + ".ser")));
		try {
			out.writeObject(trip);
		} finally {
			out.close();
		}
	}

	/** The saved trips, oldest first. */
	public ArrayList<Trip> getTrips() throws IOException, ClassNotFoundException {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		File[] files = getFolder().listFiles();
		Arrays.sort(files);
		for (File file : files) {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				trips.add((Trip) in.readObject());
			} finally {
				in.close();
			}
		}
		return trips;
	}
}
