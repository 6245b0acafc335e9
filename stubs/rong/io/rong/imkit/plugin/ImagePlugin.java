/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.imkit.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import io.rong.imkit.RongExtension;
import io.rong.message.ImageMessage;

/** Picks a picture (ACTION_GET_CONTENT image/*) and sends it as an ImageMessage. */
public class ImagePlugin implements IPluginModule {
    /** Request code of the picture pick. */
    public static final int REQUEST_IMAGE = 0x1d1;

    private RongExtension extension;

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(android.R.drawable.ic_menu_gallery);
    }

    @Override
    public String obtainTitle(Context context) {
        return "图片";
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        this.extension = extension;
        if (currentFragment == null) {
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            currentFragment.startActivityForResult(pick, REQUEST_IMAGE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(currentFragment.requireContext(), "没有可选择图片的应用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttachedToExtension(RongExtension extension) {
        this.extension = extension;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                || extension == null) {
            return;
        }
        extension.sendMessage(ImageMessage.obtain(data.getData()));
    }
}
