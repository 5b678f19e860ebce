package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

/**
 * Gets marker taps before the clusterer; returning true consumes the tap.
 */
public interface OnMarkerClickDownstreamListener {

	boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint);

}
