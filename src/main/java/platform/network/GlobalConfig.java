package platform.network;

/**
 * Process-wide settings of the platform layer. init() puts them back to their start values; Platform fills in
 * agent and channel once it has read them.
 */
public class GlobalConfig {
	public static String natvieAgent, natvieChannel, agent, channel;
	/** Login screen variant the script asked for (SetLoginConfig). */
	public static int loginConfig;
	/** Pay through the official SDK's pay screens instead of the channel's. */
	public static boolean enableNpcPay;
	/** A major update was installed: Initialize must ask the player to restart instead. */
	public static boolean needExitConfirm;

	/**
	 * Where the game-server socket connects when set (system properties platform.socket.host and
	 * platform.socket.port); unset, the address the script passes to InitializeSocket is used.
	 */
	public static String socketHost;
	public static int socketPort;

	public static void init() {
		natvieAgent = natvieChannel = agent = channel = null;
		loginConfig = 0;
		enableNpcPay = false;
		needExitConfirm = false;
		socketHost = System.getProperty("platform.socket.host");
		try {
			socketPort = Integer.parseInt(System.getProperty("platform.socket.port", "0"));
		} catch (NumberFormatException e) {
			socketPort = 0;
		}
	}
}
