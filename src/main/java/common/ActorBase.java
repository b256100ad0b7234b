/*
 * Provides shared per-actor state and static helpers for animation data: frame counters,
 * visibility and enable flags, an optional hit shape, and lookups over packed float and short
 * tables. Subclasses override getFrames and getFrameList. The base versions return the shared
 * defaultVector, so getMinX, getMinY and setTransform read that vector unless a subclass overrides
 * them. The loadFrame routines fill and return the single static scratchVector, so a caller must
 * use or copy the result before the next load call. triggerEvent and getCurrentStep read state
 * from the VM that CommandRecorder currently holds.
 */
package common;

import core.NumVector;
import core.ObjVector;

import engine.CommandRecorder;
import engine.MusicPlayer;
import engine.ScriptVars;

public abstract class ActorBase {
    public static NumVector defaultVector = new NumVector();
    public static NumVector scratchVector = new NumVector();
    /**
     * Array-valued script object holding nine fresh empty ScriptObj elements; the static block
     * below fills it once.
     */
    public static ScriptObj defaultArray = new ScriptObj();

    static {
        ObjVector values = new ObjVector();
        for (int i = 0; i < 9; i++) {
            values.append(new ScriptObj());
        }
        defaultArray.setAry(values);
    }

    /**
     * Counter shared by all actors: each new actor takes the current value as its instanceId and
     * then increments it.
     */
    public static int instanceCount = 0;
    
    public math.ShapePicker transform;
    public ScriptObj userData;
    public String name;
    public ScriptObj owner;
    public ObjVector children;
    public String label;
    public int frameIndex;
    public int currentFrame;
    public int layer;
    public boolean looping;
    public int frameCount;
    public int instanceId = instanceCount++;
    public boolean finished = false;
    public boolean visible = true;
    public boolean enabled = true;
    public int prevStep = -1;
    public int lastStep = -1;
    public int speed = 1;
    
    public static void triggerEvent(short[] events, int offset) {
        // When the script variable OS is 1, offset is first decreased by one, and a result below
        // zero plays nothing.
        if (ScriptVars.getScriptNum("OS") == 1 && --offset < 0) {
            return;
        }
        // No sound plays while the current VM's host is not visible.
        if (CommandRecorder.currentVm.program.host.isVisible() == false) {
            return;
        }
        // events holds (offset, sound) pairs
        for (int i = 0; i < events.length; i += 2) {
            // Only the first pair whose offset matches plays; later pairs with the same offset are
            // never reached.
            if (events[i] == offset) {
                MusicPlayer.playOnce(events[i + 1]);
                return;
            }
        }
    }
    
    public static int getCurrentStep() {
        // The host's alpha field serves as the step value.
        return CommandRecorder.currentVm.program.host.alpha;
    }
    
