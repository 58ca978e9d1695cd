/*
 * Keeps a local copy of the charging station list in one SQLite table keyed by station id. init
 * must run before any other static call, since saveStations and getStation both use the single
 * helper it creates. saveStations writes one reply's rows in a single transaction. getStation
 * reads the whole table back as maps keyed by column name.
 */
package com.calnolor.wl.chargingpile.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The station list kept in SQLite, refreshed from url_getStationList. Rows come back as HashMaps
 * with String, Double (lat, lon) and Integer (num_all_fast, num_all_slow) values.
 */
public class SqliteUtils extends SQLiteOpenHelper {
    /**
     * Columns copied and read as text. Both the JSON copy and the cursor read loop over this
     * array, so a column added here must also be in the CREATE TABLE statement.
     */
    private static final String[] TEXT_COLUMNS = {"id_", "name_", "addr_", "charging_price", "parking_price", "paytype"};
    private static SqliteUtils helper;

    private SqliteUtils(Context context) {
        // The database file is station.db at version 1; onCreate builds its table the first time
        // it is opened.
        super(context, "station.db", null, 1);
    }

    public static void init(Context context) {
        helper = new SqliteUtils(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id_ as primary key is what lets CONFLICT_REPLACE overwrite a stored station instead of
        // adding a second row.
        db.execSQL("CREATE TABLE station (id_ TEXT PRIMARY KEY, name_ TEXT, addr_ TEXT, charging_price TEXT,"
                + " parking_price TEXT, paytype TEXT, lat REAL, lon REAL, num_all_fast INTEGER, num_all_slow INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Inserts the stations of a url_getStationList reply, replacing those already stored. */
    public static void saveStations(JSONArray rows) throws JSONException {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction per reply. If a row lacks a field and throws, setTransactionSuccessful
        // is never reached and none of the rows are kept.
        db.beginTransaction();
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (String column : TEXT_COLUMNS) {
                    // getString turns a JSON number into its text, so numeric prices still fit the
                    // TEXT columns; a missing key throws JSONException.
                    values.put(column, row.getString(column));
                }
                values.put("lat", row.getDouble("lat"));
                values.put("lon", row.getDouble("lon"));
                values.put("num_all_fast", row.getInt("num_all_fast"));
                values.put("num_all_slow", row.getInt("num_all_slow"));
                // A station whose id_ is already stored is replaced as a whole row. For example,
                // refreshing id_ "a1" with new prices leaves one row for "a1" holding the new
                // values.
                db.insertWithOnConflict("station", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads every row with no filter or order, so the list follows SQLite's row order and is empty
     * until something has been saved.
     */
    public static ArrayList<Map<String, Object>> getStation() {
        ArrayList<Map<String, Object>> stations = new ArrayList<>();
        // try-with-resources closes the cursor even when getColumnIndexOrThrow throws.
        try (Cursor cursor = helper.getReadableDatabase().query("station", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> station = new HashMap<>();
                for (String column : TEXT_COLUMNS) {
                    station.put(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
                }
                station.put("lat", cursor.getDouble(cursor.getColumnIndexOrThrow("lat")));
                station.put("lon", cursor.getDouble(cursor.getColumnIndexOrThrow("lon")));
                station.put("num_all_fast", cursor.getInt(cursor.getColumnIndexOrThrow("num_all_fast")));
                station.put("num_all_slow", cursor.getInt(cursor.getColumnIndexOrThrow("num_all_slow")));
                stations.add(station);
            }
        }
        return stations;
    }
}
