/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

/** A file message (what the file plugin sends), pointing at a local file; its name is the last part of the Uri. */
public class FileMessage extends MessageContent {
    private final Uri localPath;

    private FileMessage(Uri localPath) {
        this.localPath = localPath;
    }

    /**
     * Keeps only the Uri; the real FileMessage also records the file's size and type.
     */
    public static FileMessage obtain(Uri localPath) {
        return new FileMessage(localPath);
    }

    public Uri getLocalPath() {
        return localPath;
    }

    public String getName() {
        return localPath.getLastPathSegment();
    }

    @Override
    public String toString() {
        return "[文件] " + getName();
    }
}
