/*
 * Defines what each plugin class must provide: PluginManager creates subclasses by reflection
 * through a no-argument constructor, then hands them activity lifecycle events, account and
 * payment actions and role reports one plugin after another. Only runInThread has a body, and
 * every other hook is abstract, so a plugin must implement all of them even when it ignores most.
 */
package com.sdk.base.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;

/**
 * A plugin named in the string resource sdk_plugin. PluginManager hands it every lifecycle event and action
 * that Platform sees.
 */
public abstract class PluginInterface {

    /** Runs on the activity's main looper. */
    public void runInThread(Activity act, Runnable runnable) {
        // A new Handler is made on each call and bound to the activity's main looper, so the
        // runnable is queued rather than run at once, even when the caller is already on the main
        // thread.
        new Handler(act.getMainLooper()).post(runnable);
    }

    public abstract void EnableDataTrack(Activity act, Object[] param);

    public abstract void doAction(String name, Object[] param);

    public abstract void Initialize(Activity act, Object[] param);

    public abstract void submitGameInfo(Activity act, int submitType, NPCRoleInfo roleInfo);

    public abstract void onCreate(Activity act);

    public abstract void onStart(Activity act);

    public abstract void onResume(Activity act);

    public abstract void onPause(Activity act);

    public abstract void onStop(Activity act);

    public abstract void onRestart(Activity act);

    public abstract void onDestroy(Activity act);

    public abstract void onNewIntent(Activity act, Intent intent);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void Register(Activity act, Object[] param);

    public abstract void Level_up(Activity act, Object[] param);

    public abstract void CreateRole(Activity act, Object[] param);

    public abstract void exit(Activity act, NPCExitListener listener);

    public abstract void login(Activity act, Object param);

    public abstract void logout(Activity act, Object param);

    public abstract void pay(Activity act, NPCPayInfo payInfo, NPCPayResultListener listener);
}
