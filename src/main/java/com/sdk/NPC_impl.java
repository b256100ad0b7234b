/*
 * Adapts NPCSdkManager to the game's SdkInterface. String action events from the game arrive in
 * doAction_cover and are routed to login, web-view, user-center and role handlers. Long-running
 * actions first set platform_2 to a doing state. The outcome arrives later through the login,
 * logout and pay listeners or through manager callbacks, which fill platform_2.result and mark
 * success or failure. Initialize registers those listeners with the manager, and getGlobalVarStr
 * fills a PackInitializeConfig with agent, channel and feature flags.
 */
package com.sdk;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.zenravio.sdk.caui.CAParam;
import com.zenravio.sdk.caui.Callback;
import com.zenravio.sdk.domain.LoginErrorMsg;
import com.zenravio.sdk.domain.LogincallBack;
import com.zenravio.sdk.domain.PaycallBack;
import com.zenravio.sdk.listener.OnLoginListener;
import com.zenravio.sdk.listener.OnLogoutListener;
import com.zenravio.sdk.listener.OnPayListener;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.view.WebDialog;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;
import com.sdk.base.model.NPCUser;

import java.util.Arrays;

import platform.Platform;

public class NPC_impl extends SdkInterface {
    public int[] payTypes = {
            1, 2, 3, 4, 6
    };



    public static final String NPCLOGIN = "NPCLogin";
    public static final String GetUpdateDir = "GetUpdateDir";


    public static final String Login = "Login";

    public static final String ShowUrlView = "ShowUrlView";
    public static String wx_appid = "WX_APP_ID_PLACEHOLDER";
    /** 打开个人中心界面 */
    public static final String UserCenter = "UserCenter";

    public static final String CreateRole = "CreateRole";

    public static final String PaySuccess = "PaySuccess";

    /** 防沉迷实名认证 */
    public static final String checkRealName = "checkRealName";
    /** 获取是否在认证中  */
    public static final String getRA_State = "getRA_State";
    public static final String ReportLevelUp = "ReportLevelUp";
    public static final String ReportCreateRole = "ReportCreateRole";

    public static final String ReportRecharge = "ReportRecharge";

    public String accountRecord;

    /**
     * Sends a level-up report through NPCSdkManager with fixed literal values; act and args are
     * not read.
     */
    private void ReportLevelUp(final String act, final Object[] args) {
        NPCSdkManager.getInstance().reportLevelUp(activity,"testpk00001","testrolename00001","2091","testzhanghao0001","11","2");
    }


    private void ReportCreateRole(final String act, final Object[] args) {
        NPCSdkManager.getInstance().reportCreateRole(activity,"testpk00001","testrolename00001","2091","testzhanghao0001");
    }


    private void ReportRecharge(final String act, final Object[] args) {
        NPCSdkManager.getInstance().reportRecharge(activity,"testpk00001","testrolename00001","2091","testzhanghao0001","2","11","60","30","102","1","6.0");
    }

    /**
     * Keeps agent and channel in fields, records them with the fixed flags in the config, and
     * returns the flattened array, which starts with "InitializeConfig" and is followed by one
     * name, type, value triple per entry.
     */
    @Override
    public String[] getGlobalVarStr(PackInitializeConfig initializeConfig, String agent, String channel) {
        this.agent = agent;
        this.channel = channel;

        initializeConfig.setAgent(agent);
        initializeConfig.setChannel(channel);
        initializeConfig.useOfficialSDK(true);
        initializeConfig.AppWillCheckExit(true);
        initializeConfig.AppNeedPayOrder(false);
        initializeConfig.AppNeedVerify(false);

        return initializeConfig.toArray();
    }


