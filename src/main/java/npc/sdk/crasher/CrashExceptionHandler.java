/*
 * Installs as the process's uncaught-exception handler through a lazily created singleton that
 * keeps whichever default handler existed when it was built. On a first crash, uncaughtException
 * turns the stack trace into text and passes it to submitCrashInfo, then hands the crash to the
 * saved handler. Once a report is marked done, a later crash only kills the process.
 * submitCrashInfo either opens a separate activity for traces that mention "engine." or builds a
 * Record on a worker thread, uploads or stores it, and spins until the volatile crashInfpoReported
 * flag flips. reportRecord posts the new record together with the last stored one and falls back
 * to local storage.
 */
package npc.sdk.crasher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.zenravio.game.CrashHandlerActivity;

import java.lang.Thread.UncaughtExceptionHandler;
import java.net.URLEncoder;

import npc.sdk.crasher.conf.NetConfig;
import npc.sdk.crasher.conf.ParamPref;
import npc.sdk.crasher.db.Record;
import npc.sdk.crasher.db.StartDB;
import npc.sdk.crasher.proto.HttpSubmit;
import npc.sdk.crasher.util.CommitUtil;
import npc.sdk.crasher.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.Platform;

public class CrashExceptionHandler implements UncaughtExceptionHandler {

	public static final String[] engineCrashPList = new String[] { "^//d.ie", "^//d.ce", "^//d.me", "^//d.ke", "^//d.pe", "^//d.ae" };
	private static final String TAG = "CrashHandler";

	/** 上下文 */
	private Context context_;


	/** 默认的handler_ */
	private UncaughtExceptionHandler default_handler_;

	/** 全局单例 */
	private static CrashExceptionHandler handler_ = null;
	/** 当前异常线程 */
	Thread crashThread = null;
	/** 当前异常对象 */
	Throwable crashThrowable = null;
	/** 异常信息是否被提交 */
	private volatile boolean crashInfpoReported = false;
	/** 异常是否上报了 */
	private boolean exceptionInfpoReported = false;

	/**
	 * 获取一个CrashExceptionHandler实例
	 * 
	 * @return 返回一个对应的实例 {@link CrashExceptionHandler}
	 */
	public static CrashExceptionHandler get(Context context) {
		// The context from the first call is the one kept; later calls return the same instance
		// and ignore their argument.
		if (handler_ == null) {
			handler_ = new CrashExceptionHandler(context);
		}

		return handler_;
	}

	/**
	 * 监控整个线程内异常，代替自定义处理方式
	 */
	private CrashExceptionHandler(Context context) {
		context_ = context;
		// Captured at construction so that uncaughtException can pass each crash on to the handler
		// that was in place before.
		default_handler_ = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The flag turns true only after a record has been uploaded, stored or abandoned, so a
		// crash arriving after that skips reporting and kills the process at once.
		if (crashInfpoReported) {
			LogUtil.Info(TAG, "Crash info is reported");
			Process.killProcess(Process.myPid());
		} else {

			String data = StringUtil.descStackTrace(ex);

			// Crashes caught here use code 0 and an empty uuid. On the non-engine path
			// submitCrashInfo blocks until the record is handled, so the saved handler runs only
			// afterwards.
			submitCrashInfo(0, data, "");
			crashThread = thread;
			crashThrowable = ex;
			default_handler_.uncaughtException(thread, ex);
		}
	}

