/*
 * Records draw calls as reusable command objects in per-frame batches and hands finished batches
 * to the GL side for replay. The engine state is static and shared: the batch being filled, the
 * current pass, the color, offset, clip and stencil stacks, and the text settings. resetState
 * takes a free batch for a frame. beginPass/endPass, selectPass, beginScreenPass and
 * beginFillLayer choose which pass receives commands, and the draw methods stamp each command with
 * the current state through applyState. flushBatch sorts and queues the batch under lock, and
 * flushToGl draws the first six passes of pendingBatch, which returnPendingBatch then puts back in
 * the free pool.
 */
package engine;

import adapter.AdaGL;

import common.Color3;
import common.DrawItem;
import common.GlPainter;
import common.RenderNode;
import common.RenderPool;
import common.ScriptObj;
import common.Toolkit;
import common.UniformSet;

import core.HashMap;
import core.Matrix4;
import core.ObjVector;
import core.Vector3;

import drawable.Composite;
import drawable.ImageSpace;
import drawable.NinePanel;
import drawable.PrimitiveDrawer;
import drawable.ShadowDrawer;

import math.Camera;
import math.Frustum;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Records draw commands into render batches that are later replayed on the GL side.
 * Keeps the global recording state: current batch and pass, color stack, stencil
 * and clip nesting, sort keys and text settings.
 */
public final class CommandRecorder {

    /**
     * Stencil part of every command's context key, rebuilt by computeSortKey whenever a clip or
     * stencil level opens or closes.
     */
    public static int sortKey;
    public static int drawMode;
    /**
     * Copied into commands only outside root passes; setRenderFlags refuses to change it while a
     * root pass is current.
     */
    public static int renderFlags;
    /**
     * Set from the attached script host's visibility; together with suspended it decides isActive,
     * which most recording methods check before doing anything.
     */
    public static boolean active;
    public static boolean suspended;
    public static boolean suppressed;
    public static boolean mirrored;
    public static String blurName;
    /**
     * Level of detail stamped on each command; updateLod recomputes it and resetState clears it to
     * 0 each frame.
     */
    public static int lodScale;
    /**
     * Script whose program receives invokeScript calls; cleared when a batch is flushed.
     */
    public static GsVM currentVm;
    public static boolean inBillboard;
    public static int fontIndex;
    public static int fontSize;
    public static int textStyle;
    public static int textAlign;
    public static boolean textWrap;
    public static int textColorIndex;
    public static ImageSpace postTarget;
    /**
     * drawCount of the batch saved by markFrame, compared by isFrameChanged.
     */
    public static int lastFrameMark;
    public static RenderPool currentBatch;
    public static RenderNode currentPass;
    /**
     * Batch handed to flushToGl; returnPendingBatch moves it back into batchPool under lock.
     */
    public static RenderPool pendingBatch;
    /**
     * Number of passes saved by beginPass; the saved-state arrays hold four levels.
     */
    public static int stackDepth;
    public static boolean needsFlush;
    /**
     * Index of the current entry in offsetStack, whose value becomes each command's order.
     */
    public static int statePtr;
    /**
     * Depth shared by every draw inside an open clip level, captured by applyCurveState when the
     * first level opens.
     */
    public static float depthScale;
    public static int clipDepth;
    /**
     * Running draw counter copied into each command; it is not advanced while suppressed is set.
     */
    public static int drawIndex;
    public static int drawLayer;
    /**
     * Next slot in argBuffers for invokeScript; it wraps after six calls.
     */
    public static int ringIndex;
    public static UniformSet currentMaterial;
    public static UniformSet standardMaterial;
    /**
     * Set when a sprite texture was read from its resource; cleared by whoever wants to know.
     */
    public static boolean resourceLoaded;

    /**
     * Read once when the class loads; when set, updateLod leaves the level of detail alone.
     */
    public static final boolean autoTest = ScriptVars.getScriptBool("AutoTest");

    /**
     * Four-element white color (r=1, g=1, b=1, a=1).
     */
    public static final float[] white = {1.0F, 1.0F, 1.0F, 1.0F};

    /**
     * Batches available for recording.
     */
    public static ObjVector batchPool = new ObjVector();

    /**
     * Batches that were recorded completely and wait to be drawn.
     */
    public static ObjVector readyBatches = new ObjVector();

    /**
     * Guards batchPool, readyBatches and pendingBatch, which the recording thread and the drawing
     * side both touch.
     */
    public static final Object lock;

    /**
     * Saved depth scales, one per nested pass.
     */
    public static float[] depthStack;

    /**
     * Saved [clipDepth, drawIndex, drawLayer, statePtr] per nested pass.
     */
    public static int[] stateStack;

    /**
     * Pass that was current before each beginPass, restored by endPass.
     */
    public static RenderNode[] passStack;
    /**
     * Accumulated order offsets; pushOffset adds to the value below, and beginPass starts a fresh
     * zero entry.
     */
    public static int[] offsetStack;
    /**
     * Six one-element argument arrays, used in turn so the six most recent invokeScript calls each
     * keep their own array.
     */
    public static ScriptObj[][] argBuffers;

    /**
     * Global draw color stack. Each entry is a float[4] RGBA tuple.
     */
    public static float[][] colorStack;
    /**
     * Number of used colorStack entries; index 0 is the frame's base color, and popColor never
     * removes it.
     */
    public static int colorTop;

    /**
     * Clip rectangles in screen space, four floats per nesting level.
     */
    public static float[] clipRects;
    /**
     * Float offset of the innermost clip rectangle. The first level is written at offset 4, so the
     * 16 floats hold three nested levels.
     */
    public static int clipCount;
    /**
     * Per stencil depth, the unit added to a closing key; each value equals 1 shifted by that
     * level's shift in computeSortKey (18, 12, 6, 0).
     */
    public static int[] layerBits;
    /**
     * Per stencil depth, a count raised each time a level opens there; computeSortKey packs these
     * into the key so sibling levels sort apart.
     */
    public static int[] levelCounts;
    /**
     * Two ints per stencil level: the wrapping counter and the combined reference for that level.
     */
    public static int[] stencilRefs;
    /**
     * Three ints per stencil level: the counter limit, the shift applied to the counter and the
     * mask tested at that level.
     */
    public static int[] stencilMasks;
    public static int stencilDepth;
    public static boolean pendingReset;

    /**
     * Fallback material used while recording is inactive.
     */
    public static UniformSet defaultMaterial;
    /**
     * Shared target for color pushes while recording is inactive, so those pushes all reuse this
     * one array.
     */
    public static float[] scratchColor;
    public static Matrix4 tempMatrix;
    public static Camera lightScratch;
    public static Vector3 tempVec;
    public static Vector3 tempVec2;

    static {
        // Two batches start free, so one frame can be recorded while another waits to be drawn.
        batchPool.append(new RenderPool());
        batchPool.append(new RenderPool());
        lock = new Object();
        depthStack = new float[4];
        stateStack = new int[16];
        passStack = new RenderNode[4];
        offsetStack = new int[64];
        argBuffers = new ScriptObj[6][];
        for (int i = 0; i < argBuffers.length; i++) {
            argBuffers[i] = new ScriptObj[]{new ScriptObj()};
        }
        colorStack = new float[16][];
        colorTop = 0;
        clipRects = new float[16];
        clipCount = 0;
        layerBits = new int[4];
        levelCounts = new int[4];
        stencilRefs = new int[8];
        stencilMasks = new int[9];
        stencilDepth = 0;
        pendingReset = true;
        defaultMaterial = new UniformSet();
        scratchColor = new float[4];
        tempMatrix = new Matrix4();
        lightScratch = new Camera();
        tempVec = new Vector3();
        tempVec2 = new Vector3();
    }

