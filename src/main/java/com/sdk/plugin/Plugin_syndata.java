/*
 * Bridges the platform's plugin hooks to DeviceInfoSyn. EnableDataTrack sets the shared static
 * enableSynData flag. Initialize does nothing unless that flag is already true, so EnableDataTrack
 * must run first. Initialize hands its work to runInThread: it calls restart on every invocation
 * and calls init with the agent, channel and API key only on the first one. doAction routes one
 * named action to a call that stores DeviceInfoSyn data in Platform._this.result, and
 * submitGameInfo forwards server and role ids; the lifecycle, account and payment hooks are empty.
 */
package com.sdk.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.PluginInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;

import platform.Platform;
import platform.syndata.DeviceInfoSyn;

public class Plugin_syndata extends PluginInterface {
    /**
     * Static, so one EnableDataTrack call on any instance decides whether Initialize proceeds on
     * every instance.
     */
    public static boolean enableSynData = false;
    static String TAG = "SdkInvoker";
    @Override
    public void EnableDataTrack(Activity act, Object[] param) {
        // The flag comes from param[1], so fewer than two parameters leaves it unchanged.
        // parseBoolean gives true only for "true" in any letter case, so any other string, or
        // null, sets it false.
        if (1 >= param.length) {
            return;
        }

        // 是否启用SynData
        enableSynData = Boolean.parseBoolean((String) param[1]);
        if (enableSynData) {
            Log.i(TAG, "开启SynData");
        }
    }

    public final static String getDeviceInfoReceiveData="getDeviceInfoReceiveData";
    @Override
    public void doAction(String name, Object[] param) {
        // Any other action name is ignored.
        if (name.equals(getDeviceInfoReceiveData)) getDeviceInfoReceiveData(name,param);
    }

    public void getDeviceInfoReceiveData(String name,Object[] param){
        runInThread(Platform._this.activity, new Runnable() {
            @Override
            public void run() {
                try {
                    // The state moves to doing before the read and to success only after result is
                    // set; if getData throws, setStateSuccess is skipped and the exception is only
                    // printed.
                    Platform._this.setStateDoing();
                    Platform._this.result = DeviceInfoSyn.getInstance().getData();
                    Platform._this.setStateSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    @Override
    public void submitGameInfo(final Activity act, int submitType, final NPCRoleInfo roleInfo) {
        runInThread(act, new Runnable() {
            @Override
            public void run() {
                try {
                    String serverId = roleInfo.getServerId();
                    String roleId = roleInfo.getRoleId();
                    // submitType is not used; every submission forwards only the server and role
                    // ids.
                    DeviceInfoSyn.getInstance().enterSubmit(serverId, roleId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // activity生命周期
    @Override
    public void onCreate(Activity act) {
    }
    @Override
    public void onStart(Activity act) {

    }
    @Override
    public void onResume(Activity act) {
    }
    @Override
    public void onPause(Activity act) {
    }
    @Override
    public void onStop(Activity act) {
    }

    @Override
    public void onRestart(Activity act) {

    }

    @Override
    public void onDestroy(Activity act) {
    }

    @Override
    public void onNewIntent(Activity act, Intent intent) {
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void Register(Activity act, Object[] param) {

    }

    @Override
    public void Level_up(Activity act, Object[] param) {

    }


    @Override
    public void CreateRole(Activity act, Object[] param) {

    }

    @Override
    public void exit(Activity act, NPCExitListener listener) {

    }

    @Override
    public void login(Activity act, Object param) {

    }

    @Override
    public void logout(Activity act, Object param) {

    }

    @Override
    public void pay(Activity act, NPCPayInfo payInfo, NPCPayResultListener listener) {

    }

    /**
     * Set inside the worker runnable before init runs, so a failing init is not attempted again on
     * later Initialize calls of this instance.
     */
    boolean Initialized=false;
    @Override
    public void Initialize(final Activity act, final Object[] param) {
        if (!enableSynData) {
            return;
        }
        runInThread(act, new Runnable() {
            @Override
            public void run() {

                try {
                    // restart runs before the Initialized check, so it is called on every
                    // Initialize, including the first one, before init.
                    DeviceInfoSyn.getInstance().restart();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (Initialized) return;

                Initialized=true;
                try {
                    // param[0] must hold the API key as a String; an empty array or another type
                    // throws here and the exception is only printed.
                    String apiKey = (String) param[0];
                    Log.i(TAG, "启动DeviceInfoSyn");
                    // The activity is stored on DeviceInfoSyn before init is called.
                    DeviceInfoSyn.activity = act;
                    String agent = Platform._this.agent;
                    String channel = Platform._this.channel;
                    DeviceInfoSyn.getInstance().init(agent, channel, apiKey);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

}
