package adapter;

/**
 * One frame of a script call stack as the debugger sees it.
 */
public class DuFi {
	public String scriptName;
	public String funcName;
	public int base; // local window base of the frame
	public int pc;

	public DuFi(String scriptName, String funcName, int base, int pc) {
		this.scriptName = scriptName;
		this.funcName = funcName;
		this.base = base;
		this.pc = pc;
	}

	@Override
	public String toString() {
		return funcName + " (" + scriptName + ") pc " + pc;
	}
}
