/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.imkit.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import io.rong.imkit.RongExtension;

/** A button of the chat screen's plugin bar. */
public interface IPluginModule {
    Drawable obtainDrawable(Context context);

    String obtainTitle(Context context);

    /** The button was tapped; currentFragment is the chat screen's ConversationFragment. */
    void onClick(Fragment currentFragment, RongExtension extension);

    /** The plugin bar now shows this plugin for extension's conversation. */
    default void onAttachedToExtension(RongExtension extension) {
    }

    /** Every activity result the chat screen receives is offered to every plugin. */
    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
