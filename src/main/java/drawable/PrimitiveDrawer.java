/*
 * Draws circles, lines, rectangles and polylines. Each method fills a vertex ByteBuffer, sets
 * fields on the RenderState from getInstance, and passes both to
 * ShaderManager.currentShader.drawVertices. Circles reuse a unit-circle table that the static
 * block builds once. Lines and rectangles overwrite the one scratchBuffer, so each draw must
 * finish before the next call fills it. Polylines read a list that writeFloatList wrote earlier:
 * an int count followed by that many floats, found at the returned offset.
 */
package drawable;

import adapter.AdaGL;

import common.RenderState;
import common.ScriptObj;
import common.Toolkit;

import core.ObjVector;

import engine.CommandRecorder;
import engine.GsMMC;
import engine.ShaderManager;

import shader.BaseShader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class PrimitiveDrawer {
    
    /**
     * Unit-circle vertices: a centre point at the origin, then points at every degree from 0 to
     * 360, two floats each, so 363 points in 2896 bytes.
     */
    public static ByteBuffer circleTable;
    /**
     * Shared by drawLine (24 bytes) and drawRect (32 bytes); 256 bytes holds 64 floats.
     */
    public static ByteBuffer scratchBuffer;
    
    public static void drawCircle(AdaGL gl, float x, float y, float radius, float arc, int segments, int fillMode) {
        RenderState renderState = RenderState.getInstance();

        BaseShader shader = ShaderManager.currentShader;

        gl.pushMatrix();
        gl.translate(x, y, 0.0f);
        // The table is a unit circle, so rotating by arc degrees and scaling by radius places it;
        // popMatrix at the end undoes all three transforms.
        gl.rotate(arc, 0.0f, 0.0f, 1.0f);
        gl.scale(radius, radius, 1.0f);
        
        // Table points are one degree apart, so count sets how many degrees the shape spans,
        // capped at 360: segments 90 or -90 both give a quarter circle.
        int count = Math.min(360, Math.abs(segments));
        
        renderState.byteData = circleTable;
        renderState.width = fillMode;

        if (fillMode != 3) {
            renderState.height = 0;
            // Other modes also draw the centre and the closing point, so segments 90 gives 92
            // vertices: the centre plus the points at 0 through 90 degrees.
            count += 2;
        } else {
            renderState.height = 2;
        }

        renderState.level = count;

        // The last argument matches the floats written per vertex: 2 here, 3 in drawLine.
        shader.drawVertices(gl, renderState, 2);
        gl.popMatrix();
    }

    public static void drawLine(AdaGL gl, float x1, float y1, float z1, float x2, float y2, float z2) {
        RenderState renderState = RenderState.getInstance();

        BaseShader shader = ShaderManager.currentShader;
        ByteBuffer buffer = scratchBuffer;

        ((Buffer) buffer).clear();
        buffer.putFloat(x1);
        buffer.putFloat(y1);
        buffer.putFloat(z1);
        buffer.putFloat(x2);
        buffer.putFloat(y2);
        buffer.putFloat(z2);
        ((Buffer) buffer).flip();

        renderState.byteData = buffer;
        renderState.width = 1;
        renderState.height = 0;
        renderState.level = 2;

        shader.drawVertices(gl, renderState, 3);
    }

    public static void drawPolyline(AdaGL gl, ByteBuffer buffer, int offset, int fillMode) {
        RenderState renderState = RenderState.getInstance();
        BaseShader shader = ShaderManager.currentShader;

        ((Buffer) buffer).position(offset);
        int pointCount = buffer.getInt();

        ((Buffer) buffer).limit(offset + 4 + (pointCount * 4));

        renderState.byteData = buffer;
        renderState.width = fillMode;
        renderState.height = 0;
        // The count is in floats, two per vertex, so an odd count leaves the last float unused.
        renderState.level = pointCount / 2;

        shader.drawVertices(gl, renderState, 2);

        ((Buffer) buffer).clear();
    }

    public static void drawRect(AdaGL gl, float x, float y, float width, float height, int fillMode) {
        RenderState renderState = RenderState.getInstance();

        BaseShader shader = ShaderManager.currentShader;
        ByteBuffer buffer = scratchBuffer;

        ((Buffer) buffer).clear();
        // Corners go round the perimeter, from (x+width, y+height) through (x+width, y) and (x, y)
        // to (x, y+height), so consecutive points share an edge.
        buffer.putFloat(x + width);
        buffer.putFloat(y + height);
        buffer.putFloat(x + width);
        buffer.putFloat(y);
        buffer.putFloat(x);
        buffer.putFloat(y);
        buffer.putFloat(x);
        buffer.putFloat(y + height);
        ((Buffer) buffer).flip();

        renderState.byteData = buffer;
        renderState.width = fillMode;
        renderState.height = 0;
        renderState.level = 4;

        shader.drawVertices(gl, renderState, 2);
    }
    
    public static int writeFloatList(ObjVector vals) {
        int size = vals.size();
        // One int for the count plus 4 bytes per value: 6 values take 28 bytes.
        ByteBuffer buffer = CommandRecorder.allocBuffer((size + 1) * 4);
        // The position before writing; drawPolyline later uses it to find this list.
        int offset = buffer.position();

        buffer.putInt(size);

        for (int i = 0; i < size; i++) {
            buffer.putFloat(((ScriptObj) vals.get(i)).getDec());
        }

        return offset;
    }
    
    static {
        circleTable = Toolkit.getNativeBuffer(2896);
        scratchBuffer = Toolkit.getNativeBuffer(256);
        GsMMC.applyMemory(circleTable.capacity());
        GsMMC.applyMemory(scratchBuffer.capacity());
        
        // Center point followed by unit circle points for each degree
        circleTable.putFloat(0.0f);
        circleTable.putFloat(0.0f);
        
        int i = 0;
        // The inclusive bound writes 361 ring points, so a full 360 degrees ends on the same point
        // as 0 degrees and closes the circle.
        while (i <= 360) {
            double spreadAngle = (double) i;
            
            double angleRad = Math.toRadians(spreadAngle);
            circleTable.putFloat((float) Math.cos(angleRad));
            circleTable.putFloat((float) Math.sin(angleRad));
            
            i++;
        }
        ((Buffer) circleTable).flip();
    }

}
