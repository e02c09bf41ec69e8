package com.ixvatro.efa.ui;

import java.util.ArrayList;

/** A map category of points of interest: its name, the drawing classes it shows, and whether it is visible. */
public class POICategory {
	private int index;
	private String name;
	private boolean visible;
	private final ArrayList<String> drawingClasses = new ArrayList<String>();

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public ArrayList<String> getDrawingClasses() {
		return drawingClasses;
	}
}
