package com.twotoasters.clusterkraf;

import android.animation.ValueAnimator;
import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows input points on a map as clusters: points whose screen positions are closer than
 * pixelDistanceToJoinCluster share one marker. Clusters are built again after every camera change.
 */
public class Clusterkraf {

	public interface OnClusterCantOpen {
		void onEvent();
	}

	private static final long TRANSITION_MS = 300;

	private final GoogleMap map;
	private final Options options;
	private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();
	// the current markers and the cluster each one shows
	private final HashMap<Marker, ClusterPoint> markers = new HashMap<Marker, ClusterPoint>();
	private final ArrayList<ValueAnimator> transitions = new ArrayList<ValueAnimator>();
	private OnClusterCantOpen onClusterCantOpen;

	public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
		this.map = map;
		this.options = options;
		// a copy: the caller keeps adding to its own list and passes the new ones to addAll
		this.points.addAll(points);
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				recluster();
				OnMapChangeDownstreamListener downstream = Clusterkraf.this.options.getOnMapChangeDownstreamListener();
				if (downstream != null) {
					downstream.onCameraChange(position);
				}
			}
		});
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return markerClicked(marker);
			}
		});
		recluster();
	}

	public void setOnClusterCantOpenListener(OnClusterCantOpen listener) {
		onClusterCantOpen = listener;
	}

	public void addAll(ArrayList<InputPoint> newPoints) {
		points.addAll(newPoints);
		recluster();
	}

	public void clear() {
		finishTransitions();
		for (Marker marker : markers.keySet()) {
			marker.remove();
		}
		markers.clear();
		points.clear();
	}

	public boolean hasMarker(Marker marker) {
		return markers.containsKey(marker);
	}

	/**
	 * Greedy clustering in point order: a point inside the expanded visible bounds joins the first
	 * cluster whose first point is closer than the join distance on screen, else starts a new one.
	 * A marker whose cluster kept exactly the same points is kept; a cluster split off a bigger one
	 * moves out from the old marker's place.
	 */
	private void recluster() {
		finishTransitions();
		Projection projection = map.getProjection();
		double[] area = expandedBounds(projection);
		double join = options.getPixelDistanceToJoinCluster();
		ArrayList<ClusterPoint> clusters = new ArrayList<ClusterPoint>();
		for (InputPoint p : points) {
			if (!inBounds(area, p.getMapPosition())) {
				continue;
			}
			Point s = projection.toScreenLocation(p.getMapPosition());
			ClusterPoint joined = null;
			for (ClusterPoint c : clusters) {
				double dx = s.x - c.screenPosition.x;
				double dy = s.y - c.screenPosition.y;
				if (dx * dx + dy * dy < join * join) {
					joined = c;
					break;
				}
			}
			if (joined != null) {
				joined.points.add(p);
			} else {
				clusters.add(new ClusterPoint(p, s));
			}
		}

		// old markers by their first point, and the old cluster of every point
		HashMap<InputPoint, Marker> oldByFirst = new HashMap<InputPoint, Marker>();
		HashMap<InputPoint, ClusterPoint> oldOwner = new HashMap<InputPoint, ClusterPoint>();
		for (Marker marker : markers.keySet()) {
			ClusterPoint c = markers.get(marker);
			oldByFirst.put(c.points.get(0), marker);
			for (InputPoint p : c.points) {
				oldOwner.put(p, c);
			}
		}
		HashMap<Marker, ClusterPoint> old = new HashMap<Marker, ClusterPoint>(markers);
		markers.clear();

		for (ClusterPoint c : clusters) {
			Marker kept = oldByFirst.get(c.points.get(0));
			if (kept != null && old.get(kept).points.equals(c.points)) {
				old.remove(kept);
				markers.put(kept, c);
				continue;
			}
			MarkerOptions markerOptions = new MarkerOptions().position(c.getMapPosition());
			if (options.getMarkerOptionsChooser() != null) {
				options.getMarkerOptionsChooser().choose(markerOptions, c);
			}
			ClusterPoint from = oldOwner.get(c.points.get(0));
			if (from != null && from.size() > c.size() && !from.getMapPosition().equals(c.getMapPosition())) {
				markerOptions.position(from.getMapPosition());
				markers.put(moveMarker(map.addMarker(markerOptions), from.getMapPosition(), c.getMapPosition()), c);
			} else {
				markers.put(map.addMarker(markerOptions), c);
			}
		}
		for (Marker marker : old.keySet()) {
			marker.remove();
		}
	}

	/**
	 * The visible bounds grown by expandBoundsFactor times their height and width on each side, as
	 * {south, north, west, width in degrees}. The width comes from the view size, so a view wider
	 * than the world works too.
	 */
	private double[] expandedBounds(Projection projection) {
		double f = options.getExpandBoundsFactor();
		LatLngBounds visible = projection.getVisibleRegion().latLngBounds;
		double height = visible.northeast.latitude - visible.southwest.latitude;
		CameraPosition camera = map.getCameraPosition();
		double width = viewSize(projection).x / (256 * Math.pow(2, camera.zoom)) * 360 * (1 + 2 * f);
		return new double[] { visible.southwest.latitude - f * height, visible.northeast.latitude + f * height,
				camera.target.longitude - width / 2, width };
	}

	private static boolean inBounds(double[] bounds, LatLng p) {
		if (p.latitude < bounds[0] || p.latitude > bounds[1]) {
			return false;
		}
		double east = (p.longitude - bounds[2]) % 360;
		if (east < 0) {
			east += 360;
		}
		return bounds[3] >= 360 || east <= bounds[3];
	}

	// The map view's size: the camera target sits in its middle.
	private Point viewSize(Projection projection) {
		Point centre = projection.toScreenLocation(map.getCameraPosition().target);
		return new Point(2 * centre.x, 2 * centre.y);
	}

	// Slides a split-off marker from its old cluster's place to its own through the interpolator.
	private Marker moveMarker(final Marker marker, final LatLng from, final LatLng to) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(TRANSITION_MS);
		animator.setInterpolator(options.getTransitionInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float t = (Float) animation.getAnimatedValue();
				marker.setPosition(t == 1f ? to : new LatLng(from.latitude + (to.latitude - from.latitude) * t,
						from.longitude + (to.longitude - from.longitude) * t));
			}
		});
		transitions.add(animator);
		animator.start();
		return marker;
	}

	// Running transitions jump to their end before markers change again.
	private void finishTransitions() {
		ArrayList<ValueAnimator> running = new ArrayList<ValueAnimator>(transitions);
		transitions.clear();
		for (ValueAnimator animator : running) {
			animator.end();
		}
	}

	private boolean markerClicked(Marker marker) {
		ClusterPoint clusterPoint = markers.get(marker);
		OnMarkerClickDownstreamListener downstream = options.getOnMarkerClickDownstreamListener();
		if (downstream != null && downstream.onMarkerClick(marker, clusterPoint)) {
			return true;
		}
		if (clusterPoint == null) {
			return false;
		}
		if (clusterPoint.size() == 1) {
			// SHOW_INFO_WINDOW: left to the map, which centres on the marker and shows its info window
			return false;
		}
		if (options.getClusterClickBehavior() == Options.ClusterClickBehavior.ZOOM_TO_BOUNDS) {
			LatLngBounds bounds = clusterPoint.getBounds();
			if (zoomToOpen(bounds) < map.getMaxZoomLevel()) {
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, options.getZoomToBoundsPadding()));
			} else if (onClusterCantOpen != null) {
				onClusterCantOpen.onEvent();
			}
		}
		return true;
	}

	/**
	 * The zoom at which bounds fill the map view minus the padding (Web Mercator, 256 px tiles);
	 * infinite when all points are at one place.
	 */
	private double zoomToOpen(LatLngBounds bounds) {
		Point view = viewSize(map.getProjection());
		int padding = options.getZoomToBoundsPadding();
		double width = Math.max(1, view.x - 2 * padding);
		double height = Math.max(1, view.y - 2 * padding);
		double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		if (lngSpan < 0) {
			lngSpan += 360;
		}
		double worldWidth = lngSpan / 360;
		double worldHeight = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
		double scale = Math.min(worldWidth > 0 ? width / worldWidth : Double.POSITIVE_INFINITY,
				worldHeight > 0 ? height / worldHeight : Double.POSITIVE_INFINITY);
		return Math.log(scale / 256) / Math.log(2);
	}

	// 0 at the top of the world, 1 at the bottom
	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
