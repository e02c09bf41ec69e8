/*
 * Extends the trips list overlay by finding a container view named list_container once the parent
 * has set up its layout.
 */
package com.ixvatro.IrelandCyclePlanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.ixvatro.MDVCyclePlanner.ui.MyTripsListOverlay;

public class IrelandTripListOverlay extends MyTripsListOverlay
{
	private LinearLayout listContainer;
	private ToggleButton preferencesToggle;


    public IrelandTripListOverlay(Context context) {
        super(context);

    }

    public IrelandTripListOverlay(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

    }

    public IrelandTripListOverlay(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

    }

    public IrelandTripListOverlay(Context context, int layoutID) {
        super(context, layoutID);

    }

    @Override
    protected void init(int layoutID) {
        // The parent must inflate the layout first, otherwise the lookup below has nothing to
        // search.
        super.init(layoutID);

		// The id is resolved by name at runtime, so the code holds no compile-time reference to
		// that id.
		int refID = getResources ().getIdentifier ("list_container", "id", getContext ().getPackageName ());

		if (refID != -1)
			listContainer = (LinearLayout) findViewById (refID);

	}

}
