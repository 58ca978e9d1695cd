// Stand-in for the Baidu map SDK's BaiduMap: the state of one MapView (status, overlays, layers).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one MapView's centre, zoom, overlays and layer switches and paints them on a plain
 * background, without the map tiles the SDK's BaiduMap draws. The traffic layer here is only a
 * green tint over the whole view, and status changes jump at once instead of animating.
 */
public final class BaiduMap {
    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus(new LatLng(29.81, 121.54), 12f);
    private boolean myLocationEnabled;
    private MyLocationData myLocation;
    private boolean traffic;
    private OnMapStatusChangeListener statusListener;
    private OnMarkerClickListener markerListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocation = data;
        view.invalidate();
    }

    public void setTrafficEnabled(boolean enabled) {
        traffic = enabled;
        view.invalidate();
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    /** Applies the status at once; the listener hears start and finish later, on the main looper. */
    public void animateMapStatus(MapStatusUpdate update) {
        MapStatus next = update.status;
        status = new MapStatus(next.target != null ? next.target : status.target,
                Float.isNaN(next.zoom) ? status.zoom : next.zoom);
        view.invalidate();
        MapStatus applied = status;
        // Only start and finish reach the listener, and onMapStatusChange is never called, whereas
        // the SDK reports the move while it runs.
        main.post(() -> {
            OnMapStatusChangeListener listener = statusListener;
            if (listener != null) {
                listener.onMapStatusChangeStart(applied);
                listener.onMapStatusChangeFinish(applied);
            }
        });
    }

    public Projection getProjection() {
        return new Projection(status, view.mapWidth(), view.mapHeight());
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create(this);
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        view.invalidate();
    }

    /** Markers show their icon with its bottom centre on their position; my location is a blue dot. */
    void draw(Canvas canvas, Paint paint, float dp) {
        canvas.drawColor(Color.rgb(242, 239, 233));
        if (traffic) {
            canvas.drawColor(Color.argb(40, 0, 200, 80));
        }
        Projection projection = getProjection();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker marker) {
                PointF at = projection.toScreen(marker.getPosition());
                Bitmap icon = marker.icon.bitmap(view.getResources());
                canvas.drawBitmap(icon, at.x - icon.getWidth() / 2f, at.y - icon.getHeight(), paint);
            }
        }
        if (myLocationEnabled && myLocation != null) {
            PointF at = projection.toScreen(new LatLng(myLocation.latitude, myLocation.longitude));
            paint.setColor(Color.argb(50, 30, 120, 255));
            canvas.drawCircle(at.x, at.y, Math.max(projection.pixels(myLocation.accuracy), 6 * dp), paint);
            paint.setColor(Color.rgb(30, 120, 255));
            canvas.drawCircle(at.x, at.y, 6 * dp, paint);
        }
    }

    /** Hands the marker whose icon is nearest to (x, y), if within reach pixels, to the marker-click listener. */
    void tap(float x, float y, float reach) {
        Projection projection = getProjection();
        Marker nearest = null;
        double best = reach;
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker marker) {
                PointF at = projection.toScreen(marker.getPosition());
                Bitmap icon = marker.icon.bitmap(view.getResources());
                double distance = Math.hypot(Math.max(Math.abs(x - at.x) - icon.getWidth() / 2f, 0),
                        Math.max(Math.max(at.y - icon.getHeight() - y, y - at.y), 0));
                if (distance <= best) {
                    best = distance;
                    nearest = marker;
                }
            }
        }
        if (nearest != null && markerListener != null) {
            markerListener.onMarkerClick(nearest);
        }
    }
}