    /**
     * Finishes the current batch: emits pending blur commands, sorts the passes,
     * marks commands that can be batched with their predecessor and queues the batch.
     */
    public static void flushBatch() {
        // Only passes that received commands are sorted, and only they flush the blob-shadow
        // points they collected.
        for (int i = 0; i < currentBatch.passCount; i++) {
            RenderNode pass = currentBatch.passes[i];
            if (pass.children.size() > 0) {
                ShadowDrawer bq = pass.bufferPool;
                if (bq.count >= 1 && isActive()) {
                    // The points are recorded into the pass named by the buffer's index, not into
                    // the pass that collected them. currentPass stays on that pass after the loop.
                    RenderNode blurPass = currentBatch.passes[bq.index];
                    blurPass.sortKeyA = 0;
                    currentPass = blurPass;

                    DrawItem cmd = obtainCommand();
                    applyState(cmd);
                    cmd.type = 55;
                    cmd.source = SpriteImage.acquire(ShadowDrawer.shaderName);
                    cmd.payload = bq.values;
                    cmd.intArg0 = bq.count;
                    applyState(cmd);
                    currentPass.children.append(cmd);
                    // Clearing the count prevents the same points from being emitted again in a
                    // later frame.
                    bq.count = 0;
                }
                pass.sortChildren();
                // A command is marked batched when it matches the one sorted just before it in
                // type, source, mirroring and the fields that type cares about. For example, two
                // meshes with the same material and LOD are merged.
                for (int j = 1; j < pass.children.size(); j++) {
                    DrawItem prevCmd = (DrawItem) pass.children.get(j - 1);
                    DrawItem curCmd = (DrawItem) pass.children.get(j);
                    int type = prevCmd.type;
                    if (type == curCmd.type && prevCmd.source == curCmd.source && prevCmd.mirrored == curCmd.mirrored) {
                        boolean same;
                        switch (type) {
                            case 30:
                            case 31:
                                // Types 30 and 31 keep the batched value applyState gave them
                                // (false), so they are never merged.
                                continue;
                            case 32:
                                // Text commands compare style, alignment, color index and wrap,
                                // which drawText stores in intArg1 to intArg3 and flag.
                                same = prevCmd.intArg1 == curCmd.intArg1 && prevCmd.intArg2 == curCmd.intArg2
                                        && prevCmd.intArg3 == curCmd.intArg3 && prevCmd.flag == curCmd.flag;
                                break;
                            default:
                                same = prevCmd.material == curCmd.material && prevCmd.lodLevel == curCmd.lodLevel;
                                break;
                        }
                        curCmd.batched = same;
                    }
                }
            }
        }
        // Once queued under lock, the batch belongs to the drawing side; recording must obtain a
        // new one through resetState.
        synchronized (lock) {
            readyBatches.append(currentBatch);
        }
        currentVm = null;
    }

    /**
     * Queues the post effect of the current pass once.
     */
    public static void queuePostEffect() {
        RenderNode fsPass = currentPass;
        // A nonzero sortKeyB shows the effect was already queued for this pass this frame;
        // resetState clears it.
        if (fsPass.sortKeyB > 0) {
            return;
        }
        DrawItem cmd = addTextFromStrings(fsPass.fallbackTexture.name, "post2");
        // Uses the base color, so colors pushed by the caller do not tint the effect.
        cmd.color = colorStack[0];
        cmd.material = standardMaterial;
        cmd.order = 50;
        currentPass.sortKeyB = 60;
    }

    /**
     * Starts recording into the named pass, either seen through the given light or as a
     * screen projection, and saves the state of the enclosing pass.
     */
    public static RenderNode beginPass(String type, ScriptObj light) {
        // The pass's fallback texture supplies the size used by both projection paths.
        RenderNode camera = currentBatch.loadDrawable(type);
        ImageSpace rt = camera.fallbackTexture;
        int mapW = rt.width;
        int mapH = rt.height;

        if (light != null) {
            // Light objects of type 4 wrap a composite whose camera is attached; any other type is
            // read as plain values.
            if (light.type == 4) {
                lightScratch.attachTo((Composite) light.value, false);
            } else {
                lightScratch.readFrom(light);
            }
            lightScratch.setZoom(1.0F);
            camera.setViewportSize(lightScratch, mapW, mapH);
        } else {
            // Without a light, the pass gets a projection spanning the target's width and height,
            // with an identity view scaled only when a resolution scale is set.
            camera.projectionMatrix.fromFrustum(0.0F, mapW, mapH, 0.0F, 1.0F, -1.0F, true);
            camera.viewMatrix.loadIdentity();
            if (GsManager.resolution > 0) {
                camera.viewMatrix.scale(GsManager.scale, GsManager.scale, 1.0F);
            }
            camera.viewMatrix.invert(camera.inverseViewMatrix);
            camera.cachedViewMatrix.fromMatrix(camera.viewMatrix);
            camera.dirty = true;
            // Marks it as a root pass: applyState then skips render flags and depth, and the
            // frustum tests read it as prepared.
            camera.sortByMask = true;
        }
        // Saves the enclosing depth and pushes a white color from the batch. endPass pops exactly
        // one color, so pushes inside the pass must be balanced.
        depthStack[stackDepth] = depthScale;
        float[] curColor = currentBatch.nextFloatArray();
        for (int i = 0; i < 4; i++) {
            curColor[i] = 1.0F;
        }
        colorStack[colorTop++] = curColor;

        stateStack[stackDepth * 4 + 0] = clipDepth;
        stateStack[stackDepth * 4 + 1] = drawIndex;
        stateStack[stackDepth * 4 + 2] = drawLayer;
        stateStack[stackDepth * 4 + 3] = statePtr;
        // The nested pass starts with its own layer, draw counter and clip depth; endPass restores
        // the saved values.
        drawLayer = 0;
        drawIndex = 0;
        clipDepth = 0;

        // A new offset slot starting at zero, so offsets pushed in the enclosing pass do not carry
        // into this one.
        statePtr++;
        offsetStack[statePtr] = 0;

        passStack[stackDepth] = currentPass;
        currentPass = camera;
        stackDepth++;
        return camera;
    }

    /**
     * Opens a new stencil level.
     */
    public static void pushStencilLevel() {
        if (!isActive()) {
            return;
        }
        DrawItem cmd = obtainCommand();
        cmd.type = 52;
        // Bumps the sibling count at the current depth before the level opens, so this level's key
        // differs from earlier siblings.
        levelCounts[stencilDepth]++;
        assignStencil(cmd);
        // The key is built with mode 0 after assignStencil raised the depth, so it includes the
        // new level. Mode 2 is then left in place for the draws that follow.
        computeSortKey(0);
        applyState(cmd);
        computeSortKey(1);
        currentPass.children.append(cmd);
    }

    /**
     * Derives the level of detail from the largest scale of the current transform.
     */
    public static void updateLod(int depth) {
        // Only non-root passes outside AutoTest with quality at least 1 update it; otherwise the
        // previous value stays.
        if (GsManager.quality >= 1 && !currentPass.sortByMask && !autoTest) {
            currentPass.cachedViewMatrix.getScale(tempVec);
            // For example, a view scale of (2, 3, 1) with depth 10 gives lodScale 30.
            lodScale = (int) (Math.max(Math.max(tempVec.x, tempVec.y), tempVec.z) * depth);
        }
    }

