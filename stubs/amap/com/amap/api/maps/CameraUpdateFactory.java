/*
 * Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api.maps), which is not served here: a plain map view that
 * keeps its markers, lines, camera and settings, and model classes. Only the members the app and its map helpers call.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/** Camera changes: zoom level, centre, centre and zoom, or a box to show. Zoom is clamped to 3..20. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((current, w, h) ->
                new CameraPosition(current.target, CameraUpdate.clampZoom(zoom), current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((current, w, h) ->
                new CameraPosition(target != null ? target : current.target, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(target != null ? target : current.target,
                CameraUpdate.clampZoom(zoom), current.tilt, current.bearing));
    }

    /**
     * Centres on the middle of the box (Mercator middle), tilt and bearing 0. When the map view has a size, the zoom
     * is the largest that fits the box inside the view less the padding (pixels) on each side; before the view is
     * laid out the zoom is kept.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, w, h) -> {
            if (bounds == null) return current;
            double x0 = CameraUpdate.mercatorX(bounds.southwest.longitude);
            double x1 = CameraUpdate.mercatorX(bounds.northeast.longitude);
            double y0 = CameraUpdate.mercatorY(bounds.northeast.latitude);
            double y1 = CameraUpdate.mercatorY(bounds.southwest.latitude);
            LatLng centre = CameraUpdate.fromMercator((x0 + x1) / 2, (y0 + y1) / 2);
            float zoom = current.zoom;
            int availW = w - 2 * padding;
            int availH = h - 2 * padding;
            if (w > 0 && h > 0) {
                double spanX = Math.max(x1 - x0, 1e-12);
                double spanY = Math.max(y1 - y0, 1e-12);
                double fit = Math.min(Math.max(availW, 1) / (CameraUpdate.WORLD_PX * spanX),
                        Math.max(availH, 1) / (CameraUpdate.WORLD_PX * spanY));
                zoom = CameraUpdate.clampZoom((float) (Math.log(fit) / Math.log(2)));
            }
            return new CameraPosition(centre, zoom, 0f, 0f);
        });
    }
}
