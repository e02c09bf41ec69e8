package com.ixvatro.MDVCyclePlanner.hermes;

import com.ixvatro.common.hermes.HERMESService;

/** Guidance along a cycle trip; its notification opens the main activity class with the given action. TODO(issue 6). */
public class CycleHermesService extends HERMESService {
	private Class<?> mainActivityClass;
	private String mainActivityAction;

	public void setMainActivityClass(Class<?> mainActivityClass, String action) {
		this.mainActivityClass = mainActivityClass;
		this.mainActivityAction = action;
	}
}