    public static void setRenderFlags(int flags) {
        if (currentPass.sortByMask) {
            throw new EngineException("Invalid call");
        }
        renderFlags = flags;
    }

    /**
     * Takes the next command from the batch's ring of reusable commands.
     */
    public static DrawItem obtainCommand() {
        // The batch's command array is a ring: drawCount wraps to 0 at its end, so more commands
        // than slots in one frame reuse earlier ones.
        RenderPool pool = currentBatch;
        DrawItem[] items = pool.nodes;
        int index = pool.drawCount++;
        DrawItem cmd = items[index];
        // Only these references are cleared here; applyState overwrites most other fields, so each
        // caller sets its type and arguments after obtaining the command.
        cmd.attachment = null;
        cmd.payload = null;
        cmd.source = null;
        if (pool.drawCount >= items.length) {
            pool.drawCount = 0;
        }
        return cmd;
    }

    /**
     * Restore the previous view from the internal stack.
     */
    public static void popMatrix() {
        RenderNode pass = currentPass;
        // An empty stack is ignored, so an unmatched pop leaves the view as it is.
        if (pass.depth > 0) {
            pass.cachedViewMatrix.fromMatrix(pass.matrixPool[--pass.depth]);
        }
    }

    /**
     * Saves the current view on the internal stack.
     */
    public static void pushMatrix() {
        RenderNode pass = currentPass;
        // A full matrixPool silently drops the save, and the matching pop then restores an older
        // entry.
        if (pass.depth < pass.matrixPool.length) {
            pass.matrixPool[pass.depth++].fromMatrix(pass.cachedViewMatrix);
        }
    }

    /**
     * Takes a free batch and resets the recording state for a new frame.
     */
    public static void resetState() {
        synchronized (lock) {
            // Prefers a free batch. If none is free, the most recently finished batch is taken
            // back from the ready queue and reused.
            currentBatch = (RenderPool) (batchPool.size() > 0 ? batchPool.remove(0) : readyBatches.removeLast());
        }
        ImageSpace.obtain("screen");
        postTarget = ImageSpace.obtain("post2");
        drawMode = 1;
        renderFlags = 1;
        mirrored = false;
        suppressed = false;
        inBillboard = false;
        drawLayer = 0;
        drawIndex = 0;
        stencilDepth = 0;
        ringIndex = 0;
        statePtr = 0;
        stackDepth = 0;
        clipDepth = 0;
        clipCount = 0;
        pendingReset = true;
        lodScale = 0;
        // Each unit equals one step at that stencil depth's field in computeSortKey, so a closing
        // key lands just past the level's own count.
        layerBits[0] = 0x40000;
        layerBits[1] = 0x1000;
        layerBits[2] = 0x40;
        layerBits[3] = 0x01;
        for (int i = 0; i < 4; i++) {
            levelCounts[i] = 1;
        }
        // With stencilDepth 0 this gives sortKey 2 << 18 = 524288.
        computeSortKey(2);
        RenderPool batch = currentBatch;
        // Counters are reset before standardMaterial and the base color are taken, so both come
        // from the start of the fresh batch.
        batch.poolSize = 0;
        batch.floatIndex = 0;
        batch.passIndex = 0;
        batch.drawableIndex = 0;
        ImageSpace rootImage = ImageSpace.obtain("screen");
        // Clears all 24 passes. Only the first six, the ones flushToGl draws, get the screen as
        // their fallback texture.
        for (int i = 0; i < 24; i++) {
            RenderNode pass = batch.passes[i];
            pass.fallbackTexture = null;
            pass.children.clear();
            pass.depth = 0;
            pass.sortKeyB = 0;
            pass.sortKeyA = 0;
            pass.maskDepth = 0;
            pass.passType = 0;
            pass.child = null;
            pass.parent = null;
            pass.targetTexture = null;
            pass.maskTexture = null;
            pass.hasFlag = false;
            pass.dirty = false;
            // Blob-shadow points are flushed only from a pass with commands; a pass left empty
            // must not carry them into the next frame.
            pass.bufferPool.count = 0;
            Matrix4 scratch = pass.scratchMatrix;
            // Clearing m30 and m31 turns off the depth and height ranges set by setNearFar and
            // setHeightFog.
            scratch.m31 = 0.0F;
            scratch.m30 = 0.0F;
            pass.offsetVector.w = 0.0F;
            if (i < 6) {
                batch.passes[i].fallbackTexture = rootImage;
            }
        }
        // Further passes are added by the batch as they are loaded.
        batch.passCount = 6;
        batch.cache.clear();
        batch.dirty = false;
        standardMaterial = currentBatch.acquireNode();
        standardMaterial.key = "standard";
        float[] baseColor = currentBatch.nextFloatArray();
        for (int i = 0; i < 4; i++) {
            baseColor[i] = 1.0F;
        }
        colorStack[0] = baseColor;
        colorTop = 1;
        stencilRefs[0] = 0;
        fontIndex = 0;
        fontSize = 32;
        textStyle = 1;
        textAlign = 0;
        textWrap = false;
        textColorIndex = 0;
    }

    /**
     * Closes the innermost clip rectangle.
     */
    public static void popClip() {
        if (!isActive()) {
            return;
        }
        DrawItem cmd = obtainCommand();
        cmd.type = 51;
        // Width and height of -1 mark the command as closing a clip rather than opening one.
        cmd.width = -1.0F;
        cmd.height = -1.0F;
        // Steps back to the enclosing rectangle, which later pushClipRect calls intersect against.
        clipCount -= 4;
        if (stencilDepth > 0) {
            stencilDepth--;
        }
        // Mode 3 counts one level past the now-lowered depth, so the closing key still includes
        // the level being closed, plus that depth's layerBits unit times 3. Mode 2 is restored for
        // the draws after it.
        computeSortKey(3);
        applyState(cmd);
        computeSortKey(2);
        currentPass.children.append(cmd);
    }

    /**
     * Emits the reference of the innermost stencil level.
     */
    public static void applyStencilRef() {
        if (!isActive()) {
            return;
        }
        // Needs at least one open level; with none, sd is -1 and the array index is negative.
        int sd = stencilDepth - 1;
        DrawItem cmd = obtainCommand();
        cmd.type = 53;
        // The innermost level's combined reference and its mask, as computed by assignStencil.
        cmd.intArg0 = stencilRefs[sd * 2 + 1];
        cmd.intArg1 = stencilMasks[sd * 3 + 2];
        applyState(cmd);
        computeSortKey(2);
        currentPass.children.append(cmd);
    }

    /**
     * Closes the innermost stencil level.
     */
    public static void popStencilLevel() {
        if (!isActive()) {
            return;
        }
        DrawItem cmd = obtainCommand();
        cmd.type = 54;
        if (stencilDepth > 0) {
            stencilDepth--;
        }
        // Same key sequence as popClip: the closing key covers the level just left, then mode 2
        // resumes.
        computeSortKey(3);
        applyState(cmd);
        computeSortKey(2);
        currentPass.children.append(cmd);
    }

