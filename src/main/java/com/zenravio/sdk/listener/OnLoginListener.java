/*
 * Receives login outcomes: loginSuccess carries the user id and script values, loginError the
 * SDK's code and message.
 */
package com.zenravio.sdk.listener;

import com.sdk.base.model.NPCUser;
import com.zenravio.sdk.domain.LoginErrorMsg;
import com.zenravio.sdk.domain.LogincallBack;

public interface OnLoginListener {
    void loginSuccess(LogincallBack callBack);

    void onLoginSuccessSocket(NPCUser user, Object obj);

    void loginError(LoginErrorMsg msg);
}
