/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

/**
 * The chat screen's plugin bar: one button per plugin of the registered extension modules, for one conversation.
 * A tap calls the plugin's onClick with the chat fragment; the fragment hands its activity results back here.
 */
public class RongExtension extends LinearLayout {
    /**
     * Only a row of plugin buttons: there is no text field, emoji panel or voice button, which
     * RongCloud IMKit's RongExtension provides as the chat input bar.
     */
    private final LinearLayout pluginBar;
    private final List<IPluginModule> plugins = new ArrayList<>();
    private Fragment fragment;
    private Conversation.ConversationType conversationType;
    private String targetId;
    private Runnable onMessageSent;

    public RongExtension(Context context) {
        this(context, null);
    }

    public RongExtension(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pluginBar = new LinearLayout(context);
        pluginBar.setOrientation(HORIZONTAL);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(pluginBar);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The fragment passed to the plugins' onClick (it receives their activity results). */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /** Called after a plugin sent a message through {@link #sendMessage}. */
    public void setOnMessageSent(Runnable onMessageSent) {
        this.onMessageSent = onMessageSent;
    }

    /** Shows the plugins of the registered extension modules for this conversation. */
    public void setConversation(Conversation.ConversationType conversationType, String targetId) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        plugins.clear();
        List<DefaultExtensionModule> modules = RongExtensionManager.getInstance().getExtensionModules();
        if (modules.isEmpty()) {
            modules.add(new DefaultExtensionModule());
        }
        for (DefaultExtensionModule module : modules) {
            List<IPluginModule> list = module.getPluginModules(conversationType);
            if (list != null) {
                plugins.addAll(list);
            }
        }
        pluginBar.removeAllViews();
        for (final IPluginModule plugin : plugins) {
            plugin.onAttachedToExtension(this);
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            button.setPadding(pad, pad / 2, pad, pad / 2);
            button.setText(plugin.obtainTitle(getContext()));
            Drawable icon = plugin.obtainDrawable(getContext());
            button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    plugin.onClick(fragment, RongExtension.this);
                }
            });
            pluginBar.addView(button);
        }
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    /** The plugins shown, in order. */
    public List<IPluginModule> getPluginModules() {
        return new ArrayList<>(plugins);
    }

    /** Sends a message to this bar's conversation (used by the plugins). */
    public void sendMessage(MessageContent content) {
        if (conversationType == null || targetId == null || content == null) {
            return;
        }
        RongIM.getInstance().sendMessage(conversationType, targetId, content);
        if (onMessageSent != null) {
            onMessageSent.run();
        }
    }

    /** Offers an activity result of the chat fragment to every plugin. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IPluginModule plugin : new ArrayList<>(plugins)) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }
}