	public void submitCrashInfo(final int code, final String data, final String uuid) {
		Log.i(TAG, "crash:" + data);
		// 过滤异常
		if (data.indexOf("engine.") != -1 && checkCrashData(data)) {
			// checkCrashData returns true, so the "engine." substring alone decides this branch.
			// It passes code, data and uuid as string extras and neither waits nor sets
			// crashInfpoReported.
			Thread t2 = new Thread() {
				public void run() {
					Intent intent = new Intent();
					intent.setClass(Platform._this.activity, CrashHandlerActivity.class);
					intent.putExtra("arg0", code + "");
					intent.putExtra("data", data);
					intent.putExtra("uuid", uuid);
					Platform._this.activity.startActivity(intent);
				}
			};
			t2.start();

		} else {
			if (context_ != null) {
				// Registers the calling thread's id so that threadStatckTraces leaves it out of
				// dumps.
				CrashUtil.addThreadMonitor(null);
				Thread t = new Thread() {
					public void run() {
						try {
						LogUtil.Log("*******************************************");

						// Tag 10 is the value reportRecord maps to the "submit" action.
						Record record = CommitUtil.makeRecord(context_, code, 10, "", data, uuid);

						// 异步，启用线程提交
						int type = ParamPref.getUploadType(context_);
						// Type 0 posts now and type 1 stores locally. Any other value does
						// neither, but the outer finally still sets the flag.
						switch (type) {
						case 0:
							reportRecord(record);
							break;
						case 1:
							try {
								// 存本地数据库
								CommitUtil.storeSubmit(context_, record);
							} catch (Exception ex) {
								// 保存失败
								reportException(ex);
							} finally {
								crashInfpoReported = true;
							}
							break;
						}
						} finally {
							// Set even if makeRecord throws, so that the wait loop below always
							// ends.
							crashInfpoReported = true;
						}
						super.run();
					}

				};
				t.start();

				// The crashing thread polls every 1 ms, which keeps it alive until the worker has
				// finished with the record.
				while (!crashInfpoReported) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						reportException(e);
					}
				}
			}
		}
	}

	/**
	 * 弹出确选择对话框
	 * 
	 * @param context
	 */
	private void showDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("温馨提示");
		builder.setMessage("由于发生了一个未知错误，应用已关闭，我们对此引起的不便表示抱歉！您可以将错误信息上传到我们的服务器，帮助我们尽快解决该问题，谢谢！");
		// The positive button shows a toast and kills the process 3000 ms later on a background
		// thread. The negative button kills it at once.
		builder.setPositiveButton("上传", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(context_, "", Toast.LENGTH_LONG).show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							Log.e(TAG, "error : ", e);
						}
						Process.killProcess(Process.myPid());
						System.exit(1);
					}
				}).start();
			}
		});

		builder.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				Process.killProcess(Process.myPid());
				System.exit(1);
			}
		});
		Log.i("PLog", "2");
		Dialog dialog = builder.create();
		// 关键,必须保证是TYPE_SYSTEM_ALERT,既系统的警告框
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	private boolean checkCrashData(String data) {
		return true;
	}

	/**
	 * Sends the record and the last stored submission as one JSON array, Base64-encoded and then
	 * URL-encoded, to /cpi/crashlog with the configured timeout.
	 */
	private void reportRecord(Record record) {
		HttpSubmit reqCrash = new HttpSubmit();
		StartDB startDB = new StartDB(context_);
		HttpSubmit reqCrash2 = startDB.getLastToSubmit();
		if (NetConfig.netConnected(context_)) {
			// Tag 10 becomes "submit" with normal composition and 11 becomes "exception". Other
			// tags leave the action and post data unset.
			int tag = Integer.valueOf(record.getTAG());
			switch (tag) {
			case 10:// submit 程序异常崩溃
				reqCrash.setAction("submit");
				reqCrash.setPostData(CommitUtil.composeAsNormal(record));
				break;
			case 11:// exception 捕获异常
				reqCrash.setAction("exception");
				reqCrash.setPostData(CommitUtil.composeAsException(record));
				break;
			}
			// 子线程发送http请求
			try {
				JSONArray ja = new JSONArray();
				ja.put(reqCrash.toJSONObject());
				if (reqCrash2 != null)
					ja.put(reqCrash2.toJSONObject());

				CrashUtil.addThreadMonitor(null);

				int overtime = ParamPref.getTimeout(context_);

				String result = HttpHandler.urlPost(NetConfig.hostProtocol("/cpi/crashlog"),
						URLEncoder.encode(Base64.encodeToString(ja.toString().getBytes(), 0)), overtime);
				if (!TextUtils.isEmpty(result)) {
					JSONObject obj = new JSONObject(result);
					// A non-zero "ret" stores the new record for a later attempt. In both cases
					// the piggybacked stored entry is removed with remove(-1).
					if (obj.getInt("ret") != 0) {
						CommitUtil.storeSubmit(context_, record);
						if (reqCrash2 != null)
							startDB.remove(-1);
					} else {
						if (reqCrash2 != null)
							startDB.remove(-1);
					}
				} else {
					CommitUtil.storeSubmit(context_, record);
				}
			} catch (JSONException ex) {
				CommitUtil.storeSubmit(context_, record);
				reportException(ex);
			} finally {
				// Set on every path so that the waiting caller in submitCrashInfo resumes.
				crashInfpoReported = true;
			}
		} else {
			try {
				CommitUtil.storeSubmit(context_, record);
				LogUtil.Info(TAG, "Current network is disconnected or disabled");
			} finally {
				crashInfpoReported = true;
			}
		}
	}

	/**
	 * 用于SDK异常捕获上报
	 * 
	 * @param error
	 */
	public static void reportException(Exception error) {
		// Reports internal failures of both classes, with the stack trace under key "et", to
		// /cpi/crash, tagged "sdkcatch", with a 30000 timeout.
		try {
			JSONObject et = new JSONObject();
			et.put("et", StringUtil.descStackTrace(error));
			HttpHandler.report(NetConfig.hostProtocol("/cpi/crash"), et.toString(), "sdkcatch", 30000);
		} catch (JSONException ex) {
			LogUtil.Err(TAG, "Exception: " + ex.toString());
		}
	}
}
