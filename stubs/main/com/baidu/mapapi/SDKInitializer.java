// A plain stand-in of the map vendor's SDK start-up (com.baidu.mapapi): the location stand-in
// needs no set-up, so it does nothing.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
