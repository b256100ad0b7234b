/*
 * Gathers device properties into a SysData record, turns it into JSON (with or without a hash
 * token) and runs a repeating timer on a Handler. getInstance returns the one shared instance. The
 * static activity must be set before init, because init reads the display and the Wi-Fi service
 * through it. init then posts the runnable. The runnable starts a thread that calls report, and
 * report posts the runnable again after synRate milliseconds, until the static flag is false. A
 * queue of Object arrays, capped at 20, is filled by setData and drained by getData.
 */
package platform.syndata;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenravio.sdk.utils.DeviceInfo;
import com.zenravio.sdk.utils.MD5Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeviceInfoSyn {
	
	/**
	 * Fields start as empty strings, so both JSON methods have values before init runs; devicename
	 * starts as the literal "name".
	 */
	public class SysData{
		
		public String model = ""; // 型号
		public String devicename = "name"; // 名字
		public String sysversion = ""; // 系统版本
		public String userpk = "";
		public String serid = "";
		public String resolution = ""; // 分辨率
		public String udid = "";
		public String channel = "";
		public String agent = "";
		public String baseband = ""; // 基带
		public String imei = ""; 
		public String mac = "";
		public String account = "";
		public long sdcard;
		public String CPUinfo;
		
		/**
		 * Only the hardware fields are refreshed here; agent, channel and udid come from the outer
		 * init, and serid and userpk come from enterSubmit or restart. imei is always null because
		 * getImei returns null.
		 */
		public void init(){
			
			model = getModel();
			sysversion = Build.VERSION.RELEASE;
			resolution = getResolution();
			baseband = getbaseband();
			imei = getImei(activity);
			mac = getMac();
			sdcard = getSDCard();
			CPUinfo =  getInfo();
		}
		
		public String toJson(){
			
			JSONObject js = new JSONObject();
			
			try{
				
				js.put("model", model);
				js.put("devicename", devicename);
				js.put("sysversion", sysversion);
				js.put("userpk", userpk);
				js.put("serid", serid);
				js.put("resolution", resolution);
				js.put("udid", udid);
				js.put("agent", agent);
				js.put("channel", channel);
				js.put("imei", imei);
				js.put("mac", mac);
				// "xitong" is always 2, and the same 2 is also part of the signature string below.
				js.put("xitong", 2);
				js.put("account", account);
				js.put("sdcard", sdcard);
				js.put("CPUinfo",CPUinfo);
				
				// 秒级时间戳
				long current = System.currentTimeMillis() / 1000L;
				
			 	js.put("timestamp", current+"");

			 	// step becomes 2 only when serid and userpk are both non-empty, e.g. after
			 	// enterSubmit("s1", "u9"); when either is empty, as after restart, it stays 1.
			 	int flag = 1;
			 	if (!"".equals(serid) && !"".equals(userpk)) {
			 		flag = 2;
			 	}
			 	
			 	js.put("step", flag);
			 	
			 	// The signature input joins the values in a fixed order that differs from the JSON
			 	// key order, and it uses the same seconds value as timestamp. A null imei becomes
			 	// the text "null" here, while org.json drops a key whose value is null, so the
			 	// JSON has no imei key.
			 	String source = model + devicename + sysversion + userpk + serid + resolution + udid + agent + channel + imei+ mac+2+account+sdcard+CPUinfo+current+flag+"SIGN_SALT_PLACEHOLDER";
			 	String md5 = MD5Util.MD5(source);
			 	Log.i(TAG, "MD5:" + md5);
			 	js.put("token", md5);
				
			}catch(Exception e){
				// A failure is only printed; the partly filled object is still returned.
				e.printStackTrace();
			}
			
			return js.toString();
		}

		/**
		 * Same fields and timestamp as toJson, but without step or token.
		 */
		public String toJsonWithNoSign() {
			
			JSONObject js = new JSONObject();
			
			try{
				
				js.put("model", model);
				js.put("devicename", devicename);
				js.put("sysversion", sysversion);
				js.put("userpk", userpk);
				js.put("serid", serid);
				js.put("resolution", resolution);
				js.put("udid", udid);
				js.put("agent", agent);
				js.put("channel", channel);
				js.put("imei", imei);
				js.put("mac", mac);
				js.put("xitong", 2);
				js.put("account", account);
				js.put("sdcard", sdcard);
				js.put("CPUinfo",CPUinfo);
				
				long current = System.currentTimeMillis() / 1000L;
				js.put("timestamp", current+"");
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return js.toString();
		}
		
	}

	public SysData sysData = new SysData();
	
	/**
	 * new Handler() binds to the Looper of the thread that builds the instance, so getInstance
	 * must first be called on a thread with a Looper; the runnable runs on that thread.
	 */
	Handler handler = new Handler();
	
	public static final String TAG = "SdkInvoker";
	private static DeviceInfoSyn this_;
	
	/**
	 * Creates the instance on the first call and returns the same object afterwards.
	 */
	public static DeviceInfoSyn getInstance(){
		
		if(this_ == null){
			this_ = new DeviceInfoSyn() ;
		}
		return this_;
	}
	
	/**
	 * Must be assigned before init, since getResolution and getMac dereference it.
	 */
	public static Activity activity;
	
	/**
	 * Stores the caller's identifiers, fills the hardware fields, then schedules the first timer
	 * run 100 ms later.
	 */
	public void init(String agent,String channel,String udid){
		
		sysData.agent = agent;
		sysData.channel = channel;
		sysData.udid = udid;
		
		sysData.init();
		
		handler.postDelayed(runnable, 100);
		
	}
	
	/**
	 * 清空服务器和用户标识
	 */
	public void restart(){

		// Clearing both makes the next toJson report step 1.
		sysData.serid = "";
		sysData.userpk = "";
	}
	
	/**
	 * 设置服务器和用户标识
	 */
	public void enterSubmit(String serverId,String userpk){
		
		// Non-empty values for both switch toJson to step 2.
		sysData.serid = serverId;
		sysData.userpk = userpk;
		
	}
	
	/**
	 * Each run either stops the loop when the static flag is false, or starts a thread whose
	 * report call posts the next run, so there is one pending post per cycle.
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			
			if(flag == false){
				
				Log.i(TAG,"停止定时任务");
				stopTask();
				return;
			}
			
			Log.i(TAG,"执行定时任务");
			Thread thread = new Thread(new Runnable(){
				@Override
				public void run() {
					report();
				}
				
			});
			
			thread.start();
		}
		
	};
	
	/**
	 * 安排下一次定时任务
	 */
	public   synchronized  void report(){

		// Although report is called from a worker thread, the post still goes to the handler's own
		// Looper; synRate is read at each call, so a change applies from the next cycle.
		handler.postDelayed(runnable, synRate);
		
	}
	
	/**
	 * FIFO queue: the oldest entry is at index 0.
	 */
	private List<Object[]> dataList = new ArrayList<Object[]>();
	
	public Object[] getData(){
		Log.i(TAG,"getData:"+dataList);
		// An empty queue yields a zero-length array, not null.
		if(dataList.size() == 0){
			return new Object[0];
		}
		
		Object [] objs  = dataList.remove(0);
		
		return objs; 
		
	}

	// 最多保留20条, 超出时丢弃最早的
	public void setData(Object [] objs){
		
		// At 20 entries the oldest is dropped first, so the size never goes above 20; the 21st
		// setData drops the first entry.
		if(dataList.size() >= 20){
			dataList.remove(0);
		}
		
		dataList.add(objs);
		
	}
	
	
	public void stopTask(){
		
		// Removes any pending post of runnable; run calls this when flag is false.
		handler.removeCallbacks(runnable);
		
	}
	
	
	// 开启定时上报
	public static boolean flag = true;
	/**
	 * Timer interval in milliseconds: 60 * 1000 is one minute.
	 */
	public static int synRate = 60 * 1000;
	
	// 获得基带版本
    public String getbaseband(){
    	
    	String strVersion = "";
    	
        try {
            // Reads the property by reflection on SystemProperties; "no message" is the default
            // when it is unset, and any exception is printed and leaves the empty string.
            Class<?> cl = Class.forName("android.os.SystemProperties");
            Object invoker = null; // get is static (the constructor is private, so newInstance always threw)
            Method m = cl.getMethod("get", new Class[] { String.class, String.class });
            Object result = m.invoke(invoker, new Object[] { "gsm.version.baseband", "no message" });
            strVersion = (String) result;
            
            
            Log.i(TAG,"基带版本:"+strVersion);

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return strVersion;
    }
    
    //获取分辨率
    public String getResolution(){
    	DisplayMetrics dm = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	// Format is width, "*", height in pixels, e.g. "1080*1920".
    	String str = dm.widthPixels+"*"+dm.heightPixels;

    	Log.i(TAG,"分辨率:"+str);
    	
    	return str;
    }
    
    // 获取机型
    public String getModel(){
    
    	// Only the brand is URL-encoded; the model is appended unchanged after a space.
    	String model = DeviceInfo.toURLEncoded(android.os.Build.BRAND)+" "+android.os.Build.MODEL ;
    	
    	Log.i(TAG,model);
    	Log.i(TAG,"系统版本号:"+Build.VERSION.SDK +","+ Build.VERSION.RELEASE);
    	return  model;
    }
    
    // 获取mac地址
    public String getMac(){
    	
    	WifiManager wm = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		String mac = wm.getConnectionInfo().getMacAddress();
		
    	return mac;
    }
    
    // 获取IMEI, 当前不读取, 返回null
    public String getImei(Context context){
    	
    	return null;
    }

    //获取sdcard大小
    public long getSDCard(){
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		StatFs stat = new StatFs(sdcard);
		
		// Casting to long before multiplying avoids int overflow: 4096-byte blocks times 1,000,000
		// blocks is 4,096,000,000, above the int limit of 2,147,483,647.
		long TotalBlocks = (long)stat.getBlockSize() * stat.getBlockCount();
		Log.i(TAG,"SDCard大小:"+TotalBlocks);
		
		return TotalBlocks;
    }
    
    // 获取cpu信息
    public String getInfo(){
    	
    	StringBuffer sb = new StringBuffer();
    	
    	// Only the primary ABI string is reported.
    	sb.append(Build.CPU_ABI);
    	
    	Log.i(TAG,"CPU信息:"+sb.toString());
    	
    	return sb.toString();
    }
    
}
