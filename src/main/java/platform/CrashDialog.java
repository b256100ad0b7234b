/*
 * Full-screen, title-less confirm dialog whose two buttons forward to the Callback given at
 * construction. onCreate inflates the layout and then wires the buttons in findview, so the
 * buttons exist only after the dialog is created. Confirm calls only exitListen and leaves
 * dismissal to the callback, while cancel calls cannelListen and then dismisses.
 */
package platform;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.joyplay.fzsy.lib.R;

public class CrashDialog extends Dialog {
	
	private Button mConfirm;
    private Button mCancel;
	private Context mContext;
	private Callback mback;
	/**
	 * Uses the ExitDialog style; the other constructor takes the style from the caller.
	 */
	public CrashDialog(Context context, Callback mback) {
		super(context, R.style.ExitDialog);
		mContext=context;
		this.mback=mback;
	}

	public CrashDialog(Context context,int style, Callback mback) {
			super(context, style);
			mContext=context;
			this.mback=mback;
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On Android, requestWindowFeature must run before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.crash_dialog);
		// Touching outside the dialog does not close it, so the user must choose one of the
		// buttons.
		setCanceledOnTouchOutside(false);
		// The immersive sticky flags exist only from KitKat on; older versions keep just the
		// full-screen window flag.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		findview();
	}
	public static interface Callback{
		void exitListen();
		void cannelListen();
	}
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	}
	private void findview() {
		mConfirm=(Button) findViewById(R.id.dialog_confirm);
		mCancel=(Button) findViewById(R.id.dialog_cancel);
		
		mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mback.exitListen();
			}

		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mback.cannelListen();
				dismiss();
			}
		});
	}
}
