/*
 * Counts days since an event key was first seen, using a date stored through SPUtil, and sends a
 * one-time "SDKTracking" action through the platform SDK. The action is sent on day 1, 3 or 7, and
 * those day numbers can be overridden by stored values. applicationLanch calls checkDate first,
 * which saves today on a first or unreadable record. The matching send method then checks a
 * per-event flag, sends the action, and sets the flag to "1" so it fires once.
 */
package com.sdk.agent;

import android.content.Context;

import com.UpdateTime.UpdateBean;
import com.telveza.SPUtil;
import com.telveza.TimeUtils;

import platform.Platform;

/**
 * facebook统计数据类
 */

public class FPointInvoke {
	public static boolean test = false;
	public static final String ApplicationLanch0 = "ApplicationLanch0";
	public static final String ApplicationLanch = "ApplicationLanch";
	public static final String ApplicationLanch1 = "ApplicationLanch1";
	public static final String ApplicationLanch3 = "ApplicationLanch3";
	public static final String ApplicationLanch7 = "ApplicationLanch7";
	private static FPointInvoke fPointInvoke;

	/**
	 * Lazily creates one shared instance, using double-checked locking on the class object.
	 */
	public static FPointInvoke getInstance() {
		if (fPointInvoke == null) {
			synchronized (FPointInvoke.class) {
				if (fPointInvoke == null) {
					fPointInvoke = new FPointInvoke();
				}
			}
		}
		return fPointInvoke;
	}



	/**
	 * The day thresholds default to 1, 3 and 7. Stored "…Number" overrides are global rather than
	 * prefixed with actEvent, and an override that is empty or not numeric keeps the default.
	 */
	public  void applicationLanch(Context	context,String actEvent){
		int checkDate = checkDate(context, actEvent);
		String sp1 = SPUtil.spGetStr(context, ApplicationLanch1 + "Number", null);
		String sp3 = SPUtil.spGetStr(context, ApplicationLanch3 + "Number", null);
		String sp7 = SPUtil.spGetStr(context, ApplicationLanch7 + "Number", null);
		int valueOf1 = 1;
		try {
			if (sp1 == null || sp1.length() == 0) {
				valueOf1 = 1;
			} else {
				valueOf1 = Integer.parseInt(sp1);
			}
		} catch (Exception e) {
		}
		int valueOf3 = 3;
		try {
			if (sp3 == null || sp3.length() == 0) {
				valueOf3 = 3;
			} else {
				valueOf3 = Integer.parseInt(sp3);
			}
		} catch (Exception e) {
		}
		int valueOf7 = 7;
		try {
			if (sp7 == null || sp7.length() == 0) {
				valueOf7 = 7;
			} else {
				valueOf7 = Integer.parseInt(sp7);
			}
		} catch (Exception e) {
		}
		// -1 means no day in the searched range matched, so nothing is sent.
		if(-1== checkDate){
			return;
		}

		// Thresholds are tested in order 1, 3, 7, so if two are equal the earlier one wins. A
		// checkDate result of 0 sends nothing unless an override is 0.
		if(checkDate== valueOf1){
			sendDayLanch(context, actEvent);
		}else if(checkDate== valueOf3){
			thirdLanch(context, actEvent);
		}else if(checkDate ==valueOf7){
			senvenDayLanch(context, actEvent);
		}
	}

