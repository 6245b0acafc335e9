/*
 * Stand-in for the AMap (Gaode) search SDK (com.amap.api.services). The real searches run in AMap's cloud with a
 * key, which cannot be had here: a drive route is the straight line between its points, and POI searches find
 * nothing. Only the members the app and its map helpers call.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

/** A POI search by keyword/category, optionally around a point. It finds nothing (there is no POI data here). */
public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int errorCode);

        void onPoiItemSearched(PoiItem item, int errorCode);
    }

    /** What to look for: keyword, category (either may be empty) and city; pages of pageSize from pageNum 1. */
    public static class Query {
        private final String queryString;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        public Query(String query, String category) {
            this(query, category, "");
        }

        public Query(String query, String category, String city) {
            this.queryString = query == null ? "" : query;
            this.category = category == null ? "" : category;
            this.city = city == null ? "" : city;
        }

        public String getQueryString() {
            return queryString;
        }

        public String getCategory() {
            return category;
        }

        public String getCity() {
            return city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    /** A circle around a point, radius in metres. */
    public static class SearchBound {
        private final LatLonPoint center;
        private final int range;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.range = radiusInMeters;
        }

        public LatLonPoint getCenter() {
            return center;
        }

        public int getRange() {
            return range;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /** Blocking search: an empty result for the query and bound. */
    public PoiResult searchPOI() throws AMapException {
        if (query == null) throw new AMapException("no query");
        return new PoiResult(query, bound);
    }

    /** The listener receives the (empty) result with CODE_AMAP_SUCCESS, on the main thread. */
    public void searchPOIAsyn() {
        final OnPoiSearchListener l = listener;
        if (l == null) return;
        main.post(() -> {
            if (query == null) {
                l.onPoiSearched(null, AMapException.CODE_AMAP_INVALID_PARAMS);
            } else {
                l.onPoiSearched(new PoiResult(query, bound), AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }
}
