package adapter;

/**
 * Hooks for a script debugger. Off by default; while {@link #Debug} is on, the VM reports every
 * instruction it is about to run, and the last position stays here for a debugger to read.
 */
public final class DebugUtil {
	public static boolean Debug;

	public static DebugUtilVM vm; // the VM that reported last
	public static String scriptName;
	public static String funcName;
	public static int pc;
	public static int op;

	private DebugUtil() {}

	/** Called before each instruction while Debug is on. */
	public static void checkPause(DebugUtilVM vm, String scriptName, String funcName, int pc, int op) {
		DebugUtil.vm = vm;
		DebugUtil.scriptName = scriptName;
		DebugUtil.funcName = funcName;
		DebugUtil.pc = pc;
		DebugUtil.op = op;
	}

	/** A readable position in a script function, null when the function is unknown. */
	public static String getScriptLine(String scriptName, String funcName, int pc) {
		if (scriptName == null || funcName == null) {
			return null;
		}
		return scriptName + ":" + funcName + " pc " + pc;
	}

	/** What a VM shows to the debugger. */
	public interface DebugUtilVM {
		DuFi[] getDUCallStack(); // outermost first, the running function last
		DuVi getDUVariable(int index); // -2 globals, -1 local scope, else an absolute local slot
	}
}
