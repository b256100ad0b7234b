/*
 * Adapts the game's generic SDK contract to QuickSDK and to a set of local helpers for patches,
 * tracking, web views and store links. Named actions enter through doAction_cover, which routes
 * them to private handlers. Most handlers report through platform_2 (or Platform._this): first
 * setStateDoing, then setStateSuccess or setStateFail, with any output placed in result or
 * setStateResult. onCreate registers the notifiers whose callbacks finish pending init, login,
 * logout, pay and exit operations, and the lifecycle methods forward to Sdk.getInstance(). Init
 * completes only after both Initialize and the init notifier have run, and patch files download
 * one at a time through a queue that the download listener drains.
 */
package com.sdk.agent;

import adapter.AdaIO;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.net.retrofit.DownLoadPatch;
import com.net.retrofit.DownloadListener;
import com.zenravio.sdk.caui.Callback;
import com.zenravio.sdk.caui.DataTracking;
import com.zenravio.sdk.caui.FileRecord;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.utils.DeviceInfo;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.view.WebDialog;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;
import com.sdk.PackInitializeConfig;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;
import com.telveza.SPUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

import platform.Platform;

import utils.GlobalTrustedServer;

/**
 * Holds per-activity state that the action handlers, the notifier callbacks registered in
 * setSdkNotify and the download listener read and write.
 */
public class Agent_impl extends SdkInterface {
    /**
     * SetPayType replaces this whole array; each element comes from Integer.parseInt of one action
     * argument.
     */
    public int[] payTypes = new int[]{1, 2, 3, 4, 6};
    /**
     * Action names that doAction_cover compares with equalsIgnoreCase; only "Logout" is matched
     * there with a case-sensitive equals.
     */
    public static final String UserCenter = "UserCenter";
    public static final String NPCLOGIN = "NPCLogin";
    public static final String NPCPAY = "NPCPay";
    public static final String PaySuccess = "PaySuccess";
    public static final String CreateRole = "CreateRole";
    public static final String GetUpdateDir = "GetUpdateDir";
    public static final String ReportCreateRole = "ReportCreateRole";
    public static final String ReportRecharge = "ReportRecharge";
    public static final String ReportLevelUp = "ReportLevelUp";
    public static final String PlayGC = "PlayGC";
    public static final String SetPayType = "SetPayType";

    WebDialog webDialog;

    public static final String checkRealName = "checkRealName";
    public static final String getRA_State = "getRA_State";
    public static final String ShowUrlView = "ShowUrlView";
    public static final String h5DataTracking = "h5DataTracking";
    public static final String getCurrencyCode = "getCurrencyCode";
    public static final String setCancelFlag = "setCancelFlag";
    public static final String SDKEXTENDDATAGET = "sdkExtendDataGet";
    public static final String SDKEXTENDDATASET = "sdkExtendDataSet";
    public static final String reloadPros = "reloadPros";

    /**
     * checkRealName does nothing while accountName is null.
     */
    public String accountRecord;
    public String accountName = null;
    public static String wx_appid = "YOUR_WX_APPID";
    boolean enableTouTiao = false;
    /**
     * Set in onCreate from AdaIO; relative patch paths are appended to it by plain string
     * concatenation, both for the download target and for the containment check.
     */
    String gameBaseDir;
    /**
     * Filled in onCreate from Platform._this and again in getGlobalVarStr; sent with every
     * tracking call and in getDeviceInfos.
     */
    String agent = "";
    String channel = "";

    private static final String Product_Code = "YOUR_PRODUCT_CODE";
    private static final String Product_Key = "YOUR_PRODUCT_KEY";
    /**
     * setCancelFlag replaces this with a String[] copy of its args; Arrays.copyOf throws
     * ArrayStoreException if any argument is not a String.
     */
    private String[] PayCancelFlag = new String[]{};
    /**
     * Built lazily by the first MicroOutUpdate from that call's last argument; later calls reuse
     * it and ignore their own domain argument.
     */
    DownLoadPatch downLoadPatch = null;
    /**
     * Stored by pay and called from the PayNotifier with code 0 on success, 1 on failure and 2 on
     * cancel; each new pay replaces it.
     */
    NPCPayResultListener payResultListener;
    boolean waitInit = false;

