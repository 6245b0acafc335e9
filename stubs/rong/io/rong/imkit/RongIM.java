/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.rong.imkit.model.UIMessage;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

/**
 * The chat service, kept in this process: conversations, their messages and a user-info cache, all in memory.
 * Nothing leaves the device and nothing arrives from other users.
 */
public class RongIM {
    private static final String TAG = "RongIM";
    private static final RongIM INSTANCE = new RongIM();

    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, List<UIMessage>> messages = new HashMap<>();
    private final Map<String, UserInfo> userInfoCache = new HashMap<>();

    private RongIM() {
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type.getName() + ":" + targetId;
    }

    /**
     * Records the conversation (created when new; its title is updated when one is given), then opens the chat
     * screen: the app's activity that handles ACTION_VIEW of rong://&lt;package&gt;/conversation/&lt;type name&gt;
     * ?targetId=..&amp;title=.. (with extras as its extras). When the app declares no such activity the conversation
     * is only recorded.
     */
    public void startConversation(Context context, Conversation.ConversationType type, String targetId,
                                  String title, Bundle extras) {
        if (context == null || type == null || targetId == null || targetId.isEmpty()) {
            Log.w(TAG, "startConversation: context, type and targetId are needed");
            return;
        }
        Conversation conversation;
        synchronized (this) {
            conversation = obtainConversation(type, targetId);
            if (title != null && !title.isEmpty()) {
                conversation.setConversationTitle(title);
            }
        }
        Uri uri = Uri.parse("rong://" + context.getPackageName()).buildUpon()
                .appendPath("conversation")
                .appendPath(type.getName())
                .appendQueryParameter("targetId", targetId)
                .appendQueryParameter("title", conversation.getConversationTitle())
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Log.i(TAG, "no conversation screen for " + uri + "; conversation recorded");
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Keeps the user's name and portrait; private conversations with that user take them over. */
    public synchronized void refreshUserInfoCache(UserInfo userInfo) {
        if (userInfo == null || userInfo.getUserId() == null) {
            return;
        }
        userInfoCache.put(userInfo.getUserId(), userInfo);
        Conversation conversation = conversations.get(key(Conversation.ConversationType.PRIVATE, userInfo.getUserId()));
        if (conversation != null) {
            applyUserInfo(conversation, userInfo);
        }
    }

    /** Removes the conversations of these types with their messages, then reports success (on this thread). */
    public void clearConversations(RongIMClient.ResultCallback<? super Boolean> callback,
                                   Conversation.ConversationType... types) {
        if (types == null || types.length == 0) {
            if (callback != null) {
                callback.onError(RongIMClient.ErrorCode.PARAMETER_ERROR);
            }
            return;
        }
        synchronized (this) {
            List<Conversation.ConversationType> cleared = Arrays.asList(types);
            Iterator<Map.Entry<String, Conversation>> it = conversations.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Conversation> entry = it.next();
                if (cleared.contains(entry.getValue().getConversationType())) {
                    messages.remove(entry.getKey());
                    it.remove();
                }
            }
        }
        if (callback != null) {
            callback.onSuccess(true);
        }
    }

    /** The conversations of these types (all when none are given), the most recent first. */
    public synchronized List<Conversation> getConversationList(Conversation.ConversationType... types) {
        List<Conversation.ConversationType> wanted = types == null ? Collections.<Conversation.ConversationType>emptyList()
                : Arrays.asList(types);
        List<Conversation> list = new ArrayList<>();
        for (Conversation conversation : conversations.values()) {
            if (wanted.isEmpty() || wanted.contains(conversation.getConversationType())) {
                list.add(conversation);
            }
        }
        Collections.reverse(list);
        Collections.sort(list, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                return Long.compare(b.getSentTime(), a.getSentTime());
            }
        });
        return list;
    }

    /** The messages of a conversation, oldest first. */
    public synchronized List<UIMessage> getMessages(Conversation.ConversationType type, String targetId) {
        List<UIMessage> list = type == null ? null : messages.get(key(type, targetId));
        return list == null ? new ArrayList<UIMessage>() : new ArrayList<>(list);
    }

    /** Sends (here: stores) a message in the conversation, which is created when new. */
    public synchronized UIMessage sendMessage(Conversation.ConversationType type, String targetId,
                                              MessageContent content) {
        Conversation conversation = obtainConversation(type, targetId);
        UIMessage message = new UIMessage(type, targetId, content, System.currentTimeMillis());
        List<UIMessage> list = messages.get(key(type, targetId));
        if (list == null) {
            list = new ArrayList<>();
            messages.put(key(type, targetId), list);
        }
        list.add(message);
        conversation.setLatestMessage(content);
        conversation.setSentTime(message.getSentTime());
        return message;
    }

    private Conversation obtainConversation(Conversation.ConversationType type, String targetId) {
        String key = key(type, targetId);
        Conversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = Conversation.obtain(type, targetId, targetId);
            conversation.setSentTime(System.currentTimeMillis());
            UserInfo userInfo = userInfoCache.get(targetId);
            if (userInfo != null && type == Conversation.ConversationType.PRIVATE) {
                applyUserInfo(conversation, userInfo);
            }
            conversations.put(key, conversation);
        }
        return conversation;
    }

    private static void applyUserInfo(Conversation conversation, UserInfo userInfo) {
        if (userInfo.getName() != null && !userInfo.getName().isEmpty()) {
            conversation.setConversationTitle(userInfo.getName());
        }
        if (userInfo.getPortraitUri() != null) {
            conversation.setPortraitUrl(userInfo.getPortraitUri().toString());
        }
    }
}
