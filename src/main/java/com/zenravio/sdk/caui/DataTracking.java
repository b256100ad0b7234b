/*
 * Reports install activation, registration, login, role creation, level-up and recharge events by
 * building signed query strings from device and game fields and posting them on a fresh background
 * thread. The data_* methods share the static agent, channel and packageName fields, so their last
 * values feed the activation-flag key. Failed reports are kept in a local record file as payload →
 * URL pairs, and checkFailedReportedData later replays them through repeatCommit. init must run
 * first, because it sets the record directory, the file name and the EnableTrack switch that every
 * entry point checks.
 */
package com.zenravio.sdk.caui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.utils.DeviceInfo;
import com.zenravio.sdk.utils.HardwareState;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.MD5Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import platform.common.SharedPreferencesUtil;

public class DataTracking {
	
	/**
	 * Log tag that LoginTask and RegisterTask also use.
	 */
	public static final String TAG = "SdkInvoker";
	
	/**
	 * Appended to every signed string before hashing, so the server can check the token.
	 */
	public static final String md5Key = "YOUR_MD5_KEY";
	
	public static Boolean EnableTrack = true; // 是否开始数据追踪打点
	/**
	 * Overwritten with the app's version name before each report, and used in the activation-flag
	 * key.
	 */
	public static String packageName = "1.0.6";
	public static String agent        = "500";
	public static String channel      = "2";
	private static String InstallIDKey = "InstallIDKey";
	/**
	 * Set by checkFailedReportedData to whether the record file held any entries when it was read.
	 */
	public static boolean hadFaildRecord = true ;
	
	/**
	 * Locking on the class stops two threads that both see null from each writing a different
	 * UUID. The first call creates and saves a random UUID, and later calls return the saved
	 * value.
	 */
	public static String getInstallId(Context context){
		synchronized (DataTracking.class) {
			String value = SharedPreferencesUtil.find(context, InstallIDKey, InstallIDKey);
			if( value == null ){
				value = UUID.randomUUID().toString() ;
				SharedPreferencesUtil.save(context, InstallIDKey, InstallIDKey, value);
			}
			return value ;
		}
	}
	