    @Override
    public boolean doAction_cover(String action, Object[] args) {
        Log.i("SdkInvoker", "agent impl doAction:" + action + "args:" + Arrays.toString(args));
        if (action.equals("Logout")) {
            sdkLogout();
        } else if (action.equalsIgnoreCase(GetUpdateDir)) {
            GetUpdateDir(action, args);
        } else if (action.equalsIgnoreCase(NPCLOGIN)) {
            return false;
        } else if (action.equalsIgnoreCase(SetPayType)) {
            SetPayType(action, args);
        } else if (action.equalsIgnoreCase(ShowUrlView)) {
            ShowUrlView(action, args);
        } else if (action.equalsIgnoreCase(getRA_State)) {
            getRA_State(action, args);
        } else if (action.equalsIgnoreCase(checkRealName)) {
            checkRealName(action, args);
        } else if (action.equalsIgnoreCase(UserCenter)) {
            openUserCenter(action, args);
        } else if (action.equalsIgnoreCase(CreateRole)) {
            CreateRole(action, args);
        } else if (action.equalsIgnoreCase(PaySuccess)) {
            PaySuccess(action, args);
        } else if (action.equalsIgnoreCase("MicroOutUpdate")) {
            MicroOutUpdate(action, args);
        } else if (action.equalsIgnoreCase(NPCPAY)) {
            npcPay(action, args);
        } else if (action.equalsIgnoreCase(PlayGC)) {
            playGC(action, args);
        } else if (action.equalsIgnoreCase(h5DataTracking) || action.equalsIgnoreCase("DataTracking")) {
            h5DataTracking(action, args);
        } else if (action.equalsIgnoreCase("getDeviceInfos")) {
            getDeviceInfos(action, args);
        } else if (action.equalsIgnoreCase("SDKTracking")) {
            SDKTracking(action, args);
        } else if (action.equalsIgnoreCase(reloadPros)) {
            reloadPros(args);
        } else if (action.equalsIgnoreCase(getCurrencyCode)) {
            getCurrencyCode();
        } else if (setCancelFlag.equalsIgnoreCase(action)) {
            setCancelFlag(action, args);
        } else if (SDKEXTENDDATAGET.equalsIgnoreCase(action)) {
            getSdkExtendData(action, args);
        } else if (SDKEXTENDDATASET.equalsIgnoreCase(action)) {
            setSdkExtendData(action, args);
        } else if (action.equalsIgnoreCase("SetTrustDomain")) {
            SetTrustDomain(action, args);
        } else if (action.equalsIgnoreCase("SetTrustServer")) {
            SetTrustServer(action, args);
        } else if ("sdkFacebookShare".equalsIgnoreCase(action)) {
            sdkFacebookShare(action, args);
        } else if ("giveAMark".equalsIgnoreCase(action)) {
            giveAMark(action, args);
        } else if ("initGoogleId".equalsIgnoreCase(action)) {
            initGoogleId(args);
        } else if ("sdkOpenUrl".equalsIgnoreCase(action)) {
            // Opens args[0] as a URI with ACTION_VIEW; the boolean from launchMarket is not used
            // and no state is reported for this action.
            launchMarket(Uri.parse((String) args[0]));
        } else if ("checkPackage".equalsIgnoreCase(action)) {
            // checkPackage only answers whether the package is installed; the outcome is reported
            // as success or failure, with no result value.
            platform_2.setStateDoing();

            if (checkPackage(args)) {
                platform_2.setStateSuccess();
            } else {
                platform_2.setStateFail();
            }

        } else if ("jumpPackageOrUrl".equalsIgnoreCase(action)) {
            jumpPackageOrUrl(args);
        } else {
            return false;
        }

        return true;
    }

    /**
     * One argument is a package name opened as a store details page; with two arguments only
     * args[1] is used, as a complete URI. Zero arguments fail at once, and three or more leave
     * result false, so they fail too.
     */
    private void giveAMark(String action, Object[] args) {
        platform_2.setStateDoing();
        boolean result = false;
        if (args == null || args.length == 0) {
            platform_2.setStateFail();
            return;
        } else {
            if (1 == args.length) {
                result = launchMarket((String) args[0]);
            } else if (2 == args.length) {
                result = launchMarket(Uri.parse((String) args[1]));
            }
        }

        if (result) {
            platform_2.setStateSuccess();
        } else {
            platform_2.setStateFail();
        }
    }

    /**
     * Returns false only when no activity can handle the intent; any other exception from
     * startActivity propagates to the caller.
     */
    public boolean launchMarket(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {

            return false;
        }
    }

    public boolean launchMarket(String packageName) {
        return launchMarket(Uri.parse("market://details?id=" + packageName));
    }

    /**
     * Completes immediately with the single result "true"; neither action nor args are read.
     */
    private void sdkFacebookShare(String action, Object[] args) {
        platform_2.setStateDoing();
        platform_2.setStateResult(new String[]{"true"});
        platform_2.setStateSuccess();
    }

    /**
     * Stores args[1] under key args[0] through SPUtil so getSdkExtendData can return it later;
     * fewer than two arguments fail, and extra arguments are ignored.
     */
    private void setSdkExtendData(String action, Object[] args) {
        platform_2.setStateDoing();
        if (args == null || args.length < 2) {
            platform_2.setStateFail();
            return;
        }
        String key = (String) args[0];
        String val = (String) args[1];
        SPUtil.spSetStr(activity, key, val);
        platform_2.setStateSuccess();
    }

    /**
     * Returns "" for a key that was never set, because "" is passed as SPUtil's default.
     */
    private void getSdkExtendData(String action, Object[] args) {
        platform_2.setStateDoing();
        if (args == null || args.length == 0) {
            platform_2.setStateFail();
            return;
        }
        String key = (String) args[0];
        String val = SPUtil.spGetStr(activity, key, "");
        platform_2.setStateResult(new String[]{val});
        platform_2.setStateSuccess();
    }

    private void setCancelFlag(String action, Object[] args) {
        if (args == null || args.length == 0) {
            return;
        }
        // Arrays.copyOf with String[].class gives a fresh String array, so later changes to args
        // do not affect the flags.
        PayCancelFlag = Arrays.copyOf(args, args.length, String[].class);
    }

