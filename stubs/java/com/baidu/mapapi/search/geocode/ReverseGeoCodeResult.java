// Stand-in for the Baidu search SDK's ReverseGeoCodeResult: the city code found for a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public final class ReverseGeoCodeResult extends SearchResult {
    private final int cityCode;

    /** A code of 0 means nothing was found. */
    ReverseGeoCodeResult(int cityCode) {
        this.cityCode = cityCode;
        error = cityCode > 0 ? ERRORNO.NO_ERROR : ERRORNO.RESULT_NOT_FOUND;
    }

    public int getCityCode() {
        return cityCode;
    }
}
