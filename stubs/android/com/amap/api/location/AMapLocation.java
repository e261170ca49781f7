// Stand-in for AMap's AMapLocation (AMap needs its location servers): a Location plus an error code and
// text (0 = success).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int ERROR_CODE_TIMEOUT = 4;
    public static final int ERROR_CODE_LOCATION_OFF = 13;
    public static final int ERROR_CODE_NO_PERMISSION = 12;

    private int errorCode;
    private String errorInfo = "success";

    public AMapLocation(Location location) {
        super(location);
    }

    public AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