	/**
	 * Returns 0 and saves today when no date is stored or the stored text does not split into
	 * three parts. Otherwise it returns the first i in 0 to 9 whose derived date equals today, or
	 * -1 if none does.
	 */
	private  int checkDate(Context context,String actEvent){
		String longSp = SPUtil.spGetStr(context, actEvent + "_" + ApplicationLanch, null);
		if (longSp == null) {
			saveCurrent(context, actEvent);
			return 0;
		}else{
			String[] split = longSp.split("-");
			if(split.length != 3){
				// 做指错处理.
				//解析失败.就当第一天启动 算了. 保存当前日期
				saveCurrent(context, actEvent);
				return 0;
			}else{
				UpdateBean bean = new UpdateBean();
				bean.setYear(split[0]);
				bean.setMonth(split[1]);
				bean.setDate(split[2]);
				// These parseInt calls are not guarded, so a stored year or month that is not
				// numeric throws out of checkDate.
				bean.setNumber(TimeUtils.getMonthDateNumber(Integer.parseInt(split[0]), Integer.parseInt(split[1])));
				UpdateBean current = TimeUtils.getCurrentDateInfo();
				for (int i = 0,len =10; i < len; i++) { //直接 ..10天 避免逻辑错误.
					// The offset passed is 0 on the first pass and 1 after that, always applied to
					// the stored bean.
					UpdateBean next = TimeUtils.getNextDateWith(bean,i==0?0:1);
					if(euqalNumber(next.getYear(), current.getYear())
						&&euqalNumber(next.getMonth(), current.getMonth())
						&&euqalNumber(next.getDate(), current.getDate())){
						return i;
					}
				}
				return  -1;
			}
		}
	}

	/**
	 * Compares the strings numerically, so "05" equals "5". Either string being unparseable gives
	 * false.
	 */
	private boolean euqalNumber(String str0,String str1){
		boolean result = false;
		try{
			int in0 = Integer.parseInt(str0);
			int in1 = Integer.parseInt(str1);
			result = in0== in1;
		}catch( Exception e){}
		return result;
	}



	private void saveCurrent(Context context,String actEvent){
		UpdateBean currentDateInfo = TimeUtils.getCurrentDateInfo();
		// Writes year-month-date joined by "-", which is the form checkDate splits back into three
		// parts.
		SPUtil.spSetStr(context, actEvent + "_" + ApplicationLanch,
				String.format("%s-%s-%s",currentDateInfo.getYear(),currentDateInfo.getMonth(),currentDateInfo.getDate()));
	}
	
	/**
	 * 第一次启动时调用
	 * @param context
	 */
	private  void firstLanch(Context context,String actEvent){
		// The flag defaults to "0" and is set to "1" after sending. Each event key therefore sends
		// at most once, and the three methods below follow the same pattern.
		String sp = SPUtil.spGetStr(context, actEvent + "_" + ApplicationLanch0, "0");

		if(sp.equals("0")){
			String content_view = "fb_mobile_content_view";
			String[] strings = new String[1];
			strings[0] = content_view;
			Platform._this.getSdk().doAction_cover("SDKTracking", strings);
			SPUtil.spSetStr(context, actEvent + "_" + ApplicationLanch0, "1");
		}
		
	}
	
	/**
	 *	第二天启动时调用
	 * @param context
	 */
	public  void sendDayLanch(Context context,String actEvent){
		String sp = SPUtil.spGetStr(context, actEvent + "_" + ApplicationLanch1, "0");
		
		if(sp.equals("0")){
			String content_view = "fb_mobile_content_view";
			String[] strings = new String[1];
			strings[0] = content_view;
			Platform._this.getSdk().doAction_cover("SDKTracking", strings);
			SPUtil.spSetStr(context, actEvent + "_" + ApplicationLanch1, "1");
		}
	}

	/**
	 *	第三天启动时调用
	 * @param context
	 */
	public  void thirdLanch(Context context,String actEvent){
		String sp = SPUtil.spGetStr(context, actEvent + "_" + ApplicationLanch3, "0");
		if(sp.equals("0")){
			String content_view = "fb_mobile_rate";
			String[] strings = new String[1];
			strings[0] = content_view;
			Platform._this.getSdk().doAction_cover("SDKTracking", strings);
			SPUtil.spSetStr(context, actEvent + "_" + ApplicationLanch3, "1");
		}
	
	}
	
	/**
	 *	第7天启动时调用
	 * @param context
	 */
	public  void senvenDayLanch(Context context,String actEvent){
		String sp = SPUtil.spGetStr(context, actEvent + "_" + ApplicationLanch7, "0");
		
		if(sp.equals("0")){

			String content_view = "fb_mobile_spent_credits";
			String[] strings = new String[1];
			strings[0] = content_view;
			Platform._this.getSdk().doAction_cover("SDKTracking", strings);
			SPUtil.spSetStr(context, actEvent + "_" + ApplicationLanch7, "1");
		}
	}

}