    /**
     * Blurs the shadow map of the current pass into the named image.
     */
    public static void addBlurPass(String postPass) {
        RenderNode shadowPass = currentPass.child;
        // Needs a shadow pass attached by spotLightPass. It runs once per pass, because the target
        // texture it sets blocks later calls until resetState clears it.
        if (isActive() && shadowPass != null && currentPass.targetTexture == null) {
            DrawItem cmd = addTextFromStrings(shadowPass.fallbackTexture.name, postPass);
            currentPass.targetTexture = ImageSpace.obtain(postPass);
            UniformSet node = currentBatch.acquireNode();
            node.setTexture(0, blurName);
            cmd.drawMode = 0;
            node.key = "smblur";
            cmd.material = node;
            // Order -85 places it right after the shadow map command from spotLightPass, which
            // uses -90.
            cmd.order = -85;
            cmd.priority = 0;
        }
    }

    /**
     * Calls a script function with one argument, using a small ring of argument arrays.
     */
    public static ScriptObj invokeScript(String name, ScriptObj arg) {
        // The slot advances before the call, so a script called from inside this call gets a
        // different array unless six calls are nested.
        ScriptObj[] argsArray = argBuffers[ringIndex++];
        if (ringIndex >= argBuffers.length) {
            ringIndex = 0;
        }
        argsArray[0].set(arg);
        return currentVm.program.vm.invoke(name, argsArray);
    }

    /**
     * Sets up a shadow map pass for a parallel light and attaches it to the current pass.
     */
    public static void spotLightPass(String name, ScriptObj light) {
        // It runs only with nonzero quality, while recording, and once per pass, since it sets the
        // pass's child.
        if (GsManager.quality != 0 && isActive() && currentPass.child == null) {
            if (light.type == 4) {
                lightScratch.attachTo((Composite) light.value, true);
            } else {
                lightScratch.readFrom(light);
            }
            // Only parallel lights are accepted; a positive field of view throws.
            if (lightScratch.fov > 0.0F) {
                throw new RuntimeException("Light must be parallel mode");
            }
            lightScratch.setZoom(1.0F);
            RenderNode pass = currentBatch.loadDrawable(name);
            ImageSpace rt = pass.fallbackTexture;
            int mapW = rt.width;
            int mapH = rt.height;
            // Scales the light parameters by the shorter side of the map relative to 1024. For
            // example, a 2048x1024 map gives 1.0 and a 2048x2048 map gives 2.0.
            float csmAdjust = (mapW > mapH ? mapH : mapW) / 1024.0F;
            float[] params = lightScratch.extraParams;
            float coneAngle = params[0] * csmAdjust;
            float rotateAngle = params[1];
            float position = params[2];
            float extraValue = params[3] * csmAdjust;
            DrawItem cmd = addPassCommand(pass, -1);
            cmd.drawMode = 0;
            cmd.order = -90;
            cmd.priority = 0;
            float width = mapW;
            float height = mapH;
            // The light's view area is the map size divided by coneAngle. For example, a 1024 map
            // with coneAngle 4 covers a 256x256 view.
            pass.setViewportSize(lightScratch, (int) (width / coneAngle), (int) (height / coneAngle));
            // The owning pass stores the shadow pass's projection times view, so its draws can
            // look up positions in the map.
            currentPass.uvMatrix.fromMatrix(pass.projectionMatrix);
            currentPass.uvMatrix.mul(pass.viewMatrix);
            currentPass.maskMatrix.setRow(0, extraValue / width, extraValue / height, coneAngle, rotateAngle);
            currentPass.maskMatrix.setRow(1, position, 0.0F, 0.0F, 0.0F);
            Camera view = currentPass.viewport;
            // Row 2 of the mask matrix holds the normalized view direction of the owning pass's
            // camera.
            tempVec.set(view.target).sub(view.position);
            tempVec.normalize();
            currentPass.maskMatrix.setRow(2, tempVec);
            RenderNode owner = currentPass;
            owner.maskTexture = pass.fallbackTexture;
            owner.child = pass;
            pass.passType = 1;
            owner.hasFlag = true;
        }
    }

    /**
     * Draws the pending batch. Returns false when there is none.
     */
    public static boolean flushToGl(AdaGL gl) {
        RenderPool batch = pendingBatch;
        if (batch == null) {
            return false;
        }
        // Puts a known GL state in place before painters and passes draw.
        gl.setBlendMode(0);
        gl.setCullMode(0);
        gl.setTestMode(1);
        gl.disable(3042); // GL_BLEND
        gl.enable(2929); // GL_DEPTH_TEST
        gl.depthMask(true);
        gl.disable(2884); // GL_CULL_FACE
        // Painters gathered through submitPainter run before any pass is drawn.
        if (batch.cache.size() > 0) {
            HashMap.Iterator iter = batch.cache.values();
            while (iter.hasNext()) {
                ((GlPainter) iter.next()).paint(gl);
            }
        }
        ShaderManager.currentShader.reset();
        gl.checkStateApply();
        // Only the six root passes are drawn here; other passes are reached through pass commands
        // recorded inside them.
        for (int i = 0; i < 6; i++) {
            batch.drawPass(gl, batch.passes[i], 0);
        }
        needsFlush = false;
        return true;
    }

    public static void drawCircle(float x, float y, int arg0, int arg1, int arg2, boolean flag) {
        if (!isActive()) {
            return;
        }
        DrawItem cmd = obtainCommand();
        cmd.type = 11;
        cmd.x = x;
        cmd.y = y;
        cmd.intArg0 = arg0;
        cmd.intArg1 = arg1;
        cmd.intArg2 = arg2;
        cmd.flag = flag;
        applyState(cmd);
        currentPass.children.append(cmd);
    }

    /**
     * Draws a mesh unless it is hidden or the current color is fully transparent.
     */
    public static void drawMesh(SpriteImage mesh, int arg) {
        // Commands whose color alpha is below 0.001 are dropped, since they would not be visible.
        if (!mesh.outlineOnly && isActive() && !(getCurrentColor()[3] < 0.001F)) {
            DrawItem cmd = obtainCommand();
            cmd.type = 22;
            cmd.source = mesh;
            cmd.intArg0 = arg;
            applyState(cmd);
            // Outside billboards, clips and root passes, the mesh matrix is flipped in y.
            if (!needsSubpass()) {
                flipMatrixY(cmd.matrix);
            }
            currentPass.children.append(cmd);
        }
    }

    /**
     * Reserves the given number of bytes, rounded up to whole ints, in the batch's data buffer.
     */
    public static ByteBuffer allocBuffer(int size) {
        RenderPool batch = currentBatch;
        // The size is rounded up to whole ints. For example, 10 bytes reserve 3 ints (12 bytes),
        // and the next reservation starts 12 bytes later.
        int words = (int) Math.ceil(size / 4.0F);
        ((Buffer) batch.byteBuffer).position(batch.poolSize * 4);
        batch.poolSize += words;
        return batch.byteBuffer;
    }

    public static DrawItem drawImage(int passIndex, float x, float y, int arg0, int arg1, int arg2, int arg3, int arg4) {
        // Uses the name of the indexed pass's fallback texture, which after resetState is the
        // screen for passes 0 to 5.
        return drawImage(currentBatch.passes[passIndex].fallbackTexture.name, x, y, arg0, arg1, arg2, arg3, arg4);
    }

