package adapter;

/**
 * What the engine asks of the hosting activity: native overlay views, screenshots and the
 * platform's own script functions.
 */
public interface AdaApplication {
	boolean noPause(); // true keeps the game running while the activity is paused
	void saveScreenshot(String name, int width, int height, byte[] data);
	void showInputView(String value, String hint, int type, int len);
	void showWebView(String url, String size);
	void showVideoView(String url, boolean allowDismiss);
	void hideView();
	String getViewData(); // text the last overlay view left, null while it is still open
	boolean invokeFunction(String name, Object params, Object returnValue); // false when the name is unknown
}
