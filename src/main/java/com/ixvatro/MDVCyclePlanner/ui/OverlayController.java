package com.ixvatro.MDVCyclePlanner.ui;

import android.view.View;
import android.widget.FrameLayout;

/** Shows panels over the map, one on top of the other; back closes the top one. */
public class OverlayController {
	private final FrameLayout container;

	public OverlayController(FrameLayout container) {
		this.container = container;
	}

	public void pushView(View view) {
		container.addView(view);
		container.setVisibility(View.VISIBLE);
	}

	/** Closes the top panel; false when none is shown. */
	public boolean popView() {
		int n = container.getChildCount();
		if (n == 0) {
			return false;
		}
		container.removeViewAt(n - 1);
		if (n == 1) {
			container.setVisibility(View.GONE);
		}
		return true;
	}
}
