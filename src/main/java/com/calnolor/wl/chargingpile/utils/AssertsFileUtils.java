package com.calnolor.wl.chargingpile.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the city-code file in the assets: one "code,name" line per city, the code being the map
 * service's city code.
 */
public class AssertsFileUtils {
    private static Context context;
    private static Map<Integer, String> cities;

    public static void init(Context context) {
        AssertsFileUtils.context = context;
    }

    private static synchronized Map<Integer, String> cities() {
        if (cities == null) {
            cities = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("citycode.txt"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.trim().split(",");
                    if (parts.length == 2) {
                        cities.put(Integer.parseInt(parts[0]), parts[1]);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cities;
    }

    /** The city's name, or "" for a code the file does not hold. */
    public static String getNameByCityCode(int code) {
        String name = cities().get(code);
        return name == null ? "" : name;
    }

    public static List<String> getCityNames() {
        return new ArrayList<>(cities().values());
    }
}
