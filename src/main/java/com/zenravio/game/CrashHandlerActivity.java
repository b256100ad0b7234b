/*
 * Shows a crash dialog for a crash passed in through its launching Intent and sends the crash
 * record in the background. onCreate reads the event type, message and uuid from the extras.
 * showDialog starts reportRecordMeg on a worker thread and then shows a CrashDialog. Either button
 * waits on the crashInfpoReported flag, which the worker sets once the record is posted or stored,
 * and then ends the process.
 */
package com.zenravio.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.net.URLEncoder;

import npc.sdk.crasher.CrashExceptionHandler;
import npc.sdk.crasher.CrashUtil;
import npc.sdk.crasher.HttpHandler;
import npc.sdk.crasher.LogUtil;
import npc.sdk.crasher.conf.NetConfig;
import npc.sdk.crasher.conf.ParamPref;
import npc.sdk.crasher.db.Record;
import npc.sdk.crasher.db.StartDB;
import npc.sdk.crasher.proto.HttpSubmit;
import npc.sdk.crasher.util.CommitUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.CrashDialog;
import platform.Platform;

public class CrashHandlerActivity extends Activity {

	String  gameBaseDir;
	/**
	 * Written by the report thread and polled by the UI thread in waitForReport; volatile makes
	 * the write visible to the polling loop.
	 */
	private volatile boolean crashInfpoReported= false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent inr = getIntent();
		Bundle b = inr.getExtras();
		//内部的错误码直接保存为一个整型值
		String arg0= b.getString("arg0");
		String limsg=b.getString("data");
		String limit = b.getString("uuid");
		// arg0 must hold an integer string; a missing arg0 becomes "null" and Integer.valueOf
		// throws NumberFormatException.
		int crashEventType = Integer.valueOf(arg0+"");

