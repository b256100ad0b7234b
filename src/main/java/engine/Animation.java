/*
 * Loads keyframed 2D animations from a binary resource, caches them, and replays a chosen track
 * into CommandRecorder each time render is called. The full constructor reads a translated string
 * pool, reference tables and Tracks, and each Track reads its Frames and Actions from the same
 * stream in a fixed order. render walks one track's frames, finds the active 14-float key for the
 * current time, adds linear, quadratic or spline motion, and pushes a transform. It then handles
 * the key's action: nested render, renderLinked, particle effects, link scripts, or widgets whose
 * state lives in script arrays. load and the static MemoryBuffer cache keep one instance per name,
 * and collectResources walks the same key data to preload sprites, linked animations and sounds.
 */
package engine;

import adapter.AdaIO;

import common.ActorBase;
import common.Link;
import common.MemoryBuffer;
import common.MemoryC;
import common.ScriptObj;
import common.StateHash;
import common.Toolkit;
import common.Translator;

import core.HashMap;
import core.ObjQueue;
import core.ObjVector;
import core.Vector2;

import drawable.Button2;
import drawable.Image;
import drawable.NinePanel;
import drawable.TextArea;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The Animation class represents a complex 2D keyframe-based animation system used for
 * animating visual elements in the engine. It contains tracks, frames, and keyframe data
 * that define animation timelines, transformations, and special actions (like rendering
 * images, text, buttons, etc.) for objects over time.
 *
 * This class supports loading animations from resources, handling animation data,
 * and rendering frames based on animation timelines with interpolation and state triggering.
 *
 * It also manages resource caching and memory usage.
 *
 * The animation data is typically stored in a compact serialized format.
 */
public final class Animation implements MemoryC {

    /**
     * Shared cache of loaded animations, looked up by name in load; the static initializer
     * registers it with GsMMC so the memory manager can see it.
     */
    public static MemoryBuffer cache = new MemoryBuffer("animation", 0x180000, 0x300000);

    /**
     * Queue that clearAll empties while holding its monitor, right after the cache has been freed.
     */
    public static ObjQueue lock = new ObjQueue();

    static {
        // Register the animation cache buffer with the memory manager
        GsMMC.appendBuffer(cache);
    }

    /**
     * Static scratch vectors used by spline interpolation in render; their values are copied into
     * locals before any nested render call can reuse them.
     */
    public static Vector2 tempVecA = new Vector2();
    public static Vector2 tempVecB = new Vector2();

    /**
     * Static scratch target for Link.resolveLink, shared by render, renderLinked and
     * collectResources; each caller reads the fields it needs (or passes them as call arguments)
     * before the next resolve overwrites them.
     */
    public static Link tempLink = new Link();

    /**
     * Both tables hold entries of the constructor's string pool. stringRefs is indexed with
     * actionRefId - 1 (key types 1 and 21, renderLinked, collectResources), while scriptRefs is
     * indexed with actionRefId directly (key type 3).
     */
    public String[] stringRefs;
    public String[] scriptRefs;

    /**
     * Null after dispose, so render returns at once on a disposed instance.
     */
    public Track[] tracks;
    /**
     * Approximate byte count built up while loading: 4 per float and 2 per short in every table,
     * length*2+16 per pool string, and 256 per track. An outline instead takes the value stored in
     * its file.
     */
    public int memoryUsage;
    public String animName;
    /**
     * Set only by the outline constructor; such an instance has tracks without frames and never
     * draws.
     */
    public boolean outlineOnly;

    /**
     * A Frame is a layer within a Track. It holds a sequence of keyframes (14 floats each),
     * per-key deltas, a quality level, an optional linked action, and optional spline information.
     */
    public final class Frame {
        /**
         * Frames whose level is above the script variable "Quality" are skipped by both render and
         * collectResources.
         */
        public int qualityLevel;
        /**
         * hasSpline allows spline position for keys with a spline index, and useOpacity makes the
         * spline's splineAlpha table drive the rotation value.
         */
        public boolean hasSpline;
        public boolean useOpacity;
        /**
         * Added to the caller's draw layer while this frame's key is drawn.
         */
        public int textureOffset;
        /**
         * Number of key slots on the timeline; keyCount - 1 is the last frame index that render
         * wraps or clamps time to.
         */
        public int keyCount;
        /**
         * Passed as the first argument to the script callback when usesName routes a key to
         * extraString.
         */
        public int speed;
        /**
         * Index into the caller's script argument list that holds this frame's widget state; a
         * negative value means the frame has no Action and gets no script arguments.
         */
        public int actionIndex;
        /**
         * Packed keys, 14 floats each: start frame, action type, ref id, sub id, x, y, scaleX,
         * scaleY, rotation, opacity, time offset, delta index, spline index and arg index.
         */
        public float[] keys;
        /**
         * State array used by Button and TextArea keys when the caller supplies no state object;
         * refAt grows it on demand.
         */
        public ScriptObj defaultObj;
        public Action action;
        /**
         * Motion table read from a key's delta index, 12 floats per entry: linear and quadratic
         * terms for x, y, scaleX, scaleY, rotation and opacity, in that order.
         */
        public float[] deltas;
        /**
         * At a key's spline index it holds the starting spline frame, followed by six cubic
         * coefficients (three for x, three for y) that evalSpline reads.
         */
        public float[] splineX;
        /**
         * One short per spline frame giving the curve parameter; a negative entry leaves that
         * frame on plain key motion.
         */
        public short[] splineKeys;
        /**
         * Per spline frame rotation values, read only when useOpacity is set.
         */
        public short[] splineAlpha;
        /**
         * When true, render sends this frame's keys to the extraString script instead of drawing
         * them.
         */
        public boolean usesName;

        /**
         * Field order here must match the file: flags, level, action index, texture offset, the
         * optional Action, key count, usesName and speed, then five length-prefixed tables, each
         * of which adds its size to the owning Animation's memoryUsage.
         */
        public Frame(DataInputStream stream, String[] stringPool) throws IOException {
            defaultObj = new ScriptObj(new ObjVector());
            hasSpline = stream.readBoolean();
            useOpacity = stream.readBoolean();
            qualityLevel = stream.readShort();
            actionIndex = stream.readShort();
            textureOffset = stream.readShort();
            // An Action record is present in the stream only for non-negative action indexes;
            // otherwise action stays null.
            if (actionIndex >= 0) {
                action = new Action(stream, stringPool);
            }
            keyCount = stream.readShort();
            this.usesName = stream.readBoolean();
            speed = stream.readShort();
            // The stored count is in keys, so 3 keys allocate 42 floats and add 168 bytes to
            // memoryUsage.
            keys = new float[stream.readShort() * 14];
            setMemoryOf(Animation.this, Animation.memoryOf(Animation.this) + keys.length * 4);
            for (int i = 0; i < keys.length; i++) {
                keys[i] = stream.readFloat();
            }
            deltas = new float[stream.readShort()];
            setMemoryOf(Animation.this, Animation.memoryOf(Animation.this) + deltas.length * 4);
            for (int i = 0; i < deltas.length; i++) {
                deltas[i] = stream.readFloat();
            }
            splineX = new float[stream.readShort()];
            setMemoryOf(Animation.this, Animation.memoryOf(Animation.this) + splineX.length * 4);
            for (int i = 0; i < splineX.length; i++) {
                splineX[i] = stream.readFloat();
            }
            splineKeys = new short[stream.readShort()];
            setMemoryOf(Animation.this, Animation.memoryOf(Animation.this) + splineKeys.length * 2);
            for (int i = 0; i < splineKeys.length; i++) {
                splineKeys[i] = stream.readShort();
            }
            splineAlpha = new short[stream.readShort()];
            setMemoryOf(Animation.this, Animation.memoryOf(Animation.this) + splineAlpha.length * 2);
            for (int i = 0; i < splineAlpha.length; i++) {
                splineAlpha[i] = stream.readShort();
            }
        }
    }

