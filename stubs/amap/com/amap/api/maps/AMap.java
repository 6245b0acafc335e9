/*
 * Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api.maps), which is not served here: a plain map view that
 * keeps its markers, lines, camera and settings, and model classes. Only the members the app and its map helpers call.
 */
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.OverlayOwner;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one MapView: keeps its markers and lines (until clear/remove), its camera, its settings and listeners.
 * Camera changes are applied at once and reported to the camera listener (change, then finish).
 */
public final class AMap {
    /** The camera before anything moves it: Beijing, zoom 10. */
    static final CameraPosition INITIAL_CAMERA = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        /** @param status 1 when the map was completely drawn (always, here) */
        void onMapScreenShot(Bitmap bitmap, int status);
    }

    public interface InfoWindowAdapter {
        /** The whole info window for the marker, or null to use getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The content of a default frame, or null to use the marker's title and snippet. */
        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        /** @return true when handled; false lets the map show the marker's info window */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    private final MapView mapView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Owner owner = new Owner();
    private CameraPosition camera = INITIAL_CAMERA;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedListener mapLoadedListener;
    /** The loaded listener that was already told (each listener is told once). */
    private OnMapLoadedListener toldLoadedListener;
    private InfoWindowAdapter infoWindowAdapter;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;
    private boolean loaded;
    private Marker infoWindowMarker;
    private View infoWindowView;

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        if (update == null) return;
        setCamera(update.applyTo(camera, mapView.getWidth(), mapView.getHeight()), true);
    }

    /** As moveCamera: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options != null ? options : new MarkerOptions(), owner);
        markers.add(marker);
        refresh();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options != null ? options : new PolylineOptions(), owner);
        polylines.add(polyline);
        refresh();
        return polyline;
    }

    /** Removes every marker and line (and the info window). */
    public void clear() {
        hideInfoWindowView();
        for (Marker m : new ArrayList<>(markers)) m.remove();
        for (Polyline p : new ArrayList<>(polylines)) p.remove();
        markers.clear();
        polylines.clear();
        refresh();
    }

    /** The markers whose position is inside the view (all of them before the view is laid out). */
    public List<Marker> getMapScreenMarkers() {
        List<Marker> result = new ArrayList<>();
        int w = mapView.getWidth();
        int h = mapView.getHeight();
        for (Marker m : markers) {
            if (m.getPosition() == null) continue;
            if (w <= 0 || h <= 0) {
                result.add(m);
            } else {
                Point p = toScreenLocation(m.getPosition());
                if (p.x >= 0 && p.y >= 0 && p.x <= w && p.y <= h) result.add(m);
            }
        }
        return result;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Called once the map view is attached to a window; at once (posted) if that already happened. */
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
        if (loaded) main.post(this::deliverLoaded);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Draws the map view into a bitmap of its size (1x1 before layout) and hands it to the listener (posted). */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        if (listener == null) return;
        main.post(() -> {
            int w = Math.max(1, mapView.getWidth());
            int h = Math.max(1, mapView.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mapView.draw(new Canvas(bitmap));
            listener.onMapScreenShot(bitmap);
            listener.onMapScreenShot(bitmap, 1);
        });
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style != null ? style : new MyLocationStyle();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only the flag is kept here: nothing locates and no location dot is drawn, whereas the
        // AMap SDK shows its my-location layer on the map when this is turned on.
        myLocationEnabled = enabled;
    }

    // ---- stand-in internals, used by MapView ----

    List<Marker> markers() {
        return markers;
    }

    List<Polyline> polylines() {
        return polylines;
    }

    /** Web Mercator projection of a point onto the view, the camera target at the view's centre. */
    Point toScreenLocation(LatLng point) {
        // The camera's tilt and bearing are ignored here, so points land as on a flat, north-up
        // map; the AMap SDK's projection takes both into account.
        double scale = CameraUpdate.WORLD_PX * Math.pow(2, camera.zoom);
        double dx = (CameraUpdate.mercatorX(point.longitude) - CameraUpdate.mercatorX(camera.target.longitude)) * scale;
        double dy = (CameraUpdate.mercatorY(point.latitude) - CameraUpdate.mercatorY(camera.target.latitude)) * scale;
        return new Point((int) Math.round(mapView.getWidth() / 2.0 + dx), (int) Math.round(mapView.getHeight() / 2.0 + dy));
    }

    /** Moves the camera target by a drag of (dx, dy) pixels (the map follows the finger). */
    void panBy(float dx, float dy) {
        double scale = CameraUpdate.WORLD_PX * Math.pow(2, camera.zoom);
        double x = CameraUpdate.mercatorX(camera.target.longitude) - dx / scale;
        double y = CameraUpdate.mercatorY(camera.target.latitude) - dy / scale;
        y = Math.max(0.0, Math.min(1.0, y));
        LatLng target = CameraUpdate.fromMercator(x, y);
        setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing), false);
    }

    /** End of a drag: the camera listener's finish call. */
    void panFinished() {
        if (cameraChangeListener != null) cameraChangeListener.onCameraChangeFinish(camera);
    }

    void restoreCamera(CameraPosition position) {
        camera = position;
        refresh();
    }

    void onAttached() {
        if (loaded) return;
        loaded = true;
        main.post(this::deliverLoaded);
    }

    private void deliverLoaded() {
        OnMapLoadedListener l = mapLoadedListener;
        if (l != null && l != toldLoadedListener) {
            toldLoadedListener = l;
            l.onMapLoaded();
        }
    }

    /** A tap at (x, y): the nearest visible clickable marker within 24 px gets the click. */
    boolean onTap(float x, float y) {
        Marker hit = null;
        double best = 24 * 24;
        for (Marker m : markers) {
            if (!m.isVisible() || !m.isClickable() || m.getPosition() == null) continue;
            Point p = toScreenLocation(m.getPosition());
            double d = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
            if (d <= best) {
                best = d;
                hit = m;
            }
        }
        if (hit == null) return false;
        if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
            hit.showInfoWindow();
        }
        return true;
    }

    /** MapView.onDestroy: everything goes. */
    void destroy() {
        clear();
        cameraChangeListener = null;
        markerClickListener = null;
        mapLoadedListener = null;
        infoWindowAdapter = null;
        main.removeCallbacksAndMessages(null);
    }

    void positionInfoWindow() {
        if (infoWindowView == null || infoWindowMarker == null || infoWindowMarker.getPosition() == null) return;
        View v = infoWindowView;
        if (v.getMeasuredWidth() == 0 && v.getMeasuredHeight() == 0) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            v.measure(unspecified, unspecified);
        }
        Point p = toScreenLocation(infoWindowMarker.getPosition());
        int iconHeight = infoWindowMarker.getIcon() != null ? infoWindowMarker.getIcon().getHeight() : 0;
        v.setTranslationX(p.x - v.getMeasuredWidth() / 2f);
        v.setTranslationY(p.y - iconHeight * infoWindowMarker.getAnchorV() - v.getMeasuredHeight());
    }

    private void setCamera(CameraPosition position, boolean finished) {
        camera = position;
        refresh();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(position);
            if (finished) cameraChangeListener.onCameraChangeFinish(position);
        }
    }

    private void refresh() {
        positionInfoWindow();
        mapView.invalidate();
    }

    private void hideInfoWindowView() {
        if (infoWindowView != null) mapView.removeView(infoWindowView);
        infoWindowView = null;
        infoWindowMarker = null;
    }

    private final class Owner implements OverlayOwner {
        @Override
        public void overlayChanged(Object overlay) {
            refresh();
        }

        @Override
        public void overlayRemoved(Object overlay) {
            markers.remove(overlay);
            polylines.remove(overlay);
            refresh();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            View view = null;
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoWindow(marker);
                // The contents view is shown as it is, with no frame around it, unlike the AMap
                // SDK, which wraps the getInfoContents view in its default info window frame.
                if (view == null) view = infoWindowAdapter.getInfoContents(marker);
            }
            if (view == null) {
                StringBuilder text = new StringBuilder();
                if (marker.getTitle() != null) text.append(marker.getTitle());
                if (marker.getSnippet() != null && !marker.getSnippet().isEmpty()) {
                    if (text.length() > 0) text.append('\n');
                    text.append(marker.getSnippet());
                }
                if (text.length() == 0) return;
                TextView tv = new TextView(mapView.getContext());
                tv.setText(text);
                tv.setBackgroundColor(0xFFFFFFFF);
                view = tv;
            }
            hideInfoWindowView();
            infoWindowMarker = marker;
            infoWindowView = view;
            if (view.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) view.getParent()).removeView(view);
            }
            mapView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            refresh();
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) hideInfoWindowView();
        }

        @Override
        public float topZIndexExcept(Object overlay) {
            float top = 0f;
            for (Marker m : markers) if (m != overlay) top = Math.max(top, m.getZIndex());
            for (Polyline p : polylines) if (p != overlay) top = Math.max(top, p.getZIndex());
            return top;
        }
    }
}