    /**
     * Builds one JSON object of device and channel fields and returns it as a single string
     * result; a JSONException is only printed, so the object keeps whatever fields were put before
     * the failure.
     */
    private void getDeviceInfos(String action, Object[] args) {
        platform_2.setStateDoing();

        JSONObject obj = new JSONObject();
        try {
            obj.put("dev", DeviceInfo.getDecieName());
            // The "" + prefix turns a null value into the text "null" instead of leaving the key
            // out of the JSON.
            obj.put("androidid", "" + DeviceInfo.getAndroidId(activity));
            obj.put("platform", "android");
            obj.put("mac", "" + DeviceInfo.getMac(activity));
            obj.put("pfkey", "");
            obj.put("openkey", "");
            obj.put("agent", "" + agent);
            obj.put("channel", "" + channel);
            obj.put("imei", DeviceInfo.getImei(activity) + "");
            obj.put("npcdev", NPCSdkManager.getInstance().getDeviceid(activity) + "");
            obj.put("platform2", "android");
            obj.put("idfa", "");

            obj.put("pf", "");

            // The install id is written under two key spellings, so readers of either name find
            // it.
            obj.put("installid", DataTracking.getInstallId(activity));
            obj.put("InstallId", DataTracking.getInstallId(activity));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Assigned directly to platform_2.result instead of through setStateResult, unlike most
        // other handlers.
        platform_2.result = new Object[]{obj.toString()};
        platform_2.setStateSuccess();
    }

    /**
     * Forwards args unchanged to the common tracking call and reports no state.
     */
    private void h5DataTracking(String action, Object[] args) {
        String deviceid = NPCSdkManager.getInstance().getDeviceid(activity);
        DataTracking.data_common(activity, false, "", agent, channel, deviceid, args);
    }

    /**
     * Success comes at once when the video file is missing; otherwise it waits until
     * onActivityResult sees request code 1045 after playback.
     */
    private void playGC(String action, Object[] args) {
        Platform._this.setStateDoing();

        // Same path that checkGcVideo fills from the bundled asset.
        File gcFile = new File(AdaIO.getBaseDirectory() + File.separator + "startvideo.mp4");
        if (!gcFile.exists()) {
            Log.i("SdkInvoker", "GC文件不存在");
            Platform._this.setStateSuccess();
            return;
        }

        try {
            Intent intent = new Intent(activity, StartVideoActivity.class).putExtra("path", gcFile.getPath());
            // The request code must match the check in onActivityResult, or the pending state is
            // never completed.
            activity.startActivityForResult(intent, 1045);
            // Zero animation resources turn off the activity transition animation.
            activity.overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns the currency type "1" as a one-element string result.
     */
    private void getCurrencyCode() {
        int type = 1;

        platform_2.setStateResult(new String[]{type + ""});
        platform_2.setStateSuccess();
    }

    /**
     * Hands the whole args array to ShowUrlView, which opens args[0] in a WebDialog.
     */
    private void npcPay(String action, Object[] args) {
        String payUrl = (String) args[0];
        ShowUrlView(action, args);
    }

    /**
     * Expects patch paths followed by the download domain as the last element. For example
     * ["/res/a.bin", "/res/b.bin", "D"] queues two paths and uses "D/" as the domain.
     */
    private void MicroOutUpdate(String action, Object[] args) {
        if (downLoadPatch == null) {
            String domain = String.valueOf(args[args.length - 1]);
            domain = domain + "/";
            downLoadPatch = new DownLoadPatch(domain);
        }
        // Reset here because the listener's onStart sets it to true, so the final result tells
        // whether at least one download began during this run.
        needRestart = false;
        platform_2.setStateDoing();
        // Clearing drops any paths left over when an earlier run stopped on a failure.
        downPatchQueue.clear();
        for (int i = 0; i < args.length - 1; i++) {
            String urlpath = (String) args[i];
            downPatchQueue.add(urlpath);
        }
        downloadPatchQueue();
    }

    /**
     * Remaining patch paths, each relative to gameBaseDir; consumed from the head by
     * downloadPatchQueue.
     */
    Queue<String> downPatchQueue = new ArrayDeque<>();

    /**
     * Takes one path per call, and the listener calls it again after each file, so files download
     * one after another and never in parallel.
     */
    private void downloadPatchQueue() {
        if (downPatchQueue.size() > 0) {
            String urlpath = downPatchQueue.poll();
            // Cuts the path at its last "/": "/res/ui/a.bin" gives "/res/ui", and the file is
            // saved under gameBaseDir + "/res/ui". A path with no "/" makes substring throw
            // StringIndexOutOfBoundsException.
            String dirpath = urlpath.substring(0, urlpath.lastIndexOf("/"));
            // A rejected path fails the whole operation and stops the chain; the rest of the queue
            // stays until the next MicroOutUpdate clears it.
            if (!isInsideGameBaseDir(urlpath)) {
                Log.i("SdkInvoker", "patch path outside game dir:" + urlpath);
                platform_2.setStateFail();
                return;
            }
            downLoadPatch.downloadFileT(urlpath, gameBaseDir + dirpath, downloadListener);
        } else {

            // Runs only after the queue is empty. The result is needRestart as the text "true" or
            // "false".
            callFirstLanch();
            platform_2.result = new Object[]{needRestart + ""};
            platform_2.setStateSuccess();
        }
    }

    /**
     * Canonical paths resolve ".." segments and links before comparing. With base "/data/game",
     * "/../x" resolves to "/data/x" and is rejected, and "/data/gamex" is rejected because the
     * prefix must end with a separator. An IOException counts as outside.
     */
    private boolean isInsideGameBaseDir(String relativePath) {
        try {
            String base = new File(gameBaseDir == null ? "" : gameBaseDir).getCanonicalPath();
            String target = new File(gameBaseDir + relativePath).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    boolean needRestart = false;
    /**
     * Drives the patch queue: onFinish and fileExit move to the next path through runInSysThread,
     * while onFailure ends the whole operation with a failure.
     */
    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onStart() {
            Log.i("SdkInvoker", "onStart");
            needRestart = true;
        }

        @Override
        public void onProgress(long currentLength, long totalLength) {
        }

        @Override
        public void onFinish(String url) {
            // the downloaded file carries a 4-character suffix that is stripped on copy
            boolean result = FileUtils.copyFile(url, url.substring(0, url.length() - 4));
            // A failed copy takes the failure path, so the queue stops and the temporary file is
            // not deleted.
            if (!result) {
                onFailure();
                return;
            }

            if (result) {
                // Removes the suffixed download once its copy exists. For a 12-character url, the
                // copy is written to the path made of its first 8 characters.
                FileUtils.deleteSingleFile(url);
            }
            Log.i("SdkInvoker", "onFinish:" + url);
            runInSysThread(new Runnable() {
                @Override
                public void run() {
                    downloadPatchQueue();
                }
            });
        }

        @Override
        public void fileExit() {
            runInSysThread(new Runnable() {
                @Override
                public void run() {
                    downloadPatchQueue();
                }
            });
        }

        @Override
        public void onFailure() {
            Log.i("SdkInvoker", "onFailure");
            // Does not drain the queue; the remaining entries wait until the next MicroOutUpdate
            // clears them.
            platform_2.setStateFail();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Sdk.getInstance().onCreate(activity);
        initGoogleId(null);
        agent = Platform._this.agent;
        channel = Platform._this.channel;
        gameBaseDir = AdaIO.getBaseDirectory();

        FileRecord.recordBaseDir = gameBaseDir;
        setSdkNotify();
        Sdk.getInstance().init(activity, Product_Code, Product_Key);
    }

    private void setSdkNotify() {
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
            @Override
            public void onSuccess() {
                // Completes init only if Initialize has already set inited; otherwise the
                // initSuccess call made by Initialize finds SDKINIT true and completes it then.
                SDKINIT = true;
                initSuccess();
            }

            @Override
            public void onFailed(String msg, String err) {
                // SDKINITFAIL is never reset here, so a later Initialize call fails straight away.
                SDKINITFAIL = true;
                initSuccess();
            }
        });

        QuickSDK.getInstance().setLoginNotifier(new LoginNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {

                String uid = userInfo.getUID();
                String pf = userInfo.getPlatformUid();
                String pfkey = userInfo.getToken();

                // Login result order is [uid, token, "quicklogin"].
                platform_2.result = new Object[]{uid, pfkey, "quicklogin"};
                Log.e("SdkInvoker", "login success");
                platform_2.setStateSuccess();
            }

            @Override
            public void onFailed(String msg, String err) {
                // Failure and cancel both end the pending login with a failure.
                platform_2.setStateFail();
                Log.e("SdkInvoker", "login fail");
            }

            @Override
            public void onCancel() {
                platform_2.setStateFail();
                Log.e("SdkInvoker", "login fail");
            }
        });

        QuickSDK.getInstance().setLogoutNotifier(new LogoutNotifier() {
            @Override
            public void onSuccess() {
                // Calls the inherited logout once the SDK confirms; a failed logout leaves the
                // state at doing.
                logout();
            }

            @Override
            public void onFailed(String msg, String err) {
            }
        });

        QuickSDK.getInstance().setSwitchAccountNotifier(new SwitchAccountNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                // A switched account restarts the game instead of returning the new user data.
                platform_2.restartGame();
            }

            @Override
            public void onFailed(String msg, String err) {
            }

            @Override
            public void onCancel() {
            }
        });

        // 配置支付通知
        QuickSDK.getInstance().setPayNotifier(new PayNotifier() {
            @Override
            public void onSuccess(String orderID, String extrasParams, String msg) {
                Log.e("SdkInvoker", "pay success");
                if (payResultListener != null) payResultListener.onPayResult(0, msg);
            }

            @Override
            public void onFailed(String orderID, String extrasParams, String msg) {
                Log.e("SdkInvoker", "pay error");
                if (payResultListener != null) payResultListener.onPayResult(1, msg);
            }

            @Override
            public void onCancel(String orderID) {
                if (payResultListener != null) payResultListener.onPayResult(2, orderID);
            }
        });

        // 配置退出通知
        QuickSDK.getInstance().setExitNotifier(new ExitNotifier() {

            @Override
            public void onSuccess() {
                // Finishes the activity only after the SDK's own exit dialog confirms the exit.
                activity.finish();
            }

            @Override
            public void onFailed(String msg, String err) {
            }

        });

    }

