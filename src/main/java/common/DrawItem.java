package common;

import core.Matrix4;

/**
 * One recorded draw command. CommandRecorder fills it (mostly through applyState), the pass
 * comparators sort it and RenderNode.render replays it. RenderPool keeps a ring of them, so an
 * item is reused: obtainCommand clears only source, payload and attachment.
 */
public final class DrawItem {
    /** Command type: 10-13 shapes, 20-22 panels and sprites, 30-32 text, 40-42 meshes and particles, 51-55 masks, 60-63 passes and images. */
    public int type;
    /** The object drawn (sprite, font, mesh, text area, emitter, image, pass). */
    public Object source;
    /** Second object (nine panel, text string, descriptor, sprite, blur values, target image). */
    public Object payload;
    /** Text of a label (type 20). */
    public Object attachment;
    public int intArg0, intArg1, intArg2, intArg3, intArg4;
    public float x, y, width, height, x2, y2;
    public boolean flag;
    /** Model-view transform at record time. */
    public final Matrix4 matrix = new Matrix4();
    /** RGBA colour, shared with the colour stack entry it was taken from. */
    public float[] color;
    public UniformSet material;
    /** Blend mode. */
    public int drawMode;
    /** Depth test mode. */
    public int renderFlags;
    /** 2-D order: pass key in the high bits, script draw order below. */
    public int sortKey;
    /** 2-D order: stencil key shifted by six, plus the draw layer. */
    public int contextKey;
    /** 2-D order: draw index; suppressed draws share the index of the draw before them. */
    public int drawIndex;
    public boolean suppressed;
    /** Gray variant of the shader. */
    public boolean mirrored;
    /** Drawn with the state of the previous item. */
    public boolean batched;
    /** 3-D queue: 0 pre-pass, 2 normal, 3 transparent. */
    public int priority;
    /** 3-D order inside the queue. */
    public int order;
    /** Level of detail / soft value; a nonzero value draws with the depth texture. */
    public float lodLevel;
    /** View depth, for back-to-front order of blended items. */
    public float depth;

    public void copyFrom(DrawItem other) {
        type = other.type;
        source = other.source;
        payload = other.payload;
        attachment = other.attachment;
        intArg0 = other.intArg0;
        intArg1 = other.intArg1;
        intArg2 = other.intArg2;
        intArg3 = other.intArg3;
        intArg4 = other.intArg4;
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
        x2 = other.x2;
        y2 = other.y2;
        flag = other.flag;
        matrix.fromMatrix(other.matrix);
        color = other.color;
        material = other.material;
        drawMode = other.drawMode;
        renderFlags = other.renderFlags;
        sortKey = other.sortKey;
        contextKey = other.contextKey;
        drawIndex = other.drawIndex;
        suppressed = other.suppressed;
        mirrored = other.mirrored;
        batched = other.batched;
        priority = other.priority;
        order = other.order;
        lodLevel = other.lodLevel;
        depth = other.depth;
    }

    /**
     * Cleared by ModelMesh on the copy it hands to the pass's child (shadow-caster) pass; the
     * replay does not read it.
     */
    public boolean reflectable;
}