    /**
     * Opens a clip rectangle, intersected with the enclosing one.
     */
    public static void pushClipRect(float x, float y, float width, float height) {
        if (!isActive()) {
            return;
        }
        DrawItem cmd = obtainCommand();
        cmd.type = 51;
        // A negative extent is flipped so the rectangle grows the other way. For example, x 10
        // with width -4 becomes x 6 with width 4.
        if (width < 0.0F) {
            width = -width;
            x -= width;
        }
        if (height < 0.0F) {
            height = -height;
            y -= height;
        }
        cmd.x = x;
        cmd.y = y;
        cmd.width = width;
        cmd.height = height;
        Matrix4 view = currentPass.cachedViewMatrix;
        float[] rects = clipRects;
        int top = clipCount + 4;
        clipCount = top;
        // Only the view's scale and translation entries are used to map the rectangle to screen
        // space.
        float left = x * view.m00 + view.m03;
        float upper = y * view.m11 + view.m13;
        float clipWidth = width * view.m00;
        float clipHeight = height * view.m11;
        // Nested levels are clipped to the parent. For example, with a parent at x 10 and width
        // 100, a child at 80 with width 50 overflows by 80 + 50 - 10 - 100 = 20 and ends with
        // width 30.
        if (top > 4) {
            float parentX = rects[top - 4];
            clipWidth -= Math.max(parentX - left, 0.0F);
            left = Math.max(left, parentX);
            float parentY = rects[top - 3];
            clipHeight -= Math.max(parentY - upper, 0.0F);
            upper = Math.max(upper, parentY);
            float overflowX = left + clipWidth - parentX - rects[top - 2];
            if (overflowX > 0.0F) {
                clipWidth -= overflowX;
            }
            float overflowY = upper + clipHeight - parentY - rects[top - 1];
            if (overflowY > 0.0F) {
                clipHeight -= overflowY;
            }
        }
        rects[top] = left;
        rects[top + 1] = upper;
        rects[top + 2] = clipWidth;
        rects[top + 3] = clipHeight;
        levelCounts[stencilDepth]++;
        assignStencil(cmd);
        // Keyed with mode 0 including the new level; mode 2 follows for the clipped draws.
        computeSortKey(0);
        applyState(cmd);
        computeSortKey(2);
        currentPass.children.append(cmd);
    }

    public static DrawItem drawImage(String name, float x, float y, int arg0, int arg1, int arg2, int arg3, int arg4) {
        if (!isActive()) {
            return null;
        }
        DrawItem cmd = obtainCommand();
        cmd.type = 61;
        cmd.source = ImageSpace.obtain(name);
        cmd.x = x;
        cmd.y = y;
        // The flag records whether the image is drawn inside a billboard, a clip or a root pass.
        cmd.flag = needsSubpass();
        cmd.intArg0 = arg0;
        cmd.intArg1 = arg1;
        cmd.intArg2 = arg2;
        cmd.intArg3 = arg3;
        cmd.intArg4 = arg4;
        applyState(cmd);
        currentPass.children.append(cmd);
        return cmd;
    }

    public static void drawTriangle(float x, float y, float width, float height, float x2, float y2) {
        if (!isActive()) {
            return;
        }
        DrawItem cmd = obtainCommand();
        cmd.type = 12;
        cmd.x = x;
        cmd.y = y;
        cmd.width = width;
        cmd.height = height;
        cmd.x2 = x2;
        cmd.y2 = y2;
        applyState(cmd);
        currentPass.children.append(cmd);
    }

    /**
     * Copies the current recording state into a command.
     */
    public static void applyState(DrawItem cmd) {
        // The high bits carry the pass's sort key; the low bits carry GsVM.reservedCount.
        cmd.sortKey = (currentPass.sortKeyA << 16) + GsVM.reservedCount;
        // Combines the stencil key with the current layer in the low six bits.
        cmd.contextKey = (sortKey << 6) + drawLayer;
        cmd.suppressed = suppressed;
        cmd.mirrored = mirrored;
        cmd.material = currentMaterial;
        int flags = 0;
        cmd.batched = false;
        cmd.matrix.fromMatrix(currentPass.cachedViewMatrix);
        // The command keeps a reference to the top color array, so later pushes must use new
        // arrays. That holds for isActive recording, where each push takes a new batch array.
        cmd.color = colorStack[colorTop - 1];
        cmd.lodLevel = lodScale;
        if (!currentPass.sortByMask) {
            if (renderFlags != 0) {
                flags = renderFlags;
            }
        }
        cmd.renderFlags = flags;
        cmd.order = offsetStack[statePtr];
        cmd.priority = 2;
        cmd.drawMode = drawMode;
        cmd.drawIndex = drawIndex;
        if (!currentPass.sortByMask) {
            // Inside a clip level, every draw shares the depth captured when the level opened.
            // Otherwise the view's translation z (m23) is used, and root passes leave depth unset.
            cmd.depth = clipDepth > 0 ? depthScale : cmd.matrix.m23;
        }
        // Suppressed draws share the index of the draw before them.
        if (!suppressed) {
            drawIndex++;
        }
    }

    public static void drawPolygon(ObjVector points, boolean flag) {
        if (!isActive()) {
            return;
        }
        DrawItem cmd = obtainCommand();
        cmd.type = 13;
        // The points are written through PrimitiveDrawer, and the returned value is stored as the
        // command's argument.
        cmd.intArg0 = PrimitiveDrawer.writeFloatList(points);
        cmd.flag = flag;
        applyState(cmd);
        currentPass.children.append(cmd);
    }

    public static void drawRect(float x, float y, float width, float height, boolean flag) {
        if (!isActive()) {
            return;
        }
        DrawItem cmd = obtainCommand();
        cmd.type = 10;
        cmd.x = x;
        cmd.y = y;
        cmd.width = width;
        cmd.height = height;
        cmd.flag = flag;
        applyState(cmd);
        currentPass.children.append(cmd);
    }

    /**
     * Draws a text with the current font and text settings; empty texts are skipped.
     */
    public static void drawText(String text, int color, float x, float y, int arg) {
        if (!isActive()) {
            return;
        }
        TextRenderer font = TextRenderer.fonts[fontIndex];
        int size = fontSize;
        // Only an empty string is skipped; a null text is still recorded.
        if (text == null || text.length() >= 1) {
            // The move and scale are applied only to this command's matrix, then undone by
            // popMatrix.
            pushMatrix();
            translateTransform(x, y, 0.0F);
            // Scales from the font's native size. For example, a fontSize of 32 with a native size
            // of 64 gives 0.5.
            float scale = (float) size / TextRenderer.fontSize;
            scaleTransform(scale, scale, 1.0F);
            DrawItem cmd = obtainCommand();
            cmd.type = 32;
            cmd.source = font;
            cmd.payload = text;
            cmd.intArg0 = color;
            cmd.intArg1 = textStyle;
            cmd.intArg2 = textAlign;
            cmd.flag = textWrap;
            cmd.intArg3 = textColorIndex;
            cmd.intArg4 = arg;
            applyState(cmd);
            if (!needsSubpass()) {
                flipMatrixY(cmd.matrix);
            }
            currentPass.children.append(cmd);
            popMatrix();
        }
    }

