/*
 * Connects a game engine to a channel SDK, plugins, socket messaging, crash reporting, voice chat
 * and device services, all driven by action names. The constructor works out the game type and
 * agent/channel pair, picks the SdkInterface implementation, wires listeners and plugins, and
 * sends the initial global variables to the engine through Actionable.putAction. After that the
 * engine calls doAction(name, args). That call first offers the action to the sdk, then runs the
 * matching handler here, then passes the action to PluginManager. Handlers report through the
 * shared result_state and result fields, which the engine polls with getState and getResult.
 * Asynchronous handlers set Doing first and set the final state later from callbacks or
 * main-thread runnables.
 */
package platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.joyplay.fzsy.lib.R;
import com.zenravio.agent.NpcMsgHandler;
import com.zenravio.sdk.caui.Callback;
import com.zenravio.sdk.caui.DataTracking;
import com.zenravio.sdk.caui.FileRecord;
import com.zenravio.sdk.caui.Http_CA;
import com.zenravio.sdk.domain.PaycallBack;
import com.zenravio.sdk.listener.OnPayListener;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.qrcode.QrCodeTools;
import com.zenravio.sdk.receiver.NetBroadcastReceiver;
import com.zenravio.sdk.ui.AccountBindActivity;
import com.zenravio.sdk.ui.ModPwdActivity;
import com.zenravio.sdk.ui.RealNameAuthActivity;
import com.zenravio.sdk.view.FinishDialog;
import com.sdk.NPC_impl;
import com.sdk.PackInitializeConfig;
import com.sdk.base.interfaces.NPCAntiAddictionQueryListerner;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.NPCUserListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.interfaces.SimpleSdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;
import com.sdk.base.model.NPCUser;
import com.sdk.base.util.ContactUtil;
import com.sdk.plugin.PluginManager;
import com.tendcloud.tenddata.TCAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import npc.sdk.crasher.CrashReporterApi;
import npc.sdk.crasher.GlobalValue;
import npc.sdk.crasher.LogUtil;
import npc.sdk.crasher.conf.NetConfig;

import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.record.KVRecord;
import panda0.natalia.crasher.android.record.KeyValueDB;
import panda0.natalia.crasher.android.util.HardwareState;
import panda0.natalia.crasher.android.util.ReqTask;
import panda0.natalia.filerecord.FileRecordHelper;

import platform.common.DeviceState;
import platform.common.DeviceWhiteList;
import platform.common.MemorySpaceCheck;
import platform.gme.GME_Audio;
import platform.gme.GME_Real_time;
import platform.network.GlobalConfig;
import platform.network.MessageCallback;
import platform.network.MessageManager;
import platform.util.UrlShowActivity;

public class Platform {
	/**
	 * The string values are what the engine sends to doAction, and the switch there matches on
	 * these values. A few constant names differ from their values: ShowUrlView matches
	 * "ShowMiniWeb", and UpdateDirectory is used as the folder name "update" in
	 * copyAssetsToUpdate.
	 */
	public static final String NPCLOGIN = "NPCLogin", EnableThirdSdk = "EnableThirdSdk", EnableDataTrack = "EnableDataTrack",
			Initialize = "Initialize", GetServerPageList = "GetServerPageList", GetServerList = "GetServerList",
			Toolbar = "Toolbar", InitializeSocket = "InitializeSocket", ServerList = "ServerList",
			ServerPageList = "ServerPageList", Login = "Login", Logout = "Logout", Register = "Register",
			SetLoginConfig = "SetLoginConfig", Pay = "Pay", Exit = "Exit", BBS = "BBS",
			CreateRole = "CreateRole", ShowUrlView = "ShowMiniWeb", Destroy = "Destroy", MachineState = "MachineState",
			ListenCrash = "ListenCrash", Start = "Start", Pause = "Pause", Resume = "Resume", Stop = "Stop",
			Intent = "Intent", Result = "Result", Level_up = "Level_up", DataTracking_2 = "DataTracking",
			saveDB = "saveDB", selectDB = "selectDB", submitGameInfo = "submitGameInfo", getUnVerifiedOrder = "getUnVerifiedOrder",
			VerifiedOrder = "VerifiedOrder", EnablePay = "EnablePay", SetClipboardTxt = "SetClipboardTxt", GeneratePreOrder = "GeneratePreOrder",
			GetClipboardTxt = "GetClipboardTxt", ReadFileRecord = "ReadFileRecord", CreateRole2 = "CreateRole2", GetQrCode = "GetQrCode",
			savePayMessage = "savePayMessage", readPayMesssage = "readPayMesssage", deletePayMessage = "deletePayMessage",
			DoOffcialPay = "DoOffcialPay", DeviceInfo = "DeviceInfo", FreeDisk = "FreeDisk", restartScoket = "restartScoket",
			Contacts = "Contacts", ExtractPlugin = "ExtractPlugin", pay_official = "pay_official", submit = "submit",
			GenerateThirdOrder = "GenerateThirdOrder", AccountBind = "AccountBind", SdkModPwd = "SdkModPwd",
			InitNpcImpl = "InitNpcImpl", CreateQrCode = "CreateQrCode", Activity_Count = "Activity_Count",
			RealNameAnth = "RealNameAnth", GetCurUserToken = "GetCurUserToken", GetCurUser = "GetCurUser",
			GetCurUserExtra = "GetCurUserExtra", HttpRequest = "HttpRequest", TryDead = "TryDead",
			UpdateDirectory = "update", paseXml = "paseXml",
			GME_init = "GME_init", GME_audio_start_record = "GME_audio_start_record", GME_audio_stop_record = "GME_audio_stop_record",
			GME_audio_cancel_record = "GME_audio_cancel_record", GME_audio_upload = "GME_audio_upload",
			GME_audio_downlaod = "GME_audio_downlaod", GME_audio_play = "GME_audio_play", GME_audio_text = "GME_audio_text",
			GME_audio_length = "GME_audio_length", GME_audio_stop_play = "GME_audio_stop_play",
			GME_get_speaklevel = "GME_get_speaklevel", GME_Real_time_enableRoom = "GME_Real_time_enableRoom",
			GME_Real_time_exitRoom = "GME_Real_time_exitRoom", GME_Real_time_openMic = "GME_Real_time_openMic",
			GME_Real_time_disMic = "GME_Real_time_disMic", GME_Real_time_openSpeaker = "GME_Real_time_openSpeaker",
			GME_Real_time_disSpeaker = "GME_Real_time_disSpeaker", GME_Real_time_getMicState = "GME_Real_time_getMicState",
			GME_Real_time_getSpeakerState = "GME_Real_time_getSpeakerState",
			GME_setVoiceType = "GME_setVoiceType", GME_Get_userState = "GME_Get_userState";
	/**
	 * Holds the most recently constructed instance, because both constructors assign it.
	 * getFilePath reads it statically, so that method throws before any Platform has been built.
	 */
	public static Platform _this;
	/**
	 * This is a single polling slot shared by every action. Starting a second action before the
	 * engine has read the first one's state overwrites it.
	 */
	int result_state = State_Success;
	/**
	 * Failure paths do not clear this array. A Fail state can therefore sit beside the data left
	 * by an earlier successful action.
	 */
	public Object[] result;
	/**
	 * Set to true on the main thread just before sdk.logout() runs. Nothing in this class sets it
	 * back to false.
	 */
	boolean isLogout = false;
	NetBroadcastReceiver netBroadcastReceiver;
	/**
	 * Loaded by reflection in the constructor only when SdkInterface.checkSdkConfig returns false.
	 */
	String agentClass = "com.sdk.agent.Agent_impl";
	boolean isPaydebug = false;
	boolean ispay = false;
	static String TAG = "SdkInvoker";
	/**
	 * The constructor fills sdkAccDir and sdkAccFile only for the "weapon", "chenyuan", "ddz" and
	 * "nwsh5" packages. selectDB, saveDB and deleteDB pass them to FileRecord.loadRecord, and for
	 * any other package they stay null.
	 */
	String sdkAccDir = null;
	String sdkAccFile = null;
	String thirdAccFile = null;
	/**
	 * ExtractPlugin overwrites both versions: initConfigVersion from plugin.txt and
	 * clientConfigVersion from the engine's argument. copyAssetsToUpdate recopies existing files
	 * when client is below init. For example, 459 against 460 gives recopy = true.
	 */
	public static int initConfigVersion = 460;
	public static int clientConfigVersion = 459;

	boolean isCreateRole = false;

	/**
	 * The default handler only logs. Callers replace this public field to receive handle(state,
	 * value) notifications from Initialize, Pay and GeneratePreOrder.
	 */
	public NpcMsgHandler npcMsgHandler = new NpcMsgHandler() {
		@Override
		public void handle(int code, Object value) {
			Log.i(Platform.TAG, "empty handle");
		}
	};
	/**
	 * Names of the methods the chosen sdk class implements. getUnVerifiedOrder and VerifiedOrder
	 * return at once when the sdk has a method of the same name. The debug constructor leaves this
	 * null.
	 */
	Set<String> method_implements = null;
	/**
	 * The first ListenCrash call initialises the crash reporter. Later calls only update its host,
	 * appkey, channel and debug flag.
	 */
	boolean init_crash_ = false;
	/**
	 * Replaced by args[2] in InitializeSocket and restartScoket.
	 */
	public String Appid = "1";
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so the constructor must
	 * run on a thread that has one. The navigation-bar loop runs on that thread.
	 */
	Handler handler = new Handler();
	// 定时检查并隐藏导航栏
	public Runnable checkNavigationBar = new Runnable() {
		@Override
		public void run() {
			// Reposts itself before hiding the bar, so the two-second loop keeps going until
			// Destroy removes this callback.
			handler.postDelayed(checkNavigationBar, 2000L);
			hideNavigationBar(activity);
		}
	};
	MessageManager messageManager;

