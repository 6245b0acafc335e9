/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.imkit.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.io.File;

import io.rong.imkit.RongExtension;
import io.rong.message.LocationMessage;

/**
 * Sends a location. The kit's own map screen is not part of this stand-in, so onClick only says so; an app
 * subclass opens its own map screen from the chat fragment. A result carrying the extras "lat" and "lng" (doubles),
 * "poi" (address) and optionally "uri" (path of a map picture) is sent as a LocationMessage, whatever its request
 * code.
 */
public class DefaultLocationPlugin implements IPluginModule {
    private RongExtension extension;

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(android.R.drawable.ic_menu_mylocation);
    }

    @Override
    public String obtainTitle(Context context) {
        return "位置";
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        this.extension = extension;
        if (currentFragment != null && currentFragment.getContext() != null) {
            Toast.makeText(currentFragment.getContext(), "没有地图页面", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttachedToExtension(RongExtension extension) {
        this.extension = extension;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra("lat") || !data.hasExtra("lng")
                || extension == null) {
            return;
        }
        String path = data.getStringExtra("uri");
        Uri picture = path == null || path.isEmpty() ? null : Uri.fromFile(new File(path));
        extension.sendMessage(LocationMessage.obtain(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0),
                data.getStringExtra("poi"), picture));
    }
}
