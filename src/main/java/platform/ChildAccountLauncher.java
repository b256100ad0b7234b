/*
 * Runnable, posted when the login reply holds zero or several tokens, that opens
 * ChildAccountActivity with the token array as a JSON string and the raw extra string, expecting a
 * result under request code 1000.
 */
package platform;

import android.content.Intent;

import com.zenravio.sdk.ui.ChildAccountActivity;

import org.json.JSONArray;

class ChildAccountLauncher implements Runnable {
  final LoginMessageCallback callback;
  final JSONArray tokens;
  final String extra;
  ChildAccountLauncher(LoginMessageCallback o,JSONArray t,String e) {
    callback = o;
    tokens = t;
    extra = e;
  }
  public void run() {
    Intent intent = new Intent();
    intent.setClass(callback.listener.platform.activity, ChildAccountActivity.class);
    intent.putExtra("token", tokens.toString());
    intent.putExtra("extra", extra);
    // The user array matches the one LoginMessageCallback stores for a single token, except that
    // its last entry is "other".
    intent.putExtra("user",new Object[]{true,null, null, "other"});
    callback.listener.platform.activity.startActivityForResult(intent, 1000);
  }
}
