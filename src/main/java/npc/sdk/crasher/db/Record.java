package npc.sdk.crasher.db;

/**
 * A crash or caught exception with the state of the app taken when it happened. CommitUtil builds
 * it (makeRecord) and turns it into the data of a submission (composeAsNormal/composeAsException).
 */
public class Record {
	/** "10" for a crash (action submit), "11" for a caught exception (action exception). */
	private String tag;
	private int code;
	private String extra;
	/** The stack trace. */
	private String data;
	private String uuid;
	/** Seconds since the epoch. */
	private long time;
	private String activity = "";
	/** JSON array of the other threads' states and stacks. */
	private String threads = "[]";
	/** The system log, Base64. */
	private String log = "";
	/** JSON object of CrashUtil.deviceStatu. */
	private String device = "{}";
	/** Memory in use, bytes. */
	private String memory = "";

	public Record(int code, int tag, String extra, String data, String uuid, long time) {
		this.code = code;
		this.tag = String.valueOf(tag);
		this.extra = extra;
		this.data = data;
		this.uuid = uuid;
		this.time = time;
	}

	public String getTAG() {
		return tag;
	}

	public int getCode() {
		return code;
	}

	public String getExtra() {
		return extra;
	}

	public String getData() {
		return data;
	}

	public String getUuid() {
		return uuid;
	}

	public long getTime() {
		return time;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public String getThreads() {
		return threads;
	}

	public void setThreads(String threads) {
		this.threads = threads;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getMemory() {
		return memory;
	}

	public void setMemory(String memory) {
		this.memory = memory;
	}
}
