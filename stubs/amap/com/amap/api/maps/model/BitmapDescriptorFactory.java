/*
 * Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api.maps), which is not served here: a plain map view that
 * keeps its markers, lines, camera and settings, and model classes. Only the members the app and its map helpers call.
 */
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.amap.api.maps.MapsInitializer;

/** Makes marker icons from a resource, a view or a bitmap. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** Renders the drawable/mipmap resource (needs a map part created first for the context; else no bitmap). */
    public static BitmapDescriptor fromResource(int resourceId) {
        Bitmap bitmap = null;
        Context context = MapsInitializer.getContext();
        if (context != null) {
            try {
                Drawable drawable = context.getResources().getDrawable(resourceId, context.getTheme());
                int w = Math.max(1, drawable.getIntrinsicWidth());
                int h = Math.max(1, drawable.getIntrinsicHeight());
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, w, h);
                drawable.draw(new Canvas(bitmap));
            } catch (RuntimeException e) {
                bitmap = null;
            }
        }
        return new BitmapDescriptor(bitmap, resourceId);
    }

    /** Measures and lays out the view at its wanted size, then draws it into a bitmap. */
    public static BitmapDescriptor fromView(View view) {
        if (view == null) return new BitmapDescriptor(null, 0);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int w = Math.max(1, view.getMeasuredWidth());
        int h = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap, 0);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap, 0);
    }

    /** A plain red pin head (a 24 px dot). */
    public static BitmapDescriptor defaultMarker() {
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        new Canvas(bitmap).drawCircle(12f, 12f, 11f, paint);
        return new BitmapDescriptor(bitmap, 0);
    }
}
