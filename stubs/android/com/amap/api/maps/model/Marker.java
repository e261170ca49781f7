// Stand-in for AMap's Marker (AMap's map needs its native renderer): an icon pinned to a screen pixel.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class Marker {
    private final Runnable onChange;
    private final MarkerOptions options;
    private int x;
    private int y;

    public Marker(MarkerOptions options, Runnable onChange) {
        this.options = options;
        this.onChange = onChange;
    }

    public void setPositionByPixels(int x, int y) {
        this.x = x;
        this.y = y;
        onChange.run();
    }

    public int getPixelX() {
        return x;
    }

    public int getPixelY() {
        return y;
    }

    public Bitmap getIcon() {
        return options.icon == null ? null : options.icon.getBitmap();
    }

    public float getAnchorU() {
        return options.anchorU;
    }

    public float getAnchorV() {
        return options.anchorV;
    }
}
