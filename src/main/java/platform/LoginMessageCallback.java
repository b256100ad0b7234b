/*
 * Handles the server reply to the login check message sent by PlatformLoginListener. A no-answer
 * status or any status other than 200 shows a toast, sets result_state and reports timeout or
 * failure to npcMsgHandler. A 200 reply is parsed as JSON. A single token with status 1 is stored
 * in NPCSdkManager's logged-in data, tracked on first login and reported as success with the token
 * JSON. Zero or several tokens are handed to ChildAccountLauncher on the main thread.
 */
package platform;

import android.os.Handler;

import com.zenravio.sdk.caui.DataTracking;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.utils.LogUtil;
import com.sdk.base.model.NPCUser;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import platform.network.MessageCallback;
import platform.network.MessageManager;

class LoginMessageCallback implements MessageCallback {
  final PlatformLoginListener listener;
  LoginMessageCallback(PlatformLoginListener o) {
    listener = o;
  }
  public void operate(int flag, int status, Object obj) {
    // -20: network interrupted
    if (status == MessageManager.NO_ANSWER) {
        listener.platform.runInThread(new NetworkErrorToast(this));
        listener.platform.result_state = Platform.State_Timeout;
        // The socket is restarted only in the no-answer case; a non-200 status leaves it as it is.
        listener.platform.messageManager.restatSocket();
        listener.platform.npcMsgHandler.handle(Platform.State_Timeout, null);
      return;
    }
    if (status != HttpURLConnection.HTTP_OK) {
      listener.platform.runInThread(new AccessErrorToast(this,status));
      listener.platform.result_state = Platform.State_Fail;
      listener.platform.npcMsgHandler.handle(Platform.State_Fail, null);
      return;
    }
    boolean handled = false;
    try {
      // If obj is not JSON, or "extra" or "tokens" is missing, the catch below is reached.
      // It reports failure code 3 unless success was already handed to npcMsgHandler.
      JSONObject response = new JSONObject((String)obj);
      String extra = response.getString("extra");
      JSONArray tokens = response.getJSONArray("tokens");
      if (tokens.length() == 1) {
        JSONObject token = (JSONObject)tokens.get(0);
        LogUtil.info(Platform.TAG, "token uid:" + token.optString("uid"));
        if (token.getInt("status") != 1) {
          listener.platform.runInThread(new AccountErrorToast(this));
          listener.platform.result_state = Platform.State_Fail;
          listener.platform.npcMsgHandler.handle(Platform.State_Fail, null);
          return;
        }
        NPCSdkManager.LoginedUserData loginedUserData = NPCSdkManager.getInstance().loginedUserData;
        loginedUserData.token = token;
        // getString above already required "extra", but optJSONObject gives null when "extra" is a
        // string rather than an object.
        loginedUserData.extra = response.optJSONObject("extra");
        loginedUserData.user = new Object[]{true, null, null, "thrid"};
        listener.platform.uid = token.getString("uid");
        NPCUser user = new NPCUser(token.getString("uid"), token.getString("token"));
        user.setAllParams(NPCUser.jsonToArr(token));

        String did =NPCSdkManager.getInstance().getDeviceid(listener.platform.activity);
        String [] arr = new String[]{"register", "true", "uid", listener.platform.uid};
          // isfirstLogin also records the uid in preferences, so this tracking event fires once
          // per uid on this device.
          if(listener.isfirstLogin(listener.platform.uid))
              DataTracking.data_common(listener.platform.activity, false,"", listener.platform.agent, listener.platform.channel,
                      did, arr);

        listener.platform.result = new String[] { token.toString() };
        listener.platform.result_state = Platform.State_Success;
        // The SDK receives the raw reply string, while npcMsgHandler receives only the token JSON.
        listener.platform.sdk.loginCAReply((String) obj);
        listener.platform.npcMsgHandler.handle(Platform.State_Success, listener.platform.result);
        // Set right after success is reported, so an exception while reading the password does not
        // also report failure.
        handled = true;
          String password = null;
          if(token.has("pwd"))
          password = token.getString("pwd");
          // A passport record is saved only when the token carries "pwd".
          if(password != null)
          NPCSdkManager.getInstance().savePassportRecord(new String[] { "third", listener.platform.natvieAgent, user.getUid(), password });
      } else {
        // Posted to the main looper with a 200 ms delay so the activity starts on the UI thread;
        // no result is sent to npcMsgHandler on this path.
        new Handler(listener.platform.activity.getMainLooper()).postDelayed(new ChildAccountLauncher(this, tokens, extra),200L);
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (!handled) {
        listener.platform.result_state = Platform.State_Fail;
        listener.platform.npcMsgHandler.handle(Platform.State_Fail, null);
      }
    }
  }
}
