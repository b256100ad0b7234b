package com.zenravio.agent;

/**
 * Receives the outcome of a platform action: code is a Platform state (2 success, 3 fail,
 * 5 timeout ...), value the result that goes with it, or null.
 */
public interface NpcMsgHandler {
    void handle(int code, Object value);
}
