/*
 * Buffers touch events for two pointers in small ring buffers, filled by enqueue and drained by
 * poll at one event per pointer per call. Events become a phase per pointer: free, waiting after a
 * press, or moving once the touch strays 15 or more pixels from its press point. pointerState
 * separately marks a pointer as up, down or taken by release, and activePointer caches the pointer
 * chosen by getPressed(-1). Keyboard state is a flag array with a lazily computed first pressed
 * key.
 */
package engine;

public final
class TouchInput {
    //Constants
    private static final int MAX_POINTERS = 2;
    /**
     * Each event takes three ints (action, x, y). Positions wrap modulo the buffer length minus 3,
     * giving offsets 0 to 120 in a 126-int buffer.
     */
    private static final int BUFFER_SIZE = 42;
    private static final int BUFFER_MODULO = BUFFER_SIZE * 3;
    /**
     * These phase values are what getPressed and getFirstPressed return.
     */
    private static final int STATE_FREE = 0;
    private static final int STATE_WATCH_WAIT = 1;
    private static final int STATE_WATCH_MOVE = 2;
    private static final int ACTION_UP = 0;
    private static final int ACTION_DOWN = 1;
    private static final int ACTION_MOVE = 2;
    private static final int POINTER_UP = 0;
    private static final int POINTER_DOWN = 1;
    private static final int POINTER_TAKEN = 2;

    //Buffers
    public static int[][] cacheBuffer;
    /**
     * Running counters that only grow until reset sets them back to 0; read below write means an
     * unread event is waiting.
     */
    public static int[] cacheRead;
    public static int[] cacheWrite;

    //Global
    public static int activePointer;
    public static int[] phaseState;
    public static int[] pointerState;
    public static int[] screenX;
    public static int[] screenY;
    public static int[] cursorX;
    public static int[] cursorY;

    //Keyboard
    public static boolean[] keyDown = new boolean[286];
    /**
     * firstKey recomputes this value only when it is -1; 0 means no key is down.
     */
    public static int firstPressed;

    /**
     * read the next touch event of each pointer
     */
    public static synchronized
    void poll() {
        int stream;
        int offset;
        int p;
        int x;
        int y;
        int a;

        for (p = 0; p < MAX_POINTERS; p++) {
            stream = cacheRead[p];
            if (stream < cacheWrite[p]) {
                // The counter is mapped into the ring, so counter 126 reads from offset 3.
                offset = stream % (cacheBuffer[p].length - 3);
                cacheRead[p] = stream + 3;

                a = cacheBuffer[p][offset++];
                x = cacheBuffer[p][offset++];
                y = cacheBuffer[p][offset];

                screenX[p] = x;
                screenY[p] = y;

                // While waiting, moves within 15 pixels of the press point on both axes are
                // ignored. Example: a press at (100,100) stays waiting at (110,114) and turns into
                // moving at (116,100). Moves in other phases only update the screen position.
                if (a == ACTION_MOVE && phaseState[p] == STATE_WATCH_WAIT) {
                    if (Math.abs(cursorX[p] - x) < 15 && Math.abs(cursorY[p] - y) < 15) {
                        continue;
                    }
                    phaseState[p] = STATE_WATCH_MOVE;
                    continue;
                }
                // A release ends any phase and frees activePointer if it was this pointer; a
                // release while already free changes only the position.
                if (a == ACTION_UP && phaseState[p] != STATE_FREE) {
                    phaseState[p] = STATE_FREE;
                    if (activePointer == p) {
                        activePointer = -1;
                    }
                    pointerState[p] = POINTER_UP;
                    continue;
                }
                // A press counts only from the free phase and records the press point used by the
                // move threshold.
                if (a == ACTION_DOWN && phaseState[p] == STATE_FREE) {
                    pointerState[p] = POINTER_DOWN;
                    phaseState[p] = STATE_WATCH_WAIT;
                    cursorX[p] = x;
                    cursorY[p] = y;
                }
            }
        }
    }

    /**
     * reset the given pointer, or all pointers on -1, and the keyboard
     */
    public static synchronized
    void reset(final int pointer) {
        // -1 resets every pointer; any other value resets only that pointer. activePointer is
        // cleared either way.
        for (int p = 0; p < MAX_POINTERS; p++) {
            if (pointer != -1 && pointer != p)
                continue;
            pointerState[p] = POINTER_UP;
            phaseState[p] = STATE_FREE;
            cacheRead[p] = 0;
            cacheWrite[p] = 0;
        }
        activePointer = -1;

        // The keyboard is cleared on every reset, even one for a single pointer.
        int x = 0;
        for (x = 0; x < keyDown.length; x++)
            keyDown[x] = false;
        firstPressed = 0;
    }

