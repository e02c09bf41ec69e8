/*
 * Projects a point with the Transverse Mercator series: the meridian arc from LAT0 to the latitude
 * gives the base northing, and terms in powers of the longitude offset from LON0 add the rest of
 * northing and easting.
 */
package com.ixvatro.common.hermes;

/**
 * Turns GPS positions (WGS84 latitude and longitude, taken as ETRS89) into the map's ITMR metres:
 * Irish Transverse Mercator easting as x and 1,000,000 minus the northing as y.
 */
public class ITMRConverter {
	private static final double A = 6378137.0;
	private static final double F = 1 / 298.257222101;
	private static final double LAT0 = Math.toRadians(53.5);
	private static final double LON0 = Math.toRadians(-8.0);
	private static final double K0 = 0.99982;
	private static final double E0 = 600000.0;
	private static final double N0 = 750000.0;

	/** {x, y} in ITMR for the given degrees. */
	public static double[] fromWGS84(double latitude, double longitude) {
		// b is the polar semi-axis, e2 the squared eccentricity and n the third flattening, all
		// derived from A and F.
		double b = A * (1 - F);
		double e2 = F * (2 - F);
		double n = (A - b) / (A + b);
		double phi = Math.toRadians(latitude);
		double dl = Math.toRadians(longitude) - LON0;
		double sin = Math.sin(phi);
		double cos = Math.cos(phi);
		double tan2 = Math.tan(phi) * Math.tan(phi);
		// nu and rho are the prime-vertical and meridian radii of curvature at phi, both already
		// scaled by K0.
		double nu = A * K0 / Math.sqrt(1 - e2 * sin * sin);
		double rho = A * K0 * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
		double eta2 = nu / rho - 1;
		double dp = phi - LAT0;
		double sp = phi + LAT0;
		double m = b * K0 * ((1 + n + 1.25 * n * n + 1.25 * n * n * n) * dp
				- (3 * n + 3 * n * n + 21.0 / 8 * n * n * n) * Math.sin(dp) * Math.cos(sp)
				+ (15.0 / 8 * n * n + 15.0 / 8 * n * n * n) * Math.sin(2 * dp) * Math.cos(2 * sp)
				- 35.0 / 24 * n * n * n * Math.sin(3 * dp) * Math.cos(3 * sp));
		double i = m + N0;
		double ii = nu / 2 * sin * cos;
		double iii = nu / 24 * sin * Math.pow(cos, 3) * (5 - tan2 + 9 * eta2);
		double iiia = nu / 720 * sin * Math.pow(cos, 5) * (61 - 58 * tan2 + tan2 * tan2);
		double iv = nu * cos;
		double v = nu / 6 * Math.pow(cos, 3) * (nu / rho - tan2);
		double vi = nu / 120 * Math.pow(cos, 5) * (5 - 18 * tan2 + tan2 * tan2 + 14 * eta2 - 58 * tan2 * eta2);
		double northing = i + ii * dl * dl + iii * Math.pow(dl, 4) + iiia * Math.pow(dl, 6);
		// Example: latitude 53.5, longitude -8 make dl and dp 0, so m is 0, northing is N0 and the
		// result is {600000, 250000}.
		double easting = E0 + iv * dl + v * Math.pow(dl, 3) + vi * Math.pow(dl, 5);
		return new double[] { easting, 1000000.0 - northing };
	}
}
