package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Fills in the look (icon, title) of the marker made for a cluster.
 */
public abstract class MarkerOptionsChooser {

	public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);

}
