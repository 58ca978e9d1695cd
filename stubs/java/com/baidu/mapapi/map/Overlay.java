// Stand-in for the Baidu map SDK's Overlay: something drawn on a map that can be removed.
package com.baidu.mapapi.map;

public abstract class Overlay {
    private final BaiduMap map;

    Overlay(BaiduMap map) {
        this.map = map;
    }

    /** Takes this overlay off its map and redraws the map. */
    public void remove() {
        map.removeOverlay(this);
    }
}
