/* Stand-in for the maker's own account SDK (sign-in, billing, real-name service; its servers cannot be had): only the members this project calls. */
package com.zenravio.sdk.manage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCUser;
import com.zenravio.sdk.caui.CAParam;
import com.zenravio.sdk.caui.Callback;
import com.zenravio.sdk.domain.LoginErrorMsg;
import com.zenravio.sdk.domain.LogincallBack;
import com.zenravio.sdk.domain.PaycallBack;
import com.zenravio.sdk.listener.OnLoginListener;
import com.zenravio.sdk.listener.OnLogoutListener;
import com.zenravio.sdk.listener.OnPayListener;
import com.zenravio.sdk.ui.RealNameAuthActivity;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.view.WebDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import panda0.natalia.crasher.android.record.KeyValueDB;

import platform.Platform;
import platform.network.GlobalConfig;

/**
 * Account manager of the own SDK. login answers with the account of setting npcsdk.account
 * (token "token-" + account), or a login error without it; in a channel build (agent below 500) the
 * account goes to Platform's user listener instead, for the game server's check. Payments stay unpaid (no PayEnd)
 * unless a test sets nextPayPaid for its own call; a paid order is kept in payTable as "money_order" = "1".
 */
public class NPCSdkManager {
    private static final String TAG = "SdkInvoker";
    private static final NPCSdkManager instance = new NPCSdkManager();

    /** The user signed in last: token and extra as the server gave them, user = {ok, uid, token, type}. */
    public static class LoginedUserData {
        public JSONObject token;
        public JSONObject extra;
        public Object[] user;

        public void clear() {
            token = null;
            extra = null;
            user = null;
        }
    }

    public LoginedUserData loginedUserData = new LoginedUserData();
    public boolean nextPayPaid = false;
    public final List<String[]> passports = new ArrayList<String[]>();
    private final List<OnLoginListener> loginListeners = new ArrayList<OnLoginListener>();
    private final List<OnLogoutListener> logoutListeners = new ArrayList<OnLogoutListener>();
    private final List<OnPayListener> payListeners = new ArrayList<OnPayListener>();
    private Activity activity;
    private int savedOrientation = -1;

    public static NPCSdkManager getInstance() {
        return instance;
    }

    /** A new game activity: what the SDK held for an earlier one (listeners, signed-in user) is dropped. */
    public void onCreate(Activity activity) {
        this.activity = activity;
        loginListeners.clear();
        logoutListeners.clear();
        payListeners.clear();
        loginedUserData.clear();
    }

    public void initialize(Activity activity, Callback callback) {
        this.activity = activity;
        callback.operate("0", null);
    }

    public void addLoginListener(OnLoginListener l) {
        loginListeners.add(l);
    }

    public void addLogoutListener(OnLogoutListener l) {
        logoutListeners.add(l);
    }

    public void addPayListener(OnPayListener l) {
        payListeners.add(l);
    }

    /** A device id made once and kept in the app's preferences. */
    public String getDeviceid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("npc_sdk", Context.MODE_PRIVATE);
        String id = sp.getString("deviceid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("deviceid", id).commit();
        }
        return id;
    }

    public void saveRequestedOrientation(Activity activity) {
        savedOrientation = activity.getRequestedOrientation();
    }

    public void resetRequestedOrientation(Activity activity) {
        if (savedOrientation != -1 && activity.getRequestedOrientation() != savedOrientation) {
            activity.setRequestedOrientation(savedOrientation);
        }
    }

    public void login(Activity activity, CAParam param) {
        String account = System.getProperty("npcsdk.account");
        if (account == null || account.isEmpty()) {
            for (OnLoginListener l : new ArrayList<OnLoginListener>(loginListeners)) {
                l.loginError(new LoginErrorMsg(-1, "no account"));
            }
            return;
        }
        String token = "token-" + account;
        if (thirdPartyAgent()) {
            // A channel build (agent below 500) hands the account to the game, whose server checks the token.
            NPCUser user = new NPCUser(account, token);
            user.setExtra("");
            user.setType("normal");
            Platform._this.getUserListener().onLoginSuccess(user, null);
            return;
        }
        loginedUserData.user = new Object[]{true, account, token, "normal"};
        for (OnLoginListener l : new ArrayList<OnLoginListener>(loginListeners)) {
            l.loginSuccess(new LogincallBack(account, new String[]{account, token}));
        }
    }

    private static boolean thirdPartyAgent() {
        try {
            return Integer.parseInt(GlobalConfig.agent) < 500;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void startPay(Activity activity, NPCPayInfo payInfo) {
        boolean paid = nextPayPaid;
        nextPayPaid = false;
        LogUtil.info(TAG, "startPay " + payInfo.getPreOrder() + " paid:" + paid);
        if (!paid) {
            return;
        }
        // The paid order is kept for the game to verify with its server (getUnVerifiedOrder, VerifiedOrder).
        KeyValueDB db = KeyValueDB.getInstance(activity);
        db.useTable("payTable");
        db.store(payInfo.getMoney() + "_" + payInfo.getPreOrder(), "1");
        for (OnPayListener l : new ArrayList<OnPayListener>(payListeners)) {
            l.PayEnd(new PaycallBack(payInfo.getPreOrder(), 0, "paid"));
        }
    }

    /** Shows url in a web dialog; callback gets "0" once it is closed. */
    public void openUserCenter(String url, String title, final Callback callback) {
        WebDialog dialog = new WebDialog(activity, url);
        dialog.setOnDismissListener(d -> callback.operate("0", null));
        dialog.show();
    }

    public void checkRealName(Activity activity, String account) {
        Intent intent = new Intent(activity, RealNameAuthActivity.class);
        intent.putExtra("account", account);
        activity.startActivity(intent);
    }

    /** Real-name check state of an id number: 0, nothing pending here. */
    public int getRA_State(String idNumber) {
        return 0;
    }

    public void savePassportRecord(String[] record) {
        passports.add(record);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The player logs out in the SDK's own user centre. */
    public void logout(Activity activity) {
        loginedUserData.clear();
        for (OnLogoutListener l : new ArrayList<OnLogoutListener>(logoutListeners)) {
            l.logoutSuccess(0, "", "");
        }
    }

    public void exit(Activity activity) {
        activity.finish();
    }

    public void reportLevelUp(Activity activity, String rolePk, String roleName, String serverId, String account,
                              String level, String vip) {
        LogUtil.info(TAG, "reportLevelUp " + rolePk + " " + level);
    }

    public void reportCreateRole(Activity activity, String rolePk, String roleName, String serverId, String account) {
        LogUtil.info(TAG, "reportCreateRole " + rolePk);
    }

    public void reportRecharge(Activity activity, String rolePk, String roleName, String serverId, String account,
                               String newVip, String level, String coin0, String coin1, String productId,
                               String productNum, String money) {
        LogUtil.info(TAG, "reportRecharge " + rolePk + " " + money);
    }
}
