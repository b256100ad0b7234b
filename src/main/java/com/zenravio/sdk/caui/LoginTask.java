/*
 * Sends one login report on whichever thread runs it: it gathers device fields, signs them with
 * DataTracking's key and posts them to the login URLs. The result is only logged, and a failed
 * login is never archived for replay.
 */
package com.zenravio.sdk.caui;

import android.app.Activity;

import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.utils.DeviceInfo;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.MD5Util;

import org.json.JSONException;
import org.json.JSONObject;

final class LoginTask implements Runnable{
	final Activity activity;
	final String zhanghao;
	final String agent;
	final String channel;
	final String deviceid;
	LoginTask(final Activity activity, final String agent,
			final String channel, final String deviceid, final String zhanghao) {
		this.activity = activity;
		this.agent = agent;
		this.channel = channel;
		this.deviceid = deviceid;
		this.zhanghao = zhanghao;
	}

	@Override
	public void run() {
		String imei = DeviceInfo.getImei(activity);
		String mac = DeviceInfo.getMac(activity);
		String game = CAConstants.URL_Realname_gameId;
		String timestamp = "" + System.currentTimeMillis() / 1000;
		String installid = DataTracking.getInstallId(activity);

		// Values follow the alphabetical order of the query keys (agent, channel, deviceid, game,
		// imei, installid, mac, timestamp, zhid), with the shared key appended before hashing.
		String str = agent + channel + deviceid + game + imei + installid
				+ mac + timestamp + zhanghao + DataTracking.md5Key;
		String token = MD5Util.MD5(str);

		// encode
		String deviceid_en = java.net.URLEncoder.encode(deviceid);
		String zhanghao_en = java.net.URLEncoder.encode(zhanghao);
		String token_en = java.net.URLEncoder.encode(token);


		String jsonString = "game=" + game + "&agent=" + agent + "&channel="
				+ channel + "&imei=" + imei + "&installid=" + installid
				+ "&mac=" + mac + "&deviceid=" + deviceid_en + "&timestamp="
				+ timestamp + "&zhid=" + zhanghao_en + "&token=" + token_en;
		
		String[] loadUrls = CAConstants.URL_log_login;
		LogUtil.info(DataTracking.TAG, "data_login 2" );
		String resultData = Http_CA.tryHttpRequestList(loadUrls, "", jsonString , 10 *1000);
		LogUtil.info(DataTracking.TAG, "data_login 3" );
		// No response means no report and no retry.
		if(resultData==null){
			return ;
		}
		try {
			JSONObject jsonObject = new JSONObject(resultData);
			String nRet = jsonObject.getString("ret");
			if (!"0".equals(nRet)) {
				LogUtil.debug(DataTracking.TAG, "data_login 登录上报失败" );
			}else {
				LogUtil.debug(DataTracking.TAG, "data_login 登录上报成功" );
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
}