		showDialog( crashEventType,limsg ,limit);
	}

	private void showDialog(  int crashEventType ,String limsg ,String uuid) {

		// The report starts before the dialog appears, so it runs while the dialog is showing.
		reportRecordMeg( crashEventType ,limsg ,uuid );

		new CrashDialog( this, new CrashDialog.Callback() {
			@Override
			public void exitListen() {
				// Blocks the UI thread until the report thread finishes, so the process cannot
				// exit in the middle of the upload.
				waitForReport();
				Log.i( "Sdkinvoker" ,""+gameBaseDir );
				// The platform's file directory is deleted before exit; the result is only logged.
				boolean b=deleteDirs(  Platform.getFilePath() );
				Log.i( "TAG" ,""+b );
				finish();
				System.exit(0);

			}

			@Override
			public void cannelListen() {
				waitForReport();
				// Also finishes the game activity held by Platform._this before the process exits.
				platform.Platform._this.activity.finish();
				finish();
				System.exit( 0 );
			}

		} ).show();


	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds a record on a new thread and chooses by the saved upload type: 0 posts it now through
	 * reportRecord, and 1 stores it for later. Any other type throws, which the outer catch
	 * reports. The outer finally sets the flag on every path, so waitForReport always returns.
	 */
	private void reportRecordMeg( final  int crashEventType ,final String limsg ,final String uuid ) {
		CrashUtil.addThreadMonitor( null );

		new Thread() {
			@Override
			public void run() {
				try {
				LogUtil.Log( "*******************************************" );
				Record record = CommitUtil.makeRecord( CrashHandlerActivity.this, crashEventType, 10,"",limsg,uuid);
				int uploadType = ParamPref.getUploadType( CrashHandlerActivity.this );
				switch (uploadType) {
					case 0:
						reportRecord(record);
						break;
					case 1:
						try{
							CommitUtil.storeSubmit( CrashHandlerActivity.this, record);
						}catch (Exception e){
							CrashExceptionHandler.reportException( e );
						}finally {
							crashInfpoReported=true;
						}
						break;
					default:
						throw new IllegalStateException("Unexpected value: " + uploadType);
				}
				} catch (Exception e) {
					CrashExceptionHandler.reportException( e );
				} finally {
					crashInfpoReported=true;
				}

				super.run();
			}
		}.start();
	}

	// The dialog shows while the report is sent; leaving waits until it is sent or stored.
	private void waitForReport() {
		//防止子线程未执行时异常结束
		while (!crashInfpoReported) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				CrashExceptionHandler.reportException( e );
			}
		}
	}

	/**
	 * Posts the new record together with the last stored pending submission, if there is one, as a
	 * single JSON array. The record is stored for later in four cases: the reply's "ret" is not 0,
	 * the reply is empty, parsing throws JSONException, or there is no network. Whenever a
	 * non-empty reply parses, the pending entry is removed with db.remove(-1), whatever ret is.
	 */
	private void reportRecord(Record record) {
		HttpSubmit submit = new HttpSubmit();
		StartDB db = new StartDB(this);
		HttpSubmit lastToSubmit = db.getLastToSubmit();

		if (NetConfig.netConnected( CrashHandlerActivity.this )) {
			// getTAG must parse as an integer. A tag other than 10 or 11 leaves submit with no
			// action or post data.
			switch (Integer.valueOf(record.getTAG())) {
				case 11:
					submit.setAction( "exception" );
					submit.setPostData( CommitUtil.composeAsException(record) );
					break;
				case 10:
					submit.setAction( "submit" );
					submit.setPostData( CommitUtil.composeAsNormal(record) );
					break;
			}

			JSONArray array;
			try {
				array = new JSONArray();
				array.put(submit.toJSONObject());
				if (lastToSubmit != null) {
					array.put(lastToSubmit.toJSONObject());
				}
				CrashUtil.addThreadMonitor( null );
				int ver = ParamPref.getTimeout( CrashHandlerActivity.this );
				// The array text is Base64-encoded and the result is then URL-encoded.
				String post = URLEncoder.encode( Base64.encodeToString(array.toString().getBytes(), Base64.DEFAULT) );
				Log.i( "TAG" ,">>>>>>>>>>>>>>>>>>>2222" +NetConfig.hostProtocol( "/cpi/crashlog") );
				String message = HttpHandler.urlPost( NetConfig.hostProtocol( "/cpi/crashlog") , post, ver);
				Log.i( "TAG" ,">>>>>>>>>>>>>>>>>>>" +message);
				if (!TextUtils.isEmpty(message)) {
					JSONObject mess = new JSONObject(message);
					int ret = mess.getInt("ret");
					if (ret != 0) {
						//如果没有数据，或者数据提交失败均存
						CommitUtil.storeSubmit( CrashHandlerActivity.this, record);
						if (lastToSubmit != null) {
							db.remove(-1);
						}
					} else {
						if (lastToSubmit != null) {
							db.remove(-1);
						}
					}
				} else {
					CommitUtil.storeSubmit( CrashHandlerActivity.this, record);
				}
			} catch (JSONException e) {
				CommitUtil.storeSubmit( CrashHandlerActivity.this, record);
				CrashExceptionHandler.reportException( e );
			} finally {
				// Set here so the waiting UI thread is released even when parsing fails.
				crashInfpoReported=true;
			}

		} else {
			CommitUtil.storeSubmit( CrashHandlerActivity.this, record);
			LogUtil.Info("CrashHandler","Current network is disconnected or disabled");
			crashInfpoReported=true;
		}
	}

	/**
	 * 通过循环递归删除文件夹下的所有文件
	 *
	 * @param path 要删除文件夹的路径
	 * @return 是否删除成功
	 */
	public static  boolean deleteDirs(String path) {
		// Deletes a file, or a directory tree depth first, and returns true only if everything was
		// removed; a missing path counts as success.
		File file = new File(path);
		if(!file.exists()){
			return true;
		}
		if (file.isDirectory()){

			File [] files=file.listFiles();
			// listFiles returns null when the directory cannot be read, and that is reported as
			// failure.
			if (files== null){
				return false;
			}
			boolean deleFlag =true;
			for (File file1: files){
				// Once one child fails, the remaining children are skipped, so the directory stays
				// non-empty and its own delete fails too. For children a, b and c where b fails, c
				// is never tried and the result is false.
				if (deleFlag){
					deleFlag= deleteDirs(file1.getAbsolutePath());
				}else {
					deleFlag=false;
				}
			}
			try {
				boolean ret = file.delete();
				return  (deleFlag && ret);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}else {
			try {
				return file.delete();
			} catch ( Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

}