    /**
     * An Action describes a special operation within a Frame, such as rendering
     * an image, text, button, NinePanel, TextArea, or scissor panel.
     */
    public final class Action {
        /**
         * Argument array built the first time a scissor, Button, TextArea or Text key needs it and
         * then reused by every later render. Its slots are overwritten on each call, so a script
         * should not keep it.
         */
        public ScriptObj cachedObj;
        public String resName;
        public String resName2;
        public String text;
        public int mode;
        public int defaultFrame;
        public int fontId;
        public int scaleValue;
        public int spacing;
        public int wrapWidth;
        public int flags;
        public int totalLength;
        public int ellipsisLen;

        /**
         * Reads three string-pool indexes (resName2, text, resName), followed by nine shorts in
         * field order.
         */
        public Action(DataInputStream stream, String[] stringPool) throws IOException {
            // A negative index leaves the string null, and callers use a null resName or resName2
            // to choose a different drawing path.
            short stringIdx = stream.readShort();
            if (stringIdx >= 0) {
                resName2 = stringPool[stringIdx];
            }
            stringIdx = stream.readShort();
            if (stringIdx >= 0) {
                text = stringPool[stringIdx];
            }
            stringIdx = stream.readShort();
            if (stringIdx >= 0) {
                resName = stringPool[stringIdx];
            }
            // Each key type reads these values in its own way; for example Text uses spacing as
            // the text size and ellipsisLen as the truncation width.
            fontId = stream.readShort();
            mode = stream.readShort();
            defaultFrame = stream.readShort();
            scaleValue = stream.readShort();
            spacing = stream.readShort();
            wrapWidth = stream.readShort();
            flags = stream.readShort();
            totalLength = stream.readShort();
            ellipsisLen = stream.readShort();
        }
    }

    /**
     * A Track contains a sequence of Frames and key tables defining a timeline.
     * It also holds playback properties such as loop, blend mode, and optional flip.
     */
    public final class Track {
        /**
         * Read from the stream; render only checks it to decide whether the auto-test reset
         * applies to a looping track.
         */
        public int frameCount;
        /**
         * Looping tracks wrap time modulo the last key index; other tracks clamp to it.
         */
        public boolean looping;
        /**
         * A non-zero value is passed to CommandRecorder.updateLod for the duration of the track,
         * and lodScale is restored afterwards.
         */
        public int blendMode;
        public short[] stepKeys;
        /**
         * When set, render switches CommandRecorder.drawMode to 2 while drawing this track.
         */
        public boolean flipped;
        public Frame[] frames;
        public short[] timeKeys;
        /**
         * Pairs of shorts; collectResources passes every second entry, starting at index 1, to
         * MusicPlayer.acquire.
         */
        public short[] lookup;

        /** Constructs an outline Track (no frames) */
        public Track(DataInputStream stream) throws IOException {
            // Outline layout: time keys, step keys, loop flag and frame count, a different order
            // from the full constructor.
            int len = stream.readShort();
            timeKeys = new short[len];
            for (int i = 0; i < len; i++) {
                timeKeys[i] = stream.readShort();
            }
            len = stream.readShort();
            stepKeys = new short[len];
            for (int i = 0; i < len; i++) {
                stepKeys[i] = stream.readShort();
            }
            looping = stream.readBoolean();
            frameCount = stream.readShort();
            // Empty arrays let collectResources loop over an outline track without null checks.
            frames = new Frame[0];
            lookup = new short[0];
        }

