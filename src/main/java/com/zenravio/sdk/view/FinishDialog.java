/*
 * Shows a one-button notice that a restart is needed and reports the tap through
 * Callback.exitListen. onCreate sets a fixed message text, hides the close icon and makes the
 * dialog non-cancelable, so the user can leave it only through the button.
 */
package com.zenravio.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.joyplay.fzsy.lib.R;

public class FinishDialog extends Dialog {
    private Button mConfirm;
    private Context mContext;
    private Callback callback;
    private TextView textView_content;

    private ImageView close;
    public FinishDialog(Context context, Callback callback) {
        super(context, R.style.ExitDialog);
        this.mContext = context;
        this.callback = callback;
    }

    public FinishDialog(Context context, int theme, Callback callback) {
        super(context, theme);
        this.mContext = context;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.npc_sdk_include_message);
        setCanceledOnTouchOutside(false);
        // With cancelling off, neither the back key nor an outside tap dismisses the dialog, so
        // the confirm button is the user's only way to close it.
        setCancelable(false);
        close=(ImageView) findViewById(R.id.iv_message_close);
        close.setVisibility(View.GONE);
        textView_content = (TextView) findViewById(R.id.tv_message_content);
        textView_content.setText("        游戏中有重大更新需要重启后才能生效,谢谢你的支持，祝你游戏愉快！");
        mConfirm = (Button) findViewById(R.id.button_message_ok);
        mConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already closing when exitListen runs.
                dismiss();
                callback.exitListen();
            }
        });
    }


    public interface Callback {
        void exitListen();


    }
}
