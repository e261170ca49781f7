// Stand-in for AMap's AMapLocationListener (AMap needs its location servers, which can't run here).
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
