package com.ixvatro.common.util;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.line.LineListRequest;

import java.util.ArrayList;
import java.util.HashMap;

/** Process-wide values shared by the app's parts: named global values, the known lines, the current position. */
public class GlobalDataManager {
	private static GlobalDataManager instance;

	private final HashMap<String, Object> globalValues = new HashMap<String, Object>();
	private final ArrayList<Line> lines = new ArrayList<Line>();
	private final Odv currentOdv = new Odv();
	private LineListRequest lineListRequest;

	private GlobalDataManager() {
		currentOdv.setType(Odv.TYPE_ODV_CURRENT_POSITION);
		currentOdv.setName("Current position");
	}

	public static synchronized GlobalDataManager getInstance() {
		if (instance == null) {
			instance = new GlobalDataManager();
		}
		return instance;
	}

	public synchronized Object getGlobalValue(String key) {
		return globalValues.get(key);
	}

	public synchronized void saveGlobalValue(String key, Object value) {
		globalValues.put(key, value);
	}

	/** The lines known for the active system (live list). */
	public ArrayList<Line> getLines() {
		return lines;
	}

	/**
	 * Forgets the known lines, which belonged to the previous system, and loads those of the active
	 * system from its server; only the reply to the latest load is taken.
	 */
	public synchronized void refreshLines() {
		lines.clear();
		lineListRequest = new LineListRequest(new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest request) {
				synchronized (GlobalDataManager.this) {
					if (request == lineListRequest) {
						lines.addAll(lineListRequest.getLines());
					}
				}
			}

			@Override
			public void onAborted(HttpRequest request) {
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}
		});
		lineListRequest.start();
	}

	/** Forgets the notes cached for the previous system. */
	public synchronized void refreshNotes() {
		globalValues.remove("Notes");
	}

	/** The device's position as an Odv of type current position. */
	public Odv getCurrentOdv() {
		return currentOdv;
	}
}