    /**
     * Registers the three listeners with the manager before calling initialize, so login, logout
     * and pay events are routed to this class.
     */
    @Override
    public void Initialize(boolean isDebugMode, boolean isDisplayPayDialog, NPCInitSDKListener initSDKListener) {
          NPCSdkManager.getInstance().addLoginListener(loginListener);
          NPCSdkManager.getInstance().addLogoutListener(logoutListener);
          NPCSdkManager.getInstance().addPayListener(payListener);
          NPCSdkManager.getInstance().initialize(activity, new Callback() {
              @Override
              public void operate(String actionEvent, Object[] objects) {
                  // The callback ignores its event and arguments; any call is reported as a
                  // finished init with code 0 and a null message.
                  if(initSDKListener != null){
                      initSDKListener.onInitFinish(0,null);
                  }
              }
          });
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Calls super first, then forwards the same request, result and data to the manager so its
        // own activities receive their results.
        super.onActivityResult(requestCode, resultCode,data);
        Log.i("SdkInvoker", "requestCode:"+requestCode+" resultCode:"+resultCode);
        //使SDK activity回调
        NPCSdkManager.getInstance().onActivityResult(requestCode,resultCode,data);
    }



    /**
     * Empty; login is started through the NPCLogin and Login actions of doAction_cover.
     */
    @Override
    public void login() {
    }

    @Override
    public void exit(NPCExitListener exitListener) {
        NPCSdkManager.getInstance().exit(activity);
    }

    /**
     * payResultListener is not used here; the pay outcome reaches platform_2 through
     * payListener.PayEnd.
     */
    @Override
    public void pay(NPCPayInfo payInfo, NPCPayResultListener payResultListener) {
        NPCSdkManager.getInstance().startPay(activity, payInfo);
    }


    @Override
    public void submitGameInfo(int type, NPCRoleInfo userGameRole) {
    }

    /**
     * Returns true when the event is handled here and false otherwise. actionEvent must be
     * non-null, since equals is called on it.
     */
    @Override
    public boolean doAction_cover(String actionEvent, Object[] objects) {
        Log.i("SdkInvoker", "agent impl doAction:" + actionEvent);
        // GetUpdateDir and NPCLogin match case-sensitively; the branches below use
        // equalsIgnoreCase, so "login" and "LOGIN" also start a login.
        if (actionEvent.equals(GetUpdateDir)) {
            GetUpdateDir(actionEvent, objects);
            return true;
        }
        else if(actionEvent.equals(NPCLOGIN)){
            NPCLogin(actionEvent, objects);
            return true;

        }else if(actionEvent.equalsIgnoreCase(Login)){
            NPCLogin(actionEvent, objects);
            return true;

        }else if (actionEvent.equalsIgnoreCase(ShowUrlView)){
            ShowUrlView(actionEvent, objects);
            return true;


        }else if (actionEvent.equalsIgnoreCase(UserCenter)){
            openUserCenter(actionEvent, objects);
            return true;


        }else  if (actionEvent.equalsIgnoreCase(CreateRole)){
            CreateRole(actionEvent, objects);
            return true;
        }
        else  if (actionEvent.equalsIgnoreCase(PaySuccess)){
            PaySuccess(actionEvent, objects);
            return true;
        }

        // Unmatched events, including the Report* names, fall through to false.
        return false;
    }



    /**
     * Empty; all handled actions go through doAction_cover.
     */
    @Override
    public void doAction(String actionEvent, Object[] objects) {


    }

