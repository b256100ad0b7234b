/* Stand-in for the maker's own account SDK (sign-in, billing, real-name service; its servers cannot be had): only the members this project calls. */
package com.zenravio.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.sdk.base.model.NPCUser;
import com.zenravio.sdk.manage.NPCSdkManager;

import org.json.JSONArray;
import org.json.JSONObject;

import platform.Platform;

/**
 * The chooser shown when a login reply holds zero or several accounts (extras token: JSON array, extra, user).
 * It picks the account whose uid is setting npcsdk.childAccount, else the first, keeps it as the signed-in
 * user and hands it to Platform's user listener; with no account to pick the login fails.
 */
public class ChildAccountActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getClass().getSimpleName() + " " + getIntent().getExtras());
        setContentView(text);
        JSONObject chosen = null;
        try {
            JSONArray tokens = new JSONArray(getIntent().getStringExtra("token"));
            String wanted = System.getProperty("npcsdk.childAccount");
            for (int i = 0; i < tokens.length() && (chosen == null || wanted != null); i++) {
                JSONObject t = tokens.getJSONObject(i);
                if (chosen == null || t.optString("uid").equals(wanted)) {
                    chosen = t;
                }
            }
            NPCSdkManager.LoginedUserData data = NPCSdkManager.getInstance().loginedUserData;
            if (chosen != null) {
                data.token = chosen;
                String extra = getIntent().getStringExtra("extra");
                data.extra = extra == null || extra.isEmpty() ? null : new JSONObject(extra);
                data.user = (Object[]) getIntent().getSerializableExtra("user");
            }
        } catch (Exception e) {
            chosen = null;
        }
        if (chosen == null) {
            Platform._this.getUserListener().onLoginFailed("no account chosen", null);
            setResult(RESULT_CANCELED);
        } else {
            Platform._this.getUserListener().onLoginSuccessSocket(new NPCUser(chosen.optString("uid"), chosen.optString("token")), null);
            setResult(RESULT_OK);
        }
        finish();
    }
}
