/*
 * Declares the single callback that receives the map's new camera position after it changes.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.CameraPosition;

public interface OnMapChangeDownstreamListener {

    void onCameraChange(CameraPosition position);

}