    /**
     * objects must be non-null, and objects[0] must be the URL string, or the cast and index throw
     * before anything is posted.
     */
    private void ShowUrlView(String actionEvent, Object[] objects) {
        final String url = (String)objects[0];
        WebDialog.setDimensions0(objects);
        // The dialog is built inside a Runnable posted to the main looper, because Android views
        // must be created on the UI thread.
        Handler mainHandler = new Handler(activity.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Log.i("SdkInvoker",url);
                WebDialog dialog = new WebDialog(activity,url);
                dialog.show();
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Runs synchronously: doing, then result, then success. The result holds one path.
     */
    public void GetUpdateDir(String event, Object[] args)  {
        platform_2.setStateDoing();
        // Looks up the "app_name_en" string resource. If it is missing, getIdentifier returns 0
        // and getString throws.
        final String name = activity.getString(activity.getResources().getIdentifier("app_name_en", "string", activity.getPackageName()));
        System.err.println("name : " + name);
        // For example, a base path of "/data/x" and a name of "Game" give "/data/x/Game/update".
        String updatePath = Platform.getFilePath() + "/"+ name + "/update";
        // The result is stored before success is set, so a reader that sees success also finds the
        // path.
        platform_2.setStateResult(new String[] {updatePath});
        platform_2.setStateSuccess();
        return;
    }

    /**
     * A successful logout restarts the game through platform_2. Errors are ignored, so the state
     * is left unchanged.
     */
    OnLogoutListener logoutListener = new OnLogoutListener() {
        @Override
        public void logoutSuccess(int i, String s, String s1) {
            LogUtil.info("SdkInvoker", "游戏登出");
            platform_2.restartGame();
        }

        @Override
        public void logoutError(int i, String s, String s1) {

        }
    };



    //支付监听
    OnPayListener payListener = new OnPayListener() {
        @Override
        public void PayEnd(PaycallBack paycallBack) {
            // Marks success on any pay end; the contents of paycallBack are not inspected.
            platform_2.setStateSuccess();
        }
    };


    OnLoginListener loginListener = new OnLoginListener() {

        @Override
        public void loginSuccess(LogincallBack c) {
            //handle login
            accountName = c.getUserId();
            // The result is set before setStateSuccess, so the game reads the login arguments once
            // it sees success. accountName keeps the user id.
            platform_2.result = c.getArgsArr();
            LogUtil.info("SdkInvoker", "登录返回:" + Arrays.toString(c.getArgsArr()));
            platform_2.setStateSuccess();
        }

        @Override
        public void onLoginSuccessSocket(NPCUser c,Object obj){
            // This alternative success path returns every parameter of the user object as the
            // result.
            platform_2.result = c.getAllParams();//返回多个参数
            platform_2.setStateSuccess();
        }

        @Override
        public void loginError(LoginErrorMsg msg) {
            // Any login error sets platform_2 to failed and leaves result untouched.
            platform_2.setStateFail();
        }

    };

    /**
     * Set by loginListener after a successful login; null until then.
     */
    String accountName = null;
    boolean enableTouTiao = false;
    String agent = "";
    String channel = "";
    /**
     * Clears the previous role arguments and marks the state as doing. It then passes objects to
     * the manager's login inside a CAParam; completion is reported asynchronously by
     * loginListener.
     */
    public void NPCLogin(String actionEvent, Object[] objects) {
        createRoleArgs=null;
        platform_2.setStateDoing();
        CAParam params = new CAParam();
        params.initParams(objects);
        NPCSdkManager.getInstance().login(activity,params);
    }

    /** 上次创建角色所传的参与 */
    public Object [] createRoleArgs = null;
    /**
     * Sets doing and works on another thread. objects[0] is the URL and objects[1] the title, and
     * either is null when the array is null or too short.
     */
    public void openUserCenter(final String actionEvent, final Object[] objects) {
        if(objects != null){
            LogUtil.info("SdkInvoker", Arrays.toString(objects) + "");
        }
        platform_2.setStateDoing();
        runInThread(new Runnable() {

            @Override
            public void run() {
                String url = null,title = null;
                if (objects != null && objects.length > 0) {
                    url = (String)(objects[0]);
                }
                if (objects != null && objects.length > 1) {
                    title = (String)objects[1];
                }
                LogUtil.info("SdkInvoker", "url:" + url + "  title:" + title);
                NPCSdkManager.getInstance().openUserCenter(url, title, new Callback() {

                    @Override
                    public void operate(String s, Object[] o) {
                        // Success is set only when the manager calls back, so the state stays
                        // doing until then.
                        platform_2.setStateSuccess();
                    }
                });
            }
        });
    }

    /**
     * Stores the same array, not a copy; the next NPCLogin resets it to null.
     */
    public void CreateRole(String actionEvent,Object[] objects){
        createRoleArgs = objects;
    }
    public void PaySuccess(String actionEvent,Object[] objects){
    }


    public void doOffcialPay(String actionEvent, Object[] objects) {
    }

    String payToken = null;

    /**
     * Calls super and then logs; onPause below does the same.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("SdkInvoker", "onResume game");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("SdkInvoker", "onPause game");
    }

}
