package com.calnolor.wl.chargingpile;

public class Constants {
    /** Key of the shown city in LocationUtils.lcationMap. */
    public static final String CITY = "city";
}