    /**
     * Creates the default map of price keys to product ids only once, then adds id/name pairs from
     * args. For ["99", "x", "5"], "99" is remapped to "x" and the unpaired "5" ends the loop; a
     * null element becomes the text "null", not a missing name.
     */
    private void initGoogleId(Object[] args) {
        if (pros == null) {
            pros = new HashMap();
            pros.put("99", "com.fzsy.99");
            pros.put("199", "com.fzsy.199");
            pros.put("499", "com.fzsy.499");
            pros.put("999", "com.fzsy.999");
            pros.put("1499", "com.fzsy.1499");
            pros.put("1999", "com.fzsy.1999");
            pros.put("2999", "com.fzsy.2999");
            pros.put("4999", "com.fzsy.4999");
            pros.put("9999", "com.fzsy.9999");
        }

        if (args == null || args.length == 0) {
            return;
        }

        for (int i = 0; i < args.length; i += 2) {
            String id = String.valueOf(args[i]);
            String name = null;
            if (args.length > (i + 1)) {
                name = String.valueOf(args[i + 1]);
            }

            if (name == null) {
                return;
            }
            pros.put(id, name);
        }
    }

    /**
     * Raw map of keys to product ids; getProsData and getWdGoogleId read it.
     */
    HashMap pros;

    /**
     * Fills the default map on first use if onCreate has not already done so.
     */
    private HashMap<String, String> getProsData() {
        if (pros == null) {
            initGoogleId(null);
        }
        return pros;
    }

