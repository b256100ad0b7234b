/*
 * Receives the SDK's user callbacks and turns each one into a platform result_state plus a call to
 * npcMsgHandler. For a login whose numeric agent is below 500, the uid and token are sent to the
 * server as message 2011, and LoginMessageCallback completes the login. Agents of 500 or more
 * report the user's parameters directly. isfirstLogin keeps a comma-separated uid list in shared
 * preferences.
 */
package platform;

import android.util.Log;

import com.zenravio.sdk.manage.NPCSdkManager;
import com.sdk.base.interfaces.NPCUserListener;
import com.sdk.base.model.NPCUser;


import platform.utils.SPUtil;

class PlatformLoginListener implements NPCUserListener {
  final Platform platform;

  PlatformLoginListener(Platform platform1) {
    platform = platform1;
  }

  public void onLogout(Object message) {
    Log.i(Platform.TAG, "logout:" + platform.isLogout);
    // A logout that the platform did not start itself (isLogout false) restarts the game; the flag
    // is then cleared for the next logout.
    if (!platform.isLogout) {
      platform.restartGame();
      Log.i(Platform.TAG, "重启游戏");
    }
    platform.isLogout = false;
    platform.result_state = Platform.State_Success;
    platform.npcMsgHandler.handle(Platform.State_Success, null);
  }

  public void onLoginSuccess(NPCUser user, Object message) {
    NPCSdkManager.getInstance().resetRequestedOrientation(platform.activity);
    String uid = user.getUid();
    String token = user.getToken();
    // The agent must be a numeric string or parseInt throws; e.g. "120" goes to the server check,
    // while "600" succeeds at once.
    if(Integer.parseInt(platform.agent)<500){
      String[] params = { platform.Appid, platform.agent, platform.channel, uid, token, user.getExtra(), user.getType() };
      platform.messageManager.waitMessage(2011, params, new LoginMessageCallback(this));
    } else {
      platform.result = user.getAllParams();
      platform.result_state = Platform.State_Success;
      platform.npcMsgHandler.handle(Platform.State_Success, platform.result);
    }
  }

  public boolean isfirstLogin(String uid)
  {
    boolean first =false;
    String uids = SPUtil.spGetStr(platform.activity, "Npcuids");

    // An empty list is replaced by this uid alone; a null uid also takes this branch and counts as
    // first.
    if(uid == null || uids.length() == 0) {
      SPUtil.spSetStr(platform.activity, "Npcuids", uid);
      first = true;
    }else {
      first = true;
      String[] passportList = uids.split(",");
      for (String uid_item : passportList) {
        // The match ignores case; e.g. with "a,b" stored, "B" is found and returns false, while
        // "c" is appended to give "a,b,c" and returns true.
        if (uid_item.equalsIgnoreCase(uid)) {
          first = false;
          break;
        }
      }
      if(first){
      StringBuffer stringBuffer = new StringBuffer(uids).append("," + uid);
      SPUtil.spSetStr(platform.activity, "Npcuids", stringBuffer.toString());
      }}
      return first;
  }

  /**
   * Socket login reports only the uid and token as success, with no server check.
   */
  public void onLoginSuccessSocket(NPCUser user, Object message) {
    NPCSdkManager.getInstance().resetRequestedOrientation(platform.activity);
    platform.result = new Object[] { user.getUid(), user.getToken() };
    Log.i(Platform.TAG, "Login : " + user.getUid());
    platform.result_state = Platform.State_Success;
    platform.npcMsgHandler.handle(Platform.State_Success, platform.result);
  }

  public void onLoginFailed(String message, Object user) {
    NPCSdkManager.getInstance().resetRequestedOrientation(platform.activity);
    platform.result_state = Platform.State_Fail;
    platform.npcMsgHandler.handle(Platform.State_Fail, null);
  }
}