    /**
     * Selects a screen pass and sets up its screen projection on first use.
     */
    public static void beginScreenPass(int index, int subIndex) {
        // Screen passes use odd indices and fill layers use even ones, so layer n and screen n sit
        // next to each other.
        RenderNode pass = currentBatch.getPass(index * 2 + 1, subIndex);
        currentPass = pass;
        // The projection is set up only while the pass is not yet marked dirty; resetState clears
        // the mark each frame.
        if (!pass.dirty) {
            int[] viewport = GsManager.viewport;
            pass.projectionMatrix.fromFrustum(0.0F, viewport[2], viewport[3], 0.0F, 1.0F, -1.0F, true);
            pass.viewMatrix.loadIdentity();
            // An offset is applied only when nonzero, before the global scale.
            if (GsManager.offsetX != 0.0F || GsManager.offsetY != 0.0F) {
                pass.viewMatrix.translate(GsManager.offsetX, GsManager.offsetY, 0.0F);
            }
            pass.viewMatrix.scale(GsManager.scale, GsManager.scale, 1.0F);
            pass.viewMatrix.invert(pass.inverseViewMatrix);
            pass.cachedViewMatrix.fromMatrix(pass.viewMatrix);
            pass.dirty = true;
            pass.sortByMask = true;
        }
    }

    /**
     * Sets the height range along the view direction; an empty range disables it.
     */
    public static void setHeightFog(float near, float far) {
        Matrix4 proj = currentPass.scratchMatrix;
        // An empty or inverted range clears m31 instead, which turns the range off.
        if (isActive() && !(far <= near)) {
            Camera view = currentPass.viewport;
            Vector3 position = view.position;
            tempVec.set(view.target).sub(position);
            tempVec.normalize();
            // mul changes the vector in place, so a copy is used for the near point and tempVec
            // still holds the direction for the far point.
            tempVec2.set(tempVec);
            float nearY = tempVec2.mul(near).add(position).y;
            float range = nearY - tempVec.mul(far).add(position).y;
            // The row gives (nearY - y) / range, which rises from 0 at the near height to 1 at the
            // far height. For example, a camera at y 10 looking straight down with near 2 and far
            // 6 gives nearY 8, range 4 and the row (2, -0.25, 0, 1).
            proj.setRow(1, nearY / range, -1.0F / range, 0.0F, 1.0F);
            return;
        }
        proj.m31 = 0.0F;
    }

    public static DrawItem addTextFromStrings(String source, String target) {
        if (!isActive()) {
            return null;
        }
        DrawItem cmd = obtainCommand();
        cmd.type = 63;
        // With a null source, the pass's own fallback texture is copied.
        cmd.source = source != null ? ImageSpace.obtain(source) : currentPass.fallbackTexture;
        cmd.payload = ImageSpace.obtain(target);
        applyState(cmd);
        int layer = drawLayer;
        // The layer is added to both keys, so copies on higher layers sort later.
        cmd.sortKey += layer << 16;
        cmd.order += layer;
        currentPass.children.append(cmd);
        return cmd;
    }

    public static void selectPass(int index, int key) {
        RenderNode pass = currentBatch.passes[index];
        // The chosen pass keeps this key for the rest of the frame, and applyState puts it into
        // the high bits of each command's sort key.
        pass.sortKeyA = key;
        currentPass = pass;
    }

    public static void addTargetCommand(String source) {
        if (!isActive()) {
            return;
        }
        DrawItem cmd = obtainCommand();
        cmd.type = 62;
        cmd.source = source != null ? ImageSpace.obtain(source) : currentPass.fallbackTexture;
        applyState(cmd);
        int layer = drawLayer;
        cmd.sortKey += layer << 16;
        cmd.order += layer;
        currentPass.children.append(cmd);
    }

