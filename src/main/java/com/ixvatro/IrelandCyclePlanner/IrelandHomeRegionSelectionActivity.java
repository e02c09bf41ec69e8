/*
 * Lets the user pick a home region from five city buttons and saves the choice to the profile
 * preferences. All five buttons share one click listener, which stores the tapped button's tag
 * under the home-region key and closes the activity, so the tag set in the layout is the value
 * that gets saved.
 */
package com.ixvatro.IrelandCyclePlanner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixvatro.efa.profile.ProfileManager;

public class IrelandHomeRegionSelectionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_homeregion_selection);

        // register listener
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag object itself is saved, so the layout's tags must be the same strings
                // that SelectHomeRegionView compares against.
                ProfileManager.getInstance().setEfaPreference("prefs_key_selected_home_region", v.getTag());

                IrelandHomeRegionSelectionActivity.this.finish();
            }
        };

        Button button =((Button)findViewById(R.id.selectbutton_dublin));
        button.setOnClickListener(listener);

        button =((Button)findViewById(R.id.selectbutton_limerick));
        button.setOnClickListener(listener);

        button =((Button)findViewById(R.id.selectbutton_cork));
        button.setOnClickListener(listener);

        button =((Button)findViewById(R.id.selectbutton_galway));
        button.setOnClickListener(listener);

        button =((Button)findViewById(R.id.selectbutton_waterford));
        button.setOnClickListener(listener);
    }
}