	public Platform(Activity activity, Actionable actionable) {
		this.activity = activity;
		this.actionable = actionable;
		GlobalConfig.init();// 初始化全局变量
		_this = this;
		npcRoleInfo = new NPCRoleInfo();

		// Setup order matters: the package type and asset agent come first, then the sdk choice,
		// then listeners, plugins and global config, and the crash listener last.
		Log.i(TAG, "实例化Platform");

		try {
			// 识别游戏
			String packageDetail = getString(activity, "package_app", "string");
			// Each comparison is independent and trims the resource value. An unknown value leaves
			// GAME_TYPE at its static default, GAME_80S. Because GAME_TYPE is static, the value
			// carries over to later instances. "nwsh5" sets the account files but not the game
			// type. A missing "package_app" resource throws here, and the catch keeps all the
			// defaults.
			Log.d(TAG, packageDetail);
			// 超能游戏
			if (packageDetail.trim().equals("s80")) {
				GAME_TYPE = GAME_80S;
				Log.d(TAG, "超能继承者");
			}
			if (packageDetail.trim().equals("sankuo")) {
				GAME_TYPE = GAME_longwen;
				Log.d(TAG, "龙纹三国");
			}
			// 兵器少女
			if (packageDetail.trim().equals("weapon")) {
				GAME_TYPE = GAME_gril;
				sdkAccDir = "weapdata";
				sdkAccFile = "weapon.bin";
				Log.d(TAG, "兵器少女");
			}
			// 尘缘
			if (packageDetail.trim().equals("chenyuan")) {
				GAME_TYPE = GAME_chenyuan;
				sdkAccDir = "cydata";
				sdkAccFile = "cy.bin";
				Log.d(TAG, "尘缘");
			}
			// 斗地主
			if (packageDetail.trim().equals("ddz")) {
				GAME_TYPE = GAME_ddz;
				sdkAccDir = "lordata";
				sdkAccFile = "data.bin";
				thirdAccFile = "thirddata.bin";
				Log.d(TAG, "斗地主");
			}

			if (packageDetail.trim().equals("nwsh5")) {
				sdkAccDir = "lordata";
				sdkAccFile = "data.bin";
				thirdAccFile = "thirddata.bin";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The "agent" asset holds "agent,channel". For example, "101,3" gives agent "101" and
		// channel "3". If the file is absent the defaults "20" and "2" stay. If it has no comma,
		// agent is already replaced before apc[1] throws, so channel keeps its default.
		try {
			AssetManager am = activity.getAssets();
			InputStream is = am.open("agent");

			byte[] b = new byte[is.available()];
			is.read(b);
			is.close();

			Log.i(TAG, "agent:" + new String(b).trim());
			String[] apc = new String(b).trim().split(",");
			// 读取渠道号
			agent = apc[0];
			channel = apc[1];
		} catch (Exception e) {
			Log.d(TAG, "agent文件不存在");
		}

		// These keep the asset values, because the next block may overwrite agent and channel.
		natvieAgent = agent;
		natvieChannel = channel;

		Log.i(TAG, "开始获取渠道实现类");

		handler.postDelayed(checkNavigationBar, 2000);
		// When checkSdkConfig returns true, agent becomes "500" and channel becomes the native
		// agent plus 10000; for example, "101" gives "10101". pay_official later returns early for
		// any agent of 500 or more. If anything here throws, sdk stays null and the unguarded
		// sdk.onCreate() below throws out of the constructor.
		try {
			// 渠道实现类
			if (SdkInterface.checkSdkConfig(activity, agent, channel)) {
				agent = "500";
				channel = "" + (Integer.parseInt(natvieAgent) + 10000);
				sdk = new NPC_impl();
			} else {
				sdk = (SdkInterface) Class.forName(agentClass).newInstance();
			}
			sdk.appAttachBaseContext(activity);
			sdk.appOnCreate(this);
		} catch (Exception e) {
			Log.e(TAG, "错误:" + e.getMessage());
		}
		// 全局变量
		GlobalConfig.natvieAgent = natvieAgent;
		// GlobalConfig receives the values after any override, so the effective pair and the
		// native pair can differ.
		GlobalConfig.natvieChannel = natvieChannel;
		GlobalConfig.agent = agent;
		GlobalConfig.channel = channel;

		// TCAgent is given the effective agent as its channel identifier.
		TCAgent.LOG_ON = false;
		TCAgent.init(activity, "YOUR_TALKINGDATA_APP_ID", agent);
		TCAgent.setReportUncaughtExceptions(true);
		// 初始化sdk
		NPCSdkManager.getInstance().onCreate(activity);
		// NPCSdkManager.onCreate runs before the channel sdk's own onCreate.
		sdk.onCreate();

		// socket通信
		messageManager = MessageManager.getInstance(activity);
		// 初始化sdk用户监听接口(此监听接口只每次初始化之后只初始化一次)
		sdk.setUserListener(userListener);
		// 初始化插件系统
		PluginManager.getInstance().initPlugins(getString("sdk_plugin", "string"));
		// 执行插件实现类的oncreate方法
		PluginManager.getInstance().onCreate(activity);

		// 获得渠道实现的方法集合
		method_implements = CommonTool.getNamesOfMethodImplementedBy(sdk.getClass());
		// Global variables go to the engine as one array. It starts with the fixed IsLowDev and
		// ProductionTime entries, then anything the sdk adds through getGlobalVarStr.
		// ExtractPlugin is added only for GAME_longwen.
		PackInitializeConfig config = new PackInitializeConfig();
		if (GAME_TYPE == GAME_longwen) {
			Log.d(TAG, "config.setExtractPlugin()");
			config.setExtractPlugin();
		}

		String rs = DeviceState.getPhoneProductionTime();
		config.addGlobalVar("IsLowDev", "Boolean", "" + DeviceWhiteList.initDeviceList(activity));
		config.addGlobalVar("ProductionTime", "String", "" + rs);
		// 全局变量
		if (sdk instanceof SimpleSdkInterface) {
			((SimpleSdkInterface) sdk).setGlobalConfig(config.setAgent(agent).setChannel(channel));
		}

		// A SimpleSdkInterface has already received this same config, with agent and channel set,
		// before the sdk's extra variables are appended.
		config.addArgsFromArray(sdk.getGlobalVarStr(new PackInitializeConfig(), agent, channel));
		Log.i(TAG, "初始化全局变量:" + Arrays.toString(config.toArray()));
		actionable.putAction(config.toArray());

		// This runs before the crash arguments read deviceInfo. A key absent from the map passes
		// through as null.
		new DeviceState().initState(activity);
		registerNetReceiver();
		// 日志相关
		String host = CAConstants.URL_listenCrash;
		// ListenCrash reads args[3] with Boolean.parseBoolean, but here that slot holds the device
		// id. The debug flag is therefore true only if the id is the text "true" in any case; a
		// null id gives false.
		Object[] log_start_args = { CAConstants.URL_Realname_gameId, agent + "-" + channel, host,
				deviceInfo.get("devid") };
		// Going through doAction lets the sdk and plugins see this ListenCrash call as well.
		doAction(ListenCrash, log_start_args);
	}

	public static int getFullScrrenState() {
		// The mask is the bitwise OR of the four View system-UI flags plus 4096. hideNavigationBar
		// compares the current visibility against this exact value.
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | 4096;
		return flags;
	}

	public static void hideNavigationBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= 19) {
			// On API levels below 19 nothing happens. Otherwise any visibility value not exactly
			// equal to the mask, including one with extra bits, causes the mask to be re-applied.
			int state = activity.getWindow().getDecorView().getSystemUiVisibility();
			// 获取全屏状态
			int flags = getFullScrrenState();
			// 当前不是全屏状态否则进行设置
			if (state != flags) {
				com.zenravio.sdk.utils.LogUtil.info("SdkInvode", "getstate:" + state + ",flags:" + flags);
				activity.getWindow().getDecorView().setSystemUiVisibility(flags);
			}
		}
	}

