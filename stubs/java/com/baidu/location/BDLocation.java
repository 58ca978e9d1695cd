// Stand-in for the Baidu location SDK's BDLocation: one fix, with its city when an address was asked for.
package com.baidu.location;

import android.location.Location;

public final class BDLocation {
    private final Location fix;
    private final String city;

    BDLocation(Location fix, String city) {
        this.fix = fix;
        this.city = city;
    }

    public double getLatitude() {
        return fix.getLatitude();
    }

    public double getLongitude() {
        return fix.getLongitude();
    }

    /** Accuracy of the fix in metres. */
    public float getRadius() {
        return fix.getAccuracy();
    }

    /** Bearing in degrees. */
    public float getDirection() {
        return fix.getBearing();
    }

    /** Name of the nearest gazetteer city, e.g. "宁波"; null unless the option asked for an address. */
    public String getCity() {
        return city;
    }
}
