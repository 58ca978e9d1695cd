// Stand-in for the Baidu map SDK's MapStatusUpdate: a status change to apply to a map.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
