/* Stand-in for the QuickSDK sign-in and billing SDK (not obtainable): only the members this project calls. */
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

/**
 * Sign-in. login answers with the account of setting quicksdk.account (token: setting
 * quicksdk.token, else "token-" + account); without that setting the login fails.
 */
public class User {
    private static final User instance = new User();
    /** The role data reported last, and whether it was a creation. */
    public GameRoleInfo lastRoleInfo;
    public boolean lastRoleCreate;

    public static User getInstance() {
        return instance;
    }

    public void login(Activity activity) {
        QuickSDK q = QuickSDK.getInstance();
        if (q.loginNotifier == null) {
            return;
        }
        String account = System.getProperty("quicksdk.account");
        if (account == null || account.isEmpty()) {
            q.loginNotifier.onFailed("no account", "");
            return;
        }
        String token = System.getProperty("quicksdk.token", "token-" + account);
        q.loginNotifier.onSuccess(new UserInfo(account, account, token));
    }

    public void logout(Activity activity) {
        if (QuickSDK.getInstance().logoutNotifier != null) {
            QuickSDK.getInstance().logoutNotifier.onSuccess();
        }
    }

    /** The channel's own account-switch screen: the player signs in as the account of setting quicksdk.account. */
    public void switchAccount(Activity activity) {
        QuickSDK q = QuickSDK.getInstance();
        String account = System.getProperty("quicksdk.account");
        if (q.switchAccountNotifier == null) {
            return;
        }
        if (account == null || account.isEmpty()) {
            q.switchAccountNotifier.onFailed("no account", "");
            return;
        }
        q.switchAccountNotifier.onSuccess(new UserInfo(account, account, System.getProperty("quicksdk.token", "token-" + account)));
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo info, boolean isCreate) {
        lastRoleInfo = info;
        lastRoleCreate = isCreate;
    }
}
