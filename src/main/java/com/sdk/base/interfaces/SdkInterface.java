package com.sdk.base.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.sdk.PackInitializeConfig;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;

import platform.Platform;

/**
 * One channel (login, pay and lifecycle SDK) behind Platform. Platform creates it, hands it the activity
 * (appAttachBaseContext) and itself (appOnCreate), then calls onCreate and forwards the script's actions.
 * The hooks a channel does not need keep the defaults below.
 */
public abstract class SdkInterface {
    protected Activity activity;
    protected Platform platform_2;
    protected NPCUserListener userListener;

    /** Agents from this number on are the maker's own (official SDK); lower ones are third-party channels. */
    public static final int OFFICIAL_AGENT = 500;

    /**
     * True when the packaged agent is served by the official SDK rather than by the channel class. An agent
     * that is not a number belongs to no official range.
     */
    public static boolean checkSdkConfig(Activity activity, String agent, String channel) {
        try {
            return Integer.parseInt(agent.trim()) >= OFFICIAL_AGENT;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void appAttachBaseContext(Activity activity) {
        this.activity = activity;
    }

    public void appOnCreate(Platform platform) {
        this.platform_2 = platform;
    }

    public void onCreate() {
    }

    public void setUserListener(NPCUserListener listener) {
        this.userListener = listener;
    }

    public NPCUserListener getUserListener() {
        return userListener;
    }

    /** The channel's script globals, as PackInitializeConfig.toArray gives them. */
    public abstract String[] getGlobalVarStr(PackInitializeConfig config, String agent, String channel);

    /** Sees every action before Platform does. */
    public abstract void doAction(String action, Object[] args);

    /** True when the channel has handled the action itself, so Platform and the plugins skip it. */
    public abstract boolean doAction_cover(String action, Object[] args);

    public abstract void Initialize(boolean portrait, boolean debug, NPCInitSDKListener listener);

    public abstract void login();

    public abstract void pay(NPCPayInfo payInfo, NPCPayResultListener listener);

    public abstract void exit(NPCExitListener listener);

    /** A logout without an SDK session of its own: tells the user listener at once. */
    public void logout() {
        if (userListener != null) {
            userListener.onLogout(null);
        }
    }

    public void reInitialize() {
    }

    public void submitGameInfo(int type, NPCRoleInfo roleInfo) {
    }

    public void onCreateRole(NPCRoleInfo roleInfo) {
    }

    public void onRegister(NPCRoleInfo roleInfo) {
    }

    public void onLevelUP(NPCRoleInfo roleInfo) {
    }

    /** The raw reply of the game server's login check (socket message 2011). */
    public void loginCAReply(String reply) {
    }

    /** A channel without an anti-addiction service has nothing to report, so the listener is not called. */
    public void doAntiAddictionQuery(NPCAntiAddictionQueryListerner listener) {
    }

    public void enterUserCenter() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /** Runs on the activity's main looper. */
    public void runInThread(Runnable runnable) {
        new Handler(activity.getMainLooper()).post(runnable);
    }

    /** Runs on a new background thread. */
    public void runInSysThread(Runnable runnable) {
        new Thread(runnable).start();
    }
}
