// A plain stand-in of the map vendor's location SDK (com.baidu.location): what a
// LocationClient reports each fix to.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
