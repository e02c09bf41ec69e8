/*
 * Writes recorded rides as GPX files in the app's private tracks folder and reads them all back.
 * saveTrack turns a list of Locations into a single trk/trkseg. getTracks lists the folder, sorts
 * the files by name and parses each one through readTrack into a GpxTrack. Both directions build
 * their formatter with timeFormat, so a written time parses back to the same instant, cut to whole
 * seconds.
 */
package com.ixvatro.MDVCyclePlanner.mytrips;

import android.content.Context;
import android.location.Location;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Keeps recorded rides as GPX 1.1 files (WGS84 track points with time) in the app's "tracks" folder. */
public class PersistentGpxTrackManager {
	private static final String GPX_NS = "http://www.topografix.com/GPX/1/1";

	/** A recorded ride as read back from its file. */
	public static class GpxTrack {
		public final File file;
		public String name;
		public final ArrayList<Location> points = new ArrayList<Location>();

		public GpxTrack(File file) {
			this.file = file;
		}
	}

	protected final Context context;

	public PersistentGpxTrackManager(Context context) {
		this.context = context;
	}

	/**
	 * mkdirs runs on every call, so saving or listing on a fresh install finds an empty folder
	 * rather than a missing one.
	 */
	private File getFolder() {
		File folder = new File(context.getFilesDir(), "tracks");
		folder.mkdirs();
		return folder;
	}

	/**
	 * Each call builds a new formatter in UTC with a literal Z; for example, time 0 ms formats as
	 * 1970-01-01T00:00:00Z.
	 */
	private static SimpleDateFormat timeFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/** Writes the points as one track segment into a new file named by the current time. */
	public File saveTrack(String name, List<Location> points) throws IOException {
		// The name carries the current milliseconds, so sorting by name in getTracks gives save
		// order.
		File file = new File(getFolder(), "track_" + System.currentTimeMillis() + ".gpx");
		SimpleDateFormat format = timeFormat();
		FileOutputStream out = new FileOutputStream(file);
		try {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", null);
			// The empty prefix makes GPX_NS the default namespace, so the tags are written without
			// a prefix.
			xml.setPrefix("", GPX_NS);
			xml.startTag(GPX_NS, "gpx");
			xml.attribute(null, "version", "1.1");
			xml.attribute(null, "creator", context.getPackageName());
			xml.startTag(GPX_NS, "trk");
			xml.startTag(GPX_NS, "name").text(name).endTag(GPX_NS, "name");
			xml.startTag(GPX_NS, "trkseg");
			for (Location point : points) {
				xml.startTag(GPX_NS, "trkpt");
				xml.attribute(null, "lat", String.valueOf(point.getLatitude()));
				xml.attribute(null, "lon", String.valueOf(point.getLongitude()));
				// ele is written only when the Location has an altitude, so points read back from
				// such a file have no altitude set.
				if (point.hasAltitude())
					xml.startTag(GPX_NS, "ele").text(String.valueOf(point.getAltitude())).endTag(GPX_NS, "ele");
				xml.startTag(GPX_NS, "time").text(format.format(point.getTime())).endTag(GPX_NS, "time");
				xml.endTag(GPX_NS, "trkpt");
			}
			xml.endTag(GPX_NS, "trkseg");
			xml.endTag(GPX_NS, "trk");
			xml.endTag(GPX_NS, "gpx");
			xml.endDocument();
		} finally {
			out.close();
		}
		return file;
	}

	/** The recorded tracks, oldest first. */
	public ArrayList<GpxTrack> getTracks() throws IOException, XmlPullParserException, ParseException {
		ArrayList<GpxTrack> tracks = new ArrayList<GpxTrack>();
		File[] files = getFolder().listFiles();
		// For names such as track_1000.gpx, string order matches time order while the millisecond
		// counts have the same number of digits.
		Arrays.sort(files);
		for (File file : files) {
			tracks.add(readTrack(file));
		}
		return tracks;
	}

	private GpxTrack readTrack(File file) throws IOException, XmlPullParserException, ParseException {
		GpxTrack track = new GpxTrack(file);
		SimpleDateFormat format = timeFormat();
		FileInputStream in = new FileInputStream(file);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			Location point = null;
			// ele and time apply to the last trkpt opened and are ignored before the first one;
			// only the first name tag is kept as the track name.
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if (tag.equals("trkpt")) {
						point = new Location("gpx");
						point.setLatitude(Double.parseDouble(parser.getAttributeValue(null, "lat")));
						point.setLongitude(Double.parseDouble(parser.getAttributeValue(null, "lon")));
						track.points.add(point);
					} else if (tag.equals("ele") && point != null) {
						point.setAltitude(Double.parseDouble(parser.nextText()));
					} else if (tag.equals("time") && point != null) {
						point.setTime(format.parse(parser.nextText()).getTime());
					} else if (tag.equals("name") && track.name == null) {
						track.name = parser.nextText();
					}
				}
			}
		} finally {
			in.close();
		}
		return track;
	}
}
