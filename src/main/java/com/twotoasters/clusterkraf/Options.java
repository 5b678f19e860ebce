/*
 * Holds the clusterer's settings behind public setters and package-private getters. Clusterkraf
 * keeps a reference to one Options and reads the getters at each recluster, tap and transition, so
 * a setter called after construction takes effect at the next camera change or tap.
 */
package com.twotoasters.clusterkraf;

import android.view.animation.Interpolator;

/**
 * Settings of a Clusterkraf instance.
 */
public class Options {

	public enum ClusterClickBehavior {
		ZOOM_TO_BOUNDS
	}

	public enum ClusterInfoWindowClickBehavior {
		NO_OP
	}

	public enum SinglePointClickBehavior {
		SHOW_INFO_WINDOW
	}

	private ClusterClickBehavior clusterClickBehavior = ClusterClickBehavior.ZOOM_TO_BOUNDS;
	private ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = ClusterInfoWindowClickBehavior.NO_OP;
	private SinglePointClickBehavior singlePointClickBehavior = SinglePointClickBehavior.SHOW_INFO_WINDOW;
	/**
	 * Asked first on every marker tap, before any cluster handling and even for markers the
	 * clusterer does not own; returning true skips the zoom and the info window.
	 */
	private OnMarkerClickDownstreamListener onMarkerClickDownstreamListener;
	/**
	 * Told of each camera change after the markers have been rebuilt for it.
	 */
	private OnMapChangeDownstreamListener onMapChangeDownstreamListener;
	/**
	 * Compared as a square against the squared screen distance to a cluster's first point, with a
	 * strict less-than: at 100 a point 99 px away joins and one 100 px away starts its own
	 * cluster; at 0 no point ever joins.
	 */
	private int pixelDistanceToJoinCluster = 100;
	/**
	 * At 0.5 the visible area grows by half its height above and below, and its width becomes
	 * twice the view's (1 + 2 × 0.5), so points up to half a screen off each side are clustered
	 * too.
	 */
	private double expandBoundsFactor = 0.5;
	/**
	 * Pixels kept free on each side when a cluster tap zooms to its bounds; the open check
	 * subtracts it twice per axis, never below 1 px.
	 */
	private int zoomToBoundsPadding = 0;
	private Interpolator transitionInterpolator;
	private MarkerOptionsChooser markerOptionsChooser;

	public void setClusterClickBehavior(ClusterClickBehavior behavior) {
		clusterClickBehavior = behavior;
	}

	// Info window clicks are never acted on (NO_OP is the only behaviour).
	public void setClusterInfoWindowClickBehavior(ClusterInfoWindowClickBehavior behavior) {
		clusterInfoWindowClickBehavior = behavior;
	}

	// A single point's tap is left to the map (SHOW_INFO_WINDOW is the only behaviour).
	public void setSinglePointClickBehavior(SinglePointClickBehavior behavior) {
		singlePointClickBehavior = behavior;
	}

	public void setOnMarkerClickDownstreamListener(OnMarkerClickDownstreamListener listener) {
		onMarkerClickDownstreamListener = listener;
	}

	public void setOnMapChangeDownstreamListener(OnMapChangeDownstreamListener listener) {
		onMapChangeDownstreamListener = listener;
	}

	public void setPixelDistanceToJoinCluster(int pixels) {
		pixelDistanceToJoinCluster = pixels;
	}

	public void setExpandBoundsFactor(double factor) {
		expandBoundsFactor = factor;
	}

	public void setZoomToBoundsPadding(int pixels) {
		zoomToBoundsPadding = pixels;
	}

	public void setTransitionInterpolator(Interpolator interpolator) {
		transitionInterpolator = interpolator;
	}

	public void setMarkerOptionsChooser(MarkerOptionsChooser chooser) {
		markerOptionsChooser = chooser;
	}

	ClusterClickBehavior getClusterClickBehavior() {
		return clusterClickBehavior;
	}

	OnMarkerClickDownstreamListener getOnMarkerClickDownstreamListener() {
		return onMarkerClickDownstreamListener;
	}

	OnMapChangeDownstreamListener getOnMapChangeDownstreamListener() {
		return onMapChangeDownstreamListener;
	}

	int getPixelDistanceToJoinCluster() {
		return pixelDistanceToJoinCluster;
	}

	double getExpandBoundsFactor() {
		return expandBoundsFactor;
	}

	int getZoomToBoundsPadding() {
		return zoomToBoundsPadding;
	}

	Interpolator getTransitionInterpolator() {
		return transitionInterpolator;
	}

	MarkerOptionsChooser getMarkerOptionsChooser() {
		return markerOptionsChooser;
	}
}
