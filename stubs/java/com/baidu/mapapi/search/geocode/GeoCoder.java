// Stand-in for the Baidu search SDK's GeoCoder: lookups answered from the stand-in gazetteer.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.Gazetteer;
import com.baidu.mapapi.model.LatLng;

import java.util.function.Consumer;

/**
 * Results are posted to the main looper, never delivered inside the call, and go to the listener
 * set at delivery time. Nothing is delivered after destroy().
 */
public final class GeoCoder {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        String city = option.city;
        String address = option.address;
        return deliver(l -> l.onGetGeoCodeResult(new GeoCodeResult(Gazetteer.find(city, address))));
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        LatLng location = option.location;
        return deliver(l -> {
            Gazetteer.City city = location == null ? null : Gazetteer.nearest(location);
            l.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(city == null ? 0 : city.code()));
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        main.removeCallbacksAndMessages(null);
    }

    private boolean deliver(Consumer<OnGetGeoCoderResultListener> call) {
        if (destroyed) {
            return false;
        }
        main.post(() -> {
            OnGetGeoCoderResultListener current = listener;
            if (!destroyed && current != null) {
                call.accept(current);
            }
        });
        return true;
    }
}