    /**
     * Reads and sets the stored flag in one step: only the first call returns true, and each later
     * call returns false because the first stored true.
     */
    public boolean isfirstLanch() {
        boolean b = SPUtil.spGetBoolean(activity, "applicationopen");
        if (b == false) {
            SPUtil.spSetBoolean(activity, "applicationopen", true);
        }
        return !b;
    }

    /**
     * The launch count is kept as a string. Stored "9" sends an active report and saves "10"; from
     * "10" on, the count only grows and nothing is sent, so at most ten reports are made.
     */
    private void reportActive() {
        try {
            String count = SPUtil.spGetStr(activity, "Activity_Count", "0");
            int acount = Integer.parseInt(count);
            if (acount < 10) {
                String deviceid = NPCSdkManager.getInstance().getDeviceid(activity);
                DataTracking.data_active(activity, agent, channel, deviceid);
            }
            SPUtil.spSetStr(activity, "Activity_Count", (acount + 1) + "");
        } catch (Exception e) {
            // A count that cannot be parsed is cleared, so the next call starts again from the
            // default "0".
            SPUtil.spSetStr(activity, "Activity_Count", null);
            SPUtil.spGetStr(activity, "Activity_Count", "0");
        }
    }

    /**
     * Reports no state; a non-String argument throws ClassCastException and a non-numeric one
     * throws NumberFormatException, either leaving the new array part-filled.
     */
    private void SetPayType(String action, Object[] args) {
        payTypes = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            payTypes[i] = Integer.parseInt((String) args[i]);
        }
    }

    public Object[] createRoleArgs = null;

    /**
     * Reports no state through platform_2.
     */
    private void checkRealName(String action, Object[] args) {
        if (accountName != null) {
            NPCSdkManager.getInstance().checkRealName(activity, accountName);
        }
    }

    /**
     * Copies the bundled caui.apk asset into updateDir in 1 KB chunks; try-with-resources closes
     * both streams, and errors are only logged.
     */
    private void copyApkToUpdate(String updateDir) {
        try {
            Log.i("SdkInvoker", "copyApkToUpdate");
            File outfile = new File(updateDir + "/caui.apk");
            try (OutputStream oputS = new FileOutputStream(outfile);
                    InputStream inpS = activity.getAssets().open("caui.apk")) {
                byte[] buf = new byte[1024];
                int len = inpS.read(buf);
                // The loop ends when read returns 0 or -1.
                while (len > 0) {
                    oputS.write(buf, 0, len);
                    len = inpS.read(buf);
                }
                oputS.flush();
            }
            Log.i("SdkInvoker", "end");
            Log.i("SdkInvoker", "资源拷贝完成:ca apk");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i("SdkInvoker", e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("SdkInvoker", e.getMessage());
        }
    }

    @Override
    public void doAction(String action, Object[] args) {

    }

    @Override
    public String[] getGlobalVarStr(PackInitializeConfig pic, String agent, String channel) {
        this.agent = agent;
        this.channel = channel;
        pic.setAgent(agent);
        pic.setChannel(channel);
        pic.useOfficialSDK(true);
        pic.AppWillCheckExit(true);
        pic.AppNeedPayOrder(false);
        pic.AppNeedVerify(false);
        pic.addGlobalVar("Agent_H5", "Boolean", "false");

        Log.i("SdkInvoker", "globalVar:" + Arrays.toString(pic.toArray()));
        return pic.toArray();
    }

    /**
     * inited, SDKINIT and SDKINITFAIL form a two-sided handshake: whichever of Initialize and the
     * init notifier runs second completes init through initSuccess.
     */
    private boolean inited = false;
    boolean SDKINIT = false;
    boolean SDKINITFAIL = false;

    @Override
    public void Initialize(boolean portrait, boolean debug, NPCInitSDKListener listener) {
        // 初始化
        platform_2.setStateDoing();
        // The flag has to be set before initSuccess runs, so that a notifier that already fired is
        // seen now.
        inited = true;
        initSuccess();
    }

    /**
     * Runs from both sides of the handshake. On success both flags reset, so later calls report
     * nothing more; on failure only inited resets.
     */
    public void initSuccess() {
        if (inited && SDKINIT) {
            platform_2.setStateSuccess();
            inited = false;
            SDKINIT = false;
        } else if (inited && SDKINITFAIL) {
            platform_2.setStateFail();
            inited = false;
        }
    }

    /**
     * Copies the bundled startvideo.mp4 to the base directory once; an existing file is kept as it
     * is, and the input stream is closed even when writing fails.
     */
    public void checkGcVideo() {
        File gcFile = new File(AdaIO.getBaseDirectory() + File.separator
                + "startvideo.mp4");

        if (gcFile.exists()) {
            return;
        }

        Log.i("SdkInvoker","开始拷贝gc文件");
        try {
            gcFile.createNewFile();
            InputStream in = activity.getAssets().open("startvideo.mp4");
            try {
                writeBytesToFile(in, gcFile);
            } finally {
                in.close();
            }
            Log.i("SdkInvoker","拷贝gc文件完成");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies until read returns -1. Errors during the copy are printed and swallowed, so only a
     * failed close reaches the caller as an IOException.
     */
    public void writeBytesToFile(InputStream is, File file)
            throws IOException {
        FileOutputStream fos = null;
        try {
            byte[] data = new byte[2048];
            fos = new FileOutputStream(file);

            int nbread = 0;
            while ((nbread = is.read(data)) > -1) {
                fos.write(data, 0, nbread);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    @Override
    public void login() {
        // Runs the first-launch tracking before login starts; the login result arrives later
        // through the LoginNotifier.
        callFirstLanch();
        platform_2.setStateDoing();
        User.getInstance().login(activity);
    }

    private void callFirstLanch() {
        // isfirstLanch runs before inited is checked, so the stored flag is set on the first call
        // whatever inited is.
        if (isfirstLanch() && inited) {
            SDKTracking(null, new String[]{"event_load"});
        }
    }

    private void sdkLogout() {
        // Stays at doing until the LogoutNotifier calls logout.
        platform_2.setStateDoing();
        User.getInstance().logout(activity);
    }

    /**
     * doAction_cover returns false for the NPCLogin action, so this method is not reached from
     * there.
     */
    public void NPCLogin(String action, Object[] args) {
        platform_2.setStateDoing();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("SdkInvoker", "requestCode:" + requestCode + " resultCode:" + resultCode);
        // Matches the request code used by playGC; any result code counts as finished playback.
        if (requestCode == 1045) {
            Log.i("SdkInvoker","播放完毕");
            Platform._this.setStateSuccess();
        }
    }

    @Override
    public void onPause() {
        Sdk.getInstance().onPause(activity);
    }

    @Override
    public void exit(NPCExitListener listener) {
        // When the SDK shows its own exit dialog, the ExitNotifier finishes the activity;
        // otherwise the listener is told that no third-party exit dialog is provided.
        boolean isShowExitDialog = QuickSDK.getInstance().isShowExitDialog();
        if (isShowExitDialog) {
            Sdk.getInstance().exit(activity);
        } else {
            listener.onNo3rdExiterProvide();
        }
    }

    @Override
    public void pay(NPCPayInfo orderInfo, final NPCPayResultListener listener) {
        Object[] curArgs = Platform._this.curArgs;

        GameRoleInfo info = new GameRoleInfo();
        info.setServerID(orderInfo.getRoleInfo().getServerId());// 区服ID(必传字段)
        info.setServerName(orderInfo.getRoleInfo().getServerName());// 区服名称(必传字段)
        info.setGameRoleName(orderInfo.getRoleInfo().getRoleName());// 角色名称(必传字段)
        info.setGameRoleID(orderInfo.getRoleInfo().getRoleId());// 角色ID(必传字段)
        info.setRoleCreateTime(orderInfo.getRoleInfo().getCreateTime()); // 角色创建时间(必传字段)
        info.setGameUserLevel(orderInfo.getRoleInfo().getRoleLevel() + "");// 游戲角色等級
        info.setVipLevel(orderInfo.getRoleInfo().getVip());
        info.setGameBalance("无");// 游戏内货币余额
        info.setPartyName("无");// 游戏公会

        OrderInfo order = new OrderInfo();

        order.setCpOrderID(orderInfo.getPreOrder());// 游戏生成的订单号(必传字段)
        order.setGoodsName(orderInfo.getDesc());// 道具名称 (必传字段)
        order.setCount(Integer.parseInt(orderInfo.getMoney()) * 10);// 所购买商品的数量
        order.setAmount(Integer.parseInt(orderInfo.getMoney())); // 总价 (必传字段)

        order.setGoodsID("1");
        order.setGoodsDesc(orderInfo.getDesc()); // 道具描述 (必传字段)
        order.setPrice(Integer.parseInt(orderInfo.getMoney()));
        order.setExtrasParams(orderInfo.getExtra());

        // Stored just before payment starts, so the PayNotifier results go to this call's
        // listener.
        payResultListener = listener;
        Payment.getInstance().pay(activity, order, info);
    }

    /**
     * Turns cents into two decimals, for example "199" into "1.99", or null if parsing fails;
     * String.format uses the default locale, so the separator may be a comma.
     */
    private String formatMoney(String val) {
        try {
            float v = Float.parseFloat(val);
            v = v / 100;
            return String.format("%.2f", v);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds key/value pairs to googleProductIds. Empty or odd-length args change nothing but still
     * succeed; a non-String element stops the loop and keeps the pairs added before it. ["99",
     * "a", "199", "b"] adds two entries.
     */
    private void reloadPros(Object[] args) {
        Platform._this.setStateDoing();
        if (googleProductIds == null) {
            googleProductIds = new HashMap();
        }

        if (args != null && args.length > 0 && args.length % 2 == 0) {
            for (int i = 0; i < args.length; ) {
                try {
                    String key = (String) args[i++];
                    String val = (String) args[i++];
                    googleProductIds.put(key, val);
                } catch (Exception e) {
                    break;
                }
            }
        }

        Platform._this.setStateResult(null);
        Platform._this.setStateSuccess();
    }

    private HashMap<String, String> googleProductIds;

    /**
     * Looks the key up in pros; an unknown key gives null.
     */
    private String getWdGoogleId(String productId) {
        try {
            HashMap<String, String> data = getProsData();
            return data.get(productId);
        } catch (Exception e) {
            return null;
        }
    }

    public void CreateRole(String action, Object[] args) {
    }

    private void ShowUrlView(String url) {
    }

    /**
     * args[0] is the URL, and the whole array goes to WebDialog.setDimensions0. The dialog is
     * created on the main looper because Android views must be built on the main thread. No state
     * is reported.
     */
    private void ShowUrlView(String action, Object[] args) {
        final String url = (String) args[0];
        WebDialog.setDimensions0(args);
        Handler handler = new Handler(activity.getMainLooper());

        handler.post(new Runnable() {

            @Override
            public void run() {
                Log.i("SdkInvoker", url);
                new WebDialog(activity, url).show();
            }
        });
    }

    /**
     * args[0] is the id number; the state is returned as one string.
     */
    private void getRA_State(String action, Object[] args) {
        platform_2.setStateDoing();
        String idNumber = (String) args[0];
        String state = "" + NPCSdkManager.getInstance().getRA_State(idNumber);
        platform_2.result = new String[]{state};
        platform_2.setStateSuccess();
    }

    public void GetUpdateDir(String action, Object[] args) {
        platform_2.setStateDoing();
        // Finds the string resource "app_name_en" by name; if it is missing, getIdentifier returns
        // 0 and getString throws Resources.NotFoundException.
        String name = activity.getString(activity.getResources().getIdentifier("app_name_en",
                "string", activity.getPackageName()));

        System.err.println("name : " + name);

        // With name "demo" the result is Platform.getFilePath() followed by "/demo/update".
        String url = Platform.getFilePath() + "/" + name
                + "/update";

        platform_2.setStateResult(new String[]{url});
        platform_2.setStateSuccess();
    }


    /**
     * args[0] is the URL and args[1] the title, each null when absent. Success is reported as soon
     * as the user-center callback fires, whatever code it passes.
     */
    public void openUserCenter(String action, final Object[] args) {
        if (args != null)
            LogUtil.info("SdkInvoker", Arrays.toString(args));
        platform_2.setStateDoing();
        runInThread(new Runnable() {

            @Override
            public void run() {
                String url = null;
                String title = null;
                if (args != null && args.length > 0) {
                    url = (String) args[0];
                }
                if (args != null && args.length > 1) {
                    title = (String) args[1];
                }
                LogUtil.info("SdkInvoker", "url:" + url + "  title:" + title);
                NPCSdkManager.getInstance().openUserCenter(url, title, new Callback() {

                    @Override
                    public void operate(String code, Object[] args) {
                        platform_2.setStateSuccess();
                    }
                });
            }
        });
    }

    @Override
    public void onRegister(NPCRoleInfo roleinfo) {
        super.onRegister(roleinfo);

        String deviceid = NPCSdkManager.getInstance().getDeviceid(activity);
        // Tracking params are a flat key/value array: "register"="true" followed by the role,
        // server and uid fields.
        String[] params = new String[]{"register", "true", "rolepk",
                roleinfo.getRoleId(), "rolename", roleinfo.getRoleName(),
                "serverid", roleinfo.getServerId(), "servername",
                roleinfo.getServerName(), "uid", Platform._this.getUid()};
        DataTracking.data_common(activity, false, "", agent, channel,
                deviceid, params);
    }

    @Override
    public void onCreateRole(NPCRoleInfo info) {
        super.onCreateRole(info);
        String deviceid = NPCSdkManager.getInstance().getDeviceid(activity);
        String[] params = new String[]{"synroleinfo", "true", "rolepk",
                info.getRoleId(), "rolename", info.getRoleName(), "serverid",
                info.getServerId(), "servername", info.getServerName(), "uid",
                platform_2.getUid() == null ? "" : platform_2.getUid()};
        DataTracking.data_common(activity, false, "", agent, channel,
                deviceid, params);

        // 0 tells upLoadInfo that this is role creation.
        upLoadInfo(info, 0);
    }

    @Override
    public void onLevelUP(NPCRoleInfo info) {
        super.onLevelUP(info);
    }

    @Override
    public void submitGameInfo(int type, NPCRoleInfo info) {
        // type goes only to super; the SDK upload always uses the non-create flag 1.
        Object[] curArgs = Platform._this.curArgs;
        super.submitGameInfo(type, info);
        upLoadInfo(info, 1);
    }

    /**
     * Fills the role fields the SDK requires; those with no source in NPCRoleInfo get fixed
     * values. types 0 marks a newly created role and any other value an update, and the SDK call
     * runs via platform_2.runInThread.
     */
    private void upLoadInfo(NPCRoleInfo info, int types) {
        final GameRoleInfo roleInfo = new GameRoleInfo();
        roleInfo.setServerID(info.getServerId());// 区服ID(必传字段)
        roleInfo.setServerName(info.getServerName());// 区服名称(必传字段)
        roleInfo.setGameRoleName(info.getRoleName());// 角色名称(必传字段)
        roleInfo.setGameRoleID(info.getRoleId());// 角色ID(必传字段)

        roleInfo.setGameBalance("1");// 游戏内货币余额

        roleInfo.setVipLevel(info.getVip());

        roleInfo.setGameUserLevel(info.getRoleLevel() + "");// 游戲角色等級

        roleInfo.setPartyName("无");// 游戏公会

        roleInfo.setRoleCreateTime(info.getCreateTime()); // 角色创建时间(必传字段)

        roleInfo.setPartyId("1");// 游戏公会id(必传)

        roleInfo.setGameRoleGender("1");// 角色性别(必传)
        roleInfo.setGameRolePower("1");// 角色战力(必传)

        roleInfo.setPartyRoleId("1");// 角色在该游戏公会中的职位id(必传)
        roleInfo.setPartyRoleName("1");// 角色在该游戏公会中的职位名称(必传)
        roleInfo.setProfessionId("1");// 角色职业id(必传)
        roleInfo.setProfession("1");// 角色职业名称(必传)
        roleInfo.setFriendlist("1");// 好友关系列表(必传)

        final boolean isCreate = types == 0;
        platform_2.runInThread(new Runnable() {
            @Override
            public void run() {
                Log.e("SdkInvoker", roleInfo.toString());
                User.getInstance().setGameRoleInfo(activity, roleInfo, isCreate);
            }
        });
    }

    /**
     * Only logs the params. params must be non-null and non-empty, because params[0] is read;
     * callFirstLanch passes methodName as null.
     */
    private void SDKTracking(String methodName, Object[] params) {
        LogUtil.info("SDKTracking", Arrays.toString(params));
        String name = (String) params[0];
    }

    @Override
    public void onStart() {
        Sdk.getInstance().onStart(activity);
    }

    @Override
    public void onRestart() {
        Sdk.getInstance().onRestart(activity);
    }

    @Override
    public void onResume() {
        Sdk.getInstance().onResume(activity);
    }

    @Override
    public void onStop() {
        Sdk.getInstance().onStop(activity);
    }

    @Override
    public void onDestroy() {
        // The SDK is told first, while the base class still holds its state.
        Sdk.getInstance().onDestroy(activity);
        super.onDestroy();
    }


    private void PaySuccess(String action, Object[] args) {

    }

    /**
     * Each argument is converted to a string and added as a trusted domain; no arguments clear the
     * list by setting doMainMap to null.
     */
    private void SetTrustDomain(String action, Object[] args) {
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                String str = "" + args[i];
                GlobalTrustedServer.getInstance().addNewDoMain(str);
            }
        } else {
            GlobalTrustedServer.getInstance().doMainMap = null;
        }
    }

    /**
     * Same as SetTrustDomain, but for the server map, which no arguments set to null.
     */
    private void SetTrustServer(String action, Object[] args) {
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                GlobalTrustedServer.getInstance().addNew(
                        "" + args[i]);
            }
        } else {
            GlobalTrustedServer.getInstance().map = null;
        }
    }

    //跳转包或者url
    private void jumpPackageOrUrl(Object[] args) {
        // openPackage opens the link only when the package is installed; otherwise the store URL
        boolean success = openPackage(String.valueOf(args[0]), String.valueOf(args[1]));
        // args are [package, link URL, optional fallback store URL]; fewer than two elements throw
        // ArrayIndexOutOfBoundsException before this point.
        if (success) {
            platform_2.setStateSuccess();
            return;
        }

        // Without a fallback URL, a missing package or link ends in failure.
        if (args.length < 3) {
            platform_2.setStateFail();
            return;
        }
        if (launchMarket(Uri.parse((String) args[2]))) {
            platform_2.setStateSuccess();
        } else {
            platform_2.setStateFail();
        }
    }

    /**
     * getPackageInfo throws when the package is not installed, and startActivity throws when
     * nothing handles the URL; both give false.
     */
    private boolean openPackage(String packageName, String url) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null array gives false, while an empty array throws ArrayIndexOutOfBoundsException. Only a
     * NameNotFoundException counts as not installed.
     */
    private boolean checkPackage(Object[] for_check_package) {
        if (for_check_package == null) {
            return false;
        }
        String packageName = String.valueOf(for_check_package[0]);
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
