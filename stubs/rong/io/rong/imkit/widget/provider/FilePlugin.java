/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.imkit.widget.provider;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.message.FileMessage;

/** The kit's file button: picks a file (ACTION_GET_CONTENT) and sends it as a FileMessage. */
public class FilePlugin implements IPluginModule {
    /** Request code of the file pick. */
    public static final int REQUEST_FILE = 0x1d2;

    private RongExtension extension;

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(android.R.drawable.ic_menu_save);
    }

    @Override
    public String obtainTitle(Context context) {
        return "文件";
    }

    /**
     * Opens the system picker (ACTION_GET_CONTENT) and sends one file; the real plugin opens the
     * kit's own file-browsing screen and can send several files.
     */
    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        this.extension = extension;
        if (currentFragment == null) {
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            currentFragment.startActivityForResult(pick, REQUEST_FILE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(currentFragment.requireContext(), "没有可选择文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttachedToExtension(RongExtension extension) {
        this.extension = extension;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                || extension == null) {
            return;
        }
        extension.sendMessage(FileMessage.obtain(data.getData()));
    }
}
