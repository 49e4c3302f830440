// A plain stand-in of the map vendor's location SDK (com.baidu.location): it hands on to
// Android's LocationManager and reports each fix it gets as a BDLocation.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    public LocationManager manager;
    public LocationClientOption option = new LocationClientOption();
    public List<BDLocationListener> listeners = new ArrayList<>();
    /** Hands each Android fix, as a BDLocation, to every registered listener. */
    public LocationListener receiver = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BDLocation fix = new BDLocation(location);
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(fix);
            }
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /** Updates every scanSpan ms on the main looper: from GPS when openGps and the phone has it, else from the network. */
    public void start() {
        String provider = option.openGps && manager.getProvider(LocationManager.GPS_PROVIDER) != null
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // Unlike the vendor SDK, where a scanSpan below 1000 means one fix only, this keeps asking
        // every scanSpan ms, even at 0.
        manager.requestLocationUpdates(provider, option.scanSpan, 0, receiver, Looper.getMainLooper());
    }

    public void stop() {
        manager.removeUpdates(receiver);
    }
}
