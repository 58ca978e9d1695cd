package com.calnolor.wl.chargingpile.utils;

import java.util.HashMap;
import java.util.Map;

public class LocationUtils {
    /** Location values shared between screens, e.g. the city shown on the map. */
    public static Map<String, String> locationMap = new HashMap<>();
}
