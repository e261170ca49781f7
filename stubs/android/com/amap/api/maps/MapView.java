// Stand-in for AMap's MapView (AMap's map needs its native renderer): a plain view that draws a background,
// the circles and the markers, and pans the camera when dragged.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.Marker;

public class MapView extends View {
    private final AMap aMap = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean loaded;
    private boolean dragged;
    private float lastX;
    private float lastY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        BitmapDescriptorFactory.init(context);
    }

    public AMap getMap() {
        return aMap;
    }

    /**
     * Empty, unlike AMap's MapView, which needs onCreate before its map works. Here the map exists
     * from construction, and these lifecycle calls save or pause nothing.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        aMap.destroy();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!loaded && right > left && bottom > top) {
            loaded = true;
            aMap.laidOut();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - lastX, dy = event.getY() - lastY;
                if (dx != 0 || dy != 0) {
                    dragged = true;
                    aMap.panBy(dx, dy);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP && dragged) aMap.dragFinished();
                break;
            default:
                return super.onTouchEvent(event);
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMap(canvas, getWidth(), getHeight());
    }

    void drawMap(Canvas canvas, int width, int height) {
        canvas.drawColor(0xFFF2EFE9);
        Projection projection = new Projection(aMap.getCameraPosition(), width, height);
        paint.setStyle(Paint.Style.STROKE);
        for (Circle circle : aMap.circles) {
            if (!circle.isVisible()) continue;
            Point c = projection.toScreenLocation(circle.getCenter());
            paint.setColor(circle.getStrokeColor());
            paint.setStrokeWidth(circle.getStrokeWidth());
            canvas.drawCircle(c.x, c.y, projection.metersToPixels(circle.getRadius(), circle.getCenter().latitude), paint);
        }
        for (Marker marker : aMap.markers) {
            Bitmap icon = marker.getIcon();
            if (icon == null) continue;
            canvas.drawBitmap(icon, marker.getPixelX() - marker.getAnchorU() * icon.getWidth(),
                    marker.getPixelY() - marker.getAnchorV() * icon.getHeight(), null);
        }
    }
}
