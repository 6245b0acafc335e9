/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.imlib;

public class RongIMClient {

    /** Result of an asynchronous call: exactly one of the two methods is called. */
    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    /**
     * Only two codes here; the real ErrorCode has many, each with a numeric value and a message.
     */
    public enum ErrorCode {
        UNKNOWN,
        PARAMETER_ERROR
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTED,
            DISCONNECTED,
            KICKED_OFFLINE_BY_OTHER_CLIENT,
            TOKEN_INCORRECT,
            SERVER_INVALID
        }

        void onChanged(ConnectionStatus status);
    }
}
