// Stand-in for the Baidu map SDK's Projection: converts between screen pixels and LatLng.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

/**
 * A flat projection around the map's centre: 2^(18 - zoom) metres per pixel, 111320 m per degree
 * of latitude and 111320 * cos(latitude) m per degree of longitude. Screen y grows downward.
 */
public final class Projection {
    private static final double METRES_PER_DEGREE = 111320;

    private final LatLng centre;
    private final double metresPerPixel;
    private final int width;
    private final int height;

    Projection(MapStatus status, int width, int height) {
        this.centre = status.target;
        this.metresPerPixel = Math.pow(2, 18 - status.zoom);
        this.width = width;
        this.height = height;
    }

    private double metresPerDegreeLongitude() {
        return METRES_PER_DEGREE * Math.cos(Math.toRadians(centre.latitude));
    }

    public LatLng fromScreenLocation(Point point) {
        double dx = (point.x - width / 2.0) * metresPerPixel;
        double dy = (point.y - height / 2.0) * metresPerPixel;
        return new LatLng(centre.latitude - dy / METRES_PER_DEGREE,
                centre.longitude + dx / metresPerDegreeLongitude());
    }

    PointF toScreen(LatLng at) {
        double dx = (at.longitude - centre.longitude) * metresPerDegreeLongitude();
        double dy = (at.latitude - centre.latitude) * METRES_PER_DEGREE;
        return new PointF((float) (width / 2.0 + dx / metresPerPixel),
                (float) (height / 2.0 - dy / metresPerPixel));
    }

    float pixels(double metres) {
        return (float) (metres / metresPerPixel);
    }
}
