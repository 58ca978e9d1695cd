/*
 * Builds a navigation intent for the Baidu or Gaode map app from a BD-09 point and starts it, or
 * shows a toast when that app is absent. Both entry points return quietly on a null point and then
 * hand off to start, which limits the intent to one package.
 */
package com.calnolor.wl.chargingpile.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;

/**
 * Hands a destination to the Baidu Map or the Gaode (AMap) app for navigation. The app's points
 * are BD-09; Gaode takes GCJ-02.
 */
public class guideUtils {

    public static void goBaidu(Context context, LatLng point) {
        if (point == null) {
            return;
        }
        // Baidu takes the point unchanged, because coord_type=bd09ll names its frame.
        start(context, "com.baidu.BaiduMap", "baidumap://map/direction?destination=latlng:"
                + point.latitude + "," + point.longitude + "|name:终点&coord_type=bd09ll&mode=driving&src="
                + context.getPackageName(), "请先安装百度地图");
    }

    public static void goGd(Context context, LatLng point) {
        if (point == null) {
            return;
        }
        // Moves the point into Gaode's frame in polar form: it shifts by fixed offsets and
        // corrects the radius z and angle theta by small sine and cosine terms, giving lat =
        // z·sin(theta) and lon = z·cos(theta).
        double x = point.longitude - 0.0065, y = point.latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000 / 180);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000 / 180);
        start(context, "com.autonavi.minimap", "androidamap://navi?sourceApplication="
                + context.getPackageName() + "&lat=" + z * Math.sin(theta) + "&lon=" + z * Math.cos(theta)
                + "&dev=0&style=2", "请先安装高德地图");
    }

    private static void start(Context context, String pkg, String uri, String missing) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(pkg);
        // Because of setPackage, resolution fails when that app is missing, and the toast is shown
        // instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, missing, Toast.LENGTH_SHORT).show();
        }
    }
}
