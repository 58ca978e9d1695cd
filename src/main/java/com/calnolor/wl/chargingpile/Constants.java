package com.calnolor.wl.chargingpile;

public class Constants {
    /** Key of the shown city in LocationUtils.locationMap. */
    public static final String CITY = "city";
}
