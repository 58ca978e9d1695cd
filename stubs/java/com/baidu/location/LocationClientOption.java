// Stand-in for the Baidu location SDK's LocationClientOption.
package com.baidu.location;

public final class LocationClientOption {
    boolean openGps;
    boolean needAddress;
    String coorType = "bd09ll";
    int scanSpan;

    /** Whether the GPS provider may be used. */
    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Whether fixes carry the city name. */
    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    /** Kept only: fixes are passed on in the device's coordinates. */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Milliseconds between reports; 0 or less reports once. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
