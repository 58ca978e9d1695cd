// Stand-in for the Baidu map SDK's UiSettings: gesture switches (kept; this map has no such gestures).
package com.baidu.mapapi.map;

public final class UiSettings {
    private boolean overlookingGestures = true;
    private boolean rotateGestures = true;

    UiSettings() {
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlookingGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
