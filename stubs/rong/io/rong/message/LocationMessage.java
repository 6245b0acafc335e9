/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.message;

import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import io.rong.imlib.model.MessageContent;

/** A location message: a point, its address (poi) and a map picture (local file, also as base64). */
public class LocationMessage extends MessageContent {
    private final double lat;
    private final double lng;
    private final String poi;
    private final Uri imgUri;
    private final String base64;

    private LocationMessage(double lat, double lng, String poi, Uri imgUri, String base64) {
        this.lat = lat;
        this.lng = lng;
        this.poi = poi;
        this.imgUri = imgUri;
        this.base64 = base64;
    }

    /** imgUri may be null; when it is a readable local file its bytes become the base64 picture. */
    public static LocationMessage obtain(double lat, double lng, String poi, Uri imgUri) {
        return new LocationMessage(lat, lng, poi, imgUri, readBase64(imgUri));
    }

    private static String readBase64(Uri uri) {
        if (uri == null || uri.getPath() == null || !(uri.getScheme() == null || "file".equals(uri.getScheme()))) {
            return null;
        }
        File file = new File(uri.getPath());
        if (!file.isFile()) {
            return null;
        }
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } catch (IOException e) {
            return null;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getPoi() {
        return poi;
    }

    public Uri getImgUri() {
        return imgUri;
    }

    public String getBase64() {
        return base64;
    }

    @Override
    public String toString() {
        return "[位置] " + (poi == null ? "" : poi);
    }
}
