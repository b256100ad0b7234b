/*
 * Runnable that shows a toast containing the HTTP status code returned by a failed login request.
 */
package platform;

import com.zenravio.sdk.utils.ToastUtil;

class AccessErrorToast implements Runnable {
  final LoginMessageCallback callback;
  final int state;
  AccessErrorToast(LoginMessageCallback o,int i) {
    callback = o;
    state = i;
  }
  public void run() {
    ToastUtil.show(callback.listener.platform.activity, "访问异常，错误码;"+state, 0);
  }
}
