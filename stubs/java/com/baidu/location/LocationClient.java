// Stand-in for the Baidu location SDK's LocationClient: reports the device's last known fix.
package com.baidu.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.Gazetteer;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * After start(), reports on the main looper at once and then every scan span the last known fix
 * from LocationManager (GPS if allowed, then network, fused, passive). No report while there is no
 * fix. Stops at stop(), or by itself once its Context is an Activity that is finishing or
 * destroyed.
 */
public final class LocationClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER,
            LocationManager.PASSIVE_PROVIDER};

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final Runnable tick = this::tick;
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (!started) {
            started = true;
            main.post(tick);
        }
    }

    public void stop() {
        started = false;
        main.removeCallbacks(tick);
    }

    private void tick() {
        if (!started) {
            return;
        }
        if (context instanceof Activity activity && (activity.isFinishing() || activity.isDestroyed())) {
            started = false;
            return;
        }
        Location fix = lastKnownFix();
        if (fix != null) {
            String city = null;
            if (option.needAddress) {
                Gazetteer.City nearest = Gazetteer.nearest(new LatLng(fix.getLatitude(), fix.getLongitude()));
                city = nearest == null ? null : nearest.name();
            }
            BDLocation location = new BDLocation(fix, city);
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
        }
        if (started && option.scanSpan > 0) {
            main.postDelayed(tick, option.scanSpan);
        }
    }

    private Location lastKnownFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        for (String provider : PROVIDERS) {
            if (provider.equals(LocationManager.GPS_PROVIDER) && !option.openGps) {
                continue;
            }
            try {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null) {
                    return fix;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission or no such provider: try the next one.
            }
        }
        return null;
    }
}
