/*
 * Loads a login page in an SWT browser window on a new thread and captures the first value that
 * the page passes to the JavaScript function GsJavaAPI. requestToken resets the shared state and
 * result, then the worker runs the event loop until the callback clears running or the window is
 * closed. Other threads poll getState and getResult, which are set only after the loop ends or an
 * SWT or other exception occurs.
 */
package game.platform;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class GameLoginToken {

	private static volatile int state = ActionManager.ActionStatusUnkown;
	private static volatile Object[] result = null;

	public static synchronized int getState() {
		return state;
	}

	public static synchronized Object[] getResult() {
		return result;
	}

	public static synchronized void requestToken(final String url) {

		state = ActionManager.ActionStatusUnkown;
		result = null;
		// Reset before starting the thread; otherwise a false left over from the previous callback
		// would end the new loop immediately.
		running = true;

		new Thread(new Runnable() {
			public void run() {

				state = ActionManager.ActionStatusDoing;

				// The Display is created on the worker, making it the UI thread for every widget,
				// which is why Display.getCurrent() resolves below.
				Display display = new Display();
				Shell shell = new Shell(display);
				shell.setLayout(new FillLayout());

				try {
					Browser browser = new Browser(shell, SWT.NONE);
					// Registers a global JavaScript function named GsJavaAPI that the loaded page
					// calls to hand back its value.
					GsJavaAPI api = new GsJavaAPI(browser, "GsJavaAPI");
					System.out.println("setting api:" + browser.getJavascriptEnabled());
					browser.setUrl(url);

					shell.setSize(1024, 768);
					shell.setLocation(Display.getCurrent().getClientArea().width / 2 - shell.getShell().getSize().x / 2,
							Display.getCurrent().getClientArea().height / 2 - shell.getSize().y / 2);

					shell.open();
					//event loop
					while (running) {
						if (shell.isDisposed())
							break;
						if (!display.readAndDispatch())
							display.sleep();
					}
					// Reached both when the page called back and when the user closed the window;
					// in the second case the stored result is null.
					state = ActionManager.ActionStatusSucced;
					result = new Object[] { api.getResult() };

					System.out.println("ret:" + api.getResult());
				} catch (SWTException | SWTError e) {
					state = ActionManager.ActionStatusFail;
					System.out.println("cann't create Browser: " + e.getMessage());
				} catch (Exception e) {
					state = ActionManager.ActionStatusFail;
					System.out.println("occurs exception: " + e.getMessage());
				}

				try {
					// Disposing the display also releases the shell and browser created on it.
					display.dispose();
				} catch (Exception e) {
					System.out.println("dispose occurs an exception: " + e.getMessage());
				}
			}
		}).start();
	}

	public static void main(String[] args) {

		// The login page: the first argument, else the system property login.url, else a page on this machine.
		requestToken(args.length > 0 ? args[0]
				: System.getProperty("login.url", "http://127.0.0.1:8081/index.html?uuid=00000000000000000000000000000000"));

	}

	/**
	 * JavaScript callback that keeps the first argument and ends the browser event loop.
	 */
	static class GsJavaAPI extends BrowserFunction {
		private Object result = null;

		public GsJavaAPI(Browser browser, String name) {
			super(browser, name);
		}

		public Object getResult() {
			return result;
		}

		@Override
		public Object function(Object[] arguments) {

			if (arguments == null)
				return null;
			System.out.println("call GsJavaAPI:" + Arrays.toString(arguments));
			// Runs on the UI thread inside readAndDispatch, so clearing running ends the loop on
			// its next check.
			result = (arguments.length > 0) ? arguments[0] : null;
			running = false;
			return result;
		}
	}

	/**
	 * Shared between the browser callback and the event loop on the worker thread, and set back to
	 * true by each requestToken.
	 */
	public static volatile boolean running = true;

}
