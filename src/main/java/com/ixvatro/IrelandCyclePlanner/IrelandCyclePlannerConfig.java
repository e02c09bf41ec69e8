/*
 * Builds the Ireland settings that IrelandCyclePlannerActivity installs through AppConfig.init
 * before the base activity starts. It registers three EFA request configs under the tags
 * CycleOnly, CycleOnPT and HireCycle, which the activity's trip categories look up by tag. It then
 * overrides inherited fields for cycle paths, the map, routing settings and trip calculation.
 */
package com.ixvatro.IrelandCyclePlanner;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;

public class IrelandCyclePlannerConfig extends CyclePlannerConfig {

  /**
   * Protected, so instances are created from this package, as the activity's onCreate does.
   */
  protected IrelandCyclePlannerConfig() {
    //ULTRA_LITE config
    EfaConfig cycleOnly = new EfaConfig();
		// The three configs share the endpoint, encodings and session settings. They differ only
		// in label and in the macro flag of the trip request parameters: onlyCycleMacro,
		// cycleOnPTMacro or hireCycleMacro.
		cycleOnly.Label = "Efa.CycleOnlyLabel";
		cycleOnly.XMLEncoding = "ISO_8859_1";
		cycleOnly.TripRequest_AdditionalParameters = "calculateCO2=1&onlyCycleMacro=true&genES=1";
		cycleOnly.BaseUrl = "https://journeyplanner.transportforireland.ie/ultraLiteCycle";
		cycleOnly.URLEncoding = "ISO_8859_6";
		cycleOnly.ElevationRequest_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";
		cycleOnly.TripRequestCommandElevationProfile_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";
		cycleOnly.RequiresSession =true;
		cycleOnly.useGlobalID = false;
		cycleOnly.usePlatformAccuracy = true;
		// Each key must equal the tag set on the matching category in initTripCategories.
		EfaConfigs.put("CycleOnly", cycleOnly);

    EfaConfig cycleOnPT = new EfaConfig();
    cycleOnPT.Label = "Efa.CycleOnPtLabel";
		cycleOnPT.XMLEncoding = "ISO_8859_1";
		cycleOnPT.TripRequest_AdditionalParameters = "calculateCO2=1&cycleOnPTMacro=true&genES=1";
		cycleOnPT.BaseUrl = "https://journeyplanner.transportforireland.ie/ultraLiteCycle";
		cycleOnPT.URLEncoding = "ISO_8859_6";
		cycleOnPT.ElevationRequest_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";
		cycleOnPT.TripRequestCommandElevationProfile_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";
		cycleOnPT.RequiresSession =true;
		cycleOnPT.useGlobalID = false;
		cycleOnPT.usePlatformAccuracy = true;
		EfaConfigs.put("CycleOnPT", cycleOnPT);

    EfaConfig hireCycle = new EfaConfig();
    hireCycle.Label = "Efa.HireCycle";
		hireCycle.XMLEncoding = "ISO_8859_1";
		hireCycle.TripRequest_AdditionalParameters = "calculateCO2=1&hireCycleMacro=true&genES=1";
		hireCycle.BaseUrl = "https://journeyplanner.transportforireland.ie/ultraLiteCycle";
		hireCycle.URLEncoding = "ISO_8859_6";
		hireCycle.ElevationRequest_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";
		hireCycle.TripRequestCommandElevationProfile_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";
		hireCycle.RequiresSession =true;
		hireCycle.useGlobalID = false;
		hireCycle.usePlatformAccuracy = true;
   
		EfaConfigs.put("HireCycle", hireCycle);

    // Given as a fully qualified class name string rather than as a class reference.
    CoordRequest_ResponseHandler 								= "com.ixvatro.IrelandCyclePlanner.efa.http.coord.IrelandCyclePlannerCoordResponseHandler";
		CyclePaths_ChangelogUrl 										= "https://journeyplanner.transportforireland.ie/static/ThemedRoutes.xml";
		CyclePaths_BaseUrl 											        = "https://journeyplanner.transportforireland.ie/ultraLiteCycle/";
		CyclePaths_ImagesBaseUrl	 								= "https://journeyplanner.transportforireland.ie";
		CyclePaths_ThumbnailsBaseUrl 				= "https://journeyplanner.transportforireland.ie/static/themedRoutesImages/";
    CyclePlanner_MultipleShareProviders  = true;
		// Eleven zoom levels, 0 through 10.
		CyclePath_PersistentZoomLevels        = new int[]{0,1,2,3,4,5,6,7,8,9,10};
		Feedback_SupportEmail 										= "support@feedback.example";
    Feedback_SupportEmail_Header              = "Feedback: Android Dublin Cycle Planner App";
		HERMES_Support_Enabled 										= true;
		OdvSuggest_SortedBy 											= "ADDRESSES_FIRST";
		Map_InitY 																= 265815;
		Map_InitX 																= 715100;
		Map_InitZoomlevel 												= 4;
		Map_DefaultZoomlevelInterchange						= 10;
		Map_Layer1_ConfigFile 										= "https://maps.transportforireland.ie/mapSettings_Ireland.xml";
		Map_Layer1_BaseUrl 												= "https://maps.transportforireland.ie/maps/";
		Map_Name 															= "ITMR";
		Map_Surroundings_POI_MinZoomlevel 				= 10;
		Map_Surroundings_POIDrawClasses 			    = null;
		Map_Surroundings_POIHierarchies 					= "A:G:ER:D:ET:G:G:G:EG:F:C";
    Map_ShowBikeSharer                        = true;
		Map_Surroundings_MinZoomlevel 						= 9;
    Map_ScaleLayerEnabled = true;
    // Copies the value assigned above, 10. If this line came before that assignment, it would copy
    // the inherited value instead.
    Map_VehicleSharing_MinZoomlevel = Map_Surroundings_POI_MinZoomlevel;
		Settings_DefaultMaxWalkTime 							= -1;
		// Order matters: Difficulty_DefaultSelectedIndex 0 selects cycleOptEasyMacro, the first
		// option added.
		Settings_DifficultyOptions.add ("cycleOptEasyMacro");
		Settings_DifficultyOptions.add ("cycleOptMediumMacro");
		Settings_DifficultyOptions.add ("cycleOptHardMacro");
		Settings_DefaultAvoidHills									= true;
		Settings_DefaultUseProxFootSearch        = false;
		Difficulty_DefaultSelectedIndex              = 0;
		// Changes to useProxFootSearch are listed as ignored; its default is set to false two
		// lines above.
		Settings_ChangedSettingsToIgnore.add("useProxFootSearch");
		Altitude_Geoid_Seperator = 56.95;
		TripCalculation_NumberOfTrips = -1;
		TripCalculation_enableRealtime = false;
		TripCalculation_TripOverviewMotCharacterNum = 0;
		TripEvents_ShowIconsForProperties = new String[] {"BIKE_TRACK_SCENIC", "META_BIKE_TRACK_TYPE", "META_BIKE_TRAFFIC"};
  }  
}
