// Helper shared by the Baidu SDK stand-ins (no SDK class): reads gazetteer.txt, answers lookups.
package com.baidu.mapapi;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Gazetteer {
    private static final String PATH = "/com/baidu/mapapi/gazetteer.txt";

    /** A city with its map-service city code and centre. */
    public record City(String name, int code, LatLng centre) {
    }

    private record Place(String city, String name, LatLng at) {
    }

    private static List<City> cities;
    private static List<Place> places;

    private Gazetteer() {
    }

    private static synchronized void load() {
        if (cities != null) {
            return;
        }
        List<City> readCities = new ArrayList<>();
        List<Place> readPlaces = new ArrayList<>();
        try (InputStream in = Gazetteer.class.getResourceAsStream(PATH)) {
            if (in == null) {
                throw new IllegalStateException("missing resource " + PATH);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f.length != 5) {
                    continue;
                }
                LatLng at = new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
                if (f[0].equals("city")) {
                    readCities.add(new City(f[1], Integer.parseInt(f[2]), at));
                } else if (f[0].equals("place")) {
                    readPlaces.add(new Place(f[1], f[2], at));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        cities = readCities;
        places = readPlaces;
    }

    /**
     * A city's centre when the address is a city name; else a place of the given city whose name
     * contains the address or is contained in it; else null.
     */
    public static synchronized LatLng find(String city, String address) {
        load();
        if (address == null || address.isBlank()) {
            return null;
        }
        String wanted = address.trim();
        for (City c : cities) {
            if (c.name().equals(wanted)) {
                return c.centre();
            }
        }
        for (Place p : places) {
            if (p.city().equals(city) && (p.name().contains(wanted) || wanted.contains(p.name()))) {
                return p.at();
            }
        }
        return null;
    }

    /** The city whose centre is nearest to the given point. */
    public static synchronized City nearest(LatLng at) {
        load();
        City nearest = null;
        double best = Double.MAX_VALUE;
        for (City c : cities) {
            double dy = c.centre().latitude - at.latitude;
            double dx = (c.centre().longitude - at.longitude) * Math.cos(Math.toRadians(at.latitude));
            double d = dx * dx + dy * dy;
            if (d < best) {
                best = d;
                nearest = c;
            }
        }
        return nearest;
    }
}
