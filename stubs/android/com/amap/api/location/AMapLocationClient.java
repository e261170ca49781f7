// Stand-in for AMap's AMapLocationClient (AMap needs its location servers): one fix per startLocation()
// from Android's GPS provider (its last known fix, else the next update), or an error code and text.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private final Runnable timeout = () -> deliver(new AMapLocation(AMapLocation.ERROR_CODE_TIMEOUT, "定位超时"));
    private final LocationListener gpsListener = location -> deliver(new AMapLocation(location));

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /**
     * Unlike AMap, which by default keeps locating at intervals and can use network positioning,
     * this stub reads only Android's GPS provider and stops after one result. It ignores the
     * option's mode and once-location flag.
     */
    public void startLocation() {
        stop();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            post(new AMapLocation(AMapLocation.ERROR_CODE_NO_PERMISSION, "缺少定位权限"));
        } else if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            post(new AMapLocation(AMapLocation.ERROR_CODE_LOCATION_OFF, "定位服务未开启"));
        } else if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
            post(new AMapLocation(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)));
        } else {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, gpsListener, Looper.getMainLooper());
            handler.postDelayed(timeout, option.getHttpTimeOut());
        }
    }

    public void onDestroy() {
        stop();
        listener = null;
    }

    private void stop() {
        handler.removeCallbacksAndMessages(null);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) lm.removeUpdates(gpsListener);
    }

    private void post(final AMapLocation location) {
        handler.post(() -> deliver(location));
    }

    private void deliver(AMapLocation location) {
        stop();
        if (listener != null) listener.onLocationChanged(location);
    }
}
