package com.sdk.base.interfaces;

/** Answer of the channel's anti-addiction (real-name / play time) query. */
public interface NPCAntiAddictionQueryListerner {
    void onAntiAddictionQuery(int code);
}
