/*
 * Stand-in for the AMap (Gaode) location SDK (com.amap.api.location). The real one locates through AMap's cloud
 * with a key, which cannot be had here, so this reads Android's LocationManager (GPS and network providers) and
 * reports its fixes as AMapLocation objects without address. Only the members the app and its map helpers call.
 */
package com.amap.api.location;

import android.location.Location;

/**
 * A fix: an Android Location (latitude, longitude, bearing, speed, accuracy, time, provider) plus an error code
 * (0 on success) and its text. The address fields are empty: there is no reverse geocoding here.
 */
public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    /** Stand-in code: no location permission was granted. */
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    /** Stand-in code: none of the providers the option asks for is present and enabled. */
    public static final int ERROR_CODE_FAILURE_NO_PROVIDER = 13;
    /** Stand-in code: the location manager refused the request. */
    public static final int ERROR_CODE_FAILURE_LOCATION = 4;

    public static final int LOCATION_TYPE_GPS = 1;
    public static final int LOCATION_TYPE_NETWORK = 6;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private int locationType;
    private String address = "";
    private String country = "";
    private String province = "";
    private String city = "";
    private String district = "";
    private String street = "";
    private String cityCode = "";
    private String adCode = "";
    private String poiName = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    /** A successful fix copied from an Android one. */
    public AMapLocation(Location location) {
        super(location);
        // Any provider other than GPS, passive included, is typed as network here, and the fix
        // keeps error code 0. The AMap SDK instead reports its own kinds, such as Wi-Fi, cell and
        // cached fixes.
        locationType = android.location.LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? LOCATION_TYPE_GPS : LOCATION_TYPE_NETWORK;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    /** LOCATION_TYPE_GPS or LOCATION_TYPE_NETWORK for a fix, 0 for an error. */
    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address == null ? "" : address;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getPoiName() {
        return poiName;
    }

    @Override
    public String toString() {
        return "AMapLocation{errorCode=" + errorCode + ", errorInfo=" + errorInfo + ", lat=" + getLatitude()
                + ", lng=" + getLongitude() + ", bearing=" + getBearing() + ", provider=" + getProvider() + "}";
    }
}
