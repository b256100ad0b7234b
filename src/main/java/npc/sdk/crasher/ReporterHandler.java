/*
 * Starts crash reporting on a background thread. It stores the context globally, checks a fixed
 * set of permissions, installs the crash handler as the default uncaught-exception handler, fills
 * the shared network and app descriptors, and then starts the cached-report uploader. register is
 * separate: it posts device metadata to a register endpoint and, when the reply code is zero,
 * copies the returned settings into preferences. When the reply is empty, has a nonzero code or is
 * not valid JSON, it stores the metadata locally instead.
 */
package npc.sdk.crasher;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import npc.sdk.crasher.conf.NetConfig;
import npc.sdk.crasher.conf.ParamPref;
import npc.sdk.crasher.db.StartDB;
import npc.sdk.crasher.proto.AppInfo;
import npc.sdk.crasher.proto.NetInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ReporterHandler {
    private static final String TAG = ReporterHandler.class.getSimpleName();
    private Context context;
    /**
     * Every permission must pass; if any one is missing, start stops before the crash handler is
     * installed or any data is built.
     */
    private static final String[] checkPermissions = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.GET_TASKS
    };

    public void start(final Context context) {
        this.context = context;
        new Thread() {
            @Override
            public void run() {
                // The global context is set before the permission check, so it is present even
                // when initialisation aborts.
                GlobalValue.getInstance().context = ReporterHandler.this.context;
                if (!checkPermission()) {
                    LogUtil.Log("CrashReporter init failed!");
                    return;
                }
                Thread.setDefaultUncaughtExceptionHandler(CrashExceptionHandler.get(ReporterHandler.this.context));
                initData(ReporterHandler.this.context);
                startCacheUploader(ReporterHandler.this.context);
                LogUtil.Log("CrashReporter init Succeed!");


                // The anonymous thread has no Runnable target, so Thread.run does nothing here;
                // the steps above are the whole task.
                super.run();
            }
        }.start();
    }

    public void startCacheUploader(Context context) {
        CacheUploader.getUploader(context).start();
    }

    /**
     * Reads the context field set by start, so it gives a meaningful answer only after start has
     * run; it returns false at the first rejected permission.
     */
    public boolean checkPermission() {
        for (String permission : checkPermissions) {
            if (!CrashUtil.permission(context, permission)) return false;
        }
        return true;
    }

    /**
     * Each descriptor is built only while GlobalValue holds none, so repeated calls keep the first
     * snapshot rather than refreshing it.
     */
    public static void initData(Context context) {
        CrashUtil.addThreadMonitor(null);
        if (GlobalValue.getInstance().getNetInfo() == null)
            initDescriptor2(context);
        if (GlobalValue.getInstance().getAppInfo() == null)
            initDescriptor3(context);
    }

    public static void initDescriptor2(Context context) {

        NetInfo netInfo = new NetInfo();
        netInfo.setIsp(NetConfig.getIsp(context));
        // The boolean becomes the text "true" or "false" through string concatenation.
        netInfo.setNetConnected("" + NetConfig.netConnected(context));
        GlobalValue.getInstance().setNetInfo(netInfo);
    }

    public static void initDescriptor3(Context context) {
        AppInfo appInfo = new AppInfo();
        appInfo.setUnd("");
        appInfo.setAv(CrashUtil.versionName(context));
        appInfo.setVersionCode(CrashUtil.versionCode(context));
        appInfo.setOn("1");
        appInfo.setPgn(context.getPackageName());
        appInfo.setOV(Build.VERSION.RELEASE);
        appInfo.setMt(Build.BRAND + "/" + Build.MODEL);
        appInfo.setPro("5.1");
        appInfo.setSv("1.7.4");

        // Channel and app arguments are read from GlobalValue when this runs, so they must be set
        // before initData or the app info keeps their earlier values.
        appInfo.setChannel(GlobalValue.getInstance().channel);
        appInfo.setAppArgs(GlobalValue.getInstance().appArgs);

        GlobalValue.getInstance().setAppInfo(appInfo);
    }

    /**
     * 注册，接收返回数据，保存定时策略
     */
    public void register(Context context) {
        String registJson = CrashUtil.metaData(context);
        LogUtil.Info("sdki", "register:========" + registJson) ;

        StartDB localCache = new StartDB(context);

        // When offline the method returns before anything is cached, unlike the failure paths
        // below, which store the metadata.
        if (!NetConfig.netConnected(context)) {
            LogUtil.Info("sdki","Current network is disconnected or disabled");
            return;
        }

        String path = NetConfig.hostProtocol("/cpi/crash");
        // The register URL is made by replacing "submore" in the crash path; if the path has no
        // "submore", the request goes to the crash path unchanged.
        String registPath = path.replace("submore", "register");
        String result = HttpHandler.report(registPath, registJson, "register", 30000);
        LogUtil.Info("sdki", result);
        if (TextUtils.isEmpty(result)) {
            localCache.store(registJson);
            return;
        }
        try {
            JSONObject obj = new JSONObject(result);
            // optInt yields 0 when "en" is absent, so a reply without "en" is treated as success.
            if (obj.optInt("en") == 0) {
                if (obj.has("to"))
                    ParamPref.setTimeout(context, obj.optInt("to") * 1000);
                if (obj.has("po"))
                    ParamPref.setPortion(context, obj.optInt("po"));
                if (obj.has("rc"))
                    ParamPref.setRecordCount(context, obj.optInt("rc"));
                if (obj.has("mc"))
                    ParamPref.setMinCount(context, obj.optInt("mc"));
                if (obj.has("ep"))
                    ParamPref.setExpClear(context, obj.optInt("ep"));
                // The tag level is saved only when both "tag" and "lv" are present.
                if (obj.has("tag") && obj.has("lv"))
                    ParamPref.setTagLevel(context, obj.getString("lv"), obj.getString("tag"));
            } else {
                localCache.store(registJson);
                LogUtil.Info("ReporterHandler", "Regist failed " + obj.optString("ms"));
            }
        } catch (JSONException e) {
            localCache.store(registJson);
            CrashExceptionHandler.reportException(e);
        }
    }


}
