/*
 * Shows a confirm/cancel prompt whose content and button labels come from the constructor, and
 * routes the choice to a Callback. A static cached instance lets getInstacne hand back the same
 * dialog for repeated calls with one context. onCreate fills the views and wires the buttons and
 * the back key. Confirm dismisses before exitListen, while cancel and back both end in
 * cannelListen.
 */
package com.zenravio.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.joyplay.fzsy.lib.R;

public class ConfirmDialog extends Dialog {

    private Button mConfirm;
    private Button mCancel;
    private Context mContext;
    private Callback mback;
    /**
     * The content and label texts are set only by the five-argument constructor; the two shorter
     * constructors leave them null.
     */
    private String text_content;
    private String text_confirm;
    private String text_cancel;
    private TextView textView_content;
    /**
     * Shared by all callers of getInstacne; it keeps the context it was last built with.
     */
    private static ConfirmDialog instance =null;
    public ConfirmDialog(Context context, Callback callback) {
        super(context, R.style.ExitDialog);
        this.mContext = context;
        mback = callback;
    }

    public ConfirmDialog(Context context, int theme, Callback callback) {
        super(context, theme);
        this.mContext = context;
        mback = callback;
    }

    public ConfirmDialog(Context context,String text_content1,String text_confirm1,String text_cancel1, Callback callback) {
        super(context, R.style.ExitDialog);
        this.mContext = context;
        mback = callback;
        text_cancel=text_cancel1;
        text_confirm=text_confirm1;
        text_content=text_content1;
    }

    /**
     * Returns one cached instance per context. While the context stays the same, later texts and
     * callbacks are ignored.
     */
    public static ConfirmDialog getInstacne(Context context,String text_content,String text_confirm,String text_cancel, Callback callback) {
            // Contexts are compared by reference, so a different Activity object gets a new dialog
            // that replaces the cached one.
            if(instance==null || instance.mContext!=context) {
                instance = new ConfirmDialog(context,text_content,text_confirm,text_cancel,callback);
            }
            return instance;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switcha_dialog);
        setCanceledOnTouchOutside(false);
        mConfirm = (Button) findViewById(R.id.dialog_confirm);
        mCancel = (Button) findViewById(R.id.dialog_cancel);
        textView_content = (TextView) findViewById(R.id.dialog_switch_content);
        textView_content.setText(""+text_content);
        mConfirm.setText(text_confirm);
        mCancel.setText(text_cancel);
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first ACTION_DOWN with no repeats counts, so a held back key calls
                // cannelListen once. Returning false leaves the event unconsumed, so the dialog's
                // default back handling still sees it.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getRepeatCount() == 0) {
                        dismiss();
                        mback.cannelListen();
                    }
                }
                return false;
            }
        });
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
