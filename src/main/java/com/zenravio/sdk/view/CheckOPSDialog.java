/*
 * Shows a two-button prompt whose buttons report the user's choice to a caller-supplied Callback.
 * The layout is inflated and the listeners are attached in onCreate, so the views exist only once
 * the dialog is first shown. Confirm dismisses the dialog before calling exitListen, while cancel
 * calls cannelListen before dismissing.
 */
package com.zenravio.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.joyplay.fzsy.lib.R;

public class CheckOPSDialog extends Dialog {
    private TextView mConfirm;
    private TextView mCancel;
    private Context mContext;
    /**
     * Callback used by both buttons; it is not null-checked, so a null callback fails only when a
     * button is tapped.
     */
    private Callback mback;
    public CheckOPSDialog(Context context, Callback callback) {
        super(context, R.style.ExitDialog);
        this.mContext = context;
        mback = callback;
    }

    public CheckOPSDialog(Context context, int theme, Callback callback) {
        super(context, theme);
        this.mContext = context;
        mback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.npc_sdk_dialog_open_float);
        // Outside taps are ignored, but the dialog stays cancelable, so the back key can still
        // close it without reaching the callback.
        setCanceledOnTouchOutside(false);
        mConfirm = (TextView) findViewById(R.id.npc_sdk_confirm_tv);
        mCancel = (TextView) findViewById(R.id.npc_sdk_cancel_tv);
        mConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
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


    public interface Callback {
        void exitListen();

        void cannelListen();
    }
}
