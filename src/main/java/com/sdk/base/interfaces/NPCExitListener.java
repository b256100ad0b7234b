package com.sdk.base.interfaces;

/** Exit request: either the channel has no exit dialog of its own, or its dialog answered with what. */
public interface NPCExitListener {
    void onNo3rdExiterProvide();

    void onHas3rdExiterProvide(int what);
}
