package platform;

/**
 * The way back from Platform to the engine: an action queued here (for example InitializeConfig, RestartGame,
 * ExitGame) runs on the engine's next frame. Safe to call from any thread.
 */
public interface Actionable {
	void putAction(Object[] data);
}