	public static String getFilePath() {
		// The branch depends on the app's targetSdkVersion, not the device's API level. Targets of
		// M or higher use the app-specific external files directory; lower targets use the shared
		// external storage root.
		if (_this.activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {// android6.0以上
			return _this.activity.getExternalFilesDir(null).getPath();
		}
		return Environment.getExternalStorageDirectory().getPath();
	}

	public String getUid() {
		return uid;
	}

	public NPCRoleInfo getNpcRoleInfo() {
		return npcRoleInfo;
	}

	public SdkInterface getSdk() {
		return sdk;
	}

	// uid
	String uid = null;
	/**
	 * Set in Initialize before the sdk's asynchronous init finishes, so a second Initialize call
	 * during that window takes the reInitialize path.
	 */
	public boolean initialized = false;

	SdkInterface sdk;
	public Object[] curArgs;
	public String agent = "20";
	public String channel = "2";
	public String natvieAgent, natvieChannel;

	public static final int GAME_80S = 1, GAME_longwen = 2, GAME_gril = 3, GAME_chenyuan = 4, GAME_ddz = 5;
	/**
	 * Static and shared by all instances. selectDB and saveDB read it when their runnable
	 * executes, not when they are called.
	 */
	public static int GAME_TYPE = GAME_80S;

	/**
	 * The debug instance skips all setup: sdk, messageManager and method_implements stay null, the
	 * navigation loop never starts, and agent and channel keep their defaults.
	 */
	private Platform(int type, Activity context, Actionable actionable) {
		this.activity = context;
		this.actionable = actionable;
		_this = this;
		npcRoleInfo = new NPCRoleInfo();
	}

	/**
	 * 调试模式
	 */
	public static Platform createPlatformForDebug(Activity context, Actionable actionable) {
		return new Platform(0, context, actionable);
	}

	/**
	 * 获取指定参数，参数放入args中
	 */
	public String getGameInfo( String ...args) {
		// Reads the "key" asset as JSON and walks it: every argument but the last selects a nested
		// object, and the last selects a string. For args ("a", "b") the result is obj.a.b. A
		// missing file, bad JSON or an absent key returns "". With no arguments the loop is
		// skipped and "" is returned. A value of the wrong type throws ClassCastException, which
		// is not caught here.
		String jsonStr = "";
		String Key =  "";
		AssetManager am = activity.getAssets();
		try {
			InputStream is = am.open("key");
			byte[] b = new byte[is.available()];
			is.read(b);
			is.close();
			jsonStr = new String(b);
			JSONObject obj = new JSONObject(jsonStr);
			for(int i=0;i<args.length;i++) {
				if(i != (args.length-1)) {
					obj = (JSONObject) obj.get(args[i]);
				}else {
					Key = (String) obj.get(args[i]);
				}
			}
			Log.d("KEY",Key);
		} catch (IOException e) {
			Log.d(TAG,"key文件不存在,需设置gamename，默认为超能");
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Key;
	}

	/**
	 * curArgs keeps the latest arguments for any reader. Every exception raised synchronously by a
	 * handler, such as a bad cast on args, is logged here and never reaches the caller.
	 * result_state may then stay at Doing or at an earlier value. Names absent from the switch
	 * still reach PluginManager.
	 */
	public void doAction(String name, Object[] args) {
		try {
			curArgs = args;
			Log.i(TAG, "doAction111111111111111111111111111 " + name);
			Log.i(TAG, "args " + (args == null));
			if (args != null)
				Log.i(TAG, "args:" + Arrays.toString(args));

			// The sdk sees every action first, whether or not it is handled below.
			sdk.doAction(name, args);// 渠道的procession

			// When the sdk claims the action, both the built-in handler and the plugin dispatch
			// are skipped.
			if (sdk.doAction_cover(name, args)) {
				return;
			}
			switch (name) {

			case InitNpcImpl:
				InitNpcImpl(name, args);
				break;
			case Initialize:
				Initialize(name, args);
				break;
			// NPCLOGIN and Login share a handler, and so do submit and submitGameInfo.
			case NPCLOGIN:
			case Login:
				Login(name, args);
				break;
			case SetLoginConfig:
				SetLoginConfig(name, args);
				break;
			case Logout:
				Logout(name, args);
				break;
			case Pay:
				Pay(name, args);
				break;
			case Exit:
				Exit(name, args);
				break;
			case EnableThirdSdk:
				EnableThirdSdk(name, args);
				break;
			case EnableDataTrack:
				EnableDataTrack(name, args);
				break;
			case GetServerPageList:
				GetServerPageList(name, args);
				break;
			case GetServerList:
				GetServerList(name, args);
				break;
			case InitializeSocket:
				InitializeSocket(name, args);
				break;
			case restartScoket:
				restartScoket(name, args);
				break;
			case ServerList:
				ServerList(name, args);
				break;
			case ServerPageList:
				ServerPageList(name, args);
				break;
			case ListenCrash:
				ListenCrash(name, args);
				break;
			case MachineState:
				MachineState(name, args);
				break;
			case ShowUrlView:
				ShowUrlView(name, args);
				break;
			case selectDB:
				selectDB(name, args);
				break;
			case saveDB:
				saveDB(name, args);
				break;
			case submit:
			case submitGameInfo:
				submitGameInfo(name, args);
				break;
			case getUnVerifiedOrder:
				getUnVerifiedOrder(name, args);
				break;
			case VerifiedOrder:
				VerifiedOrder(name, args);
				break;
			case EnablePay:
				EnablePay(name, args);
				break;
			case SetClipboardTxt:
				SetClipboardTxt(name, args);
				break;
			case GetClipboardTxt:
				GetClipboardTxt(name, args);
				break;
			case CreateRole:
				CreateRole(name, args);
				break;
			case CreateRole2:
				CreateRole2(name, args);
				break;
			case Register:
				Register(name, args);
				break;
			case Level_up:
				Level_up(name, args);
				break;
			case Start:
				Start(name, args);
				break;
			case Pause:
				Pause(name, args);
				break;
			case Resume:
				Resume(name, args);
				break;
			case Stop:
				Stop(name, args);
				break;
			case Destroy:
				Destroy(name, args);
				break;
			case Intent:
				Intent(name, args);
				break;
			case Result:
				Result(name, args);
				break;
			case savePayMessage:
				savePayMessage(name, args);
				break;
			case readPayMesssage:
				readPayMesssage(name, args);
				break;
			case deletePayMessage:
				deletePayMessage(name, args);
				break;
			case DoOffcialPay:
				DoOffcialPay(name, args);
				break;
			case DeviceInfo:
				DeviceInfo(name, args);
				break;
			case FreeDisk:
				FreeDisk(name, args);
				break;
			case Contacts:
				Contacts(name, args);
				break;
			case ExtractPlugin:
				ExtractPlugin(name, args);
				break;
			case pay_official:
				pay_official(name, args);
				break;
			case GeneratePreOrder:
				GeneratePreOrder(name, args);
				break;
			case GenerateThirdOrder:
				GenerateThirdOrder(name, args);
				break;
			case AccountBind:
				AccountBind(name, args);
				break;
			case SdkModPwd:
				SdkModPwd(name, args);
				break;
			case RealNameAnth:
				RealNameAnth(name, args);
				break;
			case GetQrCode:
				GetQrCode(name, args);
				break;
			case CreateQrCode:
				CreateQrCode(name, args);
				break;
			case DataTracking_2:
				DataTracking(name, args);
				break;
			case GetCurUserToken:
				GetCurUserToken(name, args);
				break;
			case GetCurUser:
				GetCurUser(name, args);
				break;
			case GetCurUserExtra:
				GetCurUserExtra(name, args);
				break;
			case GME_init:
				GME_init(name, args);
				break;
			case GME_audio_start_record:
				GME_audio_start_record(name, args);
				break;
			case GME_audio_stop_record:
				GME_audio_stop_record(name, args);
				break;
			case GME_audio_cancel_record:
				GME_audio_cancel_record(name, args);
				break;
			case GME_audio_upload:
				GME_audio_upload(name, args);
				break;
			case GME_audio_downlaod:
				GME_audio_downlaod(name, args);
				break;
			case GME_audio_play:
				GME_audio_play(name, args);
				break;
			case GME_audio_text:
				GME_audio_text(name, args);
				break;
			case GME_audio_length:
				GME_audio_length(name, args);
				break;
			case GME_audio_stop_play:
				GME_audio_stop_play(name, args);
				break;
			case GME_get_speaklevel:
				GME_get_speaklevel(name, args);
				break;
			case GME_Real_time_enableRoom:
				GME_Real_time_enableRoom(name, args);
				break;
			case GME_Real_time_exitRoom:
				GME_Real_time_exitRoom(name, args);
				break;
			case GME_Real_time_openMic:
				GME_Real_time_openMic(name, args);
				break;
			case GME_Real_time_disMic:
				GME_Real_time_disMic(name, args);
				break;
			case GME_Real_time_openSpeaker:
				GME_Real_time_openSpeaker(name, args);
				break;
			case GME_Real_time_disSpeaker:
				GME_Real_time_disSpeaker(name, args);
				break;
			case GME_Real_time_getMicState:
				GME_Real_time_getMicState(name, args);
				break;
			case GME_Real_time_getSpeakerState:
				GME_Real_time_getSpeakerState(name, args);
				break;
			case GME_setVoiceType:
				GME_setVoiceType(name, args);
				break;
			case GME_Get_userState:
				GME_Get_userState(name, args);
				break;
			case paseXml:
				paseXml(name, args);
				break;
			}
			// plugins 处理doAction
			PluginManager.getInstance().doAction(name, args);
		} catch (Exception e) {
			Log.i(TAG, "error:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Runs synchronously. A null from Http_CA.paseXml2 means Fail; anything else becomes the
	 * single result entry.
	 */
	private void paseXml(String name, Object[] args) {
		setStateDoing();
		String head = (String) args[0];
		String src = Http_CA.paseXml2(head);
		if(src == null) {
			setStateFail();
		}else {
			result = new Object[] { src };
			setStateSuccess();
		}
	}

	/**
	 * Waits for message id 3000 with the engine's args. Unlike GenerateThirdOrder, every outcome
	 * (success with the reply string, timeout, or failure) is also pushed to npcMsgHandler.
	 */
	public void GeneratePreOrder(String name, Object[] args) {
		setStateDoing();

		// NO_ANSWER becomes State_Timeout; any other non-OK state becomes Fail.
		messageManager.waitMessage(3000, args, new MessageCallback() {
			@Override
			public void operate(int did, int state, Object value) {
				if (state == MessageManager.OK) {
					result = new Object[] { (String) value };
					setStateSuccess();
					npcMsgHandler.handle(Platform.State_Success, result);
				} else if (state == MessageManager.NO_ANSWER) {
					result_state = Platform.State_Timeout;
					npcMsgHandler.handle(Platform.State_Timeout, null);
				} else {
					setStateFail();
					npcMsgHandler.handle(Platform.State_Fail, null);
				}

			}
		});
	}

	/**
	 * The whole args array travels to the activity as one Serializable extra named "params".
	 */
	public void RealNameAnth(String name, final Object[] args) {
		runInThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(activity, RealNameAuthActivity.class);
				intent.putExtra("params", (Serializable) args);
				activity.startActivity(intent);
			}
		});

	}

	public void SdkModPwd(String name, final Object[] args) {
		// With no logged-in user this returns silently and changes no state.
		final Object[] loginData = NPCSdkManager.getInstance().loginedUserData.user;
		if (loginData == null)
			return;
		Log.i(TAG, "SdkModPwd....");
		/**
		 * 判断当前登录账号是否为用户名+密码登录，否则提示只有用户名+密码登录能修改密码
		 */
		if (!"normal".equalsIgnoreCase((String) loginData[3])) {
			// loginData[3] holds the login type. Any value other than "normal", compared without
			// case, gets a toast on the main thread and no password screen.
			runInThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(activity, "只有密码登录账号才支持修改密码", Toast.LENGTH_SHORT).show();
				}
			});
			Log.i(TAG, "当前账号类型不能修改密码");
			return;
		}
		runInThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(activity, ModPwdActivity.class);
				intent.putExtra("params", (Serializable) args);
				activity.startActivity(intent);
			}

		});
	}

	public void AccountBind(String name, final Object[] args) {
		runInThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(activity, AccountBindActivity.class);
				intent.putExtra("params", (Serializable) args);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Changes no state. The QR bitmap is built from args[0] and shown in a dialog using the
	 * dialog_qrcode_view layout.
	 */
	public void CreateQrCode(final String callback, final Object[] args) {
		Log.d(TAG, "CreateQrCode: " + (String) args[0]);
		runInThread(new Runnable() {

			@Override
			public void run() {
				String url = (String) args[0];
				Bitmap qrcode = QrCodeTools.getInstance().createQrCode(activity, url);

				View view = LayoutInflater.from(activity).inflate(R.layout.dialog_qrcode_view, null);
				ImageView image = (ImageView) view.findViewById(R.id.image_QrCode);
				image.setImageBitmap(qrcode);

				AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("").setView(view).create();
				dialog.show();
			}
		});

	}

	/**
	 * The outcome arrives through QrCodeTools' callback: a URL becomes the single result entry,
	 * and an error sets Fail and shows the message as a toast.
	 */
	public void GetQrCode(String name, Object[] args) {
		setStateDoing();
		QrCodeTools.getInstance().getQrcode(activity, new QrCodeTools.Callback() {

			@Override
			public void succer(String url) {
				result = new Object[] { url };
				setStateSuccess();
			}

			@Override
			public void error(String message) {
				setStateFail();
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The PayEnd listener sets Success whatever the PaycallBack carries. This method never sets
	 * Fail. It builds its own NPCPayInfo from the current role info, separate from the one Pay
	 * builds.
	 */
	public void DoOffcialPay(final String callback, final Object[] args) {
		setStateDoing();
		final NPCPayInfo payInfo = new NPCPayInfo(npcRoleInfo, args);

		NPCSdkManager.getInstance().addPayListener(new OnPayListener() {

			@Override
			public void PayEnd(PaycallBack payCallBack) {
				setStateSuccess();
			}
		});
		NPCSdkManager.getInstance().startPay(activity, payInfo);

	}

	/**
	 * Values below 10^12 are treated as seconds and scaled to milliseconds, and the clock is
	 * normalised the same way. The result is true when the timestamp plus 18 hours is still after
	 * now. A stamp two hours old gives true, one twenty hours old gives false, and any future
	 * stamp gives true.
	 */
	private boolean checkTs(String ts_ms) {
		long tsl = Long.parseLong(ts_ms);
		if (tsl < 1000000000000l) {
			tsl = tsl * 1000l;
		}
		long curTime = System.currentTimeMillis();
		if (curTime < 1000000000000l) {
			curTime = curTime * 1000l;
		}
		long delay = 1000l * 60 * 60 * 18;
		if (tsl + delay > curTime)
			return true;
		return false;
	}

	/**
	 * args[0] is the event type and args[1] turns on track config only when it is exactly "true".
	 * The rest is forwarded: ["login", "true", "a", "b"] passes ["a", "b"]. Exactly two arguments
	 * pass an empty array; fewer than two throw.
	 */
	private void DataTracking(String name, final Object[] args) {
		String etype = (String) args[0];
		boolean enableTrackConfig = "true".equals((String) args[1]);
		Object[] trackConfigArgs = Arrays.copyOfRange(args, 2, args.length);
		String deviceid = NPCSdkManager.getInstance().getDeviceid(activity);
		DataTracking.data_common(activity, enableTrackConfig, etype, agent, channel, deviceid,
				trackConfigArgs);
	}

	/**
	 * The token JSON is flattened by NPCUser.jsonToArr and converted to strings. With no logged-in
	 * token the result is Fail and result is left untouched.
	 */
	private void GetCurUserToken(String callback, Object[] args) {
		setStateDoing();
		JSONObject token = NPCSdkManager.getInstance().loginedUserData.token;
		if (token == null) {
			setStateFail();
			return;
		}
		String[] _token = toStringArr(NPCUser.jsonToArr(token));
		result = _token;
		setStateSuccess();
	}

	private void GetCurUserExtra(String callback, Object[] args) {
		setStateDoing();
		JSONObject extra = NPCSdkManager.getInstance().loginedUserData.extra;
		if (extra == null) {
			setStateFail();
			return;
		}
		String[] _extra = toStringArr(NPCUser.jsonToArr(extra));
		result = _extra;
		setStateSuccess();
	}

	private void GetCurUser(String callback, Object[] args) {
		setStateDoing();
		Object[] _user = NPCSdkManager.getInstance().loginedUserData.user;
		if (_user == null) {
			setStateFail();
			return;
		}
		String[] user = toStringArr(_user);
		result = user;
		setStateSuccess();
	}

	/**
	 * A null array gives an empty array. A null element becomes the text "null" through string
	 * concatenation.
	 */
	public String[] toStringArr(Object[] objects) {
		if (objects == null)
			return new String[0];
		String[] result = new String[objects.length];
		for (int i = 0; i < objects.length; i++) {
			result[i] = "" + objects[i];
		}
		return result;
	}

	/**
	 * Listens for Wi-Fi state, network state and connectivity broadcasts. Destroy unregisters the
	 * receiver and clears the field.
	 */
	public void registerNetReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		netBroadcastReceiver = new NetBroadcastReceiver();
		activity.registerReceiver(netBroadcastReceiver, intentFilter);
	}

	/**
	 * Waits for message id 3001. It only sets state and never notifies npcMsgHandler.
	 */
	public void GenerateThirdOrder(String name, Object[] args) {
		setStateDoing();
		messageManager.waitMessage(3001, args, new MessageCallback() {
			@Override
			public void operate(int did, int state, Object value) {
				if (state == MessageManager.OK) {
					result = new Object[] { (String) value };
					setStateSuccess();
				} else if (state == MessageManager.NO_ANSWER) {
					result_state = Platform.State_Timeout;
				} else {
					setStateFail();
				}
			}
		});
	}

	/**
	 * Synchronous, and it always ends in Success. A null reply or any exception yields an empty
	 * array, so the engine cannot tell "no servers" from an error.
	 */
	public void GetServerList(String callback, Object[] args) {
		setStateDoing();
		try {
			result = messageManager.getServerList((String) args[0]);
			if (result == null)
				result = new Object[] {};
		} catch (Exception e) {
			e.printStackTrace();
			result = new Object[] {};
		}
		setStateSuccess();
	}

	public void GetServerPageList(String callback, Object[] args) {
		setStateDoing();
		try {
			result = messageManager.getServerPageLsit((String) args[0]);
			if (result == null)
				result = new Object[] {};
		} catch (Exception e) {
			e.printStackTrace();
			result = new Object[] {};
		}
		setStateSuccess();
	}

	public void InitializeSocket(String callback, Object[] args) {
		setStateDoing();

		// Only NumberFormatException is caught. A non-String args[2] throws ClassCastException
		// into doAction's catch before the socket starts.
		try {
			Appid = (String) args[2];
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}

		Log.i(TAG, "initializeSocket reply:" + Arrays.toString(args));
		// The socket receives the engine's first three arguments followed by the effective and
		// native agent/channel pairs, seven values in all.
		Object[] params = new Object[] { args[0], args[1], args[2], agent, channel, natvieAgent, natvieChannel };

		messageManager.initializeSocket(activity, params, new MessageCallback() {

			@Override
			public void operate(int did, int state, Object value) {
				Log.i(TAG, "initializeSocket reply:" + state);
				// OK maps to State_SocketSuccess (6), a reply state of -21 maps to
				// State_SocketVersionFail (7), and anything else maps to Fail.
				if (state == MessageManager.OK) {
					setState(State_SocketSuccess);
				} else if (state == -21) {
					setState(State_SocketVersionFail);
				} else {
					setStateFail();
				}
			}
		});
	}

	/**
	 * Changes no state; it only refreshes Appid and asks MessageManager to restart.
	 */
	public void restartScoket(String callback, Object[] args) {
		try {
			Appid = (String) args[2];
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}
		messageManager.restatSocket();
	}

	/**
	 * Only the state is reported. result is not written, so the list data must come from
	 * GetServerList.
	 */
	public void ServerList(String callback, Object[] args) {
		setStateDoing();
		Log.i(TAG, "do ServerList");
		messageManager.waitMessage(MessageManager.SERVER_LIST, args, new MessageCallback() {

			@Override
			public void operate(int did, int state, Object value) {
				if (state == MessageManager.OK) {
					setStateSuccess();
				} else if (state == MessageManager.NO_ANSWER) {
					result_state = Platform.State_Timeout;
				} else {
					setStateFail();
				}
			}
		});
	}

	public void ServerPageList(String callback, Object[] args) {
		setStateDoing();
		messageManager.waitMessage(MessageManager.SERVER_PAGE_LIST, args, new MessageCallback() {

			@Override
			public void operate(int did, int state, Object value) {
				if (state == MessageManager.OK) {
					setStateSuccess();
				} else if (state == MessageManager.NO_ANSWER) {
					result_state = Platform.State_Timeout;
				} else {
					setStateFail();
				}
			}
		});
	}

	/**
	 * The engine polls this and getResult after dispatching an action. A value of State_Doing
	 * means the callback or posted runnable has not finished.
	 */
	public int getState() {
		return result_state;
	}

	public Object[] getResult() {
		return result;

	}

	public void Initialize(String callback, Object[] args) {
		setStateDoing();
		// When exit confirmation is on, this call shows the exit dialog instead of initialising
		// and returns with the state left at Doing. Confirming stops MessageManager and finishes
		// the activity.
		if (GlobalConfig.needExitConfirm) {// 需要弹出退出确认
			runInThread(new Runnable() {

				@Override
				public void run() {

					FinishDialog cacheDialog = new FinishDialog(activity, new FinishDialog.Callback() {

						@Override
						public void exitListen() {
							MessageManager.getInstance().stop();
							activity.finish();
						}
					});
					cacheDialog.show();
				}
			});
			return;
		}
		// Cached login data is cleared on every call, including re-initialisation.
		NPCSdkManager.getInstance().loginedUserData.clear();
		// A repeat call only asks the sdk to re-initialise and reports Success immediately,
		// without waiting for any listener.
		if (initialized) {
			sdk.reInitialize();
			setState(State_Success);
			return;
		}
		// Plugins are initialised once, synchronously, before the sdk's own init is posted to the
		// main thread.
		PluginManager.getInstance().Initialize(activity, args);
		initialized = true;
		// 在主线程中执行初始化
		runInThread(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "sdk.init");
				// An init code of 0 means Success; any other code means Fail. Both outcomes are
				// also pushed to npcMsgHandler.
				sdk.Initialize(true, false, new NPCInitSDKListener() {

					@Override
					public void onInitFinish(int code, String message) {
						if (code == 0) {
							setStateSuccess();
							npcMsgHandler.handle(State_Success, null);
						} else {
							setState(State_Fail);
							npcMsgHandler.handle(State_Fail, null);
						}
					}
				});

			}
		});

	}

	public void setStateDoing() {
		result_state = Platform.State_Doing;
	}

	public void setStateSuccess() {
		result_state = Platform.State_Success;
	}

	public void setState(int state) {
		this.result_state = state;
	}

	public void setStateFail() {
		result_state = Platform.State_Fail;
	}

	public void setStateResult(Object[] result) {

		this.result = result;

	}

	/**
	 * The query result is discarded because the listener is empty; only the sdk's own handling of
	 * the query has any effect.
	 */
	public void AntiAddiction() {
		sdk.doAntiAddictionQuery(new NPCAntiAddictionQueryListerner() {

			@Override
			public void onAntiAddictionQuery(int code) {
			}
		});
	}

	/**
	 * Plugins exit first, then the sdk chooses the path. Without a third-party exit flow,
	 * NPCSdkManager handles the exit. With one, only a "what" value of 4 finishes the activity,
	 * stops messaging and kills the process; other values do nothing here.
	 */
	public void Exit(String callback, Object[] args) {
		PluginManager.getInstance().exit(activity, null);
		sdk.exit(new NPCExitListener() {

			@Override
			public void onNo3rdExiterProvide() {
				NPCSdkManager.getInstance().exit(activity);
			}

			@Override
			public void onHas3rdExiterProvide(int what) {
				if (what == 4) {
					activity.finish();
					messageManager.stop();
					android.os.Process.killProcess(android.os.Process.myPid());// 杀死该应用进程
				}
			}
		});
	}

	/**
	 * Uses the resource strings app_info_exit, app_info_y and app_info_n. The dialog cannot be
	 * cancelled, so the user must pick a button; only the positive button finishes the activity.
	 */
	public void exitConfirm_() {
		DialogInterface.OnClickListener btnListenY = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		};

		DialogInterface.OnClickListener btnListenN = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		AlertDialog.Builder exitBuilder = new AlertDialog.Builder(activity);
		exitBuilder.setCancelable(false);
		exitBuilder.setTitle(getString("app_info_exit", "string")); // 设置Dialog标题
		exitBuilder.setPositiveButton(getString("app_info_y", "string"), btnListenY);
		exitBuilder.setNegativeButton(getString("app_info_n", "string"), btnListenN);
		exitBuilder.create().show();

	}

	/**
	 * runInThread reads this flag. When it is false, handlers run their runnables inline on the
	 * calling thread instead of posting them to the main looper.
	 */
	public boolean enableHandler = true;
	// activity
	public Activity activity;
	/**
	 * The engine-side sink for the initial global variables and the "RestartGame" action.
	 */
	Actionable actionable;

	/**
	 * getIdentifier returns 0 for a missing resource, and getString(0) then throws
	 * Resources.NotFoundException.
	 */
	public String getString(String key, String type) {
		int resourceId = activity.getResources().getIdentifier(key, type, activity.getPackageName());
		return activity.getString(resourceId);
	}

	public static String getString(Context context, String key, String type) {
		int resourceId = context.getResources().getIdentifier(key, type, context.getPackageName());
		return context.getString(resourceId);
	}

	/**
	 * Strips every double quote and splits on commas, so "\"a\",\"b\"" becomes ["a", "b"].
	 */
	public String[] getGlobalvar() {
		String globalvar = getString(activity, "globalvar", "string");
		globalvar = globalvar.replace("\"", "");
		String[] globals = globalvar.split(",");

		return globals;
	}

	public void BBS(String callback, Object[] args) {
	}

	/**
	 * Stops the navigation loop, then tears down plugins and then the sdk. Nulling the receiver
	 * makes a second Destroy skip unregisterReceiver.
	 */
	public void Destroy(String callback, Object[] args) {
		handler.removeCallbacks(checkNavigationBar);
		PluginManager.getInstance().onDestroy(activity);
		sdk.onDestroy();
		if (netBroadcastReceiver != null) {
			activity.unregisterReceiver(netBroadcastReceiver);
			netBroadcastReceiver = null;
		}
	}

	public void Toolbar(String callback, Object[] args) {
	}

	/**
	 * Expects Integer request and result codes plus an Intent. A null code throws while unboxing.
	 */
	public void Result(String callback, Object[] args) {
		sdk.onActivityResult((Integer) args[0], (Integer) args[1], (Intent) args[2]);
	}

	/**
	 * Every lifecycle forwarder calls plugins before the channel sdk.
	 */
	public void Pause(String callback, Object[] args) {
		PluginManager.getInstance().onPause(activity);
		sdk.onPause();
	}

	public void Resume(String callback, Object[] args) {
		PluginManager.getInstance().onResume(activity);
		sdk.onResume();
	}

	public void Stop(String callback, Object[] args) {
		PluginManager.getInstance().onStop(activity);
		sdk.onStop();
	}

	public void Intent(String callback, Object[] args) {
		sdk.onNewIntent((Intent) args[0]);
	}

	public void Start(String callback, Object[] args) {
		PluginManager.getInstance().onStart(activity);
		sdk.onStart();
	}

	public void CreateRole(String callback, Object[] args) {
	}

	/**
	 * Plugins receive the raw args at once, but npcRoleInfo is updated only when the main-thread
	 * runnable runs. A plugin reading role info during this call therefore sees the previous
	 * values. Success is set after sdk.onCreateRole returns.
	 */
	public void CreateRole2(String callback, final Object[] args) {
		setStateDoing();

		PluginManager.getInstance().CreateRole(activity, args);
		runInThread(new Runnable() {

			@Override
			public void run() {
				npcRoleInfo.setCreateRoleArgs(args);
				sdk.onCreateRole(npcRoleInfo);
				setStateSuccess();
			}
		});

	}

	/**
	 * Follows the same order as CreateRole2: plugins get args immediately, and role info, the sdk
	 * callback and Success follow on the main thread.
	 */
	public void Register(String callback, final Object[] args) {
		setStateDoing();
		PluginManager.getInstance().Register(activity, args);
		runInThread(new Runnable() {

			@Override
			public void run() {
				npcRoleInfo.setRegisterArgs(args);
				sdk.onRegister(npcRoleInfo);
				setStateSuccess();
			}
		});

	}

	/**
	 * Follows the same order as CreateRole2, using the level-up setters and the sdk's onLevelUP.
	 */
	public void Level_up(String callback, final Object[] args) {
		setStateDoing();
		PluginManager.getInstance().Level_up(activity, args);
		runInThread(new Runnable() {

			@Override
			public void run() {
				npcRoleInfo.setLevelupArgs(args);
				sdk.onLevelUP(npcRoleInfo);
				setStateSuccess();
			}
		});

	}

	/**
	 * Shared role state updated by CreateRole2, Register, Level_up, submitGameInfo and a
	 * successful Pay. Pay and DoOffcialPay read it when they build the pay info.
	 */
	NPCRoleInfo npcRoleInfo = null;

	/**
	 * This method itself never leaves the Doing state; it only starts the plugin login and the sdk
	 * login.
	 */
	public void Login(String callback, Object[] args) {
		// The orientation is saved before any login UI appears.
		NPCSdkManager.getInstance().saveRequestedOrientation(activity);

		setStateDoing();
		PluginManager.getInstance().login(activity, args);
		runInThread(new Runnable() {

			@Override
			public void run() {
				sdk.login();
			}
		});
	}

	/**
	 * Field initialisers run before the constructor body, so this listener already exists when the
	 * constructor passes it to sdk.setUserListener.
	 */
	NPCUserListener userListener = new PlatformLoginListener(this);

	public NPCUserListener getUserListener() {
		return userListener;
	}

	/**
	 * Copies "[first,second]" to the clipboard; for example, ("u", "t") gives "[u,t]".
	 */
	private void showLoginInfo(String string, String string2) {
		Object[] values = new Object[] { "[" + string + "," + string2 + "]" };
		SetClipboardTxt("", values);
	}

	public void Logout(String callback, Object[] args) {

		setStateDoing();
		PluginManager.getInstance().logout(activity, args);
		runInThread(new Runnable() {

			@Override
			public void run() {
				isLogout = true;
				sdk.logout();
			}
		});
	}

	/**
	 * The pay info is built from the current role info before anything is posted. Plugins are told
	 * about the payment before the outcome is known.
	 */
	public void Pay(final String action, final Object[] args) {
		NPCSdkManager.getInstance().saveRequestedOrientation(activity);

		setStateDoing();

		// Because this object is captured now, role changes made before the runnable runs do not
		// affect this payment.
		final NPCPayInfo payInfo = new NPCPayInfo(npcRoleInfo, args);
		PluginManager.getInstance().pay(activity, payInfo, null);
		runInThread(new Runnable() {

			@Override
			public void run() {
				// When GlobalConfig.enableNpcPay is set, the channel sdk is bypassed and
				// DoOffcialPay handles the payment.
				if (GlobalConfig.enableNpcPay) {
					DoOffcialPay(action, args);
					return;
				}
				sdk.pay(payInfo, new NPCPayResultListener() {

					@Override
					public void onPayResult(int code, String msg) {
						Log.i(TAG, "code:" + code + " info:" + msg);
						NPCSdkManager.getInstance().resetRequestedOrientation(activity);

						// npcMsgHandler gets Success only for code 0; every other code, including
						// ones the switch below ignores, is reported as Fail.
						npcMsgHandler.handle(code == 0 ? Platform.State_Success : Platform.State_Fail, null);

						// Code 0 records the balance and sets Success, and codes 1 and 2 both set
						// Fail. Any other code leaves result_state at Doing even though
						// npcMsgHandler was told Fail.
						switch (code) {
						case 0:// 支付成功
							npcRoleInfo.setBalance(args);
							setStateSuccess();
							break;
						case 1:// 支付失败
							setStateFail();
							break;
						case 2:// 支付取消
							setStateFail();
							break;
						}
					}
				});

			}
		});

	}

	/**
	 * Expects four string arguments: app id, channel, host, and a debug flag that
	 * Boolean.parseBoolean reads. Only "true" in any case enables debug.
	 */
	private void ListenCrash(String name, Object[] args) {
		final String _appid = (String) args[0];
		final String _channel = (String) args[1];
		final String _host = (String) args[2];
		final boolean _debug = Boolean.parseBoolean((String) args[3]);
		// The flag is set before the posted runnable runs, so a second call that arrives first
		// takes the update branch.
		if (init_crash_) {
			NetConfig.setProtocol(_host);
			GlobalValue gv = GlobalValue.getInstance();
			gv.appkey = _appid;
			gv.channel = _channel;
			LogUtil.setDebug(_debug);
		} else {
			init_crash_ = true;
			runInThread(new Runnable() {

				@Override
				public void run() {
					Log.i(TAG, "初始化崩溃日志");
					String[] devInfo = new String[] { "devid", deviceInfo.get("devid"), "imei", deviceInfo.get("imei"),
							"mac", deviceInfo.get("mac"), "resolution", deviceInfo.get("resolution") };
					CrashReporterApi.init(activity, _appid, _channel, _host, _debug, devInfo);
				}
			});
		}
	}

	/**
	 * The WebDialog dimensions are set from the full args array before the dialog is built on the
	 * main thread; args[0] is the URL.
	 */
	private void ShowUrlView(String callback, Object[] args) {
		final String url_ = (String) args[0];
		WebDialog.setDimensions0(args);
		runInThread(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, url_);
				new WebDialog(activity, url_).show();
			}
		});

	}

	/**
	 * Both values are returned as strings: the network state first, then the root state.
	 */
	private void MachineState(String callback, Object[] args) {

		setStateDoing();
		runInThread(new Runnable() {

			@Override
			public void run() {
				int netstate = HardwareState.getNetwrokState(activity);
				int _root = HardwareState.getRootState(activity);
				Log.i(TAG, "" + _root);
				result = new Object[] { "" + netstate, "" + _root };
				setStateSuccess();
			}
		});

	}

	/**
	 * 初始化相关
	 */
	public static final int State_Unknow = 0, State_Doing = 1, State_Success = 2, State_Fail = 3, State_Other = 4,
			State_Timeout = 5, State_SocketSuccess = 6, State_SocketVersionFail = 7;

	/**
	 * For GAME_80S, a key missing from the "KeyValue" table still gives Success with an empty
	 * result. For the other types, a key missing from the account file gives Fail. A stored
	 * "a,b,c" comes back as ["a", "b", "c"].
	 */
	private void selectDB(String callback, Object[] args) {

		setStateDoing();
		final String key = (String) args[0];
		runInThread(new Runnable() {

			@Override
			public void run() {
				// This local copy shadows the static field and is read when the runnable executes.
				int GAME_TYPE = Platform.GAME_TYPE;

				if (GAME_TYPE == GAME_80S) {
					KeyValueDB kvdb = KeyValueDB.getInstance(activity);
					kvdb.useTable("KeyValue");
					KVRecord record = kvdb.getKVRecord(key);
					if (record == null) {
						result = new Object[] {};
					} else {
						result = KVRecord.getArgsFromValue(record.getValue());
					}
					setStateSuccess();
					Log.i(TAG, "record-----" + record);
				} else {
					// FileRecord is reloaded from sdkAccDir/sdkAccFile on every read, so the file
					// is reread each time.
					Log.i(TAG, "sdkAccDir, sdkAccFile:" + sdkAccDir + sdkAccFile);
					setStateDoing();
					FileRecord.loadRecord(sdkAccDir, sdkAccFile);
					String rs = FileRecord.readFileRecord(key);
					if (rs == null) {
						setStateFail();
					} else {
						result = rs.split(",");
						Log.i(TAG, "file selectDB:" + Arrays.toString(result));
						setStateSuccess();
					}
				}
			}
		});

	}

	/**
	 * The file branch stores the whole args array, key included, as comma-joined text. args ["k",
	 * "u", "p"] saves "k,u,p" under "k", so selectDB("k") returns ["k", "u", "p"]. Any element
	 * containing a comma splits into extra entries when read back.
	 */
	private void saveDB(final String callback, final Object[] args) {

		setStateDoing();
		final String key = (String) args[0];
		// Computed on the calling thread even though only the GAME_80S branch uses it.
		final String value = KVRecord.getValueFromArgs(args);
		runInThread(new Runnable() {

			@Override
			public void run() {
				int GAME_TYPE = Platform.GAME_TYPE;
				if (GAME_TYPE == GAME_80S) {
					KeyValueDB kvdb = KeyValueDB.getInstance(activity);
					kvdb.useTable("KeyValue");
					kvdb.store(key, value);
					setStateSuccess();
					Log.i(TAG, "saveDB end-----");

				} else {
					setStateDoing();
					String _value = acc_arrToStr(args);
					FileRecord.loadRecord(sdkAccDir, sdkAccFile);
					FileRecord.saveFileRecord(key, _value);
					Log.i(TAG, "impl saveDB:" + key + " " + _value);
					setStateSuccess();
				}
			}
		});

	}

	// 删除文件记录
	public void deleteDB(String callback, Object[] args) {

		// Runs synchronously and clears every record in the account file, not a single key.
		setStateDoing();
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		FileRecord.clearFileRecord();
		setStateSuccess();

	}

	// 将账号数组拼接为逗号分隔的字符串
	private String acc_arrToStr(Object[] args) {
		// Joins with commas and no trailing separator. Null elements become "null", and an empty
		// array gives "".
		StringBuffer buff = new StringBuffer();
		for (int a = 0; a < args.length; a++) {
			buff.append(args[a]);
			if (a < args.length - 1)
				buff.append(",");
		}
		return buff.toString();
	}

	/**
	 * Holds the args of the latest submitGameInfo call.
	 */
	Object[] gameInfo = null;

	/**
	 * Role info is updated synchronously before plugins see it. The sdk submission, the Success
	 * state and the anti-addiction query follow on the main thread, always with submit type 1.
	 */
	private void submitGameInfo(final String callback, final Object[] args) {
		setStateDoing();
		gameInfo = args;

		npcRoleInfo.setSubmitArgs(args);
		PluginManager.getInstance().submitGameInfo(activity, 1, npcRoleInfo);
		runInThread(new Runnable() {

			@Override
			public void run() {
				sdk.submitGameInfo(1, npcRoleInfo);
				setStateSuccess();
				AntiAddiction();
			}
		});

	}

	private void getUnVerifiedOrder(String callback, Object[] args) {
		// When the sdk implements a method with this name, this call returns without touching
		// state.
		if (method_implements.contains(Platform.getUnVerifiedOrder)) {
			return;
		}
		setStateDoing();
		ReqTask task = new ReqTask(new ReqTask.Delegate() {

			@Override
			public String doTask() {

				// Scans the "payTable" table for the first record whose value is not "2", the mark
				// that VerifiedOrder writes. A null key means every order is verified.
				KeyValueDB kvdb = KeyValueDB.getInstance(activity);
				kvdb.useTable("payTable");
				List<KVRecord> records = kvdb.getAllKVRecord();

				String key = null;
				for (int i = 0; i < records.size(); i++) {
					KVRecord v = records.get(i);
					if (!"2".equals(v.getValue())) {
						key = v.getKey();
						break;
					}
				}
				return key;
			}

			@Override
			public void doReplay(String key) {

				if (key == null) {
					setStateFail();
				} else {
					// Keys have the form "value_orderid", so "6_A1" gives result ["6", "A1"]. A
					// key without an underscore throws at vv[1]. Any part after a second
					// underscore is dropped.
					String[] vv = key.split("_");
					String value = vv[0];
					String orderid = vv[1];
					result = new Object[] { value, orderid };
					setStateSuccess();
				}
			}

		});
		task.execute();

	}

	/**
	 * Marks one order as verified by writing "2" under "args[0]_args[1]", the same key shape that
	 * getUnVerifiedOrder splits.
	 */
	private void VerifiedOrder(String callback, final Object[] args) {
		if (method_implements.contains(Platform.VerifiedOrder)) {
			return;
		}
		setStateDoing();

		final String verifiedOrderId = args[0] + "_" + args[1];
		ReqTask task = new ReqTask(new ReqTask.Delegate() {

			@Override
			public String doTask() {

				KeyValueDB kvdb = KeyValueDB.getInstance(activity);
				kvdb.useTable("payTable");
				kvdb.store(verifiedOrderId, "2");
				return null;
			}

			@Override
			public void doReplay(String key) {

				// doTask returns null, so doReplay receives null and the result is always {null,
				// null} with Success.
				if (key == null) {
					result = new Object[] { null, null };
				} else {
					String[] vv = key.split(",");
					String value = vv[0];
					String orderid = vv[1];
					result = new Object[] { value, orderid };
				}
				setStateSuccess();
			}

		});
		task.execute();

	}

	/**
	 * 仅用于app内部支付判断
	 */
	boolean AppEnablePay = true;

	/**
	 * Reports the flag as the text "true" or "false". Nothing in this class changes it from true.
	 */
	private void EnablePay(String callback, Object[] args) {
		setStateDoing();
		result = new Object[] { "" + AppEnablePay };
		setStateSuccess();
	}

	private void pay_official(String callback, Object[] args) {
		// Returns silently, leaving state unchanged, for agent values of 500 or more, which is the
		// override the constructor applies for NPC_impl. A non-numeric agent throws
		// NumberFormatException into doAction's catch.
		if (Integer.parseInt(agent) >= 500)
			return;
		setStateDoing();
		final String type = (String) args[0];
		final String param = (String) args[1];
		// None of the branches sets a final state, so this action stays at Doing. "alipay" and
		// "tenpay" open args[1] in a web dialog; an unknown type does nothing.
		runInThread(new Runnable() {

			@Override
			public void run() {
				if ("alipay".equals(type)) {
					doPay_alipay(param);
				} else if ("tenpay".equals(type)) {
					doPay_tenpay(param);
				} else if ("alipay_direct".equals(type)) {
					doPay_alipay_direct(param);
				} else if ("wechat".equals(type)) {
					doPay_wechat(param);
				} else if ("unionpay".equals(type)) {
					doPay_unionpay(param);
				} else if ("payeco".equals(type)) {
					doPay_payeco(param);
				}
			}
		});

	}

	/**
	 * Changes no state. The text is trimmed before it is stored, and a null args[0] throws on
	 * trim.
	 */
	public void SetClipboardTxt(String callback, Object[] args) {
		String text = (String) args[0];
		Log.i(TAG, "Product Model: " + android.os.Build.MODEL + "," + android.os.Build.VERSION.SDK_INT + ","
				+ android.os.Build.VERSION.RELEASE);
		ClipboardManager cmb;
		// From API 11 onward the content ClipboardManager is used; older levels fall back to
		// android.text.ClipboardManager.
		if (Build.VERSION.SDK_INT >= 11) {
			cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(text.trim());
			return;
		}

		android.text.ClipboardManager _cmb = (android.text.ClipboardManager) activity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		_cmb.setText(text.trim());

	}

	/**
	 * This method does not set Doing first. If the first clip item has no text, getText() returns
	 * null, and the exception leaves result_state at whatever the previous action set.
	 */
	public void GetClipboardTxt(String callback, Object[] args) {

		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = cm.getPrimaryClip();
		if (clipData == null || clipData.getItemCount() <= 0) {
			setStateFail();
			return;
		} else {
			result = new String[] { clipData.getItemAt(0).getText().toString() };
			setStateSuccess();
		}
	}

	/**
	 * Opens the bundled login page from the asset folder in UrlShowActivity.
	 */
	private void show_local_web() {
		Intent intent = new Intent();
		intent.setClass(this.activity, UrlShowActivity.class);
		String url = "file:///android_asset/login/page/login.html";
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}

	private void doPay_tenpay(String param) {
		Log.i(TAG, "doPay_tenpay:" + param);
		Object[] extra = new Object[] { param };
		ShowUrlView(null, extra);
	}

	private void doPay_alipay(String param) {
		Log.i(TAG, "doPay_alipay:" + param);

		ShowUrlView(null, new Object[] { param });
	}

	/**
	 * Splits on "&" and then on "=", so "a=1&b=2" gives {a=1, b=2}. "a=1=2" keeps only "1" for a.
	 * A pair with no "=" throws, and the method then returns null instead of a partial map.
	 */
	private Map<String, String> parseofficialParam(String param) {

		Map<String, String> params = new HashMap<String, String>();
		try {
			String[] ps = param.split("&");
			for (int i = 0; i < ps.length; i++) {
				String pa = ps[i];
				String[] pas = pa.split("=");
				params.put(pas[0], pas[1]);
			}
			return params;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posted work runs after this method returns, so any state the runnable sets appears only on
	 * later polls. Exceptions inside the runnable are thrown on the main looper, outside
	 * doAction's try/catch.
	 */
	public void runInThread(Runnable runable) {
		if (enableHandler) {
			new Handler(activity.getMainLooper()).post(runable);
		} else
			runable.run();
	}

	/**
	 * Starts a plain background thread with no looper.
	 */
	public void runInSysThread(Runnable runable) {
		new Thread(runable).start();
		Log.i(TAG, "thread start");
	}

	public void enableRunInThread(boolean b) {
		enableHandler = b;
	}

	/**
	 * Changes no state. args[0] is the serial number and args[1] is the order id, both read inside
	 * the runnable, and failures are only logged.
	 */
	public void savePayMessage(String callback, final Object[] args) {
		runInThread(new Runnable() {

			@Override
			public void run() {
				String sn = (String) args[0];
				String orderid = (String) args[1];
				try {
					FileRecordHelper.savePayMessage(sn, orderid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The result is set before Success. Any exception from FileRecordHelper gives Fail instead.
	 */
	public void readPayMesssage(String callback, Object[] args) {
		setStateDoing();
		Log.i(TAG, "readPayMesssage...1");
		runInThread(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "readPayMesssage...2");
				try {
					result = FileRecordHelper.readPayMesssage();
					Log.i(TAG, "结果:" + Arrays.toString(result));
				} catch (Exception e) {
					e.printStackTrace();
					setStateFail();
					return;
				}
				setStateSuccess();
			}
		});
	}

	/**
	 * Changes no state, and errors are only logged.
	 */
	public void deletePayMessage(String callback, Object[] args) {
		runInThread(new Runnable() {

			@Override
			public void run() {
				try {
					FileRecordHelper.deletePayMessage();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void EnableThirdSdk(String callback, Object[] args) {
	}

	/**
	 * Only plugins are told. The engine's DataTracking action is handled separately by
	 * DataTracking.
	 */
	public void EnableDataTrack(String callback, Object[] args) {
		PluginManager.getInstance().EnableDataTrack(activity, args);
	}

	/**
	 * Replaces the current sdk with NPC_impl. This calls appOnCreate before appAttachBaseContext,
	 * the reverse of the constructor's order. Initialize is given a null listener.
	 * method_implements is not recomputed, so it still describes the previous sdk class.
	 */
	public void InitNpcImpl(String callback, Object[] args) {
		Log.i(TAG, "InitNpcImpl");
		sdk = new NPC_impl();
		sdk.appOnCreate(this);
		Log.i(TAG, "InitNpcImpl appOnCreate");
		sdk.appAttachBaseContext(activity);
		sdk.Initialize(true, false, null);
		Log.i(TAG, "InitNpcImpl appAttachBaseContext");

		sdk.setUserListener(userListener);
	}

	/**
	 * Looks up args[0] in the static deviceInfo map. An absent key gives Fail.
	 */
	private void DeviceInfo(String callback, Object[] args) {
		setStateDoing();
		String deviceKey = (String) args[0];
		String deviceValue = deviceInfo.get(deviceKey);
		if (deviceValue == null) {
			setStateFail();
			return;
		}
		result = new Object[] { "" + deviceValue };
		Log.i(TAG, deviceKey + " " + deviceValue);
		setStateSuccess();
	}

	/**
	 * Static and shared by all instances. DeviceInfo and ListenCrash read it, and the
	 * constructor's crash arguments read "devid" from it.
	 */
	public static Map<String, String> deviceInfo = new HashMap<String, String>();

	private void FreeDisk(String callback, Object[] args) {
		setStateDoing();
		// The size is divided by 1024 twice and then truncated to int. For example, 3221225472
		// becomes "3072".
		result = new Object[] { "" + (int) (MemorySpaceCheck.getSDAvailableSize() / 1024 / 1024) };
		setStateSuccess();
	}

	/**
	 * Asks the engine, through the same Actionable sink used for the global variables, to restart.
	 */
	public void restartGame() {
		actionable.putAction(new String[] { "RestartGame" });
	}

	/**
	 * The contact list becomes the result array. Any exception while reading gives Fail.
	 */
	public void Contacts(String callback, Object[] args) {
		setStateDoing();
		List rs;
		try {
			rs = ContactUtil.getThis(activity).getPeopleInPhone2();
		} catch (Exception e) {

			e.printStackTrace();
			setStateFail();
			return;
		}

		Log.i(TAG, "联系人查询结果:" + rs.toString());
		result = rs.toArray();
		setStateSuccess();
	}

	public void UserCenter(String callback, Object[] args) {
		sdk.enterUserCenter();
	}

	/**
	 * args[0] is the engine's config version. plugin.txt supplies the bundled version on its first
	 * line and a "|"-separated list of asset names on its second, for example "a.so|b.dat". Empty
	 * args skip the copy.
	 */
	public void ExtractPlugin(String callback, Object[] args) {
		setStateDoing();
		try {
			if (args.length > 0) {
				clientConfigVersion = Integer.parseInt((String) args[0]);
				AssetManager am = activity.getResources().getAssets();
				InputStreamReader in = new InputStreamReader(am.open("plugin.txt"));
				BufferedReader reader = new BufferedReader(in);
				String i1;
				String src;
				try {
					i1 = reader.readLine();
					src = reader.readLine();
				} finally {
					reader.close();
				}

				initConfigVersion = Integer.parseInt(i1);
				copyAssetsToUpdate(src);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, e.getMessage());
		}
		// Success is set even when parsing or copying failed, because the catch above only logs.
		doing_copyAssets = false;
		setStateSuccess();
	}

	public boolean doing_copyAssets = false;

	/**
	 * Targets <getFilePath()>/<app_name_en>/update. The marker file fststartgame_1 sits one level
	 * up. Once the marker exists nothing is copied, even when versions differ, so recopy only
	 * applies on the first start.
	 */
	private void copyAssetsToUpdate(String src) {
		Log.i(TAG, "检查资源copyAssetsToUpdate");
		String app_name_en = activity
				.getString(activity.getResources().getIdentifier("app_name_en", "string", activity.getPackageName()));// 游戏名称
		// 获取存储路径
		String directory = getFilePath() + "/" // Android/data/packageName/files/name
				+ app_name_en + "/";
		String storageFolderAbsolutePath_ = directory + UpdateDirectory;
		Log.i(TAG, "directory:" + directory);
		Log.i(TAG, "storageFolderAbsolutePath:" + storageFolderAbsolutePath_);

		// Split on a literal "|", which must be escaped because split takes a regex.
		String[] srcArr = src.split("\\|");
		AssetManager am = activity.getAssets();
		boolean recopy = clientConfigVersion < initConfigVersion;
		Log.i(TAG, "clientConfigVersion:" + clientConfigVersion + " initConfigVersion:" + recopy);
		File updateFile = new File(directory + "/fststartgame_1");
		boolean firstStartGame;
		if (!updateFile.exists()) {// 不存在
			firstStartGame = true;
		} else {// 存在
			firstStartGame = false;
		}
		// With the marker present, this returns early without the toast or the restart action.
		if (!firstStartGame) {
			doing_copyAssets = false;
			setStateSuccess();
			Log.i(TAG, "firstStartGame:" + firstStartGame);
			return;
		}
		runInThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity.getApplicationContext(), "正在解压游戏资源", Toast.LENGTH_SHORT).show();
			}
		});
		Log.i(TAG, "开始资源拷贝:copyAssetsToUpdate");
		// doing_copyAssets stays true only while files are copied. Both the normal path and the
		// exception paths reset it.
		doing_copyAssets = true;
		try {
			OutputStream os;
			int len;
			new File(storageFolderAbsolutePath_).mkdirs();
			for (String str : srcArr) {
				// Each name is resolved against the update folder before the check below. For
				// example, "../../x" resolves outside the game folder and is skipped.
				File storageFile = new File(storageFolderAbsolutePath_ + "/" + str);
				// a name that leads out of the game folder is refused
				if (!storageFile.getCanonicalPath().startsWith(new File(directory).getCanonicalPath() + File.separator)) {
					Log.i(TAG, "plugin path outside game dir:" + str);
					continue;
				}
				// Existing files are kept unless recopy is set.
				if (storageFile.exists() && !recopy) {
					continue;
				}
				InputStream is;
				// Parent folders inside a name are not created. A name with subfolders therefore
				// throws FileNotFoundException, which ends the whole loop, and no marker is
				// written.
				os = new FileOutputStream(storageFile);
				is = am.open(str);
				byte[] buff = new byte[1024];
				// Copies in 1024-byte chunks until read returns 0 or -1.
				len = is.read(buff);
				while (len > 0) {
					os.write(buff, 0, len);
					len = is.read(buff);
				}
				os.flush();
				is.close();
				os.close();
				Log.i(TAG, "end");
			}

			// 创建标识
			try {
				// The one-byte marker is written only after every file succeeds, so a failed run
				// is retried on the next start.
				os = new FileOutputStream(updateFile);
				os.write(1);
				os.flush();
				os.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Log.i(TAG, "资源拷贝完成:copyAssetsToUpdate");
			doing_copyAssets = false;
			setStateSuccess();
			// A completed copy asks the engine to restart so that it loads the new files.
			actionable.putAction(new String[] { "RestartGame" });
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.i(TAG, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.i(TAG, e.getMessage());
		}
		// On the exception paths no state is set here; ExtractPlugin then sets Success.
		doing_copyAssets = false;
	}

	// GME接口
	public void GME_init(String callback, Object[] args) {
		// args[0] is the openid passed to GME_Audio.init. This changes no state.
		String openid = (String) args[0];
		GME_Audio.getInstance().init(activity, openid);
	}

	/**
	 * Changes no state; stop_record reports the recording.
	 */
	public void GME_audio_start_record(String callback, Object[] args) {
		GME_Audio.getInstance().audio_start();
	}

	/**
	 * A code of "0" returns the recorded file path URL-encoded. For example, "a b/c" becomes
	 * "a+b%2Fc". The engine sends it back, and upload and play decode it.
	 */
	public void GME_audio_stop_record(String callback, Object[] args) {
		setStateDoing();
		GME_Audio.getInstance().audio_stop(new Callback() {

			@Override
			public void operate(String code, Object[] args) {
				if (code.equalsIgnoreCase("0")) {
					String recordfilePath = (String) args[0];
					recordfilePath = URLEncoder.encode(recordfilePath);
					com.zenravio.sdk.utils.LogUtil.info(TAG, "result recordfilePath:" + recordfilePath);
					result = new Object[] { recordfilePath };
					com.zenravio.sdk.utils.LogUtil.info(TAG, Arrays.toString(result));
					setStateSuccess();
				} else {
					setStateFail();
				}
			}
		});
	}

	public void GME_audio_cancel_record(String callback, Object[] args) {
		GME_Audio.getInstance().audio_cancel();
	}

	/**
	 * Decodes the path that stop_record encoded. A code of "0" returns the uploaded file id, also
	 * URL-encoded.
	 */
	public void GME_audio_upload(String callback, Object[] args) {
		setStateDoing();
		String filePath = (String) args[0];
		filePath = URLDecoder.decode(filePath);
		GME_Audio.getInstance().audio_upload(filePath, new Callback() {

			@Override
			public void operate(String code, Object[] args) {
				if (code.equalsIgnoreCase("0")) {
					String file_id = (String) args[0];
					file_id = URLEncoder.encode(file_id);
					result = new Object[] { file_id };
					setStateSuccess();
				} else {
					setStateFail();
				}
			}
		});
	}

	/**
	 * The file id is decoded on the way in, and the downloaded local path is encoded on the way
	 * out.
	 */
	public void GME_audio_downlaod(String callback, Object[] args) {
		setStateDoing();
		String file_id = (String) args[0];
		file_id = URLDecoder.decode(file_id);
		GME_Audio.getInstance().audio_downlaod(file_id, new Callback() {

			@Override
			public void operate(String code, Object[] args) {
				if (code.equalsIgnoreCase("0")) {
					String filePath = (String) args[0];
					filePath = URLEncoder.encode(filePath);
					result = new Object[] { filePath };
					setStateSuccess();
				} else {
					setStateFail();
				}
			}
		});
	}

	/**
	 * Success is set only when the callback reports code "0", which happens when playback ends.
	 */
	public void GME_audio_play(String callback, Object[] args) {
		setStateDoing();
		String path = (String) args[0];
		path = URLDecoder.decode(path);
		GME_Audio.getInstance().audio_play(path, new Callback() {

			@Override
			public void operate(String code, Object[] args) {
				if (code.equalsIgnoreCase("0")) {
					com.zenravio.sdk.utils.LogUtil.info(TAG, "播放结束");
					setStateSuccess();
				} else {
					setStateFail();
				}
			}
		});
	}

	public void GME_audio_stop_play(String callback, Object[] args) {
		GME_Audio.getInstance().audio_stopPlay();
	}

	/**
	 * Synchronous; the speak level is returned as a string.
	 */
	public void GME_get_speaklevel(String callback, Object[] args) {
		setStateDoing();
		int sl = GME_Audio.getInstance().getSpeakLevel();
		result = new Object[] { "" + sl };
		setStateSuccess();
	}

	/**
	 * Unlike upload and download, the text from the callback is returned as is, without
	 * URL-encoding.
	 */
	public void GME_audio_text(String callback, Object[] args) {
		setStateDoing();
		String file_id = (String) args[0];
		file_id = URLDecoder.decode(file_id);
		GME_Audio.getInstance().audio_text(file_id, new Callback() {

			@Override
			public void operate(String code, Object[] args) {
				if (code.equalsIgnoreCase("0")) {
					result = new Object[] { args[0] };
					setStateSuccess();
				} else {
					setStateFail();
				}
			}
		});
	}

	/**
	 * The id is decoded before the state is set to Doing. A non-String args[0] therefore throws
	 * before any state change.
	 */
	public void GME_audio_length(String callback, Object[] args) {
		String file_id = (String) args[0];
		file_id = URLDecoder.decode(file_id);
		setStateDoing();
		GME_Audio.getInstance().audio_length(file_id, new Callback() {

			@Override
			public void operate(String code, Object[] args) {
				if (code.equalsIgnoreCase("0")) {
					result = new Object[] { args[0] };
					setStateSuccess();
				} else {
					setStateFail();
				}
			}
		});
	}

	/**
	 * The five room arguments are read as strings on the calling thread. enterRoom runs on the
	 * main thread, and only a callback code of "0" gives Success.
	 */
	public void GME_Real_time_enableRoom(String callback, Object[] args) {
		setStateDoing();
		final String userid = (String) args[0];
		final String strMaxMix = (String) args[1];
		final String speakerType = (String) args[2];
		final String roomID = (String) args[3];
		final String serverTime = (String) args[4];
		runInThread(new Runnable() {

			@Override
			public void run() {
				GME_Real_time.getInstance().enterRoom(activity, userid, strMaxMix, speakerType, roomID, serverTime,
						new Callback() {

							@Override
							public void operate(String code, Object[] args) {
								if (code.equalsIgnoreCase("0")) {
									setStateSuccess();
								} else {
									setStateFail();
								}
							}
						});
			}
		});
	}

	/**
	 * Success or Fail is set in the exit callback, which is started on the main thread.
	 */
	public void GME_Real_time_exitRoom(String callback, Object[] args) {
		setStateDoing();
		runInThread(new Runnable() {

			@Override
			public void run() {
				GME_Real_time.getInstance().exitRoom(new Callback() {

					@Override
					public void operate(String code, Object[] args) {
						if (code.equalsIgnoreCase("0")) {
							setStateSuccess();
						} else {
							setStateFail();
						}
					}
				});
			}
		});

	}

	/**
	 * The mic and speaker toggles change no state.
	 */
	public void GME_Real_time_openMic(String callback, Object[] args) {
		runInThread(new Runnable() {

			@Override
			public void run() {
				GME_Real_time.getInstance().setMicState(true);
			}
		});
	}

	public void GME_Real_time_disMic(String callback, Object[] args) {
		runInThread(new Runnable() {

			@Override
			public void run() {
				GME_Real_time.getInstance().setMicState(false);
			}
		});
	}

	public void GME_Real_time_openSpeaker(String callback, Object[] args) {
		runInThread(new Runnable() {

			@Override
			public void run() {
				GME_Real_time.getInstance().setSpeakerState(true);
			}
		});
	}

	public void GME_Real_time_disSpeaker(String callback, Object[] args) {
		runInThread(new Runnable() {

			@Override
			public void run() {
				GME_Real_time.getInstance().setSpeakerState(false);
			}
		});
	}

	/**
	 * On code "0" the callback's own args array becomes the result unchanged.
	 */
	public void GME_Real_time_getMicState(String callback, Object[] args) {
		setStateDoing();
		runInThread(new Runnable() {

			@Override
			public void run() {
				GME_Real_time.getInstance().getMicState(new Callback() {

					@Override
					public void operate(String code, Object[] args) {
						if (code.equalsIgnoreCase("0")) {
							result = args;
							setStateSuccess();
						} else {
							setStateFail();
						}
					}
				});
			}
		});
	}

	public void GME_Real_time_getSpeakerState(String callback, Object[] args) {
		setStateDoing();
		runInThread(new Runnable() {

			@Override
			public void run() {
				GME_Real_time.getInstance().getSpeakerState(new Callback() {

					@Override
					public void operate(String code, Object[] args) {
						if (code.equalsIgnoreCase("0")) {
							result = args;
							setStateSuccess();
						} else {
							setStateFail();
						}
					}
				});
			}
		});
	}

	public void GME_setVoiceType(String callback, final Object[] args) {
		runInThread(new Runnable() {

			@Override
			public void run() {
				String type = (String) args[0];
				// A non-numeric type throws inside the posted runnable, outside doAction's
				// try/catch.
				int _type = Integer.parseInt(type);
				GME_Real_time.getInstance().setVoiceType(_type);
			}
		});
	}

	/**
	 * 返回用户状态
	 * @param callback
	 * @param args
	 */
	public void GME_Get_userState(String callback, Object[] args) {
		// The user info from GME_Real_time becomes the result on the main thread, followed by
		// Success.
		setStateDoing();
		runInThread(new Runnable() {

			@Override
			public void run() {
				result = GME_Real_time.getInstance().getUserInfo();
				setStateSuccess();
			}
		});
	}

	public void SetLoginConfig(String name, Object[] args) {
		String loginConfig = (String) args[0];
		// Changes no state. A non-numeric args[0] throws NumberFormatException into doAction's
		// catch.
		GlobalConfig.loginConfig = Integer.parseInt(loginConfig);
	}

	private void doPay_alipay_direct(String param) {
	}

	private void doPay_payeco(String param) {
	}

	private void doPay_unionpay(String param) {
	}

	private void doPay_wechat(String param) {
	}

}
