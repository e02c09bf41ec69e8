/*
 * Holds a cycle-planner app's own settings as public fields beside those it inherits from
 * AppConfig, with no behaviour of its own. Most fields start at zero, false, an empty array or
 * list, or null for strings; TripCalculation_enableRealtime starts true and
 * TripCalculation_NumberOfTrips starts at -1.
 */
package com.ixvatro.MDVCyclePlanner;

import com.ixvatro.common.util.AppConfig;

import java.util.ArrayList;

/** Settings of a cycle-planner app on top of the library's AppConfig. */
public class CyclePlannerConfig extends AppConfig {
	public double Altitude_Geoid_Seperator = 0;
	public String CyclePaths_BaseUrl;
	public String CyclePaths_ChangelogUrl;
	public String CyclePaths_ImagesBaseUrl;
	public String CyclePaths_ThumbnailsBaseUrl;
	/**
	 * The arrays and the list start empty rather than null, so a loop over an unset one runs zero
	 * times.
	 */
	public int[] CyclePath_PersistentZoomLevels = new int[0];
	public boolean CyclePlanner_MultipleShareProviders = false;
	public int Difficulty_DefaultSelectedIndex = 0;
	public String Feedback_SupportEmail;
	public String Feedback_SupportEmail_Header;
	public boolean HERMES_Support_Enabled = false;
	public int Map_DefaultZoomlevelInterchange = 0;
	public String Map_Layer1_BaseUrl;
	public String Map_Layer1_ConfigFile;
	public boolean Map_ScaleLayerEnabled = false;
	public boolean Map_ShowBikeSharer = false;
	public int Map_Surroundings_MinZoomlevel = 0;
	public String Map_Surroundings_POIHierarchies;
	public String OdvSuggest_SortedBy;
	public boolean Settings_DefaultAvoidHills = false;
	public ArrayList<String> Settings_DifficultyOptions = new ArrayList<String>();
	public boolean TripCalculation_enableRealtime = true;
	public int TripCalculation_NumberOfTrips = -1;
	public int TripCalculation_TripOverviewMotCharacterNum = 0;
	public String[] TripEvents_ShowIconsForProperties = new String[0];
}
