/*
 * Holds the elevation profile of a route: summary heights and gradients, image URLs, an image
 * cookie and two bitmaps kept in serializable wrappers. toAttributes turns the numeric and file
 * fields into a string map, and fillFromAttributes reads such a map back, so the two form a round
 * trip for those fields. The image cookie, elevation URL and bitmaps are not part of that map and
 * only travel through Java serialization or copy(). copy() produces an independent object for the
 * plain fields, but the bitmap wrappers stay shared with the source.
 */
package com.ixvatro.efa.http.elevation;

import android.graphics.Bitmap;

import com.ixvatro.common.ui.SerializableBitmap;
import com.ixvatro.common.util.AppConfig;

import java.io.Serializable;
import java.util.HashMap;

public class ElevationData implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable as long as the field layout is kept
	 * compatible.
	 */
	private static final long serialVersionUID = 4847363403097189462L;
	String imageCookie;
	String elevationUrl = null;
	String ddYAxisImage;
	String smallElevationUrl;
	int pixelWidth;
	int pixelHeight;
	double length;
	/**
	 * Both totals start at -1 rather than 0; the no-argument constructor may still replace the
	 * upward value, and any later setter or attribute overwrites either one.
	 */
	double totalUpwardMeters = -1d;
	double totalDownwardMeters = -1d;
	double maxHeightMeters;
	double minHeightMeters;
	double origHeightMeter;
	double destHeightMeter;
	double totalInclineMeter;
	double totalDeclineMeters;
	double maxInclinePercent;
	double maxDeclinePercent;
	/**
	 * Both wrappers stay null until the matching setter first runs, and the getters return null
	 * for a bitmap until then.
	 */
	private SerializableBitmap elevationImage = null;
	private SerializableBitmap elevationAxis = null;

	public ElevationData() {
		// With this config flag on, a fresh object reports Double.MAX_VALUE upward meters instead
		// of -1, until a setter or fillFromAttributes sets a real value.
		if (AppConfig.getInstance().CyclePaths_TreatZeroUpwardsMetersAsMaxElevation) {
			this.totalUpwardMeters = Double.MAX_VALUE;
		}
	}

	/**
	 * Copies every field by assignment, so the two SerializableBitmap references end up shared:
	 * after copy(), setElevationImage on either object writes into the same wrapper and both see
	 * the new bitmap.
	 */
	private ElevationData(ElevationData elevationData) {
		this.imageCookie = elevationData.imageCookie;
		this.elevationUrl = elevationData.elevationUrl;
		this.ddYAxisImage = elevationData.ddYAxisImage;
		this.smallElevationUrl = elevationData.smallElevationUrl;
		this.pixelWidth = elevationData.pixelWidth;
		this.pixelHeight = elevationData.pixelHeight;
		this.length = elevationData.length;
		this.totalUpwardMeters = elevationData.totalUpwardMeters;
		this.totalDownwardMeters = elevationData.totalDownwardMeters;
		this.maxHeightMeters = elevationData.maxHeightMeters;
		this.minHeightMeters = elevationData.minHeightMeters;
		this.origHeightMeter = elevationData.origHeightMeter;
		this.destHeightMeter = elevationData.destHeightMeter;
		this.totalInclineMeter = elevationData.totalInclineMeter;
		this.totalDeclineMeters = elevationData.totalDeclineMeters;
		this.maxInclinePercent = elevationData.maxInclinePercent;
		this.maxDeclinePercent = elevationData.maxDeclinePercent;
		this.elevationImage = elevationData.elevationImage;
		this.elevationAxis = elevationData.elevationAxis;
	}

	/**
	 * Numbers are formatted by string concatenation, so 640 becomes "640", 12.5 becomes "12.5", -1
	 * becomes "-1.0" and Double.MAX_VALUE becomes "1.7976931348623157E308", all of which parseInt
	 * or parseDouble read back. A null string field is written as the text "null".
	 */
	public HashMap<String, String> toAttributes() {
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("pixelWidth", "" + this.getPixelWidth());
		attributes.put("pixelHeight", "" + this.getPixelHeight());
		attributes.put("Length", "" + this.getLength());
		attributes.put("TotalUpwardMeters", "" + this.getTotalUpwardMeters());
		attributes.put("TotalDownwardMeters", "" + this.getTotalDownwardMeters());
		attributes.put("MaxHeightMeters", "" + this.getMaxHeightMeters());
		attributes.put("MinHeightMeters", "" + this.getMinHeightMeters());
		attributes.put("MaxInclinePercent", "" + this.getMaxInclinePercent());
		attributes.put("MaxDeclinePercent", "" + this.getMaxDeclinePercent());
		attributes.put("OrigHeightMeter", "" + this.getOrigHeightMeter());
		attributes.put("DestHeightMeter", "" + this.getDestHeightMeter());
		attributes.put("TotalInclineMeter", "" + this.getTotalInclineMeter());
		attributes.put("TotalDeclineMeters", "" + this.getTotalDeclineMeters());
		attributes.put("AddYAxisImage", "" + this.getDdYAxisImage());
		attributes.put("SmallElevationFile", "" + this.getSmallElevationUrl());
		return attributes;
	}

	/**
	 * A null map is ignored. Each key is applied only when it is present and non-empty, and every
	 * other field keeps its current value. A malformed number throws NumberFormatException out of
	 * this method; fields parsed before that point stay set.
	 */
	public void fillFromAttributes(HashMap<String, String> attributes) {
		if (attributes != null) {
			if (attributes.containsKey("pixelWidth") && attributes.get("pixelWidth").length() > 0) {
				this.setPixelWidth(Integer.parseInt(attributes.get("pixelWidth")));
			}
			if (attributes.containsKey("pixelHeight") && attributes.get("pixelHeight").length() > 0) {
				this.setPixelHeight(Integer.parseInt(attributes.get("pixelHeight")));
			}
			// Three keys can feed length and they are checked in this order, so the last one
			// present wins: TripDistance=5 with Length=7 leaves length at 7.
			if (attributes.containsKey("TripDistance") && attributes.get("TripDistance").length() > 0) {
				this.setLength(Double.parseDouble(attributes.get("TripDistance")));
			}
			if (attributes.containsKey("TotalDistance") && attributes.get("TotalDistance").length() > 0) {
				this.setLength(Double.parseDouble(attributes.get("TotalDistance")));
			}
			if (attributes.containsKey("Length") && attributes.get("Length").length() > 0) {
				this.setLength(Double.parseDouble(attributes.get("Length")));
			}
			if (attributes.containsKey("TotalUpwardMeters") && attributes.get("TotalUpwardMeters").length() > 0) {
				this.setTotalUpwardMeters(Double.parseDouble(attributes.get("TotalUpwardMeters")));
			}
			if (attributes.containsKey("TotalDownwardMeters") && attributes.get("TotalDownwardMeters").length() > 0) {
				this.setTotalDownwardMeters(Double.parseDouble(attributes.get("TotalDownwardMeters")));
			}
			if (attributes.containsKey("MaxHeightMeters") && attributes.get("MaxHeightMeters").length() > 0) {
				this.setMaxHeightMeters(Double.parseDouble(attributes.get("MaxHeightMeters")));
			}
			if (attributes.containsKey("MinHeightMeters") && attributes.get("MinHeightMeters").length() > 0) {
				this.setMinHeightMeters(Double.parseDouble(attributes.get("MinHeightMeters")));
			}
			if (attributes.containsKey("MaxInclinePercent") && attributes.get("MaxInclinePercent").length() > 0) {
				this.setMaxInclinePercent(Double.parseDouble(attributes.get("MaxInclinePercent")));
			}
			if (attributes.containsKey("MaxDeclinePercent") && attributes.get("MaxDeclinePercent").length() > 0) {
				this.setMaxDeclinePercent(Double.parseDouble(attributes.get("MaxDeclinePercent")));
			}
			if (attributes.containsKey("OrigHeightMeter") && attributes.get("OrigHeightMeter").length() > 0) {
				this.setOrigHeightMeter(Double.parseDouble(attributes.get("OrigHeightMeter")));
			}
			if (attributes.containsKey("DestHeightMeter") && attributes.get("DestHeightMeter").length() > 0) {
				this.setDestHeightMeter(Double.parseDouble(attributes.get("DestHeightMeter")));
			}
			if (attributes.containsKey("TotalInclineMeter") && attributes.get("TotalInclineMeter").length() > 0) {
				this.setTotalInclineMeter(Double.parseDouble(attributes.get("TotalInclineMeter")));
			}
			if (attributes.containsKey("TotalDeclineMeters") && attributes.get("TotalDeclineMeters").length() > 0) {
				this.setTotalDeclineMeters(Double.parseDouble(attributes.get("TotalDeclineMeters")));
			}
			// The attribute key AddYAxisImage feeds the ddYAxisImage field, matching the key that
			// toAttributes writes.
			if (attributes.containsKey("AddYAxisImage") && attributes.get("AddYAxisImage").length() > 0) {
				this.setDdYAxisImage(attributes.get("AddYAxisImage"));
			}
			// SmallElevationFile feeds smallElevationUrl, mirroring the key used in toAttributes.
			if (attributes.containsKey("SmallElevationFile") && attributes.get("SmallElevationFile").length() > 0) {
				this.setSmallElevationUrl(attributes.get("SmallElevationFile"));
			}
		}
	}
	
	public String getDdYAxisImage() {
		return ddYAxisImage;
	}

	public double getDestHeightMeter() {
		return destHeightMeter;
	}

	/**
	 * Unwraps the stored bitmap; it returns null when no axis bitmap has been set yet.
	 */
	public Bitmap getElevationAxis() {
		if (this.elevationAxis == null) return null;
		else return this.elevationAxis.getBitmap();
	}

	public Bitmap getElevationImage() {
		if (this.elevationImage == null) return null;
		else return this.elevationImage.getBitmap();
	}

	public String getImageCookie() {
		return imageCookie;
	}

	public String getElevationUrl() {
		return elevationUrl;
	}

	public double getLength() {
		return length;
	}

	public double getMaxDeclinePercent() {
		return maxDeclinePercent;
	}

	public double getMaxHeightMeters() {
		return maxHeightMeters;
	}

	public double getMaxInclinePercent() {
		return maxInclinePercent;
	}

	public double getMinHeightMeters() {
		return minHeightMeters;
	}

	public double getOrigHeightMeter() {
		return origHeightMeter;
	}

	public int getPixelHeight() {
		return pixelHeight;
	}

	public int getPixelWidth() {
		return pixelWidth;
	}

	public String getSmallElevationUrl() {
		return smallElevationUrl;
	}

	public double getTotalDeclineMeters() {
		return totalDeclineMeters;
	}

	public double getTotalDownwardMeters() {
		return totalDownwardMeters;
	}

	public double getTotalInclineMeter() {
		return totalInclineMeter;
	}

	public double getTotalUpwardMeters() {
		return totalUpwardMeters;
	}

	public void setImageCookie(String cookie) {
		this.imageCookie = cookie;
	}

	public void setDdYAxisImage(String ddYAxisImage) {
		this.ddYAxisImage = ddYAxisImage;
	}

	public void setDestHeightMeter(double destHeightMeter) {
		this.destHeightMeter = destHeightMeter;
	}

	/**
	 * Creates the wrapper on first use and then reuses it, so on a copy() this writes into the
	 * wrapper shared with the source object.
	 */
	public void setElevationAxis(Bitmap elevationAxis) {
		if (this.elevationAxis == null) this.elevationAxis = new SerializableBitmap();
		this.elevationAxis.setBitmap(elevationAxis);
	}

	/**
	 * Same lazy wrapper creation as setElevationAxis, with the same sharing after copy().
	 */
	public void setElevationImage(Bitmap elevationImage) {
		if (this.elevationImage == null) this.elevationImage = new SerializableBitmap();
		this.elevationImage.setBitmap(elevationImage);
	}

	public void setElevationUrl(String elevationUrl) {
		this.elevationUrl = elevationUrl;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public void setMaxDeclinePercent(double maxDeclinePercent) {
		this.maxDeclinePercent = maxDeclinePercent;
	}

	public void setMaxHeightMeters(double maxHeightMeters) {
		this.maxHeightMeters = maxHeightMeters;
	}

	public void setMaxInclinePercent(double maxInclinePercent) {
		this.maxInclinePercent = maxInclinePercent;
	}

	public void setMinHeightMeters(double minHeightMeters) {
		this.minHeightMeters = minHeightMeters;
	}

	public void setOrigHeightMeter(double origHeightMeter) {
		this.origHeightMeter = origHeightMeter;
	}

	public void setPixelHeight(int pixelHeight) {
		this.pixelHeight = pixelHeight;
	}

	public void setPixelWidth(int pixelWidth) {
		this.pixelWidth = pixelWidth;
	}

	public void setSmallElevationUrl(String smallElevationUrl) {
		this.smallElevationUrl = smallElevationUrl;
	}

	public void setTotalDeclineMeters(double totalDeclineMeters) {
		this.totalDeclineMeters = totalDeclineMeters;
	}

	public void setTotalDownwardMeters(double totalDownwardMeters) {
		this.totalDownwardMeters = totalDownwardMeters;
	}

	public void setTotalInclineMeter(double totalInclineMeter) {
		this.totalInclineMeter = totalInclineMeter;
	}

	public void setTotalUpwardMeters(double totalUpwardMeters) {
		this.totalUpwardMeters = totalUpwardMeters;
	}

	/**
	 * Returns a new object with the same plain values; the bitmap wrappers are shared, not
	 * duplicated.
	 */
	public ElevationData copy() {
		return new ElevationData(this);
	}

}
