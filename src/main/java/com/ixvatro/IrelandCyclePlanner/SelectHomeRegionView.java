/*
 * Shows the five home-region city buttons inside a frame layout and highlights the one that
 * matches the saved home region. Every constructor builds the view with no click listener.
 * setCityClickListener stores the listener and rebuilds the whole view so the buttons get it. Each
 * build clears the earlier children, inflates the layout and reads the saved region, which
 * defaults to dublin. It then styles each button as selected or unselected by comparing its tag to
 * that value.
 */
package com.ixvatro.IrelandCyclePlanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ixvatro.efa.profile.ProfileManager;

public class SelectHomeRegionView extends FrameLayout {

    /**
     * Null until setCityClickListener is called, and kept only so getCityClickListener can return
     * it.
     */
    private View.OnClickListener cityClickListener = null;

    public SelectHomeRegionView(Context context) {
        super(context);

        init(R.layout.view_homeregion_selection, null);
    }

    public SelectHomeRegionView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        init(R.layout.view_homeregion_selection, null);
    }

    public SelectHomeRegionView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        init(R.layout.view_homeregion_selection, null);
    }

    public OnClickListener getCityClickListener()
    {
        return cityClickListener;
    }

    /**
     * Rebuilds from scratch on every call, so a later call also refreshes the highlight after the
     * saved region changes. A null listener leaves the buttons without a click handler.
     */
    private void init(int layoutID, View.OnClickListener listener)
    {
        // Without this, each rebuild would stack another copy of the layout on top of the previous
        // one.
        removeAllViews();

        LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View v = inflater.inflate(layoutID, null);
        this.addView(v);

        // check selected region
        String selectedHomeRegion = ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_selected_home_region", "dublin");

        Button city =((Button)findViewById(R.id.selectbutton_dublin));
        city.setOnClickListener(listener);
        // A selected button gets the filled background with white text, and the others get the
        // plain background with primary-colour text. The same pattern repeats for each city below.
        if (city.getTag().equals(selectedHomeRegion))
        {
            city.setBackgroundResource(R.drawable.city_selection_button_background_selected);
            city.setTextColor(getContext().getResources().getColor(R.color.white));
        }
        else
        {
            city.setBackgroundResource(R.drawable.city_selection_button_background);
            city.setTextColor(getContext().getResources().getColor(R.color.corporate_identity_primary_color));
        }

        // Padding is set after the background because applying a background drawable can replace
        // the view's padding with the drawable's own.
        city.setPadding(15, 0, 15, 0);

        city =((Button)findViewById(R.id.selectbutton_limerick));
        city.setOnClickListener(listener);
        if (city.getTag().equals(selectedHomeRegion))
        {
            city.setBackgroundResource(R.drawable.city_selection_button_background_selected);
            city.setTextColor(getContext().getResources().getColor(R.color.white));
        }
        else
        {
            city.setBackgroundResource(R.drawable.city_selection_button_background);
            city.setTextColor(getContext().getResources().getColor(R.color.corporate_identity_primary_color));
        }

        city.setPadding(15, 0, 15, 0);

        city =((Button)findViewById(R.id.selectbutton_cork));
        city.setOnClickListener(listener);
        if (city.getTag().equals(selectedHomeRegion))
        {
            city.setBackgroundResource(R.drawable.city_selection_button_background_selected);
            city.setTextColor(getContext().getResources().getColor(R.color.white));
        }
        else
        {
            city.setBackgroundResource(R.drawable.city_selection_button_background);
            city.setTextColor(getContext().getResources().getColor(R.color.corporate_identity_primary_color));
        }

        city.setPadding(15, 0, 15, 0);

        city =((Button)findViewById(R.id.selectbutton_galway));
        city.setOnClickListener(listener);
        if (city.getTag().equals(selectedHomeRegion))
        {
            city.setBackgroundResource(R.drawable.city_selection_button_background_selected);
            city.setTextColor(getContext().getResources().getColor(R.color.white));
        }
        else
        {
            city.setBackgroundResource(R.drawable.city_selection_button_background);
            city.setTextColor(getContext().getResources().getColor(R.color.corporate_identity_primary_color));
        }

        city.setPadding(15, 0, 15, 0);

        city =((Button)findViewById(R.id.selectbutton_waterford));
        city.setOnClickListener(listener);
        if (city.getTag().equals(selectedHomeRegion))
        {
            city.setBackgroundResource(R.drawable.city_selection_button_background_selected);
            city.setTextColor(getContext().getResources().getColor(R.color.white));
        }
        else
        {
            city.setBackgroundResource(R.drawable.city_selection_button_background);
            city.setTextColor(getContext().getResources().getColor(R.color.corporate_identity_primary_color));
        }

        city.setPadding(15, 0, 15, 0);
    }

    /**
     * Re-inflates the layout instead of only attaching the listener, so any references held to the
     * old button views no longer point at displayed views.
     */
    public void setCityClickListener(View.OnClickListener listener)
    {
        cityClickListener =  listener;

        init(R.layout.view_homeregion_selection, cityClickListener);
    }
}