    /**
     * Each child is a ScriptObj whose value is a Link, and that Link's index is set to this
     * actor's current layer, so layer must be set before this call.
     */
    public void setChildren(ObjVector children) {
        this.children = children;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ((Link) ((ScriptObj) children.get(i)).value).index = layer;
            }
        }
    }
    
    // Linear scan for short tables, binary search over rows of the given width otherwise
    public static int findKeyIndex(float[] data, int key, int width) {
        int idx = 0;
        // Tables of at most 16 rows use the linear scan. Example with width 1, keys 0,10,20 and
        // key 15: 20 exceeds 15 at idx 2, so the result is 2-1 = 1, the row of key 10. A key below
        // the first row gives -width.
        if (data.length <= (width << 4)) {
            while (idx < data.length) {
                int value = (int)data[idx];
                if (value == key) {
                    return idx;
                }
                if (value > key) {
                    break;
                }
                idx += width;
            }
            // This return is also reached when the scan runs off the end, and then yields the
            // start of the last row.
            return idx - width;
        }
        int cnt = data.length / width;
        int lo = 0;
        // hi starts at the row count rather than count-1; the bounds test below stops the loop
        // when lo and hi meet outside the rows.
        int hi = cnt;
        int ii = 0;
        for (;;) {
            if (hi < lo) {
                break;
            }
            if (hi == lo && (hi < 0 || hi >= cnt)) {
                break;
            }
            ii = lo + (hi - lo >> 1);
            int mid = ii * width;
            int midVal = (int)data[mid];
            if (key == midVal) {
                return mid;
            } else if (key > midVal) {
                lo = ii + 1;
            } else {
                hi = ii - 1;
            }
        }
        // With no exact hit, a key above every row maps to the last row and a key below every row
        // maps to row 0. Otherwise the result is the row with the largest key below the target,
        // returned as an offset into data.
        if (lo >= cnt) {
            return data.length - width;
        }
        if (hi < 0) {
            return 0;
        }
        return hi * width;
    }
    
    // Each entry starts with a header short: key in bits 5-15, value count in bits 0-4
    public static NumVector loadFrame(short[] data, int time) {
        // Entries are expected in ascending key order: the scan stops at the first larger key and
        // leaves the result empty. Example: header 98 = (3<<5)|2 means key 3 followed by two
        // values, which are copied when time is 3.
        scratchVector.clear();
        int pos = 0;
        int len = 0;
        while (pos < data.length) {
            int key = data[pos] >>> 5 & 2047;
            int n = data[pos] & 31;
            if (key > time) break;
            if (key < time) {
                pos = pos + n + 1;
                continue;
            }
            while (len < n) {
                scratchVector.append(data[pos + len + 1]);
                len++;
            }
            break;
        }
        return scratchVector;
    }
    
    /**
     * Works like loadFrame, but each entry holds count*stride values. A missing key falls back to
     * the last entry with a smaller key, or to the first entry if there is none.
     */
    public static NumVector loadFrameStride(short[] data, int keyTarget, int stride) {
        scratchVector.clear();
        int off = 0;
        int q = 0;
        int prev = 0;
        while (off < data.length) {
            int srcQuad = data[off];
            int keyVal = srcQuad >>> 5 & 2047;
            int seqLen = srcQuad & 31;
            // An entry is copied as it is when its key matches or when it starts within the final
            // stride+1 shorts. Otherwise a larger key rewinds to prev and re-reads that entry's
            // count.
            if (!(keyVal == keyTarget || off >= data.length - stride - 1)) {
                if (keyVal < keyTarget) {
                    prev = off;
                    off = off + seqLen * stride + 1;
                    continue;
                }
                off = prev;
                seqLen = data[off] & 31;
            }
            while (q < seqLen * stride) {
                scratchVector.append(data[off + q + 1]);
                q++;
            }
            break;
        }
        return scratchVector;
    }
    
    /**
     * For data whose size is a multiple of seven, element 5 is doubled; otherwise element 4 is
     * returned unchanged. Empty data gives 0.
     */
    public float getMinX(int frame) {
        NumVector coords = getFrames(frame, 0);
        if (coords.size() < 1) {
            return 0.0F;
        }
        if (coords.size() % 7 == 0) {
            return coords.get(5) * 2;
        }
        return coords.get(4);
    }
    
    /**
     * Seven-value data gives twice the larger of elements 4 and 6; other data gives element 3.
     */
    public float getMinY(int frame) {
        NumVector r = getFrames(frame, 0);
        if (r.size() < 1) {
            return 0.0F;
        }
        if (r.size() % 7 == 0) {
            return Math.max(r.get(4), r.get(6)) * 2;
        }
        return r.get(3);
    }
    
    /**
     * Looping actors wrap currentFrame by frameCount, which must then be nonzero; for example,
     * frame 12 with a frameCount of 5 gives 2.
     */
    public int getWrappedFrame() {
        int frm = currentFrame;
        if (looping) {
            frm %= frameCount;
        }
        return frm;
    }
    
    public NumVector getFrames(int limit, int axis) {
        return defaultVector;
    }
    
    /**
     * Builds the hit shape from the first seven values of the frame data and wraps hit in a new
     * ScriptObj. With empty data, both fields keep their previous values.
     */
    public void setTransform(int frame, ScriptObj hit) {
        NumVector data = getFrames(frame, 0);
        if (data.size() < 1) {
            return;
        }
        transform = new math.ShapePicker(data.get(0), data.get(1), data.get(2), data.get(3), data.get(4), data.get(5), data.get(6));
        userData = new ScriptObj(hit);
    }
    
    public void clearTransform() {
        transform = null;
        userData = null;
    }
    
    public void applyOffset(float frames, float startFrame, float prevFrame) {
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public void setCurrentFrame(int frame) {
        currentFrame = frame;
    }
    
    public int getFrameIndex() {
        return frameIndex;
    }
    
    public int getFrameCount() {
        return frameCount;
    }
    
    public void setFrameIndex(int start) {
        frameIndex = start;
    }
    
    public void setOwner(ScriptObj nc, String cmd) {
        owner = nc;
        name = cmd;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public NumVector getFrameList(int limit, int offset) {
        return defaultVector;
    }
    
    /**
     * Converts time to a step as time*0.01, truncated, and reports each step only once: time 250
     * returns 2, a later 299 returns -1, and 300 returns 3. Disabled actors always get -1 and
     * leave lastStep unchanged.
     */
    public int advanceStep(int time) {
        if (!enabled) return -1;
        int q = (int)((float)time * 0.01F);
        if (lastStep != q) {
            lastStep = q;
            return q;
        }
        return -1;
    }
    
    public boolean isFinished() {
        return finished;
    }
    
    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
