package adapter;

/**
 * A script variable as the debugger shows it.
 */
public interface DuVi {
	String getName();
	int getType();
	String getValue();
	boolean hasChildren();
	DuVi[] getChildren();
	void setName(String name);
	boolean isRefer();
}
