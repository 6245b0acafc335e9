/*
 * Stand-in for the AMap (Gaode) navigation SDK (com.amap.api.navi), which is not served here: routes are the
 * straight line between their points (great-circle length, time at 40 km/h), and navigation keeps its state and tells
 * its listeners, without a guidance engine. Only the members the app and its map helpers call.
 */
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.RouteOverLay;

/**
 * The navigation screen: a MapView showing AMapNavi's route (line, end pin, car at the start), a line of navigation
 * text at the top and a "退出导航" button at the bottom. From onCreate to onDestroy it listens to AMapNavi.
 */
public class AMapNaviView extends FrameLayout {
    private final MapView mapView;
    private final TextView textView;
    private final TextView exitView;
    private AMapNaviViewListener viewListener;
    private AMapNaviViewOptions viewOptions = new AMapNaviViewOptions();
    private RouteOverLay routeOverLay;
    private Marker carMarker;

    private final AMapNaviListener naviListener = new AMapNaviListener() {
        @Override
        public void onCalculateRouteSuccess(int[] routeIds) {
            showRoute(AMapNavi.getInstance(getContext()).getNaviPath());
        }

        @Override
        public void onCalculateRouteFailure(int errorCode) {
            textView.setText("路线规划失败 (" + errorCode + ")");
        }

        @Override
        public void onGetNavigationText(String text) {
            textView.setText(text);
        }

        @Override
        public void onStopNavi() {
            textView.setText("导航已结束");
        }
    };

    public AMapNaviView(Context context) {
        this(context, null);
    }

    public AMapNaviView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AMapNaviView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mapView = new MapView(context);
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textView = new TextView(context);
        textView.setBackgroundColor(0xCC000000);
        textView.setTextColor(0xFFFFFFFF);
        textView.setPadding(24, 24, 24, 24);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        exitView = new TextView(context);
        exitView.setText("退出导航");
        exitView.setBackgroundColor(0xFFFFFFFF);
        exitView.setPadding(32, 24, 32, 24);
        exitView.setOnClickListener(v -> {
            if (viewListener != null) viewListener.onNaviCancel();
        });
        addView(exitView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void onCreate(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
        AMapNavi navi = AMapNavi.getInstance(getContext());
        navi.addAMapNaviListener(naviListener);
        if (navi.getNaviPath() != null) showRoute(navi.getNaviPath());
    }

    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
    }

    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    public void onDestroy() {
        AMapNavi.getInstance(getContext()).removeAMapNaviListener(naviListener);
        mapView.onDestroy();
    }

    public AMap getMap() {
        return mapView.getMap();
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        viewListener = listener;
    }

    public AMapNaviViewOptions getViewOptions() {
        return viewOptions;
    }

    public void setViewOptions(AMapNaviViewOptions options) {
        viewOptions = options != null ? options : new AMapNaviViewOptions();
    }

    private void showRoute(AMapNaviPath path) {
        if (routeOverLay != null) routeOverLay.removeFromMap();
        if (carMarker != null) carMarker.remove();
        routeOverLay = null;
        carMarker = null;
        if (path == null || path.getCoordList().isEmpty()) return;
        AMap map = mapView.getMap();
        routeOverLay = new RouteOverLay(map, path, getContext());
        routeOverLay.setStartPointBitmap(null);
        routeOverLay.addToMap();
        NaviLatLng start = path.getStartPoint();
        // In this stub the car marker stays on the route's start point, because nothing here moves
        // it as navigation runs; the SDK's own navigation view moves the car along the route
        // during navigation.
        carMarker = map.addMarker(new MarkerOptions()
                .position(new LatLng(start.getLatitude(), start.getLongitude()))
                .anchor(0.5f, 0.5f)
                .icon(viewOptions.getCarBitmap() != null
                        ? BitmapDescriptorFactory.fromBitmap(viewOptions.getCarBitmap())
                        : BitmapDescriptorFactory.defaultMarker()));
        LatLngBounds bounds = path.getBoundsForPath();
        if (bounds != null) map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        textView.setText(String.format(java.util.Locale.CHINA, "全程约%.1f公里，预计需要%d分钟",
                path.getAllLength() / 1000.0, (path.getAllTime() + 59) / 60));
    }
}
