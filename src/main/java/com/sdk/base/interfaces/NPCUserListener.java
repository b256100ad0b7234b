package com.sdk.base.interfaces;

import com.sdk.base.model.NPCUser;

/**
 * Answers of a channel's account service: login, login confirmed over the game socket, failure and logout.
 */
public interface NPCUserListener {
    void onLogout(Object message);

    void onLoginSuccess(NPCUser user, Object message);

    void onLoginSuccessSocket(NPCUser user, Object message);

    void onLoginFailed(String message, Object user);
}