	/**
	 * Updates the shared agent and channel even when tracking is off. extras are read as key/value
	 * pairs: extras[0] is a key, extras[1] its value, and so on. When repeat is true, a failed
	 * report is archived for replay.
	 */
	public static void data_common(final Activity activity,final boolean repeat  ,final String logkey ,final String agent,final String channel,final String deviceid ,
			final Object ...extras){
		LogUtil.info(TAG, "data_common1 EnableTrack:"+EnableTrack );
		DataTracking.agent = agent;
		DataTracking.channel = channel;
		if (!EnableTrack) // 关闭数据打点
			return;
		LogUtil.info(TAG, "data_common2" );
		
		runInThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Refreshed here so the activation-flag key built elsewhere uses the current
					// version name.
					packageName = DeviceInfo.getPackageVersionName(activity);
					String imei = DeviceInfo.getImei(activity);
					LogUtil.info(TAG, "data_common3" );
					String mac = DeviceInfo.getMac(activity);
					String game = CAConstants.URL_Realname_gameId;
					String dt = "" + System.currentTimeMillis() / 1000;
					String phone_type = DeviceInfo.getPhoneType(activity);
					String phone_net = HardwareState.getNetwrokState(activity);
					String phone_resolution = DeviceInfo.getPhoneResolution(activity);
					String androidid = DeviceInfo.getAndroidId(activity);
					
					Map<String, String> map = new HashMap<String, String>();
					map.put("game", game);
					map.put("androidid", androidid);
					map.put("agent", agent);
					map.put("channel", channel);
					// Falls back to the caller's device id when no IMEI is available.
					map.put("imei", TextUtils.isEmpty(imei) ? deviceid	: imei);
					map.put("mac", mac);
					map.put("phone_net", phone_net);
					map.put("phone_resolution", phone_resolution);
					map.put("dev", deviceid);
					map.put("phone_os", "android");
					map.put("dt", dt);
					map.put("phone_type", phone_type);
					map.put("installid", getInstallId(activity));
					LogUtil.info(TAG, "data_common4" );
					
					if(extras != null){
						for(int i = 0 ; i< extras .length ; i = i + 2){
							map.put("" + extras[i], "" + extras[i + 1]);
						}
					}
					
					// Signs the concatenated values in key order. The token is added to the map
					// only after signing, so it is sent but never part of its own hash.
					String param = getSortPramas(map, 1);
					String token = MD5Util.MD5(param + md5Key);
					LogUtil.debug(TAG, param);
					map.put("token", token);
			
					// Second pass over the same map, now including the token, gives a key-sorted,
					// URL-encoded query string.
					String jsonString = getSortPramas(map, 2);
					
//					sdkreg=注册统计  sdklogin=登陆统计 
					
					

					//loadUrls 的值不可以变
					String[] tempUrls = new String[CAConstants.URL_log_common.length];
					for(int i = 0 ;i<CAConstants.URL_log_common.length;i++){
						tempUrls[i] = CAConstants.URL_log_common[i];
					}
					// logkey goes with the request, and the 10 000 ms value is passed as the
					// request time limit.
					String resultData = Http_CA.tryHttpRequestList(tempUrls, logkey, jsonString,10 * 1000);
					
					LogUtil.info(TAG, "data_common5" );
					
					if(resultData == null){
						LogUtil.debug(TAG, "data_active common数据上报失败" );
						if(repeat == true){
							// Archived under the payload, with the first URL plus "/" + logkey as
							// the replay address, because the replay path sends an empty logkey.
							saveFileRecord(jsonString ,  tempUrls[0]+"/"+logkey);
						}
						return ; 
					}
					// getRet returns null on unparseable JSON, so a bad response also counts as a
					// failure here.
					String nRet = getRet(resultData);
					if (!"0".equals(nRet)) {
						LogUtil.debug(TAG, "data_active common数据上报失败" );
						if(repeat == true){
							saveFileRecord(jsonString ,  tempUrls[0]+"/"+logkey);
						}
					}else {
						LogUtil.debug(TAG, "data_active common数据上报成功" );
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Sorts keys in natural String order. flag 1 joins the raw values only, and any other flag
	 * builds key=value pairs joined by "&". Example: {b=2, a="x y"} gives "x y2" for flag 1 and
	 * "a=x+y&b=2" otherwise.
	 */
	private static String getSortPramas(Map<String, String> map, int flag) {
		Set<String> keySet = map.keySet();
		List<String> list = new ArrayList<String>(keySet);
		Collections.sort(list);
		StringBuffer tempstr = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			String key = list.get(i);
			String value = (String) map.get(key);
			if (flag == 1) {
				tempstr.append(value);
			} else {
				if (i != 0)
					tempstr.append("&");
				// Uses the platform default charset, and "" + value turns a null value into the
				// text "null".
				String utf8Value = java.net.URLEncoder.encode("" + value);
				tempstr.append(key).append("=").append(utf8Value);
			}
		}
		return tempstr.toString();
	}

	/**
	 * Returns the "ret" field, or null when the body is not JSON or has no "ret" key.
	 */
	private static String getRet(String resultData) {
		try {
			return new JSONObject(resultData).getString("ret");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/*
	 * 激活上报
	 */
	public static void data_active(final Activity activity,
			final String agent,final String channel,final String deviceid) {
		if (!EnableTrack) // 关闭数据打点
			return;
		DataTracking.agent = agent;
		DataTracking.channel = channel;

		runInThread(new Runnable() {
			@Override
			public void run() {
				try {
					packageName = DeviceInfo.getPackageVersionName(activity);
					String imei = DeviceInfo.getImei(activity);
					if (TextUtils.isEmpty(imei)) {
						imei = deviceid;
					}
					String mac = DeviceInfo.getMac(activity);
					String game = CAConstants.URL_Realname_gameId;
					String dt = "" + System.currentTimeMillis() / 1000;
					String phone_type = DeviceInfo.getPhoneType(activity);
					String phone_net = HardwareState.getNetwrokState(activity);
					String phone_resolution = DeviceInfo
							.getPhoneResolution(activity);
					String androidid = DeviceInfo.getAndroidId(activity);
					String installid = getInstallId(activity);

					// The values follow the alphabetical order of their query keys (agent,
					// androidid, channel, dev, dt, game, imei, installid, logkey, mac, phone_net,
					// phone_os, phone_resolution, phone_type), matching what the flag-1 signing in
					// data_common produces.
					String str = agent + androidid + channel + deviceid + dt
							+ game + imei + installid + "active" + mac
							+ phone_net + "android" + phone_resolution
							+ phone_type + md5Key;
					String token = MD5Util.MD5(str);
					LogUtil.debug(TAG, agent + channel + deviceid +
							game + imei + "active" + mac + phone_net +
							"android" + phone_resolution + phone_type +
							dt);

					// encode
					String token_en = java.net.URLEncoder.encode("" + token);
					String phone_type_en = java.net.URLEncoder
							.encode("" + phone_type);
					String phone_resolution_en = java.net.URLEncoder
							.encode("" + phone_resolution);
					String phone_net_en = java.net.URLEncoder
							.encode("" + phone_net);
					String mac_en = java.net.URLEncoder.encode("" + mac);

					String jsonString = "game=" + game + "&agent="
							+ agent + "&androidid=" + androidid
							+ "&channel=" + channel + "&imei=" + imei
							+ "&installid=" + installid
							+ "&logkey=active" + "&mac=" + mac_en
							+ "&phone_net=" + phone_net_en 
							+ "&phone_resolution=" + phone_resolution_en
							+ "&dev=" + java.net.URLEncoder.encode(deviceid)
							+ "&phone_os=android" + "&dt=" + dt
							+ "&phone_type=" + phone_type_en + "&token="
							+ token_en;

					
					String[] urls = CAConstants.URL_log_active;
					String resultData = Http_CA.tryHttpRequestList(urls, "",
							jsonString, 10 * 1000);
					if(resultData == null){
						LogUtil.debug(TAG, "data_active 激活数据上报失败， 本地存档" );
						// The failed payload is kept for replay and the flag is still set, so
						// hadSendActive will not trigger another fresh activation.
						saveFileRecord(jsonString ,  urls[0]);
						setDendActiveFlag();
						return ; 
					}
					// A parse error here jumps to the outer catch, which skips both archiving and
					// the flag.
					JSONObject jsonObject = new JSONObject(resultData);
					String nRet = jsonObject.getString("ret");
					if (!"0".equals(nRet)) {
						LogUtil.debug(TAG, "data_active 激活数据上报失败， 本地存档" );
						saveFileRecord(jsonString ,  urls[0]);
						setDendActiveFlag();
					}else {
						LogUtil.debug(TAG, "data_active 激活数据上报成功" );
						setDendActiveFlag();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/*
	 * registration 用户注册时候调用
	 */
	public static void data_register(Activity activity,String agent,String channel,String deviceid,String zhanghao) {
		if (!EnableTrack) // 关闭数据打点
			return;
		// Registration failures are archived (repeat = true). The String[] is passed as the
		// varargs array itself, giving one zhanghao pair.
		data_common(activity, true, "sdkreg" , agent, channel, deviceid, new String[]{"zhanghao", zhanghao} );
	}

	// 用户登陆时候调用
	public static void data_login(Activity activity, String agent,
			String channel, String deviceid, String zhanghao) {
		LogUtil.info(TAG, "data_login 1 EnableTrack:"+EnableTrack );
		if (!EnableTrack) // 关闭数据打点
			return;
		// Login reports are sent once, with repeat = false, so a failure is only logged.
		data_common(activity, false, "sdklogin", agent, channel, deviceid, new String[]{"zhanghao", zhanghao} );
	}

	/*
	 * 用户建角成功后上报
	 */
	public static void data_createRole(final Activity activity, final String agent,
			final String channel, final String deviceid, final String rolePK,
			final String roleName, final String serverId, final String zhanghao) {
		if (!EnableTrack) // 关闭数据打点
			return;

			runInThread(new Runnable() {
				@Override
				public void run() {
					String imei = DeviceInfo.getImei(activity);
					String mac = DeviceInfo.getMac(activity);
					String game = CAConstants.URL_Realname_gameId;
					String timestamp = "" + System.currentTimeMillis() / 1000;
					String installid = getInstallId(activity);

					// Concatenated in the alphabetical order of the query keys (agent … rolename,
					// rolepk, serverid, timestamp, zhid), with md5Key last.
					String str = agent + channel + deviceid + game + imei
							+ installid + mac + roleName + rolePK + serverId
							+ timestamp + zhanghao + md5Key;
					String token = MD5Util.MD5(str);

					// encode
					String rolename_en = java.net.URLEncoder.encode(roleName);
					String zhanghao_en = java.net.URLEncoder.encode(zhanghao);
					String token_en = java.net.URLEncoder.encode(token);

					String jsonString = "game=" + game + "&agent=" + agent
							+ "&channel=" + channel + "&imei=" + imei
							+ "&installid=" + installid + "&mac=" + mac
							+ "&deviceid=" + java.net.URLEncoder.encode(deviceid)
							+ "&timestamp=" + timestamp + "&rolepk=" + rolePK
							+ "&rolename=" + rolename_en + "&serverid="
							+ serverId + "&zhid=" + zhanghao_en + "&token="
							+ token_en;

					//loadUrls 的值不可以变
					String[] loadUrls = CAConstants.URL_log_create_role;
					LogUtil.debug(TAG, loadUrls[0] + " ?" + jsonString);
					String resultData = Http_CA.tryHttpRequestList(loadUrls, "", jsonString ,10 * 1000);
					LogUtil.debug(TAG, "" + resultData);
					try {
						// A null response, a non-zero ret or an unparseable body each archive the
						// payload against the first URL.
						if(resultData == null){
							saveFileRecord(jsonString ,  loadUrls[0]);
							LogUtil.debug(TAG, "data_createRole 建角数据上报失败， 本地存档" );
							return ; 
						}
						JSONObject jsonObject = new JSONObject(resultData);
						String nRet = jsonObject.getString("ret");
						if (!"0".equals(nRet)) {
							saveFileRecord(jsonString ,  loadUrls[0]);
							LogUtil.debug(TAG, "data_createRole 建角数据上报失败， 本地存档" );
						}else {
							LogUtil.debug(TAG, "data_createRole 建角数据上报成功" );
						}
					} catch (JSONException e) {
						e.printStackTrace();
						saveFileRecord(jsonString ,  loadUrls[0]);
					}
				}
			});
	}

	/**
	 * params must hold at least nine entries in fixed positions: agent, channel, deviceid, rolePK,
	 * roleName, serverId, zhanghao, level, vip. They are read on the caller's thread before the
	 * work moves to the background.
	 */
	public static void data_levelup(final Activity activity, String[] params) {
		if (!EnableTrack) // 关闭数据打点
			return;

		 String agent =  params[0];
		 String channel =  params[1];
		 String deviceid =  params[2];
		 String rolePK =  params[3];
		 String roleName =  params[4];
		 String serverId =  params[5];
		 String zhanghao =  params[6];
		 String level =  params[7];
		 String vip =  params[8];
		
			runInThread(new Runnable() {
				@Override
				public void run() {
					String imei = DeviceInfo.getImei(activity);
					String mac = DeviceInfo.getMac(activity);
					String game = CAConstants.URL_Realname_gameId;
					String timestamp = "" + System.currentTimeMillis() / 1000;
					String installid = getInstallId(activity);

					// Follows the alphabetical order of the query keys, so level sits before mac
					// and vip before zhid.
					String str = agent + channel + deviceid + game + imei
							+ installid + level + mac + roleName + rolePK
							+ serverId + timestamp + vip + zhanghao + md5Key;
					String token = MD5Util.MD5(str);

					// encode
					String rolename_en = java.net.URLEncoder.encode(roleName);
					String zhanghao_en = java.net.URLEncoder.encode(zhanghao);
					String token_en = java.net.URLEncoder.encode(token);

					String jsonString = "game=" + game + "&agent=" + agent
							+ "&channel=" + channel + "&imei=" + imei
							+ "&installid=" + installid + "&mac=" + mac
							+ "&deviceid=" + java.net.URLEncoder.encode(deviceid)
							+ "&timestamp=" + timestamp + "&rolepk=" + rolePK
							+ "&rolename=" + rolename_en + "&serverid="
							+ serverId + "&zhid=" + zhanghao_en + "&vip=" + vip
							+ "&level=" + level + "&token=" + token_en;

					//loadUrls 的值不可以变
					String[] loadUrls = CAConstants.URL_log_create_role;
					LogUtil.debug(TAG, loadUrls[0] + " ?" + jsonString);
					//升级数据上报不记录，等待下次调用重新上报

					String resultData = Http_CA.tryHttpRequestList(loadUrls, "", jsonString , 10*1000);
					LogUtil.debug(TAG, "" + resultData);
					
					try {
						if(resultData == null ){
							LogUtil.debug(TAG, "data_levelup 升级数据上报失败" );
							return ;
						}
						JSONObject jsonObject = new JSONObject(resultData);
						String nRet = jsonObject.getString("ret");
						if ("0".equals(nRet)) {
							LogUtil.debug(TAG, "data_levelup 升级数据上报成功" );
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
	}

	/**
	 * params must hold at least fourteen entries. Indices 0–8 match level-up, but with newvip at 7
	 * and level at 8, followed by coin0, coin1, product_id, product_num and money.
	 */
	public static void data_recharge(final Activity activity, String[] params) {
		if (!EnableTrack) // 关闭数据打点
			return;

		 String agent =  params[0];
		 String channel =  params[1];
		 String deviceid =  params[2];
		 String rolePK =  params[3];
		 String roleName =  params[4];
		 String serverId =  params[5];
		 String zhanghao =  params[6];
		 String newvip =  params[7];
		 String level =  params[8];


		 String coin0 = params[9];
		 String coin1 = params[10];
		 String product_id = params[11];
		 String product_num = params[12];
		 String money = params[13];

			runInThread(new Runnable() {
				@Override
				public void run() {
					String imei = DeviceInfo.getImei(activity);
					String mac = DeviceInfo.getMac(activity);
					String game = CAConstants.URL_Realname_gameId;
					String timestamp = "" + System.currentTimeMillis() / 1000;
					String installid = getInstallId(activity);

					// Signed in alphabetical key order: agent, channel, coin0, coin1, deviceid,
					// game, imei, installid, level, mac, money, newvip, product_id, product_num,
					// rolename, rolepk, serverid, timestamp, zhid.
					String str = agent + channel + coin0 + coin1 + deviceid
							+ game + imei + installid + level + mac + money
							+ newvip + product_id + product_num + roleName
							+ rolePK + serverId + timestamp + zhanghao + md5Key;
					String token = MD5Util.MD5(str);

					// encode
					String rolename_en = java.net.URLEncoder.encode(roleName);
					String zhanghao_en = java.net.URLEncoder.encode(zhanghao);
					String token_en = java.net.URLEncoder.encode(token);

					String jsonString = "game=" + game + "&agent=" + agent
							+ "&channel=" + channel + "&imei=" + imei
							+ "&installid=" + installid + "&mac=" + mac
							+ "&deviceid=" + java.net.URLEncoder.encode(deviceid)
							+ "&timestamp=" + timestamp + "&rolepk=" + rolePK
							+ "&rolename=" + rolename_en + "&serverid="
							+ serverId + "&zhid=" + zhanghao_en + "&newvip="
							+ newvip + "&level=" + level + "&coin0=" + coin0
							+ "&coin1=" + coin1 + "&product_id=" + product_id
							+ "&product_num=" + product_num + "&money=" + money
							+ "&token=" + token_en;

					//loadUrls 的值不可以变
					String[] loadUrls = CAConstants.URL_log_create_role;
					LogUtil.debug(TAG, loadUrls[0] + " ?" + jsonString);
					String resultData = Http_CA.tryHttpRequestList(loadUrls, "", jsonString , 10 * 1000);
					LogUtil.debug(TAG, "" + resultData);
					try {
						// Recharge failures of any kind, including a parse error in the catch
						// below, are archived for replay.
						if(resultData == null ){
							saveFileRecord(jsonString ,  loadUrls[0]);
							LogUtil.debug(TAG, "data_recharge 充值数据上报失败， 本地存档" );
							return ; 
						}
						JSONObject jsonObject = new JSONObject(resultData);
						String nRet = jsonObject.getString("ret");
						if (!"0".equals(nRet)) {
							saveFileRecord(jsonString ,  loadUrls[0]);
							LogUtil.debug(TAG, "data_recharge 充值数据上报失败， 本地存档" );
						}else {
							LogUtil.debug(TAG, "data_recharge 充值数据上报成功" );
						}
					} catch (JSONException e) {
						e.printStackTrace();
						saveFileRecord(jsonString ,  loadUrls[0]);
					}
				}
			});
	}

	/**
	 * Replays every archived report on a background thread. An entry leaves the file only when its
	 * replay gets ret "0".
	 */
	public static void checkFailedReportedData(){
		LogUtil.info(TAG, "checkFailedReportedData..." );
		if (!EnableTrack)
			return; // 关闭数据打点
		runInThread(new Runnable() {
			@Override
			public void run() {
				// Reloads the record file first, so entries saved since the last check are
				// included.
				Map<String, String> findFileRecordMap = findFileRecordMap();
				if(findFileRecordMap.size()>0){
					hadFaildRecord = true ;
				}else {
					hadFaildRecord = false ;
				}
				Set<String> keySet = findFileRecordMap.keySet();
				// 记录的键是上报内容，值是上报地址
				for(String key : keySet ){
					String jsonString = key;
					String url = findFileRecordMap.get(key);
					repeatCommit(url , jsonString);
				}
				
			}
		});
	}

	/**
	 * Skips entries whose value is not a URL. This includes the activation flag, which is stored
	 * with the value "sended". Sends to that single URL with an empty logkey.
	 */
	public static void repeatCommit(String loadUrl,String jsonString) {
		if(!loadUrl.startsWith("http")){
			return ;
		}
		LogUtil.debug(TAG, "repeatCommit: "+loadUrl + " : " + jsonString);
		String resultData = Http_CA.tryHttpRequestList(new String[]{loadUrl},"", jsonString, 10 * 1000);
		LogUtil.debug(TAG, "" + resultData);
		if(resultData==null)  {
			return ;
		}
		try {
			JSONObject jsonObject = new JSONObject(resultData);
			String nRet = jsonObject.getString("ret");
			// Only a confirmed success deletes the entry. Null, non-zero or unparseable responses
			// leave it for the next check.
			if ("0".equals(nRet)) {
				deleteFileRecord(jsonString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void runInThread(Runnable run){
		new Thread(run).start();
	}
	
	/**
	 * Must run before any record-file helper, since the directory and file name stay null until
	 * set. Any resource value other than "true" turns tracking off.
	 */
	public static void init(Activity activity, String d){
		//init data tracking
		sdkAccDir = d;
		sdkAccFile = "tracking.bin";
		String string = CAConstants.getString(activity, "enable_data_tracking", "string");
		 if("true".equals(string)){
			 EnableTrack =true;
		 }else {
			 EnableTrack = false;
		 }
	}
	
	private static String sdkAccDir = null;
	private static String sdkAccFile = null;
	
	
	/**
	 * Returns true when tracking is off, so the caller treats activation as done. Otherwise it
	 * looks for the flag key, e.g. version 1.0.6, agent 500, channel 2 gives "011.0.6_500_2".
	 */
	public static boolean hadSendActive(Activity activity,String agent,String channel){
		LogUtil.info(TAG, "EnableTrack:" + EnableTrack);
		if (!EnableTrack)
			return true; // 关闭数据打点
		DataTracking.packageName  = DeviceInfo.getPackageVersionName(activity);
		String activeFlag = "01" + DataTracking.packageName + "_"
				+ agent + "_" + channel;
		return findFileRecord(activeFlag) != null;
	}
	
	/**
	 * Builds the key from the shared static fields, so it depends on data_active or hadSendActive
	 * having set them for the same agent and channel.
	 */
	public static void setDendActiveFlag(){
		String activeFlag = "01" + DataTracking.packageName + "_"
				+ agent + "_" + channel;
		saveFileRecord(activeFlag , "sended");
	}
	
	/**
	 * Each record helper reloads the file from sdkAccDir/sdkAccFile before reading or writing.
	 */
	private static String findFileRecord(String key) {
		LogUtil.debug(TAG , "findFileRecord:"+sdkAccDir + " : "+sdkAccFile + "key:"+key);
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		return FileRecord.readFileRecord(key);
	}

	private static Map<String,String> findFileRecordMap() {
		LogUtil.debug(TAG , "findFileRecordMap:"+sdkAccDir + " : "+sdkAccFile);
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		return FileRecord.readFileRecordMap();
	}
 
 
	// 保存记录到文件
	static void saveFileRecord(String vInfo,  String field) {
		LogUtil.debug(TAG , "saveFileRecord:"+sdkAccDir + " : "+sdkAccFile);
		LogUtil.debug(TAG , "saveFileRecord: "+vInfo+ " : " + field);
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		FileRecord.saveFileRecord(vInfo,  field);
	}

	
 
	/**
	 * Removes the entry keyed by this payload, so the text must match exactly what was saved.
	 */
	private static void deleteFileRecord(String vInfo ) {
		LogUtil.debug(TAG , "deleteFileRecord:"+sdkAccDir + " : "+sdkAccFile);
		LogUtil.debug(TAG , "deleteFileRecord: "+vInfo);
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		FileRecord.deleteFileRecord(vInfo   );
	 
	}
}
