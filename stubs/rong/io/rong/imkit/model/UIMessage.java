/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.imkit.model;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

/** A message of a conversation, as the message list shows it. */
public class UIMessage {
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final MessageContent content;
    private final long sentTime;

    public UIMessage(Conversation.ConversationType conversationType, String targetId, MessageContent content,
                     long sentTime) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.content = content;
        this.sentTime = sentTime;
    }

    public MessageContent getContent() {
        return content;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public long getSentTime() {
        return sentTime;
    }
}