        /** Constructs a full Track with its frames */
        public Track(DataInputStream stream, String[] stringPool) throws IOException {
            // Full layout: step keys, lookup and time keys (each counted into memoryUsage), then
            // the frames, followed by loop, frame count, flip and blend mode.
            int len = stream.readShort();
            setMemoryOf(Animation.this, Animation.memoryOf(Animation.this) + len * 2);
            stepKeys = new short[len];
            for (int i = 0; i < len; i++) {
                stepKeys[i] = stream.readShort();
            }
            len = stream.readShort();
            setMemoryOf(Animation.this, Animation.memoryOf(Animation.this) + len * 2);
            lookup = new short[len];
            for (int i = 0; i < len; i++) {
                lookup[i] = stream.readShort();
            }
            len = stream.readShort();
            setMemoryOf(Animation.this, Animation.memoryOf(Animation.this) + len * 2);
            timeKeys = new short[len];
            for (int i = 0; i < len; i++) {
                timeKeys[i] = stream.readShort();
            }
            // Frames are read inline, so any mismatch in a Frame's layout shifts every field read
            // after it.
            frames = new Frame[stream.readShort()];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new Frame(stream, stringPool);
            }
            looping = stream.readBoolean();
            frameCount = stream.readShort();
            flipped = stream.readBoolean();
            blendMode = stream.readShort();
        }
    }

    /**
     * Renders the animation at the specified time index or key frame position.
     *
     * @param trackIndex   Track index to render
     * @param timeMs       Time index or frame position
     * @param stateHash    Current state hierarchy for tracking actors/links
     * @param instanceSeed Offset added to the time of nested playback
     * @param parentTrackIndex Remaining depth through which argList is passed down
     * @param argList      Argument list for link resolution (may be null)
     * @param scriptArgs   Argument list for link or action scripts (may be null)
     * @param extraScript  Extra script object
     * @param extraString  Extra string parameter
     */
    public void render(int trackIndex, int timeMs, StateHash stateHash, int instanceSeed, int parentTrackIndex, ObjVector argList, ObjVector scriptArgs, ScriptObj extraScript, String extraString) {
        // render draws nothing for outlines, disposed instances, or when the recorder is inactive
        // and no argument list, script list or extraString was given. A nested call made with
        // nulls therefore draws only while CommandRecorder.isActive() holds.
        if (outlineOnly) {
            return; // Only outline, no rendering needed
        } else if (tracks == null) {
            return;
        }

        // Do not render if neither active nor args or trigger provided
        if (CommandRecorder.isActive() || argList != null || scriptArgs != null || extraString != null) {

            // Check if track exists
            if (trackIndex < 0 || trackIndex >= tracks.length) {
                // Raised for any index outside the tracks array, including indexes coming from
                // nested key data.
                throw new RenderException("Animation index error " + animName + ":" + trackIndex);      //%1[动画]的轨道%2不存在
            }
            boolean isLooping = tracks[trackIndex].looping;

            // When AutoTest is enabled, loop animations always start from the beginning.
            if (CommandRecorder.autoTest && isLooping && tracks[trackIndex].frameCount > 1) {
                // Both time and the nested-time offset are reset, so multi-frame looping tracks
                // play from their start in auto-test runs.
                timeMs = 0;
                instanceSeed = 0;
            }

            // Draw mode, LOD and draw layer are changed per track or frame and restored after the
            // loop.
            int savedDrawMode = CommandRecorder.drawMode;
            // The three recorder settings saved here are restored after the frame loop, so one
            // track's flip, LOD or layer does not carry over to its caller.
            int savedLODMode = CommandRecorder.lodScale;
            if (tracks[trackIndex].flipped) {
                // The previous drawMode is saved above and put back once every frame has been
                // drawn.
                CommandRecorder.drawMode = 2;
            }
            if (tracks[trackIndex].blendMode != 0) {
                // Changes lodScale, which is restored from savedLODMode at the end.
                CommandRecorder.updateLod(tracks[trackIndex].blendMode);
            }
            int savedDrawLayer = CommandRecorder.drawLayer;
            // Time is counted in hundredths of a frame. For example 250 gives frameBase 2 and t ≈
            // 0.5. The small bias keeps a product that lands just under a whole number from
            // truncating to the previous frame.
            float timeIndex = timeMs * 0.01F + 0.000001F;
            int frameBase = (int) timeIndex;
            float t = timeIndex - frameBase;
            // argList is passed down only while depth remains. With depth 2, children (depth 1)
            // and grandchildren (depth 0) receive it, and the grandchildren pass null on.
            ObjVector nextLevelArgs = parentTrackIndex - 1 < 0 ? null : argList;
            // Read once per call and compared with each frame's qualityLevel.
            int qualityLevel = ScriptVars.getScriptNum("Quality");
            Frame[] frames = tracks[trackIndex].frames;

            // Iterate frames from last to first
            for (int i = frames.length - 1; i >= 0; i--) {
                // Frames are visited from the highest index down, so the last frame's commands are
                // recorded first.
                Frame frame = frames[i];
                if (frame.qualityLevel > qualityLevel) {
                    continue;
                }
                int maxKeys = frame.keyCount - 1;
                // With keyCount 5 (maxKeys 4) and frameBase 9, a looping track uses 9 % 4 = 1,
                // while a non-looping one clamps to 4.
                int wrappedBase = isLooping && maxKeys > 0 ? frameBase % maxKeys : Math.min(frameBase, maxKeys);
                // Searches the 14-float keys for the one covering wrappedBase; a negative result
                // means no key, and the frame is skipped.
                int keyPos = ActorBase.findKeyIndex(frame.keys, wrappedBase, 14);
                if (keyPos < 0) {
                    continue;
                }
                float[] keys = frame.keys;
                // The first four slots are integral values stored as floats and are truncated back
                // to int.
                int startFrameCount = (int) keys[keyPos];
                int actionId = (int) keys[keyPos + 1];
                int actionRefId = (int) keys[keyPos + 2];
                int actionSubId = (int) keys[keyPos + 3];
                // A negative action type marks an empty key that draws nothing.
                if (actionId < 0) {
                    continue;
                }
                float x = keys[keyPos + 4];
                float y = keys[keyPos + 5];
                float scaleX = keys[keyPos + 6];
                float scaleY = keys[keyPos + 7];
                float rotationDegrees = keys[keyPos + 8];
                float colorVal = keys[keyPos + 9];
                int trackIndexOffset = (int) keys[keyPos + 10];
                int deltaIndex = (int) keys[keyPos + 11];
                int splineIndex = (int) keys[keyPos + 12];
                int argIndex = (int) keys[keyPos + 13];
                // Frames elapsed since the key began, including the fraction. A key starting at 1
                // with wrappedBase 3 and t 0.25 gives 2.25.
                float localT = (wrappedBase - startFrameCount) + t;
                boolean skipTransform = false;
                boolean skipOpacity = true;
                // Delta motion runs only for keys with a delta index. Each field gets base +
                // linear*localT + quadratic*localT²/2 unless spline data replaces it.
                if (deltaIndex >= 0) {
                    float[] arr = frame.deltas;
                    // Half of localT squared, so the quadratic delta works as a constant
                    // acceleration.
                    float deltaFactor = 0.5F * localT * localT;
                    // Spline data is used only when the frame enables it and the key names a
                    // spline entry.
                    if (frame.hasSpline && splineIndex >= 0) {
                        // Has spline: apply interpolated position and possibly rotation
                        float[] splineX = frame.splineX;
                        short[] splineKeys = frame.splineKeys;
                        short[] splineAlpha = frame.splineAlpha;
                        // The key's starting spline frame plus elapsed frames selects the row in
                        // splineKeys and splineAlpha.
                        int splineFrame = (int) (splineX[splineIndex] + localT);
                        // A following entry is needed so position and rotation can be blended
                        // toward the next spline frame.
                        boolean splineFrameValid = splineFrame >= 0 && splineFrame + 1 < splineKeys.length;
                        if (splineFrameValid) {
                            short xScale = splineKeys[splineFrame];
                            // A negative parameter leaves skipTransform false, so the linear and
                            // quadratic position deltas apply instead.
                            if (xScale >= 0) {
                                skipTransform = true;
                                // The short is scaled so 32767 maps to about 1.0 before evalSpline
                                // adds the cubic offset to the key position.
                                evalSpline(splineX, splineIndex + 1, x, y, tempVecA, xScale * 3.051851e-05F);
                                short nextScale = splineKeys[splineFrame + 1];
                                // If the next parameter does not increase, the blend target is the
                                // plain key position instead of a second curve point.
                                if (nextScale > xScale) {
                                    evalSpline(splineX, splineIndex + 1, x, y, tempVecB, nextScale * 3.051851e-05F);
                                } else {
                                    tempVecB.set(keys[keyPos + 4], keys[keyPos + 5]);
                                }
                                // Blends the two points with the frame fraction: t 0.25 gives 75%
                                // of the current point and 25% of the next.
                                tempVecA.mul(1.0F - t);
                                tempVecB.mul(t);
                                tempVecA.add(tempVecB);
                                x = tempVecA.x;
                                y = tempVecA.y;
                            }
                        }
                        // The rotation comes from splineAlpha and is blended toward the next entry
                        // when one exists. Clearing skipOpacity then keeps the rotation deltas
                        // from adding on top.
                        if (frame.useOpacity) {
                            if (splineFrame >= 0 && splineFrame < splineAlpha.length) {
                                rotationDegrees = splineAlpha[splineFrame];
                            }
                            if (splineFrameValid) {
                                rotationDegrees += (splineAlpha[splineFrame + 1] - rotationDegrees) * t;
                            }
                            skipOpacity = false;
                        }
                    }
                    // Position deltas are skipped only when a spline point was actually evaluated.
                    if (!skipTransform) {
                        if (arr[deltaIndex + 0] != 0.0F) {
                            x += arr[deltaIndex + 0] * localT;
                        }
                        if (arr[deltaIndex + 1] != 0.0F) {
                            x += arr[deltaIndex + 1] * deltaFactor;
                        }
                        if (arr[deltaIndex + 2] != 0.0F) {
                            y += arr[deltaIndex + 2] * localT;
                        }
                        if (arr[deltaIndex + 3] != 0.0F) {
                            y += arr[deltaIndex + 3] * deltaFactor;
                        }
                    }
                    // Apply delta to rotation
                    if (skipOpacity) {
                        if (arr[deltaIndex + 8] != 0.0F) {
                            rotationDegrees += arr[deltaIndex + 8] * localT;
                        }
                        if (arr[deltaIndex + 9] != 0.0F) {
                            rotationDegrees += arr[deltaIndex + 9] * deltaFactor;
                        }
                    }
                    // Scale and opacity deltas always apply, even when the spline set position or
                    // rotation.
                    if (arr[deltaIndex + 4] != 0.0F) {
                        scaleX += arr[deltaIndex + 4] * localT;
                    }
                    if (arr[deltaIndex + 5] != 0.0F) {
                        scaleX += arr[deltaIndex + 5] * deltaFactor;
                    }
                    if (arr[deltaIndex + 6] != 0.0F) {
                        scaleY += arr[deltaIndex + 6] * localT;
                    }
                    if (arr[deltaIndex + 7] != 0.0F) {
                        scaleY += arr[deltaIndex + 7] * deltaFactor;
                    }
                    // Deltas can drive opacity below the threshold checked next, which hides the
                    // key.
                    if (arr[deltaIndex + 10] != 0.0F) {
                        colorVal += arr[deltaIndex + 10] * localT;
                    }
                    if (arr[deltaIndex + 11] != 0.0F) {
                        colorVal += arr[deltaIndex + 11] * deltaFactor;
                    }
                }
                // Below 0.01 nothing is pushed, so no matrix or color needs popping on this path.
                if (colorVal < 0.01F) {
                    continue; // Too transparent to render
                }

                // -1 means the opacity is below 1 and needs a color scale, 0 means exactly 1, and
                // 1 means above 1; only the first case pushes anything.
                byte he = (byte) (colorVal < 1 ? -1 : (colorVal == 1 ? 0 : 1));

                // Pushed only when he is negative, and popped under the same test after the action
                // is drawn.
                if (he < 0) {
                    CommandRecorder.setColorScale(-1, colorVal);
                }
                // Paired with popMatrix after the action, so transforms nest for sub-animations.
                CommandRecorder.pushMatrix();
                if (x != 0 || y != 0) {
                    CommandRecorder.translateTransform(x, y, 0);
                }
                if (rotationDegrees != 0) {
                    CommandRecorder.rotateTransform(rotationDegrees, 0.0F, 0.0F, 1.0F);
                }
                // Scissor-panel keys (type 14) turn scale into a pixel size instead of scaling the
                // matrix.
                if ((scaleX != 1 || scaleY != 1) && actionId != 14) {
                    CommandRecorder.scaleTransform(scaleX, scaleY, 1);
                }

                // Non-looping tracks keep the unclamped frame, so child time keeps advancing past
                // the last key.
                int resolvedFrameBase = (isLooping && maxKeys > 0) ? wrappedBase : frameBase;
                int randSeed = instanceSeed;
                // Child time in the same hundredths units. With frame 3, start 1, offset 2 and t
                // 0.25 it is (3 - 1 + 2 + 0.25) * 100 = 425.
                int deltaFrame = (int) ((resolvedFrameBase - startFrameCount + trackIndexOffset + t) * 100.0F);
                // A looping key with a negative arg index derives its seed from the wrapped frame,
                // e.g. frame 4 and arg -3 give 397. Otherwise the arg index is added to the
                // caller's offset.
                if (isLooping && argIndex < 0) {
                    randSeed = resolvedFrameBase * 100 + argIndex;
                } else {
                    randSeed += argIndex;
                }
                // The offset is relative to the layer saved at entry, so sibling frames do not add
                // up.
                CommandRecorder.drawLayer = savedDrawLayer + frame.textureOffset;
                // Each mix is matched by the stateHash.pop after the action, including when a case
                // breaks early.
                stateHash.mix(animName, trackIndex, i);
                // Only frames flagged usesName pass extraString on, so other frames take the
                // normal drawing path.
                String usedExtraString = frame.usesName ? extraString : null;
                // Frames without an action index never see the caller's script arguments.
                ObjVector usedScriptArgs = frame.actionIndex < 0 ? null : scriptArgs;

                // Instead of drawing, the key is reported to the named script through
                // ActorBase.defaultArray.
                if (usedExtraString != null) {
                    // Execute script callback
                    ObjVector argsArray = ActorBase.defaultArray.getAry();
                    String key;
                    switch (actionId) {
                        case 0: // Sub animation
                            key = animName;
                            break;
                        case 1: // Other animation
                            // Type 1 references are one-based into stringRefs.
                            key = stringRefs[actionRefId - 1];
                            break;
                        case 3: // Link script
                            key = scriptRefs[actionRefId];
                            break;
                        default:
                            // Only types 0, 1 and 3 can be reported this way; any other type
                            // raises RenderException.
                            throw new RenderException("Invaild frame type");    //错误的帧类型
                    }
                    ((ScriptObj) argsArray.get(0)).setNum(frame.speed);
                    ((ScriptObj) argsArray.get(1)).setStr(key);
                    ((ScriptObj) argsArray.get(2)).setNum(actionSubId);
                    ((ScriptObj) argsArray.get(3)).set(extraScript);
                    // Slots 0 to 3 carry speed, the resolved name, the sub id and extraScript.
                    CommandRecorder.invokeScript(usedExtraString, ActorBase.defaultArray);
                } else {
                    switch (actionId) {
                        case 20: { // Sub animation with argument array
                            ObjVector subArgs = getArrayAt(usedScriptArgs, frame.actionIndex);
                            // A null list still renders, but an empty array suppresses the
                            // sub-animation.
                            if (subArgs == null || subArgs.size() > 0) {
                                // Plays another track of this same animation at the child time,
                                // one level deeper.
                                render(actionSubId, deltaFrame, stateHash, randSeed, parentTrackIndex - 1, nextLevelArgs, subArgs, null, null);
                            }
                            break;
                        }
                        case 21: { // Other animation with argument array
                            ObjVector subArgs = getArrayAt(usedScriptArgs, frame.actionIndex);
                            if (subArgs == null || subArgs.size() > 0) {
                                // Same rule as type 20, but the track comes from a linked
                                // animation.
                                renderLinked(actionRefId, actionSubId, deltaFrame, stateHash, randSeed, parentTrackIndex - 1, nextLevelArgs, subArgs);
                            }
                            break;
                        }
                        case 0: // Sub animation
                            render(actionSubId, deltaFrame, stateHash, randSeed, parentTrackIndex - 1, nextLevelArgs, usedScriptArgs, null, null);
                            break;
                        case 1: // Other animation
                            // A plain linked animation gets the forwarded argList but no script
                            // arguments.
                            renderLinked(actionRefId, actionSubId, deltaFrame, stateHash, randSeed, parentTrackIndex - 1, nextLevelArgs, null);
                            break;
                        case 2: { // State-bound effect
                            // The effect is looked up with the ref id pushed onto the state, and
                            // the state is popped right away.
                            stateHash.push(actionRefId);
                            ParticleEmitter effect = ParticleEmitter.getEmitter(stateHash);
                            stateHash.pop();
                            // A track whose first key is this kind at frame 0 plays at the offset time
                            if (keys[0] == 0.0F && keys[1] == 2.0F) {
                                deltaFrame = randSeed;
                            }
                            // The recorder's current matrix and color are in effect because the
                            // pops happen after the switch.
                            effect.render(deltaFrame, true);
                            break;
                        }
                        case 3: { // Link script
                            // The link resolves to an optional sprite and frame to draw, and an
                            // optional script to invoke with its target.
                            Link.resolveLink(scriptRefs[actionRefId], actionSubId, nextLevelArgs, tempLink);
                            if (tempLink.name != null) {
                                SpriteImage image = SpriteImage.acquire(tempLink.name);
                                CommandRecorder.drawMesh(image, tempLink.type);
                            }
                            if (tempLink.key != null) {
                                CommandRecorder.invokeScript(tempLink.key,
                                        tempLink.target);
                            }
                            break;
                        }
                        case 14: { // Scissor panel scale
                            // Script state slots: 0 visibility, 1 a value passed to the script, 2
                            // the script name. If slot 0 is false, nothing is drawn.
                            ScriptObj ref = Link.getRefAt(frame.actionIndex, usedScriptArgs);
                            ScriptObj scriptKey = null;
                            ScriptObj triggerScriptAction = null;
                            if (ref != null && ref.type != 0) {
                                if (!refAt(ref, 0).getBol()) {
                                    break;
                                }
                                triggerScriptAction = refAt(ref, 1);
                                scriptKey = refAt(ref, 2);
                                String scriptName = scriptKey.value == null ? null : (String) scriptKey.value;
                                if (scriptName == null) {
                                    scriptKey = null;
                                }
                            }
                            Action action2 = frame.action;
                            // Scale is read as hundreds of pixels, so scaleX 1.5 gives width 150.
                            int width = (int) (100.0F * scaleX);
                            int height = (int) (100.0F * scaleY);
                            // With a panel image and no script, the panel is drawn directly at the
                            // computed size.
                            if (action2.resName != null && scriptKey == null) { // Render NinePanel
                                SpriteImage panelImage = SpriteImage.acquire(action2.resName);
                                NinePanel.drawNine(panelImage, 0.0F, 0.0F, width, height, action2.fontId);
                            } else {
                                if (scriptKey == null) {
                                    break;
                                }
                                // The recorder's needsSubpass decides the sign of the vertical
                                // alignment offset used for the clip.
                                if (action2.resName == null) {
                                    float drawX = SpriteImage.alignOffsetX(action2.fontId, width);
                                    float drawY = CommandRecorder.needsSubpass() ?
                                            SpriteImage.alignOffsetY(action2.fontId, height) :
                                            -SpriteImage.alignOffsetY(action2.fontId, height);
                                    // The clip rect is added only when resName is null, and
                                    // popClip below tests the same condition so pushes and
                                    // pops stay paired.
                                    CommandRecorder.pushClipRect(drawX, drawY, width, height);
                                }
                                // Payload slots hold the value, resName, width and height, in that
                                // order.
                                ScriptObj payload = action2.cachedObj;
                                if (payload == null) {
                                    ObjVector arr2 = new ObjVector();
                                    for (int k = 0; k < 4; k++) {
                                        arr2.append(new ScriptObj());
                                    }
                                    payload = action2.cachedObj = new ScriptObj(arr2);
                                }
                                childAt(payload, 0).set(triggerScriptAction);
                                childAt(payload, 1).setStr(action2.resName);
                                childAt(payload, 2).setNum(width);
                                childAt(payload, 3).setNum(height);
                                // The script is the only output when a script name is set, even if
                                // resName exists.
                                CommandRecorder.invokeScript((String) scriptKey.value, payload);
                                if (action2.resName == null) {
                                    CommandRecorder.popClip();
                                }
                            }
                            break;
                        }
                        case 13: { // Button
                            // Button state slots: 0 visible, 1 label or frames, 2 call argument, 3
                            // action script, 4 pressed value, 5 status flag, 6 the Button2
                            // instance, 7 last pressed value seen.
                            ScriptObj ref = Link.getRefAt(frame.actionIndex, usedScriptArgs);
                            if (ref != null && ref.type != 0) {
                                if (!refAt(ref, 0).getBol()) {
                                    break;
                                }
                            } else {
                                // Without caller state the button keeps its slots in the frame's
                                // defaultObj, shared by every render of that frame.
                                ref = frame.defaultObj;
                            }
                            // The Button2 is built once and stored in slot 6, so later renders
                            // reuse it along with its press state.
                            Button2 ent = (Button2) refAt(ref, 6).value;
                            if (ent == null) {
                                Action actorRef = frame.action;
                                if (actorRef.resName != null) {
                                    ScriptObj frameArray = refAt(ref, 1);
                                    ent = new Button2(actorRef.resName, 4);
                                    // An unset label slot takes the action's text before the
                                    // button frames are built.
                                    if (frameArray.type == 0) {
                                        if (actorRef.text != null) {
                                            frameArray.setStr(actorRef.text);
                                        }
                                    }
                                    // An array label is used as the button frames directly; any
                                    // other value is wrapped as a single frame holding true and a
                                    // reference to the label.
                                    if (frameArray.type == 5) {
                                        ent.animation.frames = frameArray.getAry();
                                    } else {
                                        ObjVector arr4 = new ObjVector();
                                        arr4.append(new ScriptObj(true));
                                        ScriptObj rref = new ScriptObj();
                                        rref.setRef(frameArray);
                                        arr4.append(rref);
                                        ObjVector rarr = new ObjVector();
                                        rarr.append(new ScriptObj(arr4));
                                        ent.animation.frames = rarr;
                                    }
                                } else {
                                    // Without an image name the button is built from mode and
                                    // defaultFrame.
                                    ent = new Button2(actorRef.mode, actorRef.defaultFrame, 8);
                                }
                                ScriptObj bentref = refAt(ref, 6);
                                bentref.setObj(ent);
                            }
                            ScriptObj condref = refAt(ref, 4);
                            ScriptObj lcond = refAt(ref, 7);
                            // setPressed runs only when slot 4 differs from the copy kept in slot
                            // 7, so a value that does not change is applied only once.
                            if (!condref.equals(lcond)) {
                                lcond.set(condref);
                                ent.setPressed(!lcond.getBol());
                            }
                            // The returned state drives the script dispatch below: 3 fires the
                            // action script and 2 clears the active button.
                            int he2 = ent.update(CommandRecorder.currentVm.isRunnable());
                            ent.draw(0.0F, 0.0F, false);
                            ScriptObj callScript = refAt(ref, 2);
                            ScriptObj ractionScript = refAt(ref, 3);
                            ScriptObj propStatus = refAt(ref, 5);
                            // When slot 5 is false, the action script runs only on state 3 and
                            // only if it holds a string.
                            if (ractionScript == null || !propStatus.getBol()) {
                                if (he2 == 3 && ractionScript.type == 3) {
                                    CommandRecorder.invokeScript(ractionScript.value == null ? null : (String) ractionScript.value, callScript);
                                }
                                if (he2 == 2) {
                                    Button2.clearActive();
                                }
                            } else {
                                // When slot 5 is true, the action script runs on every render with
                                // the call argument and the current state.
                                Action extraRef = frame.action;
                                ScriptObj arr6 = extraRef.cachedObj;
                                if (arr6 == null) {
                                    ObjVector arr9 = new ObjVector();
                                    arr9.append(new ScriptObj());
                                    arr9.append(new ScriptObj());
                                    arr6 = extraRef.cachedObj = new ScriptObj(arr9);
                                }
                                childAt(arr6, 0).set(callScript);
                                childAt(arr6, 1).setNum(he2);
                                CommandRecorder.invokeScript(ractionScript.value == null ? null : (String) ractionScript.value, arr6);
                            }
                            break;
                        }
                        case 12: { // TextArea
                            // TextArea state slots: 0 visible, 1 initial text, 2 context, 3 bound
                            // script, 4 draw argument, 5 draw script, 6 the TextArea instance.
                            ScriptObj ref = Link.getRefAt(frame.actionIndex, usedScriptArgs);
                            Action action2 = frame.action;
                            if (ref == null || ref.type == 0) {
                                ref = frame.defaultObj;
                            } else if (!refAt(ref, 0).getBol()) {
                                break;
                            }
                            // Built once and stored in slot 6; later changes to slot 1 do not
                            // reach an existing area.
                            TextArea area = (TextArea) refAt(ref, 6).value;
                            if (area == null) {
                                ScriptObj scriptId = refAt(ref, 1);
                                String defaultText = scriptId.type == 3 ? (String) scriptId.value : action2.text;
                                // resName2 must be decimal integers: "3,5" becomes an array of 3
                                // and 5, and "4" becomes the number 4. Integer.parseInt throws on
                                // anything else.
                                String[] array = action2.resName2.split(",");
                                ScriptObj labelArrayAtlas = new ScriptObj();
                                if (array.length > 1) {
                                    for (int k = 0; k < array.length; k++) {
                                        labelArrayAtlas.append(new ScriptObj(Integer.parseInt(array[k])));
                                    }
                                } else {
                                    labelArrayAtlas.setNum(Integer.parseInt(array[0]));
                                }
                                area = new TextArea(defaultText, action2.resName, labelArrayAtlas, action2.ellipsisLen, action2.fontId, action2.spacing, action2.wrapWidth, action2.flags, action2.totalLength);
                                refAt(ref, 6).setObj(area);
                                ScriptObj context = refAt(ref, 2);
                                ScriptObj ractionScript = refAt(ref, 3);
                                // The script from slot 3 is bound only when that slot is set at
                                // creation time.
                                if (ractionScript.type != 0) {
                                    area.bindScripts(context,
                                            ractionScript.value == null ? null : (String) ractionScript.value, null);
                                }
                            }
                            ScriptObj triggerScriptAction = refAt(ref, 5);
                            // Without a draw script the area draws itself; otherwise the script
                            // gets the slot 4 value and the area.
                            if (triggerScriptAction.type == 0) {
                                area.draw(0, -1, 0.0F, 0.0F);
                            } else {
                                ScriptObj rrdarr33 = refAt(ref, 4);
                                ScriptObj rdarr13 = action2.cachedObj;
                                if (rdarr13 == null) {
                                    ObjVector arr21 = new ObjVector();
                                    for (int k = 0; k < 2; k++) {
                                        arr21.append(new ScriptObj());
                                    }
                                    rdarr13 = action2.cachedObj = new ScriptObj(arr21);
                                }
                                childAt(rdarr13, 0).set(rrdarr33);
                                childAt(rdarr13, 1).setObj(area);
                                CommandRecorder.invokeScript(triggerScriptAction.value == null ? null : (String) triggerScriptAction.value, rdarr13);
                            }
                            break;
                        }
                        case 10: { // Image or sub-animation
                            // Image state slots: 0 visible, 1 override, 2 argument for the child
                            // script, 3 child script name.
                            ScriptObj ref = Link.getRefAt(frame.actionIndex, usedScriptArgs);
                            ScriptObj scriptKey = null;
                            ScriptObj triggerScriptAction = null;
                            ScriptObj childKey = null;
                            if (ref != null && ref.type != 0) {
                                if (!refAt(ref, 0).getBol()) {
                                    break;
                                }
                                triggerScriptAction = refAt(ref, 1);
                                if (triggerScriptAction.type == 0) {
                                    triggerScriptAction = null;
                                }
                                scriptKey = refAt(ref, 2);
                                childKey = refAt(ref, 3);
                                String scriptName = childKey.value == null ? null : (String) childKey.value;
                                if (scriptName == null) {
                                    childKey = null;
                                }
                            }
                            // An override that is not a number replaces the default image; numeric
                            // overrides fall through and choose the frame.
                            if (triggerScriptAction != null && triggerScriptAction.type != 2) {
                                if (triggerScriptAction.type == 4) {
                                    Object resolved = triggerScriptAction.value;
                                    if (resolved instanceof ActorBase) {
                                        ActorBase a = (ActorBase) resolved;
                                        // Actor overrides are updated in place rather than drawn
                                        // as a mesh.
                                        a.applyOffset(0.0F, 0.0F, 0.0F);
                                        a.isFinished();
                                    } else {
                                        // Any non-actor object override is cast to Image and drawn
                                        // by its name and index.
                                        Image img = (Image) resolved;
                                        SpriteImage panelImage = SpriteImage.acquire(img.name);
                                        CommandRecorder.drawMesh(panelImage, img.index);
                                    }
                                }
                            } else {
                                Action actorRef = frame.action;
                                // A numeric override of -1 hides the default image.
                                if (actorRef.resName != null && (triggerScriptAction == null || triggerScriptAction.getNum() != -1)) {
                                    int toFrame = triggerScriptAction != null ? triggerScriptAction.getNum() : actorRef.defaultFrame;
                                    if (actorRef.mode == 1) {
                                        // Mode 1 treats resName as an animation and plays the
                                        // chosen track at the child time with depth 0 and no
                                        // arguments.
                                        load(actorRef.resName).render(toFrame, deltaFrame, stateHash, randSeed, 0, null, null, null, null);
                                    } else {
                                        SpriteImage imageRef = SpriteImage.acquire(actorRef.resName);
                                        CommandRecorder.drawMesh(imageRef, toFrame);
                                    }
                                }
                            }
                            // The child script runs after drawing, whichever path was taken.
                            if (childKey != null) {
                                CommandRecorder.invokeScript(childKey.value == null ? null : (String) childKey.value, scriptKey);
                            }
                        }
                        break;
                        case 11: { // Text
                            // Text state slots: 0 visible, 1 text override, 2 wrap width, 3
                            // callback argument, 4 draw script, 5 cached display text.
                            ScriptObj ref = Link.getRefAt(frame.actionIndex, usedScriptArgs);
                            ScriptObj triggerScriptAction = null;
                            ScriptObj scriptKey = null;
                            boolean hasRef = ref != null && ref.type != 0;
                            if (hasRef) {
                                if (refAt(ref, 0).getBol()) {
                                    triggerScriptAction = refAt(ref, 1);
                                    scriptKey = refAt(ref, 2);
                                    scriptKey = scriptKey.type == 2 ? scriptKey : null;
                                } else {
                                    break;
                                }
                            }
                            Action action2 = frame.action;
                            String name = action2.text;
                            int fontIndex = 0;
                            int id = action2.fontId;
                            // A string override replaces the text; a numeric override clears the
                            // text and is passed on as a number.
                            if (triggerScriptAction != null) {
                                if (triggerScriptAction.type == 3) {
                                    name = triggerScriptAction.value == null ? null : (String) triggerScriptAction.value;
                                }
                                if (triggerScriptAction.type == 2) {
                                    fontIndex = triggerScriptAction.getNum();
                                    name = null;
                                }
                            }
                            // Truncation is computed only while slot 5 is unset and is then cached
                            // there. Later overrides do not change the shown text until that slot
                            // is cleared.
                            if (hasRef && action2.ellipsisLen != 0 && name != null) {
                                // Handle ellipsis for truncated text
                                ScriptObj text = refAt(ref, 5);
                                if (text.type == 0) {
                                    String resName = action2.resName2;
                                    // The first character of resName2 is read as a digit selecting
                                    // the font.
                                    int index = resName != null ? resName.charAt(0) - '0' : 0;
                                    int textsize = action2.spacing;
                                    // Pixel budget for the text; the ellipsis width is taken out
                                    // of it.
                                    int len = action2.ellipsisLen + 1;
                                    StringBuffer buf = new StringBuffer();
                                    TextRenderer font = TextRenderer.fonts[index];
                                    float size = (float) textsize / TextRenderer.fontSize;
                                    float width = font.measureWidth(name, 0, textsize);
                                    // For example, with a budget of 101 and an ellipsis 12 wide,
                                    // the limit is 89. Characters 10 wide each keep 8 characters,
                                    // since the ninth brings the sum to 90, and the ellipsis is
                                    // appended in its place.
                                    if (width > len) {
                                        ScriptObj glo_ellipsis = GsVM.getGlobal("Ellipsis");
                                        String ellipsis_str = glo_ellipsis == null ? null : (String) glo_ellipsis.value;
                                        int limit = (int) ((float) len - font.measureWidth(ellipsis_str, 0, textsize));
                                        float sum = 0.0F;
                                        for (int k = 0; k < name.length(); k++) {
                                            char c = name.charAt(k);
                                            sum += (font.ttf.charWidth(c) + font.charSpacingX) * size;
                                            if (sum >= limit) {
                                                buf.append(ellipsis_str);
                                                break;
                                            }
                                            buf.append(c);
                                        }
                                        name = buf.toString();
                                    }
                                    text.setStr(name);
                                }
                                // From here on, the cached slot 5 text is shown instead of any
                                // override.
                                name = (String) text.value;
                                fontIndex = 0;
                            }
                            // Slots: 0 callback argument, 1 optional Image, 2 text or number, 3
                            // font id.
                            ScriptObj textParams = action2.cachedObj;
                            if (textParams == null) {
                                ObjVector arr3 = new ObjVector();
                                for (int k = 0; k < 4; k++) {
                                    arr3.append(new ScriptObj());
                                }
                                textParams = action2.cachedObj = new ScriptObj(arr3);
                                if (action2.resName != null) {
                                    // The Image is created once with the first text seen and is
                                    // not updated afterwards.
                                    childAt(textParams, 1).setObj(new Image(name, action2.defaultFrame == 1, 1.0F, action2.scaleValue));
                                }
                            }
                            ScriptObj arr = null;
                            ScriptObj callbackScript = null;
                            if (hasRef) {
                                arr = refAt(ref, 4);
                                if (arr.type != 0) {
                                    callbackScript = refAt(ref, 3);
                                }
                            }
                            // Without a draw script in slot 4, the text is drawn by the recorder
                            // directly.
                            if (arr == null || arr.type == 0) {
                                textParams = null; // No listener: draw directly
                            }
                            // The shared argument slots are refilled on every render before the
                            // script is called.
                            if (textParams != null) {
                                ScriptObj str = childAt(textParams, 2);
                                if (name != null) {
                                    str.setStr(name);
                                } else {
                                    str.setNum(fontIndex);
                                }
                                childAt(textParams, 0).set(callbackScript);
                                childAt(textParams, 3).setNum(id);
                            }
                            String imageName = action2.resName;
                            // Text with an image name is drawn as a panel, or sent to the draw
                            // script.
                            if (imageName != null) { // Render text on an image panel
                                SpriteImage image = SpriteImage.acquire(imageName);
                                if (textParams == null) {
                                    NinePanel.drawPanel(image, name, fontIndex, action2.defaultFrame == 1, 1.0F, action2.scaleValue, 0.0F, 0.0F, id);
                                } else {
                                    CommandRecorder.invokeScript((String) arr.value, textParams);
                                }
                            } else {
                                String lookupKeyRef = action2.resName2;
                                // Digit 0 or no resName2 leaves the recorder's font unchanged.
                                int fontIndex2 = lookupKeyRef != null ? lookupKeyRef.charAt(0) - '0' : 0;
                                int w = (scriptKey != null) ? scriptKey.getNum() : action2.wrapWidth;
                                // A numeric slot 2 replaces the action's wrap width.
                                CommandRecorder.setTextStyle(action2.spacing, w, action2.flags, action2.mode == 1, action2.totalLength);
                                if (fontIndex2 > 0) {
                                    CommandRecorder.fontIndex = fontIndex2;
                                }

                                if (textParams == null) {
                                    CommandRecorder.drawText(name, fontIndex, 0.0F, 0.0F, id);
                                } else {
                                    CommandRecorder.invokeScript((String) arr.value, textParams);
                                }
                                // The font is reset only when it was changed above.
                                if (fontIndex2 > 0) {
                                    CommandRecorder.fontIndex = 0;
                                }
                            }
                        }
                        break;
                        default:
                    }

                }
                // Undoes the state mix, the matrix push and, for opacity below 1, the color scale,
                // in reverse order.
                stateHash.pop();
                CommandRecorder.popMatrix();
                if (he < 0) {
                    CommandRecorder.popColor();
                }
            }
            // Restores the settings saved before the loop, even when no frame drew.
            CommandRecorder.drawLayer = savedDrawLayer;
            CommandRecorder.lodScale = savedLODMode;
            CommandRecorder.drawMode = savedDrawMode;

        }
    }

    /**
     * Collects all referenced resources that this animation depends on.
     */
    public void collectResources(HashMap map, int trackIndex, ObjVector scriptArgs) {
        // Applies the same quality filter as render, so only frames that can draw are scanned.
        int qualityLevel = ScriptVars.getScriptNum("Quality");
        for (int i = 0; i < tracks.length; ++i) {
            // -1 selects every track; any other value scans only that track.
            if (trackIndex != i && trackIndex != -1) {
                continue;
            }
            Frame[] frames = tracks[i].frames;
            for (int k = 0; k < frames.length; k++) {
                if (frames[k].qualityLevel > qualityLevel) {
                    continue;
                }
                float[] keys = frames[k].keys;
                // Scan each key for links to actions/animations
                for (int m = 0; m < keys.length; m += 14) {
                    // The key fields are read at the same offsets render uses.
                    int actionId = (int) keys[m + 1];
                    int actionRefId = (int) keys[m + 2];
                    int actionSubId = (int) keys[m + 3];
                    if (actionId < 0) {
                        continue;
                    }
                    // Sub-animation keys recurse into the referenced track of this animation.
                    if (actionId == 0) { // Sub animation
                        collectResources(map, actionSubId, scriptArgs);
                    } else if (actionId == 1) { // Other animation (by other resource)
                        // Linked animations are loaded, which fills the cache, and scanned at the
                        // linked track.
                        Link.resolveLink(stringRefs[actionRefId - 1], actionSubId, scriptArgs, tempLink);
                        if (tempLink.name != null) {
                            Animation anima = load(tempLink.name);
                            anima.collectResources(map, tempLink.type, scriptArgs);
                        }
                    } else if (actionId == 3) { // Other animations by link script
                        Link.resolveLink(scriptRefs[actionRefId], actionSubId, scriptArgs, tempLink);
                        // Link sprites are acquired once per name and stored in the map.
                        if (tempLink.name != null && !map.containsKey(tempLink.name)) {
                            map.put(tempLink.name, SpriteImage.acquire(tempLink.name));
                        }
                    }
                }
            }
            short[] lookup = tracks[i].lookup;
            // Odd entries of the lookup pairs are passed to MusicPlayer.acquire with 2.
            for (int j = 1; j < lookup.length; j += 2) {
                MusicPlayer.acquire(lookup[j], 2);
            }

        }
    }

    /**
     * Constructs an Animation from a binary file (may include multiple tracks).
     */
    public Animation(String name) {
        // A failure while reading prints the stack trace and raises RenderException, so callers
        // never get a partly read instance.
        try {
            DataInputStream stream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(name)));
            Toolkit.logResource(name);
            // Each pool string is translated as it is read, so every reference table and Action
            // holds translated text.
            String[] stringPool = new String[stream.readShort()]; // Read string pool
            for (int i = 0; i < stringPool.length; i++) {
                stringPool[i] = Translator.translate(stream.readUTF());  // Translation is done here!
                // A 10-character string adds 36 bytes.
                this.memoryUsage += stringPool[i].length() * 2 + 16;
            }
            // The reference tables store pool indexes, which are resolved to strings here.
            this.stringRefs = new String[stream.readShort()]; // Index map for string reference
            for (int j = 0; j < this.stringRefs.length; j++) {
                this.stringRefs[j] = stringPool[stream.readShort()];
            }
            this.scriptRefs = new String[stream.readShort()]; // Index map for scriptRefs
            for (int k = 0; k < this.scriptRefs.length; k++) {
                this.scriptRefs[k] = stringPool[stream.readShort()];
            }
            // Each Track constructor adds its own tables to memoryUsage through setMemoryOf.
            this.tracks = new Track[stream.readShort()];
            for (int l = 0; l < this.tracks.length; l++) {
                this.tracks[l] = new Track(stream, stringPool);
                this.memoryUsage += 256;
            }
            stream.close();
            // The name is set only after a successful read; equals and hashCode depend on it.
            this.animName = name;
        } catch (Exception e) {
            // Any exception, including a bad index or a short stream, ends up in RenderException.
            e.printStackTrace(System.out);
            throw new RenderException("Don't load animation " + name);      //不能加载动画%1
        }
    }

    /**
     * Constructs an Animation outline from a binary file.
     * @param name  The name of the animation resource file.
     * @param isOutline Selects the outline loader; its value is not used.
     */
    public Animation(String name, boolean isOutline) {
        // Outline files list only track timing; the memory figure is read from the file rather
        // than computed.
        try {
            DataInputStream stream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(name)));
            this.tracks = new Track[stream.readShort()];
            for (int i = 0; i < this.tracks.length; i++) {
                this.tracks[i] = new Track(stream);
            }
            // The stored int is taken as the memory figure that load reports to GsMMC.
            this.memoryUsage = stream.readInt();
            // Makes render return immediately for this instance.
            this.outlineOnly = true;
            stream.close();
            Toolkit.loadResource(name);
            this.animName = name;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new RenderException("Don't load animation outline " + name);      //不能加载动画大纲%1
        }
    }

    /**
     * Returns the memory used by this animation.
     */
    public static int memoryOf(Animation animation) {
        // Static accessor that the inner classes use while loading.
        return animation.memoryUsage;
    }

    /**
     * Sets the memory used by this animation.
     */
    public static int setMemoryOf(Animation animation, int memory) {
        // Returns the new value; Track and Frame call it to add their table sizes.
        return animation.memoryUsage = memory;
    }

    /**
     * Returns the cached instance for the name, or builds one and registers it with the cache and
     * GsMMC.
     */
    public static Animation load(String name) {
        Animation anim = (Animation) cache.get(name);
        if (anim == null) {
            // A missing full resource falls back to the outline loader under the same name.
            if (AdaIO.resourceIsExist(name, false)) {
                anim = new Animation(name);
            } else {
                anim = new Animation(name, true);
            }
            // The memory charged to GsMMC is whatever memoryUsage holds after loading.
            cache.put(anim);
            GsMMC.applyMemory(anim.memoryUsage);
        }
        return anim;
    }

    /**
     * Frees the cache first and then clears the lock queue under its monitor.
     */
    public static void clearAll() {
        cache.freeAll();
        synchronized (lock) {
            lock.clear();
        }
    }

    // Extends obj's array up to index if needed and returns the referenced element.
    public final ScriptObj refAt(ScriptObj obj, int index)
    {
        // Grows the array until it has index + 1 entries: a size 2 array asked for slot 6 gets 5
        // empty entries. Reading a slot therefore also changes the script's array.
        ObjVector rdarr2 = obj.getAry();
        while (rdarr2.size() <= index) {
            rdarr2.append(new ScriptObj());
        }
        ScriptObj rdarr1 = (ScriptObj) rdarr2.get(index);
        // Returns the entry's reference target, so writing to it updates the value the script
        // sees.
        return rdarr1.getRef();
    }

    /**
     * Parameters are ordered as the link type, the key index, then the child time; the type is
     * one-based into stringRefs.
     */
    public final void renderLinked(int type, int keyIndex, int trackIndex, StateHash stateHash, int instanceSeed, int parentTrackIndex, ObjVector argList, ObjVector scriptArgs) {
        Link.resolveLink(stringRefs[type - 1], keyIndex, argList, tempLink);
        // These fields are copied before the nested render, which can overwrite tempLink.
        ScriptObj target = tempLink.target;
        String key = tempLink.key;
        String name = tempLink.name;
        if (name != null) {
            Animation anim = Animation.load(name);
            // The link's own children replace argList for the linked animation.
            anim.render(tempLink.type, trackIndex, stateHash, instanceSeed, parentTrackIndex, tempLink.linkChildren, scriptArgs, null, null);
        }
        if (key != null) {
            CommandRecorder.invokeScript(key, target);
        }
    }

    /**
     * Returns null for a null list, an index past its end, or a null or unset entry.
     */
    public final ObjVector getArrayAt(ObjVector exparr, int idx) {
        if (exparr != null && exparr.size() > idx) {
            ScriptObj obj = (ScriptObj) exparr.get(idx);
            if (obj != null && obj.type != 0) {
                return obj.getAry();
            }
        }
        return null;
    }

    /**
     * Cubic with no constant term added to the key position: coefficients 10, 0, 0 at t 0.5 give x
     * + 5.
     */
    public final void evalSpline(float[] points, int base, float x, float y, Vector2 out, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        out.x = points[base + 2] * t3 + points[base + 1] * t2 + points[base + 0] * t + x;
        out.y = points[base + 5] * t3 + points[base + 4] * t2 + points[base + 3] * t + y;
    }

    /**
     * Unlike refAt this does not grow the array, so the cached arrays are created with exactly the
     * slots used.
     */
    public final ScriptObj childAt(ScriptObj obj, int idx) {
        ObjVector v = obj.getAry();
        return (ScriptObj) v.get(idx);
    }

    @Override
    public int getMemory() {
        // Reports the same figure that load charged to GsMMC.
        return memoryUsage;
    }

    @Override
    public void dispose() {
        // Once tracks is null, render returns at once and collectResources cannot be used.
        scriptRefs = null;
        stringRefs = null;
        tracks = null;

        // Zeroing after the free makes a second dispose free nothing.
        GsMMC.freeMemory(memoryUsage);
        memoryUsage = 0;
    }

    @Override
    public boolean isDiscardable() {
        // Any instance can be dropped by the cache, because load rebuilds it from the resource.
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // A String argument is compared as a name, so an Animation can match its own name. Names
        // are compared in full.
        String name = (obj instanceof Animation) ?
                ((Animation) obj).animName : (String) obj;
        // A null argument gives false; any argument that is not an Animation is cast to String.
        return animName.equals(name);
    }

    @Override
    public int hashCode() {
        // Matches the hash of the name string, so a name and its Animation hash alike.
        return animName.hashCode();
    }

}
