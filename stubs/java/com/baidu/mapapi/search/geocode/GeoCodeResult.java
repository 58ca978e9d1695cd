// Stand-in for the Baidu search SDK's GeoCodeResult: the point found for an address, if any.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public final class GeoCodeResult extends SearchResult {
    private final LatLng location;

    GeoCodeResult(LatLng location) {
        this.location = location;
        error = location != null ? ERRORNO.NO_ERROR : ERRORNO.RESULT_NOT_FOUND;
    }

    /** The point found, or null when not found. */
    public LatLng getLocation() {
        return location;
    }
}
