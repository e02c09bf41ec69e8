package com.ixvatro.MDVCyclePlanner.util;

import android.widget.CheckBox;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.HashMap;
import java.util.Map;

/** One trip category of the routing panel: tag, label, check box, EFA system, view builder and mot icon customizations. */
public class TripCategoryMetaData {
	private String tag;
	private String label;
	private CheckBox checkBox;
	private AppConfig.EfaConfig efaConfig;
	private boolean itTripContainer;
	private String homeRegionTag;
	private TripView.TripViewIndivilualizationBuilder tripViewIndivilualizationBuilder;
	private final HashMap<Integer, String> motCustomizations = new HashMap<Integer, String>();

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public CheckBox getCheckBox() {
		return checkBox;
	}

	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
	}

	public AppConfig.EfaConfig getEfaConfig() {
		return efaConfig;
	}

	public void setEfaConfig(AppConfig.EfaConfig efaConfig) {
		this.efaConfig = efaConfig;
	}

	public boolean isITTripContainer() {
		return itTripContainer;
	}

	public void setITTripContainer(boolean itTripContainer) {
		this.itTripContainer = itTripContainer;
	}

	public void setHomeRegionTag(String homeRegionTag) {
		this.homeRegionTag = homeRegionTag;
	}

	public TripView.TripViewIndivilualizationBuilder getTripViewIndivilualizationBuilder() {
		return tripViewIndivilualizationBuilder;
	}

	public void setTripViewIndivilualizationBuilder(TripView.TripViewIndivilualizationBuilder builder) {
		this.tripViewIndivilualizationBuilder = builder;
	}

	/** Shows legs of mot with the drawable named imageName instead of the mot's own icon. */
	public void addNewMotCustomization(int mot, String imageName) {
		motCustomizations.put(mot, imageName);
	}

	/** The customized icon name of mot, or null. */
	public String getMotCustomization(int mot) {
		return motCustomizations.get(mot);
	}

	/** Every customized icon name by mot. */
	public Map<Integer, String> getMotCustomizations() {
		return motCustomizations;
	}
}
