/*
 * Runnable that shows an account-error toast, queued when the single login token's status is not
 * 1.
 */
package platform;

import com.zenravio.sdk.utils.ToastUtil;

class AccountErrorToast implements Runnable {
  final LoginMessageCallback callback;
  AccountErrorToast(LoginMessageCallback o) {
    callback = o;
  }

  public void run() {
    ToastUtil.show(callback.listener.platform.activity, "账号异常，请联系客服", 0);
  }
}
