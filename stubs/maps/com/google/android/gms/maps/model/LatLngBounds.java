// A small stand-in for the Google Maps Android API, written from the app's calls.
package com.google.android.gms.maps.model;

/** A latitude/longitude box; it crosses the 180th meridian when southwest lies east of northeast. */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng sw, LatLng ne) {
		southwest = sw;
		northeast = ne;
	}

	public boolean contains(LatLng p) {
		return southwest.latitude <= p.latitude && p.latitude <= northeast.latitude
				&& lngIn(southwest.longitude, northeast.longitude, p.longitude);
	}

	public static Builder builder() {
		return new Builder();
	}

	static boolean lngIn(double w, double e, double lng) {
		return w <= e ? (w <= lng && lng <= e) : (w <= lng || lng <= e);
	}

	/** The smallest box holding every included point, growing the shorter way round in longitude. */
	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN, east = Double.NaN;

		public Builder include(LatLng p) {
			south = Math.min(south, p.latitude);
			north = Math.max(north, p.latitude);
			double lng = p.longitude;
			if (Double.isNaN(west)) {
				west = east = lng;
			} else if (!lngIn(west, east, lng)) {
				if ((west - lng + 360) % 360 < (lng - east + 360) % 360) {
					west = lng;
				} else {
					east = lng;
				}
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
