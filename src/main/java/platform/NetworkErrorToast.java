/*
 * Runnable that shows a "try again later" network toast, queued when the login message gets no
 * answer.
 */
package platform;

import com.zenravio.sdk.utils.ToastUtil;

class NetworkErrorToast implements Runnable {
  final LoginMessageCallback callback;
  NetworkErrorToast(LoginMessageCallback o) {
    callback = o;
  }
  public void run() {
    ToastUtil.show(callback.listener.platform.activity, "网络异常，请稍后再试", 0);
  }
}
