// A plain stand-in of the map vendor's location SDK (com.baidu.location): the options a
// LocationClient is started with, kept as given.
package com.baidu.location;

public class LocationClientOption {
    public boolean openGps;
    public String coorType;
    public String addrType;
    public int scanSpan;
    public int priority;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /**
     * Stored only; unlike the vendor SDK, fixes never get converted to this type.
     */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    /** Milliseconds between updates. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
