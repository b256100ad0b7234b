package game.platform;

/**
 * States of a desktop platform action (GameLoginToken), polled by the game like Platform's states on Android
 * (0 unknown, 1 doing, 2 succeeded, 3 failed).
 */
public class ActionManager {
	public static final int ActionStatusUnkown = 0, ActionStatusDoing = 1, ActionStatusSucced = 2, ActionStatusFail = 3;
}
