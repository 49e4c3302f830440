// A plain stand-in of the map vendor's location SDK (com.baidu.location): one fix, read from
// an Android Location.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    public double latitude;
    public double longitude;
    public float radius;

    public BDLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        radius = location.getAccuracy();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The fix's accuracy in metres. */
    public float getRadius() {
        return radius;
    }
}