    /**
     * Add a new touch event; a repeated action only updates the last position
     */
    public static synchronized
    void enqueue(final int pointer, final int x, final int y, final int action) {
        // Pointer ids of 2 or more are dropped.
        if (pointer >= MAX_POINTERS)
            return;
        final int[] buffer = cacheBuffer[pointer];
        int offset;
        int read = cacheRead[pointer];
        int write = cacheWrite[pointer];

        // If an unread event with the same action is the last one written, its coordinates are
        // overwritten instead of appending. A burst of moves between polls therefore keeps only
        // the latest position.
        if (read < write) {
            offset = (write - 3) % (buffer.length - 3);
            if (buffer[offset] == action) {
                buffer[offset + 1] = x;
                buffer[offset + 2] = y;
                return;
            }
        }

        offset = write % (buffer.length - 3);
        cacheWrite[pointer] = write + 3;

        buffer[offset++] = action;
        buffer[offset++] = x;
        buffer[offset] = y;
    }

    //Helper

    /**
     * get the first pointer in this state
     */
    public static
    int findSlot(final int state) {
        // The lowest pointer index wins when several share the state.
        for (int p = 0; p < MAX_POINTERS; p++) {
            if (pointerState[p] == state)
                return p;
        }
        return -1;
    }

    //Interface

    /**
     * prepare all pointers for next loop
     */
    public static
    void clearAll() {
        reset(-1);
    }

    /**
     * get currently first pushed key.
     * 0 if no key is down
     */
    public static
    int firstKey() {
        // The lowest pressed key code is chosen; it stays cached until something sets firstPressed
        // back to -1.
        if (firstPressed == -1) {
            firstPressed = 0;
            for (int l = 0; l < keyDown.length; l++) {
                if (keyDown[l]) {
                    firstPressed = l;
                    break;
                }
            }
        }
        return firstPressed;
    }

    /**
     * test is a key pressed
     */
    public static
    boolean isKeyDown(final int code) {
        return keyDown[code];
    }

    /**
     * test the first pointer
     */
    public static
    int getFirstPressed() {
        // While any pointer is taken by release, the first pointer reports free.
        if (findSlot(POINTER_TAKEN) >= 0)
            return STATE_FREE;
        return phaseState[0];
    }

    /**
     * test the specified pointer
     */
    public static
    int getPressed(int pointer) {
        // A negative pointer means "the active one": the first pointer in the down state is chosen
        // and cached until release, reset or its up event.
        if (pointer < 0) {
            if (activePointer < 0) {
                activePointer = findSlot(POINTER_DOWN);
                if (activePointer < 0)
                    return STATE_FREE;
            }
            pointer = activePointer;
        }
        return phaseState[pointer];
    }

    /**
     * get first x screen coord
     */
    public static
    int getFirstX() {
        return screenX[0];
    }

    /**
     * get specified x screen coord
     */
    public static
    int getX(final int pointer) {
        return screenX[pointer];
    }

    /**
     * get first y screen coord
     */
    public static
    int getFirstY() {
        return screenY[0];
    }

    /**
     * get specified y screen coord
     */
    public static
    int getY(final int pointer) {
        return screenY[pointer];
    }

    /**
     * release the current pointer
     */
    public static
    int release() {
        // Call this only after a pointer has been selected, since activePointer indexes
        // pointerState; a taken pointer is then skipped by findSlot(POINTER_DOWN).
        int id = activePointer;
        activePointer = -1;
        pointerState[id] = POINTER_TAKEN;
        return id;
    }

    static {
        // Each ring holds BUFFER_MODULO ints, which is BUFFER_SIZE events of three ints each.
        cacheBuffer = new int[MAX_POINTERS][BUFFER_MODULO];
        cacheRead = new int[MAX_POINTERS];
        cacheWrite = new int[MAX_POINTERS];
        screenX = new int[MAX_POINTERS];
        screenY = new int[MAX_POINTERS];
        phaseState = new int[MAX_POINTERS];
        pointerState = new int[MAX_POINTERS];
        cursorX = new int[MAX_POINTERS];
        cursorY = new int[MAX_POINTERS];
        activePointer = -1;
    }
}
