package platform;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class CommonTool {

	/**
	 * Names of the methods the class itself declares (not inherited ones), of any visibility. Platform uses it
	 * to leave an action (getUnVerifiedOrder, VerifiedOrder) to a channel that implements it.
	 */
	public static Set<String> getNamesOfMethodImplementedBy(Class<?> cls) {
		Set<String> names = new HashSet<String>();
		for (Method m : cls.getDeclaredMethods()) {
			if (!m.isSynthetic()) {
				names.add(m.getName());
			}
		}
		return names;
	}
}
