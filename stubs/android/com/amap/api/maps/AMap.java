// Stand-in for AMap's AMap controller (AMap's map needs its native renderer): keeps the camera, circles and
// markers of its MapView; camera and load events are posted to the main thread like the real map's.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f);
    final List<Circle> circles = new ArrayList<>();
    final List<Marker> markers = new ArrayList<>();
    private OnCameraChangeListener cameraListener;
    private OnMapLoadedListener loadedListener;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        loadedListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        final CameraPosition position = new CameraPosition(update.target, update.zoom);
        camera = position;
        view.invalidate();
        handler.post(() -> {
            if (cameraListener != null) {
                cameraListener.onCameraChange(position);
                cameraListener.onCameraChangeFinish(position);
            }
        });
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, view::invalidate);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view::invalidate);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * Unlike AMap's screenshot, this one holds no map tiles, only this stub's background, circles
     * and markers.
     */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        handler.post(() -> {
            int w = view.getWidth() > 0 ? view.getWidth() : 720;
            int h = view.getHeight() > 0 ? view.getHeight() : 1280;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            view.drawMap(new Canvas(bitmap), w, h);
            listener.onMapScreenShot(bitmap, 1);
        });
    }

    // a drag of (dx, dy) pixels moves the content with the finger
    void panBy(float dx, float dy) {
        camera = new CameraPosition(getProjection().fromScreen(view.getWidth() / 2.0 - dx, view.getHeight() / 2.0 - dy), camera.zoom);
        view.invalidate();
        if (cameraListener != null) cameraListener.onCameraChange(camera);
    }

    void dragFinished() {
        if (cameraListener != null) cameraListener.onCameraChangeFinish(camera);
    }

    /**
     * Fired after the first layout with a non-zero size, whereas AMap's loaded callback waits for
     * map content to load.
     */
    void laidOut() {
        handler.post(() -> {
            if (loadedListener != null) loadedListener.onMapLoaded();
        });
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
