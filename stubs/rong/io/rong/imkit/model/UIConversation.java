/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.imkit.model;

import android.net.Uri;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

/** A row of the conversation list, over a conversation kept by RongIM (changes go through to it). */
public class UIConversation {
    private final Conversation conversation;

    public UIConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public String getConversationTargetId() {
        return conversation.getTargetId();
    }

    public String getUIConversationTitle() {
        return conversation.getConversationTitle();
    }

    /** The portrait, or null when there is none. */
    public Uri getIconUrl() {
        String url = conversation.getPortraitUrl();
        return url == null || url.isEmpty() ? null : Uri.parse(url);
    }

    public Conversation.ConversationType getConversationType() {
        return conversation.getConversationType();
    }

    public int getUnReadMessageCount() {
        return conversation.getUnreadMessageCount();
    }

    public void setUnReadMessageCount(int count) {
        conversation.setUnreadMessageCount(count);
    }

    /** The latest message, or null. */
    public MessageContent getMessageContent() {
        return conversation.getLatestMessage();
    }
}
