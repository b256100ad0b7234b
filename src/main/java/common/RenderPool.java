/*
 * Preallocates the objects that rendering draws on, so drawing hands them out by index instead of
 * allocating: draw items, uniform sets, four-float arrays, descriptors, a native byte buffer with
 * a float view, and 24 render passes. The constructor reports each pool's estimated size to GsMMC.
 * drawPass binds a pass's target image, clears it according to its layer and the requested mode,
 * lets the pass render with this pool, then ends the target. The dirty flag and clearColor alpha
 * carry state between passes, so only the first low-layer pass while dirty is false does the full
 * clear.
 */
package common;

import adapter.AdaGL;

import core.HashMap;

import drawable.ImageSpace;

import engine.CommandRecorder;
import engine.GsMMC;
import engine.GsManager;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class RenderPool {
    public float[] clearColor = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
    public DrawItem[] nodes = new DrawItem[1024];
    public UniformSet[] nodePool = new UniformSet[128];
    public float[][] floatPool = new float[512][];
    public Descriptor[] slots = new Descriptor[512];
    public HashMap cache = new HashMap();
    public RenderNode[] passes = new RenderNode[24];
    public int passCount = 0;
    
    public ByteBuffer byteBuffer;
    public FloatBuffer floatBuffer;
    public int drawCount;
    public int passIndex;
    public int floatIndex;
    public int drawableIndex;
    public int poolSize;
    public boolean dirty;
    
    public void drawPass(AdaGL gl, RenderNode pass, int mode) {
        // Empty passes are skipped except passType 1, which also needs a depth texture and is
        // dropped when useWhite is on.
        if (pass.children.size() < 1 && pass.passType != 1) {
            return;
        }
        if (pass.passType == 1 && (!GsManager.hasDepthTexture || GsManager.useWhite)) {
            return;
        }
        ImageSpace space = pass.fallbackTexture;
        // A target with no memory has nothing to draw into.
        if (space.memoryBytes == 0) {
            return;
        }
        space.begin(gl);
        int clearBits = 17664;
        if (pass.layer < 6) {
            // For the first low-layer pass while dirty is false, a zero clearColor alpha without
            // useWhite selects the smaller clear mask. Otherwise the stored color is applied once
            // and its alpha is zeroed so it is not applied again.
            if (!dirty) {
                if (clearColor[3] == 0.0F && !GsManager.useWhite) {
                    clearBits = 1280;
                } else {
                    gl.clearColor(clearColor[0], clearColor[1], clearColor[2], 1.0F);
                    clearColor[3] = 0.0F;
                }
                gl.setColor(CommandRecorder.white);
                gl.clear(clearBits);
                dirty = true;
            } else if (!pass.sortByMask) {
                gl.setBlendMode(0);
                gl.checkStateApply();
                gl.clear(256);
            }
        } else {
            // Layers 6 and up clear according to mode: -1 uses mask 256 only, 0 to 3 pick black or
            // white with alpha 0 or 1, and any other mode clears nothing.
            if (mode == -1) {
                gl.clear(256);
            } else {
                switch (mode) {
                    case 0:
                        gl.clearColor(0.0F, 0.0F, 0.0F, 0.0F);
                        gl.clear(17664);
                        break;
                    case 1:
                        gl.clearColor(1.0F, 1.0F, 1.0F, 0.0F);
                        gl.clear(17664);
                        break;
                    case 2:
                        gl.clearColor(0.0F, 0.0F, 0.0F, 1.0F);
                        gl.clear(17664);
                        break;
                    case 3:
                        gl.clearColor(1.0F, 1.0F, 1.0F, 1.0F);
                        gl.clear(17664);
                }
            }
        }
        if (pass.passType == 1) {
            // passType 1 draws inside a scissor box inset 4 pixels on every side of the target,
            // and the capability is turned off only after the target ends.
            gl.enable(3089);
            ImageSpace dst = pass.fallbackTexture;
            gl.scissor(4, 4, dst.width - 8, dst.height - 8);
        }
        pass.render(gl, this);
        space.end(gl);
        if (pass.passType == 1) {
            gl.disable(3089);
        }
    }
    
    /**
     * Hands out the next uniform set by passIndex and resets it: element 4 of each matrix, key,
     * slot and every texture. An index past the 128-entry pool throws
     * ArrayIndexOutOfBoundsException.
     */
    public UniformSet acquireNode() {
        UniformSet node = nodePool[passIndex++];
        int i = 0;
        while (i < node.matrices.length) {
            node.matrices[i][4] = 0.0F;
            i++;
        }
        node.key = null;
        node.slot = 0;
        i = 0;
        while (i < node.textures.length) {
            node.textures[i] = null;
            i++;
        }
        return node;
    }
    
    public RenderPool() {
        GsMMC.applyMemory(nodes.length * 196);
        int i = 0;
        while (i < nodes.length) {
            nodes[i] = new DrawItem();
            i++;
        }
        GsMMC.applyMemory(nodePool.length * 128);
        i = 0;
        while (i < nodePool.length) {
            nodePool[i] = new UniformSet();
            i++;
        }
        GsMMC.applyMemory(floatPool.length * 16);
        i = 0;
        while (i < floatPool.length) {
            floatPool[i] = new float[4];
            i++;
        }
        GsMMC.applyMemory(slots.length * 160);
        i = 0;
        while (i < slots.length) {
            slots[i] = new Descriptor();
            i++;
        }
        // The 524288-byte native buffer; the float view shares its memory and holds 131072 floats.
        byteBuffer = Toolkit.getNativeBuffer(524288);
        GsMMC.applyMemory(byteBuffer.capacity());
        floatBuffer = byteBuffer.asFloatBuffer();
        i = 0;
        while (i < passes.length) {
            passes[i] = new RenderNode(i);
            i++;
        }
    }
    
    /**
     * Returns the fixed pass for this type index and stores the layer in its sortKeyA; every call
     * returns the same object for a given type.
     */
    public RenderNode getPass(int type, int layer) {
        RenderNode node = passes[type];
        node.sortKeyA = layer;
        return node;
    }
    
    /**
     * Claims the next unused pass slot by passCount and binds the named image space as its target;
     * a claim past 24 overruns the array.
     */
    public RenderNode loadDrawable(String name) {
        ImageSpace space = ImageSpace.obtain(name);
        RenderNode object = passes[passCount++];
        object.fallbackTexture = space;
        return object;
    }
    
    /**
     * Hands out four-float arrays by index in the same way, without resetting their contents.
     */
    public float[] nextFloatArray() {
        return floatPool[floatIndex++];
    }
}
