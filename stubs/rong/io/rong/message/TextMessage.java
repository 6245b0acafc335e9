/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.message;

import io.rong.imlib.model.MessageContent;

/** A text message (what the chat screen's input box sends). */
public class TextMessage extends MessageContent {
    private final String content;

    private TextMessage(String content) {
        this.content = content;
    }

    public static TextMessage obtain(String content) {
        return new TextMessage(content);
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return content == null ? "" : content;
    }
}
