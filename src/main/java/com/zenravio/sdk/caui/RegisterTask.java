/*
 * Sends one registration report on whichever thread runs it. It builds a signed query from device
 * fields and the account name, then posts it to the registration URLs. Any failure is archived
 * through DataTracking.saveFileRecord, so checkFailedReportedData can replay it later.
 */
package com.zenravio.sdk.caui;

import android.app.Activity;

import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.utils.DeviceInfo;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.MD5Util;

import org.json.JSONException;
import org.json.JSONObject;

final class RegisterTask implements Runnable {
	final Activity activity;
	final String zhanghao;
	final String agent;
	final String channel;
	final String deviceid;
	RegisterTask(final Activity activity, final String agent,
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

		// Built in the alphabetical order of the query keys (agent, channel, deviceid, game, imei,
		// installid, mac, timestamp, zhid), then hashed with DataTracking's shared key.
		String str = agent + channel + deviceid + game + imei + installid + mac
				+ timestamp + zhanghao + DataTracking.md5Key;
		String token = MD5Util.MD5(str);
		
		// encode 
		String deviceid_en = java.net.URLEncoder.encode(deviceid);
		String zhanghao_en = java.net.URLEncoder.encode(zhanghao);
		String token_en = java.net.URLEncoder.encode(token);
		

		String jsonString = "game=" + game + "&agent=" + agent + "&channel="
				+ channel + "&imei=" + imei + "&installid=" + installid
				+ "&mac=" + mac + "&deviceid=" + deviceid_en
				+ "&timestamp=" + timestamp
				+ "&zhid=" + zhanghao_en + "&token=" + token_en;
		
		//loadUrls 的值不可以变
		String[] loadUrls = CAConstants.URL_log_reglogin;
		String resultData = Http_CA.tryHttpRequestList(loadUrls, "", jsonString , 10 *1000);
		
		 
		try {
			// A null response, a non-zero ret and an unparseable body, in the catch below, each
			// store the payload against the first URL.
			if(resultData == null ){
				DataTracking.saveFileRecord(jsonString ,  loadUrls[0]);
				LogUtil.debug(DataTracking.TAG, "data_register 注册数据上报失败， 本地存档" );
				return ; 
			}
			JSONObject jsonObject = new JSONObject(resultData);
			String nRet = jsonObject.getString("ret");
			if (!"0".equals(nRet)) {
				DataTracking.saveFileRecord(jsonString ,  loadUrls[0]);
				LogUtil.debug(DataTracking.TAG, "data_register 注册数据上报失败， 本地存档" );
			}else {
				LogUtil.debug(DataTracking.TAG, "data_register 注册上报成功" );
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DataTracking.saveFileRecord(jsonString ,  loadUrls[0]);
		}
	}
	
}