    /**
     * Tests a sphere against the frustum of the current pass.
     */
    public static boolean isSphereVisible(Vector3 center, float radius) {
        RenderNode pass = currentPass;
        // A pass whose frustum is not marked dirty counts as invisible, as does no pass at all.
        if (pass != null && pass.dirty) {
            Frustum frustum = pass.frustumPlanes;
            for (int i = 0; i < 6; i++) {
                // The sphere is rejected once it lies more than its radius behind any of the six
                // planes.
                if (frustum.planeNormals[i].dot(center) + frustum.planeDistances[i] < -radius) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Tests a box given by center and half extent against the frustum of the current pass.
     */
    public static boolean isBoxVisible(Vector3 center, Vector3 extent) {
        RenderNode pass = currentPass;
        if (pass != null && pass.dirty) {
            Frustum frustum = pass.frustumPlanes;
            float maxX = center.x + extent.x;
            float maxY = center.y + extent.y;
            float maxZ = center.z + extent.z;
            float minX = center.x - extent.x;
            float minY = center.y - extent.y;
            float minZ = center.z - extent.z;
            Vector3 corner = frustum.scratch;
            for (int i = 0; i < 6; i++) {
                // The box is outside when no corner lies in front of a plane.
                corner.set(maxX, maxY, maxZ);
                if (frustum.planeNormals[i].dot(corner) + frustum.planeDistances[i] > 0.0F) {
                    continue;
                }
                corner.set(maxX, maxY, minZ);
                if (frustum.planeNormals[i].dot(corner) + frustum.planeDistances[i] > 0.0F) {
                    continue;
                }
                corner.set(maxX, minY, maxZ);
                if (frustum.planeNormals[i].dot(corner) + frustum.planeDistances[i] > 0.0F) {
                    continue;
                }
                corner.set(maxX, minY, minZ);
                if (frustum.planeNormals[i].dot(corner) + frustum.planeDistances[i] > 0.0F) {
                    continue;
                }
                corner.set(minX, maxY, maxZ);
                if (frustum.planeNormals[i].dot(corner) + frustum.planeDistances[i] > 0.0F) {
                    continue;
                }
                corner.set(minX, maxY, minZ);
                if (frustum.planeNormals[i].dot(corner) + frustum.planeDistances[i] > 0.0F) {
                    continue;
                }
                corner.set(minX, minY, maxZ);
                if (frustum.planeNormals[i].dot(corner) + frustum.planeDistances[i] > 0.0F) {
                    continue;
                }
                corner.set(minX, minY, minZ);
                if (frustum.planeNormals[i].dot(corner) + frustum.planeDistances[i] > 0.0F) {
                    continue;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Draws another pass into the current one.
     */
    public static DrawItem addPassCommand(RenderNode pass, int arg) {
        if (!isActive()) {
            return null;
        }
        DrawItem cmd = obtainCommand();
        cmd.type = 60;
        cmd.source = pass;
        cmd.intArg0 = arg;
        applyState(cmd);
        // Pass commands use the base color and no material, whatever the caller pushed.
        cmd.color = colorStack[0];
        cmd.material = null;
        currentPass.children.append(cmd);
        return cmd;
    }

    /**
     * Copies values, key, mode and samplers of a material into the current material.
     */
    public static void copyMaterial(UniformSet source) {
        UniformSet target = getMaterial();
        // The arrays are copied element by element into the target's existing arrays, sized by the
        // target. Texture entries are copied by reference.
        for (int i = 0; i < target.matrices.length; i++) {
            float[] row = target.matrices[i];
            for (int j = 0; j < row.length; j++) {
                row[j] = source.matrices[i][j];
            }
        }
        target.key = source.key;
        target.slot = source.slot;
        for (int i = 0; i < target.textures.length; i++) {
            target.textures[i] = source.textures[i];
        }
    }

    public static void attach(GsVM script) {
        // Pooled scripts leave the current script and active state unchanged.
        if (script.pooled) {
            return;
        }
        active = script.program.host.isVisible();
        currentVm = script;
    }

    /**
     * Create a world transform from the current pass view with optional alignment.
     */
    public static void enterBillboard(boolean alignNormal, boolean alignLocation) {
        // Billboards do not nest and are refused in root passes.
        if (inBillboard || currentPass.sortByMask) {
            throw new EngineException("Could not enter billboard");
        }
        inBillboard = true;
        pushMatrix();
        RenderNode pass = currentPass;
        // Toolkit.billboard rewrites the pass view in place; the copy saved by pushMatrix is
        // restored by exitBillboard.
        Toolkit.billboard(pass.viewport, pass.cachedViewMatrix, alignNormal, alignLocation);
        // The y flip is applied here, since drawMesh and drawText skip their own flip while
        // inBillboard is set.
        scaleTransform(1.0F, -1.0F, 1.0F);
    }

    /**
     * Selects a layer pass and optionally sets its camera from a light or camera object.
     */
    public static void beginFillLayer(int layerType, int offset, ScriptObj light) {
        currentPass = currentBatch.getPass(layerType * 2, 0);
        // The layer's offset replaces the current offset slot instead of pushing a new one.
        offsetStack[statePtr] = offset;
        // The camera is set only for a visible host and a light of nonzero type; otherwise the
        // pass keeps its viewport.
        if (light != null && light.type != 0 && currentVm.program.host.isVisible()) {
            if (light.type == 4) {
                lightScratch.attachTo((Composite) light.value, false);
            } else {
                lightScratch.readFrom(light);
            }
            lightScratch.setZoom(GsManager.uvScale);
            currentPass.setViewport(lightScratch);
        }
    }

    public static void returnPendingBatch() {
        synchronized (lock) {
            if (pendingBatch != null) {
                batchPool.append(pendingBatch);
                pendingBatch = null;
            }
        }
    }

    public static DrawItem addPassCommandAt(int passIndex, int arg) {
        return addPassCommand(currentBatch.passes[passIndex], arg);
    }

    /**
     * Sets the depth range; an empty range disables it.
     */
    public static void setNearFar(float near2, float far2) {
        Matrix4 proj = currentPass.scratchMatrix;
        if (!isActive() || far2 <= near2) {
            proj.m30 = 0.0F;
        } else {
            float delta = far2 - near2;
            // The row gives (far - z) / delta, which is 1 at the near distance and 0 at the far
            // one. For example, near 10 and far 30 give delta 20 and the row (1.5, -0.05, 0, 1).
            proj.setRow(0, far2 / delta, -1.0F / delta, 0.0F, 1.0F);
        }
    }

    public static void scaleTransform(float sx, float sy, float sz) {
        currentPass.cachedViewMatrix.scale(sx, sy, sz);
    }

    public static void rotateTransform(float angle, float x, float y, float z) {
        currentPass.cachedViewMatrix.rotate(angle, x, y, z);
    }

    /**
     * Builds the stencil part of the sort key: six bits per open level, then the mode.
     */
    public static void computeSortKey(int sortMode) {
        int n = stencilDepth;
        // Mode 3 is used when a level closes, after the depth has already been lowered, so one
        // extra level is counted.
        if (sortMode == 3) {
            n++;
        }
        int shift = 18;
        sortKey = 0;
        for (int i = 0; i < n; i++) {
            // Each open level takes six bits, starting at bit 18; the mode goes in the next free
            // field.
            sortKey |= levelCounts[i] << shift;
            shift -= 6;
        }
        // For example, with one open level whose count is 2 and mode 0, the key is 2 << 18 =
        // 524288; mode 2 would add 2 << 12.
        sortKey += sortMode << shift;
        if (sortMode == 3) {
            sortKey += layerBits[stencilDepth] * sortMode;
        }
    }

    /**
     * Pushes the top color multiplied by a palette color and an alpha; negative values keep the top.
     */
    public static void setColorScale(int slot, float alpha) {
        float[] color;
        // While inactive, the shared scratch array is pushed, so these pushes overwrite one
        // another.
        if (isActive()) {
            color = currentBatch.nextFloatArray();
        } else {
            color = scratchColor;
        }
        float[] parent = colorStack[colorTop - 1];
        // A negative slot copies the parent's RGB unchanged.
        if (slot >= 0) {
            Color3 scaleColor = ScriptVars.getColor(slot);
            color[0] = parent[0] * scaleColor.red;
            color[1] = parent[1] * scaleColor.green;
            color[2] = parent[2] * scaleColor.blue;
        } else {
            color[0] = parent[0];
            color[1] = parent[1];
            color[2] = parent[2];
        }
        if (alpha >= 0.0F) {
            color[3] = parent[3] * alpha;
        } else {
            color[3] = parent[3];
        }
        colorStack[colorTop++] = color;
    }

    /**
     * Pushes the top color multiplied by 0-255 components and an alpha; negative values keep the top.
     */
    public static void pushColorRgb(int red, int green, int blue, float alpha) {
        float[] color;
        if (isActive()) {
            color = currentBatch.nextFloatArray();
        } else {
            color = scratchColor;
        }
        float[] parent = colorStack[colorTop - 1];
        // Only red decides whether RGB is scaled; green and blue are used as given when red is not
        // negative.
        if (red >= 0) {
            // Components are divided by 255. For example, a parent green of 0.5 with green 128
            // gives about 0.251.
            color[0] = parent[0] * red * 0.003921569F;
            color[1] = parent[1] * green * 0.003921569F;
            color[2] = parent[2] * blue * 0.003921569F;
        } else {
            color[0] = parent[0];
            color[1] = parent[1];
            color[2] = parent[2];
        }
        if (alpha >= 0.0F) {
            color[3] = parent[3] * alpha;
        } else {
            color[3] = parent[3];
        }
        colorStack[colorTop++] = color;
    }

    public static void setTextStyle(int size, int style, int align, boolean wrap, int colorIndex) {
        fontSize = size;
        textStyle = style;
        textAlign = align;
        textWrap = wrap;
        textColorIndex = colorIndex;
    }

    /**
     * Assigns the stencil test of a new level to a command and opens the level.
     */
    public static void assignStencil(DrawItem cmd) {
        // The new level's values are placed at stride 2 in stencilRefs and stride 3 in
        // stencilMasks.
        int sd = stencilDepth;
        int mdBase = sd * 3;
        int srBase = sd * 2;

        // The level counter wraps back to 1 when it reaches the level's limit, so 0 is never used
        // as a reference.
        int ref = stencilRefs[srBase + 0] + 1;
        if (ref >= stencilMasks[mdBase + 0]) {
            ref = 1;
        }
        stencilRefs[srBase + 0] = ref;
        // The counter is shifted into this level's bits and added to the parent's combined
        // reference, so nested levels test against their own and their parents' bits.
        int refValue = ref << stencilMasks[mdBase + 1];
        if (sd > 0) {
            refValue += stencilRefs[srBase - 1];
        }
        stencilRefs[srBase + 1] = refValue;

        // GL_ALWAYS on the first level, GL_EQUAL below it, tested under the parent's mask.
        cmd.intArg0 = sd == 0 ? 519 : 514;
        cmd.intArg1 = refValue;
        // The first level has no parent mask.
        cmd.intArg2 = stencilDepth == 0 ? 0 : stencilMasks[mdBase - 1];
        cmd.intArg3 = stencilMasks[mdBase + 2];

        // This is the next level's counter slot; clearing it makes a child level count again from
        // 1 under each new parent.
        stencilRefs[srBase + 2] = 0;
        stencilDepth++;
    }

    /**
     * Multiplies the current transform with the given matrix.
     */
    public static void multiplyTransform(Matrix4 matrix) {
        currentPass.cachedViewMatrix.mul(matrix);
    }

    public static void submitPainter(Animation source, int id, ObjVector data) {
        // Resources go into the batch cache, which flushToGl paints before the passes are drawn.
        source.collectResources(currentBatch.cache, id, data);
    }

    public static void submitPainter(engine.Composite group, int id, ObjVector data) {
        group.collectResources(currentBatch.cache, id, data);
    }

    public static void drawSprite(SpriteImage mesh, float x, float y, float width, float height, int flags) {
        NinePanel.drawNine(mesh, x, y, width, height, flags);
    }

    public static void drawLabel(SpriteImage mesh, String text, int color, boolean flag, float size, int style, float x, float y, int arg) {
        NinePanel.drawPanel(mesh, text, color, flag, size, style, x, y, arg);
    }

    /**
     * While a sub pass is active, stops or resumes counting draws.
     */
    public static void setNoCount(boolean noCount) {
        // Outside billboards, clips and root passes this does nothing.
        if (!needsSubpass()) {
            return;
        }
        // Ending suppression advances the counter, so the draws that follow get a new index.
        if (!noCount) {
            drawIndex++;
        }
        suppressed = noCount;
    }

    /**
     * Opens or closes a clip level; the first level fixes the depth used by its draws.
     */
    public static int applyCurveState(boolean enable) {
        // Closing a level lowers clipDepth; only opening the outermost level captures the depth.
        clipDepth += enable ? 1 : -1;
        if (enable && clipDepth == 1) {
            if (!currentPass.sortByMask) {
                // Root passes keep the previous depth, since applyState does not write depth for
                // them.
                depthScale = currentPass.cachedViewMatrix.m23;
            }
        }
        if (!suppressed) {
            drawIndex++;
        }
        return clipDepth;
    }

    /**
     * Sets the clear color from 0-255 components.
     */
    public static void setAmbientLight(float r, float g, float b) {
        float[] clearC = currentBatch.clearColor;
        // Components are divided by 255; alpha is always 1.
        clearC[0] = r * 0.003921569F;
        clearC[1] = g * 0.003921569F;
        clearC[2] = b * 0.003921569F;
        clearC[3] = 1.0F;
    }

    public static void flipMatrixY(Matrix4 matrix) {
        // These are the entries that multiply the input y (as in pushClipRect's y * m11 + m13).
        // Negating them mirrors local y, and the translation is left as it is.
        matrix.m01 = -matrix.m01;
        matrix.m11 = -matrix.m11;
        matrix.m21 = -matrix.m21;
    }

    public static void setBlurName(String name) {
        blurName = name;
    }

    public static boolean isActive() {
        return active && !suspended;
    }

    public static void setLightDirection(float lightX, float lightY, float lightZ) {
        // Components are divided by 255 into row 2 of the pass's scratch matrix, next to the depth
        // and height rows.
        currentPass.scratchMatrix.setRow(2, lightX * 0.003921569F, lightY * 0.003921569F, lightZ * 0.003921569F, 0.0F);
    }

    public static void setColorOverride(float r, float g, float b, float a) {
        // RGB is divided by 255 and alpha is multiplied by 0.001.
        currentPass.offsetVector.set(r * 0.003921569F, g * 0.003921569F, b * 0.003921569F, a * 0.001F);
    }

    public static void pushOffset(int offset) {
        // The index is raised before the right side is read, so the new slot adds to the previous
        // one. For example, with statePtr 2 holding 10, offset 5 writes 15 into slot 3.
        offsetStack[++statePtr] = offsetStack[statePtr - 1] + offset;
    }

    public static void setCullEnabled(boolean enable) {
        currentPass.hasFlag = enable;
    }

    public static void clearMaterial() {
        currentMaterial = null;
    }

    public static void translateTransform(float x, float y, float z) {
        currentPass.cachedViewMatrix.translate(x, y, z);
    }

    public static void setDrawMode(int mode) {
        drawMode = mode;
    }

    public static void setMirrored(boolean mirrored) {
        CommandRecorder.mirrored = mirrored;
    }

    /**
     * Restores the state saved by {@link #beginPass}.
     */
    public static void endPass() {
        int sp = stackDepth - 1;
        stackDepth = sp;
        // The saved index is one below the new stack depth, matching the slot that beginPass
        // filled before raising it.
        depthScale = depthStack[sp];
        // Drops the white color pushed by beginPass.
        colorTop--;
        clipDepth = stateStack[sp * 4 + 0];
        drawIndex = stateStack[sp * 4 + 1];
        drawLayer = stateStack[sp * 4 + 2];
        // Restoring the saved index discards the offset slot that beginPass opened.
        statePtr = stateStack[sp * 4 + 3];
        currentPass = passStack[sp];
    }

    public static void setDrawLayer(int layer) {
        drawLayer = layer;
    }

    /**
     * Return current active material node for custom shader binding.
     * Creates a new material node if none is currently active.
     * @return current UniformSet for shader parameter binding
     */
    public static UniformSet getMaterial() {
        UniformSet material = currentMaterial;
        if (material == null) {
            // While inactive, the shared default material is returned, so edits made then do not
            // reach any batch.
            material = isActive() ? currentBatch.acquireNode() : defaultMaterial;
            currentMaterial = material;
        }
        return material;
    }

    public static void setFontIndex(int indexValue) {
        fontIndex = indexValue;
    }

    public static Camera getPassLight() {
        return currentPass.viewport;
    }

    public static float[] getCurrentColor() {
        return colorStack[colorTop - 1];
    }

    public static int getFontIndex() {
        return fontIndex;
    }

    public static int getPassKey() {
        // Combines the pass layer and sort key into one value. For example, layer 2 with key 5
        // gives 205.
        return currentPass.layer * 100 + currentPass.sortKeyA;
    }

    public static Matrix4 getWorldMatrix() {
        RenderNode pass = currentPass;
        // Removes the pass's base view from the current transform and leaves the result in the
        // shared tempMatrix, which the next call overwrites.
        return pass.inverseViewMatrix.mul(pass.cachedViewMatrix, tempMatrix);
    }

    public static boolean isFrameChanged() {
        // True when commands were taken since markFrame, unless the ring came back around to the
        // same index.
        return lastFrameMark != currentBatch.drawCount;
    }

    public static boolean isRootPass() {
        return currentPass.sortByMask;
    }

    public static boolean needsSubpass() {
        // These are the cases in which drawMesh and drawText skip their y flip and setNoCount
        // takes effect.
        return inBillboard || clipDepth > 0 || currentPass.sortByMask;
    }

    public static void markFrame() {
        lastFrameMark = currentBatch.drawCount;
    }

    public static void popOffset() {
        // Pairs with pushOffset; it does not check that a slot was pushed.
        statePtr--;
    }

    public static void recycleBatch() {
        synchronized (lock) {
            // Returns the batch being recorded to the free pool without queuing it for drawing.
            batchPool.append(currentBatch);
        }
    }

    /**
     * Pops the color stack, keeping the base color.
     */
    public static void popColor() {
        if (colorTop > 1) {
            colorTop--;
        }
    }

    public static void exitBillboard() {
        if (!inBillboard) {
            throw new EngineException("Not in billboard");
        }
        inBillboard = false;
        // Restores the view saved by enterBillboard, undoing its rewrite and y flip.
        popMatrix();
    }
}
