package adapter;

/**
 * What the engine asks of the drawing surface that runs it.
 */
public interface AdaContext {
	void exitApplication();
	Object getProperty(String key);
	int[] getRunInfo(); // {update ms, paint ms, 0}
	int[] getScreenSize(); // {width, height}
	boolean platformRequest(String url);
}
