/*
 * Implements the built-in functions that a script VM calls. invokeFunction2 switches on the hash
 * code of the function name, runs the matching case against the engine's drawing, input, audio,
 * network, storage and page-stack services, and returns either null or the shared returnValue.
 * Helper methods turn actor frames, matrices and terrain results into script arrays, map touch
 * points between script and screen coordinates, and queue shadow points for the current pass.
 * Scratch objects such as the matrices, vectors, buffers and returnValue are reused from call to
 * call, so a result stays valid only until the next call that writes the same object. A name that
 * no case matches goes first to the manager's extension and then to the application, and an
 * EngineException is thrown if neither accepts it.
 */
package common;

import adapter.AdaApplication;
import adapter.AdaHTTP;
import adapter.AdaIO;

import core.HashMap;
import core.Matrix4;
import core.NumVector;
import core.ObjQueue;
import core.ObjVector;
import core.Vector3;

import engine.GsManager;
import engine.GsVM;

import extend.Ext_Json;

import java.util.Calendar;
import java.util.Date;

/**
 * Built-in script functions, dispatched by the hash code of the function name.
 */
public final class ScriptCommands {
    /**
     * VM used by flush, hasFunction and the sort comparator; invokeFunction2 takes its VM as a
     * parameter and does not read this field.
     */
    public GsVM vm;
    /**
     * Set to 1 or 2 along with pageName, or to 3 on its own, by the page cases in invokeFunction2.
     */
    public int pageMode;
    public String pageName;
    /**
     * Cache key for the terrain used by emitPoints and getOrCreatePath. One case of
     * invokeFunction2 sets it, and while it is null emitPoints returns without queuing anything.
     */
    public String currentKey;
    /**
     * A single comparator instance is reused by the sort case, which sets the script function name
     * on it just before each sort.
     */
    public ScriptComparator sortComparator = new ScriptComparator();
    /**
     * Two-slot argument array that ScriptComparator refills on every comparison instead of
     * allocating a new one.
     */
    public ScriptObj[] argsBuffer = new ScriptObj[2];
    /**
     * Shared result slot that most value-returning cases overwrite and then return. A value taken
     * from it has to be copied before the next call if it must outlive that call.
     */
    public ScriptObj returnValue = new ScriptObj();
    /**
     * Reused by both the map-keys and map-values cases when the caller does not ask for a fresh
     * array, so one listing overwrites the other.
     */
    public ObjVector keyBuffer = new ObjVector();
    /**
     * getVectors clears and refills this buffer on every call, and the array it places in
     * returnValue points at this same buffer.
     */
    public ObjVector resultBuffer = new ObjVector();
    /**
     * Scratch vector for the scale, rotation and translation reads and for hitTestSprite; its
     * contents are overwritten on each use.
     */
    public Vector3 tempVector = new Vector3();
    /**
     * Scratch object for the composite-path cases: attachTo or bindToNamed fills it, then writeTo
     * copies it into a script value.
     */
    public math.Camera tempPath = new math.Camera();
    /**
     * Scratch matrix returned by getTransform, so a caller that keeps the returned Matrix4 sees it
     * change on the next getTransform call.
     */
    public Matrix4 tempMatrix = new Matrix4();
    /**
     * Receives the four components of the current colour in the current-colour case, and that case
     * returns it through returnValue.
     */
    public ScriptObj matrixValues = new ScriptObj();
    /**
     * Second scratch matrix, used only by hitTestSprite: first for the inverted view transform,
     * then to save the pass projection.
     */
    public Matrix4 tempMatrix2 = new Matrix4();
    /**
     * Six floats, matching fillArray, which copies exactly floatBuffer.length coordinates into
     * arrayResult.
     */
    public float[] floatBuffer = new float[6];
    /**
     * Gains six decimal entries the first time fillArray runs (while its type is still 0); later
     * calls overwrite those entries in place.
     */
    public ScriptObj arrayResult = new ScriptObj();
    public GsManager manager;
    public PageStack host;
    /**
     * Track id of the music started through this object. It starts as the player's current id, is
     * set when a track is played, and is reset to 0 when music stops.
     */
    public int sessionId;

    /**
     * Queues one shadow point for the current world transform into the current pass's ShadowDrawer
     * buffer as four floats: x, ground height, z and radius. The point's position is the world
     * matrix translation, and its radius depends on the height above the terrain and on the
     * transform's vertical scale.
     */
    public void emitPoints(float param) {
        if (this.currentKey == null) {
            return;
        }
        Matrix4 matrix = engine.CommandRecorder.getWorldMatrix();
        // The length of the matrix's second column (m01, m11, m21) is the stretch along the local
        // Y axis; an identity matrix gives 1, so scale equals param.
        float scale = param * (float) Math.sqrt((matrix.m01 * matrix.m01) + (matrix.m11 * matrix.m11) + (matrix.m21 * matrix.m21));
        math.Terrain path = getOrCreatePath();
        float x = matrix.m03;
        float y = matrix.m13;
        float z = matrix.m23;
        drawable.ShadowDrawer builder = engine.CommandRecorder.currentPass.bufferPool;
        // The ground value is the terrain height at the point's x/z plus one unit, and both the
        // bounds test and the stored point use it.
        float ground = path.heightAt(x, z) + 1.0F;
        // Skip points far outside the terrain or well below the ground
        if (!(Math.abs(ground) > 16384.0F) && !(y < ground - 10.0F)) {
            // The radius shrinks as the point rises above the ground, and the height term is
            // capped at 200 before scaling. With ground 50, y 60 and scale 10, the term is
            // min(200, 190) = 190, giving a radius of 190 × 10 × 0.01 = 19, which is kept; with
            // scale 1 the radius is 1.9 and the point is dropped.
            float radius = Math.min(200.0F, ground + 200.0F - y) * scale * 0.01F;
            // Only radii in the closed range 10 to 200 are queued.
            if (!(radius < 10.0F) && !(radius > 200.0F)) {
                // The buffer is allocated on the first accepted point of a pass. When it already
                // exists, the check below makes sure four more floats fit.
                if (builder.values == null) {
                    builder.values = new float[256];
                } else if (builder.count + 4 > builder.values.length) {
                    // ShadowDrawer draws at most 64 quads, so further points of this pass are dropped
                    return;
                }
                float[] points = builder.values;
                points[builder.count++] = x;
                points[builder.count++] = ground;
                points[builder.count++] = z;
                points[builder.count++] = radius;
            }
        }
    }

    /**
     * Returns the Terrain that Terrain.memoryBuffer holds under currentKey. If the lookup misses,
     * it builds one from the key and adds it to that shared buffer. The terrain cases and
     * emitPoints all go through this method, so they all work on the terrain selected by the
     * current key.
     */
    public final math.Terrain getOrCreatePath() {
        String cacheKey = this.currentKey;
        math.Terrain path = (math.Terrain) math.Terrain.memoryBuffer.get(cacheKey);
        if (path == null) {
            path = new math.Terrain(cacheKey);
            math.Terrain.memoryBuffer.put(path);
        }
        return path;
    }

    /**
     * Reads a property from the manager's context and casts it to String, so a non-string value
     * throws ClassCastException; a null result passes through and the caller clears returnValue.
     */
    public final String getPlatformProperty(String key) {
        return (String) manager.context.getProperty(key);
    }

    /**
     * Picks one of four transforms by the hash code of kind and writes it into the shared
     * tempMatrix, which is returned. A kind that matches no case throws EngineException.
     */
    public final Matrix4 getTransform(String kind) {
        switch (kind.hashCode()) {
            case -1046408901:
                // Copies the cached view matrix and inverts it in place, so the caller gets the
                // inverse without the pass's own matrix changing.
                tempMatrix.fromMatrix(engine.CommandRecorder.currentPass.cachedViewMatrix);
                tempMatrix.invert();
                return tempMatrix;
            case 70083214:
                // Copies the inverse view matrix the pass already keeps, with no further work.
                tempMatrix.fromMatrix(engine.CommandRecorder.currentPass.inverseViewMatrix);
                return tempMatrix;
            case 266395238: {
                tempMatrix.fromMatrix(engine.CommandRecorder.currentPass.cachedViewMatrix);
                // Removes the global screen scale and offset: X and Y are scaled by 1/scale, and
                // the translation is shifted by the offset and then scaled. For example, with
                // scale 2, offsetX 100 and m03 300, the new m03 is (300 − 100) × 0.5 = 100.
                float scale = 1.0f / GsManager.scale;
                tempMatrix.scale(scale, scale, 1.0f);
                tempMatrix.m03 = (tempMatrix.m03 - GsManager.offsetX) * scale;
                tempMatrix.m13 = (tempMatrix.m13 - GsManager.offsetY) * scale;
                return tempMatrix;
            }
            case 266395239:
                // Copies the recorder's current world matrix, the same matrix emitPoints reads.
                tempMatrix.fromMatrix(engine.CommandRecorder.getWorldMatrix());
                return tempMatrix;
            default:
                throw new engine.EngineException("Invalid transform type " + kind);
        }
    }

    /**
     * Passes the URL straight to the platform context and returns its boolean answer.
     */
    public final boolean platformRequest(String url) {
        return manager.context.platformRequest(url);
    }

    /**
     * Terminates the VM only while it is active, so a second call does nothing.
     */
    public final void flush() {
        GsVM vm = this.vm;
        if (vm.active) {
            vm.terminate();
        }
    }

    /**
     * True when the VM has a function registered under this name.
     */
    public final boolean hasFunction(String name) {
        return this.vm.functions.get(name) != null;
    }

    /**
     * Asks the sprite image for the coordinates of frame ids, writes them into floatBuffer, and
     * copies them as decimals into the shared arrayResult, which callers then return.
     */
    public final void fillArray(engine.SpriteImage pages, int ids) {
        pages.getCoords(ids, floatBuffer);
        ScriptObj ary = arrayResult;
        // Type 0 means arrayResult is still empty. It gets one entry per buffer slot, and the loop
        // below sets values through getAVal.
        if (ary.type == 0) {
            for (int i = 0; i < floatBuffer.length; i++) {
                ary.append(new ScriptObj());
            }
        }
        for (int j = 0; j < floatBuffer.length; j++) {
            ary.getAVal(j).setDec(floatBuffer[j]);
        }
    }

    /**
     * Puts an actor's frame vectors into returnValue through resultBuffer, or clears returnValue
     * when there are none. Mode 0 reads getFrames, mode 1 reads getFrameList, and any other mode
     * just clears. A negative frameId uses the actor's frameIndex, and a negative step uses its
     * currentFrame.
     */
    public final void getVectors(int mode, ActorBase actor, int frameId, int step) {
        NumVector frames;
        ObjVector buffer = resultBuffer;
        buffer.clear();
        switch (mode) {
            case 0:
                // Mode 0 passes the step in hundredths: step 3 becomes 300. A negative step uses
                // actor.currentFrame, which the code already treats as being in that unit.
                frames = actor.getFrames(
                        (frameId < 0) ? actor.frameIndex : frameId,
                        (step < 0) ? actor.currentFrame : (step * 100));
                break;
            case 1: {
                if (frameId < 0) {
                    frameId = actor.frameIndex;
                }
                // Mode 1 converts back to whole steps. A currentFrame of 350 gives (int)(350 ×
                // 0.01) = 3, and an explicit step of 4 gives (int)(400 × 0.01) = 4.
                int stepValue = (int) ((step < 0 ? actor.currentFrame : step * 100) * 0.01f);
                // Reuse the shared empty vector when the current step has not changed
                if (step < 0 && actor.prevStep == stepValue) {
                    frames = ActorBase.defaultVector;
                } else {
                    // Storing the step here lets the next negative-step call skip getFrameList
                    // while the step stays the same.
                    actor.prevStep = stepValue;
                    frames = actor.getFrameList(frameId, stepValue);
                }
                break;
            }
            default: {
                returnValue.clear();
                return;
            }
        }
        if (frames.size() > 0) {
            // Converts the frames into the shared resultBuffer, so the array placed in returnValue
            // changes on the next getVectors call.
            Toolkit.transVector(frames, buffer);
            returnValue.setAry(buffer);
        } else {
            returnValue.clear();
        }
    }

    /**
     * Hit-tests the first touch against the node's layer. It maps the touch into the sprite's
     * local space using the inverse of the view matrix combined with the alignment offset, then
     * runs ShapePicker while the node's projection is temporarily installed on the current pass.
     */
    public final ScriptObj hitTestSprite(RenderNode node, int index) {
        tempMatrix2.fromMatrix(engine.CommandRecorder.currentPass.cachedViewMatrix);
        drawable.ImageSpace surfaceSlice = node.fallbackTexture;
        // The alignment offsets depend on the alignment index and on the fallback slice's width
        // and height.
        float xOffset = engine.SpriteImage.alignOffsetX(index, surfaceSlice.width);
        float yOffset = engine.SpriteImage.alignOffsetY(index, surfaceSlice.height);
        tempMatrix2.translate(xOffset, yOffset, 0.0f);
        tempMatrix2.invert();
        // The touch is transformed with z = 0 and then truncated to ints for the picker.
        this.tempVector.set(engine.TouchInput.getFirstX(), engine.TouchInput.getFirstY(), 0.0f);
        tempMatrix2.transform(this.tempVector);
        int touchX = (int) this.tempVector.x;
        int touchY = (int) this.tempVector.y;
        // tempMatrix2 is reused to save the pass projection; the inverse it held is no longer
        // needed once touchX and touchY are computed.
        Matrix4 prevProjection = engine.CommandRecorder.currentPass.projectionMatrix;
        tempMatrix2.fromMatrix(prevProjection);
        // The node's projection is copied into the pass's own matrix object rather than replacing
        // the reference, so the saved copy in tempMatrix2 is needed to restore it.
        prevProjection.fromMatrix(node.projectionMatrix);
        ScriptObj result = math.ShapePicker.pick(node.layer, touchX, touchY);
        // Restores the pass projection before returning, so later drawing in this pass uses the
        // projection it had before.
        prevProjection.fromMatrix(tempMatrix2);
        return result;
    }

    public ScriptCommands(GsManager g, PageStack s) {
        manager = g;
        host = s;
        // The session starts with whatever track the music player reports as current.
        sessionId = engine.MusicPlayer.getCurrentId();
    }

    /**
     * The mask is width shifted left by offset, so width is the unshifted bit pattern. For
     * example, value 0xAB, offset 4 and width 0xF give a mask of 0xF0, then 0xA0 >> 4 = 0xA.
     * Because >> is arithmetic, a result with bit 31 set is sign-extended.
     */
    public final int extractBits(int value, int offset, int width) {
        int mask = width << offset;
        return (value & mask) >> offset;
    }

    /**
     * Clears the bits under width << offset and ORs in bits << offset. For example, value 0xFF,
     * offset 4, width 0xF and bits 0x3 give (0xFF & ~0xF0) | 0x30 = 0x3F.
     */
    public final int setBits(int value, int offset, int width, int bits) {
        int mask = width << offset;
        return (value & (~mask)) | (bits << offset);
    }

    /**
     * Runs the built-in function named by mnemonic, choosing the case by the String hash code, so
     * any two names with equal hash codes reach the same case. Cases that return null produce no
     * value; the others return the shared returnValue. Arguments are read by position from params
     * with no count check, so too few arguments throw ArrayIndexOutOfBoundsException.
     */
    public ScriptObj invokeFunction2(GsVM vm, String mnemonic, ScriptObj[] params) {
        switch (mnemonic.hashCode()) {
            case -2126254274:
                // Pushes an offset on the recorder; the matching pop case does not set returnValue
                // and returns whatever value was left in it.
                engine.CommandRecorder.pushOffset(params[0].getNum());
                return null;
            case -2090648763:
                // The arguments are start and length, not start and end. A range past the string's
                // end throws StringIndexOutOfBoundsException.
                returnValue.setStr(params[0].getStr().substring(params[1].getNum(), params[1].getNum() + params[2].getNum()));
                return returnValue;
            case -2078359409:
                returnValue.setStr(Toolkit.decodeURL(params[0].getStr()));
                return returnValue;
            case -2055969700:
                returnValue.setObj(new drawable.Animation(params[0].getStr(), params[1].getNum()));
                return returnValue;
            case -2055444833:
                engine.CommandRecorder.applyStencilRef();
                return null;
            case -2055247305:
                Toolkit.setRandom(params[0].getNum());
                return null;
            case -2055247304:
                Toolkit.setRandom(params[0].getNum(), params[1].getNum());
                return null;
            case -2018908424: {
                drawable.Image image = (drawable.Image) params[0].getObj();
                // The second argument supplies both the text and a number through getStr and
                // getNum, and the image supplies the texture, tiling, scale and width.
                engine.CommandRecorder.drawLabel(image.loadTexture(), params[1].getStr(), params[1].getNum(),
                        image.tiled, image.scale, image.width, 0.0f, 0.0f, params[2].getNum());
                return null;
            }
            case -2018908422: {
                drawable.Image image = (drawable.Image) params[0].getObj();
                engine.CommandRecorder.drawLabel(image.loadTexture(), params[1].getStr(), params[1].getNum(),
                        image.tiled, image.scale, image.width, params[2].getDec(), params[3].getDec(), params[4].getNum());
                return null;
            }
            case -2011758052:
                manager.setRequestFile(params[0].getStr(), params[1].getStr());
                return null;
            case -2008538382:
                returnValue.setObj(new Link(params[0].getStr(), -1, params[1].getStr(), -1, new ScriptObj(params[2]), params[3].getStr(), null));
                return returnValue;
            case -2008538381:
                // A final array argument of type 0 is passed as null instead of an empty array;
                // the other Link variants apply the same rule.
                returnValue.setObj(new Link(params[0].getStr(), -1, params[1].getStr(), -1, new ScriptObj(params[2]), params[3].getStr(), params[4].type() != 0 ? params[4].getAry() : null));
                return returnValue;
            case -2008538380:
                returnValue.setObj(new Link(params[0].getStr(), params[1].getNum(), params[2].getStr(), params[3].getNum(), new ScriptObj(params[4]), params[5].getStr(), null));
                return returnValue;
            case -2008538379:
                returnValue.setObj(new Link(params[0].getStr(), params[1].getNum(), params[2].getStr(), params[3].getNum(), new ScriptObj(params[4]), params[5].getStr(), params[6].type() != 0 ? params[6].getAry() : null));
                return returnValue;
            case -2001811379: {
                // The delimiter is escaped so it splits literally, not as a regular expression.
                // String.split drops trailing empty strings, so "a,b,," split on "," gives two
                // items.
                String[] items = params[0].getStr().split(escapeRegex(params[1].getStr()));
                ObjVector parts = new ObjVector(items.length + 1);
                for (int i = 0; i < items.length; i++) {
                    parts.append(new ScriptObj(items[i]));
                }
                returnValue.setAry(parts);
                return returnValue;
            }
            case -1999996531:
                ((drawable.ParticleSprite) params[0].getObj()).hide();
                return null;
            case -1990370973:
                AdaHTTP.httpNotify(params[0].getStr());
                return null;
            case -1975392870:
                engine.CommandRecorder.popOffset();
                return returnValue;
            case -1966667478:
                returnValue.setDec(Toolkit.getRandomFloat());
                return returnValue;
            case -1966667477:
                returnValue.setNum(Toolkit.getRandomInt(params[0].getNum()));
                return returnValue;
            case -1966667476:
                returnValue.setNum(Toolkit.getRandomInt(params[0].getNum(), params[1].getNum()));
                return returnValue;
            case -1934672952: {
                drawable.Button2 button = (drawable.Button2) params[0].getObj();
                // The button is updated before it is drawn; the state returned is the one from
                // this update.
                returnValue.setNum(button.update(vm.isRunnable()));
                button.draw(0.0f, 0.0f, false);
                return returnValue;
            }
            case -1934672950: {
                drawable.Button2 button = (drawable.Button2) params[0].getObj();
                int state = button.update(vm.isRunnable());
                button.draw(params[1].getDec(), params[2].getDec(), false);
                returnValue.setNum(state);
                return returnValue;
            }
            case -1934187245:
                // The intersection is written into the array referenced by the third argument, and
                // the boolean result goes into returnValue.
                returnValue.setBol(Toolkit.intersect(params[0].getAry(), params[1].getAry(), params[2].getRef().getAry()));
                return returnValue;
            case -1927375779:
                // Screen passes get odd hundreds: layer 3 gives (3 × 2 + 1) × 100 = 700, plus a
                // sub-layer if given, so 3 and 5 give 705.
                vm.setPriority((params[0].getNum() * 2 + 1) * 100);
                engine.CommandRecorder.beginScreenPass(params[0].getNum(), 0);
                return null;
            case -1927375778:
                vm.setPriority((params[0].getNum() * 2 + 1) * 100 + params[1].getNum());
                engine.CommandRecorder.beginScreenPass(params[0].getNum(), params[1].getNum());
                return null;
            case -1921341406:
                host.trimToLast();
                return null;
            case -1920549941:
                returnValue.setObj(new Link(params[0].getStr(), -1, params[1].getStr(), -1, null, null, null));
                return returnValue;
            case -1920549940:
                returnValue.setObj(new Link(params[0].getStr(), -1, params[1].getStr(), -1, null, null, params[2].type() != 0 ? params[2].getAry() : null));
                return returnValue;
            case -1920549939:
                returnValue.setObj(new Link(params[0].getStr(), params[1].getNum(), params[2].getStr(), params[3].getNum(), null, null, null));
                return returnValue;
            case -1920549938:
                returnValue.setObj(new Link(params[0].getStr(), params[1].getNum(), params[2].getStr(), params[3].getNum(), null, null, params[4].type() != 0 ? params[4].getAry() : null));
                return returnValue;
            case -1905666138:
                engine.MusicPlayer.play(params[0].getNum());
                // The played id is remembered so later cases can compare it with the session.
                this.sessionId = params[0].getNum();
                return null;
            case -1881671485: {
                ActorBase actor = (ActorBase) params[0].getObj();
                // The one-argument form uses the actor's current frameIndex, and the two-argument
                // form uses the frame given.
                returnValue.setDec(actor.getMinX(actor.frameIndex));
                return returnValue;
            }
            case -1881671484: {
                ActorBase actor = (ActorBase) params[0].getObj();
                returnValue.setDec(actor.getMinX(params[1].getNum()));
                return returnValue;
            }
            case -1881657070: {
                ActorBase actor = (ActorBase) params[0].getObj();
                returnValue.setDec(actor.getMinY(actor.frameIndex));
                return returnValue;
            }
            case -1881657069: {
                ActorBase actor = (ActorBase) params[0].getObj();
                returnValue.setDec(actor.getMinY(params[1].getNum()));
                return returnValue;
            }
            case -1870761775:
                engine.CommandRecorder.setNoCount(true);
                return null;
            case -1849078587: {
                Vector3 offset = ((drawable.ModuleSprite) params[0].getObj()).getOffset();
                // Writes the sprite's offset into the first three entries of the array passed in;
                // that array must already have them.
                params[1].getAVal(0).setDec(offset.x);
                params[1].getAVal(1).setDec(offset.y);
                params[1].getAVal(2).setDec(offset.z);
                return null;
            }
            case -1846236208:
                drawable.Button2.clearActive();
                return null;
            case -1840651903:
                engine.CommandRecorder.translateTransform(params[0].getDec(), params[1].getDec(), 0.0f);
                return null;
            case -1840651902:
                engine.CommandRecorder.translateTransform(params[0].getDec(), params[1].getDec(), params[2].getDec());
                return null;
            case -1824645678:
                engine.CommandRecorder.needsFlush = false;
                return null;
            case -1794594775:
                engine.CommandRecorder.drawPolygon(params[0].getAry(), true);
                return null;
            case -1759097887:
                engine.CommandRecorder.drawRect(params[0].getDec(), params[1].getDec(),
                        params[2].getDec(), params[3].getDec(), true);
                return null;
            case -1753784462:
                engine.CommandRecorder.applyCurveState(false);
                return null;
            case -1746358411:
                // Converts a screen touch to script coordinates, (raw − offset) / scale, rounded.
                // For example, raw 540, offset 60 and scale 2 give 240.
                returnValue.setNum(Math.round((engine.TouchInput.getFirstX() - GsManager.getOffsetX()) / GsManager.getScale()));
                return returnValue;
            case -1746358410:
                returnValue.setNum(Math.round((engine.TouchInput.getX(params[0].getNum()) - GsManager.getOffsetX()) / GsManager.getScale()));
                return returnValue;
            case -1746357450:
                returnValue.setNum(Math.round((engine.TouchInput.getFirstY() - GsManager.getOffsetY()) / GsManager.getScale()));
                return returnValue;
            case -1746357449:
                returnValue.setNum(Math.round((engine.TouchInput.getY(params[0].getNum()) - GsManager.getOffsetY()) / GsManager.getScale()));
                return returnValue;
            case -1740089501:
                ((drawable.Button2) params[0].getObj()).setAnimation((drawable.Animation) params[1].getObj());
                return null;
            case -1706595569:
                manager.getApplication().showWebView(params[0].getStr(), params[1].getStr());
                return null;
            case -1700757820: {
                ActorBase parent = (ActorBase) params[0].getObj();
                // Type 4 holds a single object, which is wrapped in a one-element array. Type 0
                // clears the children with null, and any other type is used as an array.
                if (params[1].type() != 4) {
                    parent.setChildren(params[1].type() == 0 ? null : params[1].getAry());
                } else {
                    ScriptObj ref = new ScriptObj();
                    ref.setObj(params[1].getObj());
                    ObjVector newArray = new ObjVector();
                    newArray.append(ref);
                    parent.setChildren(newArray);
                }
                return null;
            }
            case -1694960650:
                engine.CommandRecorder.setMirrored(false);
                return null;
            case -1682924252:
                returnValue.setNum(this.manager.getHttpState());
                return returnValue;
            case -1667149593:
                returnValue.setNum(engine.TouchInput.release());
                return returnValue;
            case -1627343441:
                // The third argument goes in as a boolean, and the count or status the dispatcher
                // returns becomes the script result.
                returnValue.setNum(PageStack.dispatch(params[0].getStr(), params[1], params[2].getBol(), host));
                return returnValue;
            case -1597173095:
            // Both hash values run the same body, so two function names share this behaviour.
            case -44271616: {
                String viewData = manager.getApplication().getViewData();
                // A null view result becomes a cleared returnValue, not an empty string.
                if (viewData == null) {
                    returnValue.clear();
                } else {
                    returnValue.setStr(viewData);
                }
                return returnValue;
            }
            case -1590243855:
                // Toolkit.toInt converts the argument before it is handed to the shader table
                // parser.
                engine.ShaderManager.parseShaderTable(Toolkit.toInt(params[0]));
                return null;
            case -1583035850:
                // Shadow points are queued only while the recorder is active.
                if (engine.CommandRecorder.isActive()) {
                    emitPoints(params[0].getDec());
                }
                return null;
            case -1571300202:
                returnValue.setDec(getOrCreatePath().heightAt(params[0].getDec(), params[1].getDec()));
                return returnValue;
            case -1560965523:
                // Fill layers get even hundreds: layer 3 gives 600, below the screen pass of the
                // same layer at 700.
                vm.setPriority((params[0].getNum() * 2) * 100);
                engine.CommandRecorder.beginFillLayer(params[0].getNum(), 0, null);
                return null;
            case -1560965522:
                vm.setPriority((params[0].getNum() * 2) * 100);
                engine.CommandRecorder.beginFillLayer(params[0].getNum(), 0, params[1]);
                return null;
            case -1560965521:
                vm.setPriority((params[0].getNum() * 2) * 100 + params[1].getNum());
                engine.CommandRecorder.beginFillLayer(params[0].getNum(), params[1].getNum(), params[2]);
                return null;
            case -1545521604: {
                ActorBase actor = (ActorBase) params[0].getObj();
                returnValue.setBol(actor.isFinished());
                return returnValue;
            }
            case -1538362817:
                engine.CommandRecorder.popStencilLevel();
                return null;
            case -1508212279: {
                ActorBase actor = (ActorBase) params[0].getObj();
                returnValue.setStr(((drawable.ModuleSprite) actor).getModel().getAnimationName());
                return returnValue;
            }
            case -1478424481:
                returnValue.setObj(new drawable.Composite(params[0].getStr(), params[1].getNum(), true));
                return returnValue;
            case -1478424480:
                returnValue.setObj(new drawable.Composite(params[0].getStr(), params[1].getNum(), params[2].getBol()));
                return returnValue;
            case -1393276954:
                returnValue.setObj(new ObjQueue());
                return returnValue;
            case -1393179633: {
                String viewData = manager.getApplication().getViewData();
                if (viewData == null) {
                    returnValue.clear();
                } else {
                    // Newlines are encoded as "/n" for the script; the input-view case decodes
                    // them again. The active button and all touches are cleared as well.
                    returnValue.setStr(viewData.replaceAll("\n", "/n"));
                    drawable.Button2.clearActive();
                    engine.TouchInput.clearAll();
                }
                return returnValue;
            }
            case -1378018408:
                // Script coordinates are mapped to screen coordinates (value × scale + offset)
                // before uiToWorld, and the world point is written into the fourth argument's
                // array.
                writeVector(Toolkit.uiToWorld(params[0].getDec() * GsManager.getScale() + GsManager.getOffsetX(),
                        params[1].getDec() * GsManager.getScale() + GsManager.getOffsetY(), params[2].getDec()),
                        params[3].getRef());
                return null;
            case -1364170889:
                returnValue.setDec((float) Math.ceil(params[0].getDec()));
                return returnValue;
            case -1353679759:
                engine.CommandRecorder.setNoCount(false);
                return null;
            case -1350729770:
                ((ActorBase) params[0].getObj()).setVisible(params[1].getBol());
                return null;
            case -1347213753:
                ((Matrix4) params[0].getObj()).getScale(tempVector);
                writeVector(tempVector, params[1].getRef());
                return null;
            case -1343506286:
                ((drawable.ModuleSprite) params[0].getObj()).applyOptions(params[1]);
                return null;
            case -1320569657:
                Record.del(params[0].getStr());
                return null;
            case -1253090986:
                // Returns a copy of the argument, not the argument itself.
                returnValue.set(params[0].copy());
                return returnValue;
            case -1233137423:
                returnValue.setNum(this.manager.getGravityX());
                return returnValue;
            case -1233136462:
                returnValue.setNum(this.manager.getGravityY());
                return returnValue;
            case -1233135501:
                returnValue.setNum(this.manager.getGravityZ());
                return returnValue;
            case -1223786435: {
                String adjStr = getPlatformProperty(params[0].getStr());
                if (adjStr != null) {
                    returnValue.setStr(adjStr);
                } else {
                    returnValue.clear();
                }
                return returnValue;
            }
            case -1220648455:
                manager.setInputEnabled(params[0].getBol());
                return null;
            case -1182290512:
                engine.CommandRecorder.setColorOverride(params[0].getDec(), params[1].getDec(),
                        params[2].getDec(), params[3].getDec());
                return null;
            case -1163155950:
                manager.closeHttp();
                return null;
            case -1142564935:
                AdaIO.deleteFile(params[0].getStr());
                return null;
            case -1135134037:
                // The shorter constructor forms fill the missing script value and number with new
                // ScriptObj(0) and 0.
                returnValue.setObj(new drawable.TextArea(params[0].getStr(), new ScriptObj(0), 0, params[1].getNum(), params[2].getNum(), params[3].getNum()));
                return returnValue;
            case -1135134035:
                returnValue.setObj(new drawable.TextArea(params[0].getStr(), params[1], params[2].getNum(), params[3].getNum(), params[4].getNum(), params[5].getNum()));
                return returnValue;
            case -1135134034:
                returnValue.setObj(new drawable.TextArea(params[0].getStr(), params[1].getStr(), new ScriptObj(0), 0, params[2].getNum(), params[3].getNum(), params[4].getNum(), params[5].getNum(), params[6].getNum()));
                return returnValue;
            case -1135134032:
                returnValue.setObj(new drawable.TextArea(params[0].getStr(), params[1].getStr(), params[2], params[3].getNum(), params[4].getNum(), params[5].getNum(), params[6].getNum(), params[7].getNum(), params[8].getNum()));
                return returnValue;
            case -1134532119:
                ((ObjQueue) params[0].getObj()).appendFirst(new ScriptObj(params[1]));
                returnValue.set(params[1]);
                return returnValue;
            case -1129166098: {
                drawable.Button2 button = (drawable.Button2) params[0].getObj();
                returnValue.setObj(button.getAnimation());
                return returnValue;
            }
            case -1108900062:
                engine.SpriteImage.setCompressionFormat(params[0].getStr());
                AdaIO.setImageFormat(params[0].getStr());
                return null;
            case -1102673619:
                AdaIO.loadOutline();
                return null;
            case -1091333471:
                returnValue.setBol(Toolkit.parseFILE(this.manager.getHttpContent(), params[0].getStr()));
                return returnValue;
            case -1071332756:
                // The removed element is cast to ScriptObj, so the queue has to hold only
                // ScriptObj values.
                returnValue.set((ScriptObj) ((ObjQueue) params[0].getObj()).removeLast());
                return returnValue;
            case -1053291089: {
                ActorBase actor = (ActorBase) params[0].getObj();
                returnValue.setBol(actor.finished);
                return returnValue;
            }
            case -1004558794:
                manager.getApplication().showVideoView(params[0].getStr(), params[1].getBol());
                return null;
            case -1000652972:
                engine.CommandRecorder.setNearFar(params[0].getDec(), params[1].getDec());
                return null;
            case -996236111:
                // Selects the terrain for every later terrain and shadow call until it is set
                // again.
                this.currentKey = params[0].getStr();
                return null;
            case -991651026:
                // The parse cases below read the content the manager holds from the last HTTP
                // response.
                returnValue.setStr(Toolkit.parseTXT(this.manager.getHttpContent()));
                return returnValue;
            case -986560608:
                returnValue.setBol(Toolkit.parseZIP(manager.getHttpContent(), params[0].getStr()));
                return returnValue;
            case -967483636:
                returnValue.set(Toolkit.parseJSON(this.manager.getHttpContent()));
                return returnValue;
            case -964105898:
                returnValue.setNum(host.getIndex());
                return returnValue;
            case -950088683:
                returnValue.setObj(new drawable.ParticleSprite(params[0].getStr()));
                return returnValue;
            case -937950537:
                returnValue.setStr(Toolkit.encodeURL(params[0].getStr()));
                return returnValue;
            case -933553187:
                // The two time arguments are multiplied by 1000 before they reach the manager.
                this.manager.connect(params[0].getStr(), params[1].getNum(), params[2].getNum() * 1000, params[3].getNum() * 1000);
                return null;
            case -927566816:
                engine.CommandRecorder.addBlurPass(params[0].getStr());
                return null;
            case -907729948:
                returnValue.setNum(((ObjQueue) params[0].getObj()).size());
                return returnValue;
            case -903520643:
                ((ActorBase) params[0].getObj()).setCurrentFrame(params[1].getNum() * 100);
                return null;
            case -897212306:
                engine.CommandRecorder.beginFillLayer(engine.FrameNames.lookup(params[0].getStr()), params[1].getNum(), null);
                return null;
            case -894746414:
                returnValue.setDec((float) Math.sqrt(params[0].getDec()));
                return returnValue;
            case -886136368:
                engine.CommandRecorder.setHeightFog(params[0].getDec(), params[1].getDec());
                return null;
            case -868971760:
                // The manager writes the next message directly into returnValue.
                this.manager.receiveMessage(returnValue);
                return returnValue;
            case -863633313:
                returnValue.setBol(Record.save());
                return returnValue;
            case -831972148:
                engine.CommandRecorder.setAmbientLight(params[0].getNum(), params[1].getNum(), params[2].getNum());
                return null;
            case -817699452:
                returnValue.setBol(PageStack.isBusy());
                return returnValue;
            case -816500179: {
                ActorBase actor = (ActorBase) params[0].getObj();
                returnValue.setNum(actor.getFrameIndex());
                return returnValue;
            }
            case -807672899:
                // indexOf starts at the given position and returns -1 when the text is not found.
                returnValue.setNum(params[0].getStr().indexOf(params[1].getStr(), params[2].getNum()));
                return returnValue;
            case -804281613:
                returnValue.setNum(Toolkit.getRunTime());
                return returnValue;
            case -788613009:
                try {
                    // Base64 text is decoded and the bytes read as UTF-8. Any exception, such as
                    // malformed input, leaves returnValue cleared.
                    returnValue.setStr(new String(Toolkit.base64decode(params[0].getStr()), "UTF-8"));
                } catch (Exception e) {
                    returnValue.clear();
                }
                return returnValue;
            case -785566502:
                drawable.Button2.setDefaultAnimation(params[0].getStr(), params[1].getNum());
                return null;
            case -766026562:
                returnValue.setDec((float) Math.floor(params[0].getDec()));
                return returnValue;
            case -764115704:
                ((drawable.Button2) params[0].getObj()).setPressed(!params[1].getBol());
                return null;
            case -754597138:
                engine.CommandRecorder.addTargetCommand((String) null);
                return null;
            case -754597137:
                engine.CommandRecorder.addTargetCommand(params[0].getStr());
                return null;
            case -730189122:
                returnValue.set(Ext_Json.parse(params[0].getStr()));
                return returnValue;
            case -719616053:
                drawable.ShadowDrawer.setShaderName(params[0].getStr());
                return null;
            case -693133939:
                this.pageName = params[0].getStr();
                this.pageMode = 1;
                return null;
            case -692565051:
                // atan2 takes y first and x second, and the result is in degrees. For example, (1,
                // 1) gives 45 and (1, −1) gives 135.
                returnValue.setDec((float) Math.toDegrees(Math.atan2(params[0].getDec(), params[1].getDec())));
                return returnValue;
            case -663360961:
                returnValue.set(engine.DataTable.loadItem(params[0].getNum(), params[1].getNum(), params[2].getBol()));
                return returnValue;
            case -663360960:
                returnValue.set(engine.DataTable.loadItem(params[0].getNum(), params[1].getNum(), params[2].getAry(), params[3].getBol()));
                return returnValue;
            case -627392192:
                returnValue.setBol(engine.CommandRecorder.isFrameChanged());
                return returnValue;
            case -603194355:
                // getVectors fills returnValue itself, so it is returned without further work.
                getVectors(0, (ActorBase) params[0].getObj(), -1, -1);
                return returnValue;
            case -603194353:
                getVectors(0, (ActorBase) params[0].getObj(), params[1].getNum(), params[2].getNum());
                return returnValue;
            case -597710097:
                // Attaches tempPath to the composite and copies the path into a new script object;
                // the next case writes into the caller's array instead.
                this.tempPath.attachTo((drawable.Composite) params[0].getObj(), true);
                returnValue.set(this.tempPath.writeTo(new ScriptObj()));
                return returnValue;
            case -597710096:
                this.tempPath.attachTo((drawable.Composite) params[0].getObj(), true);
                this.tempPath.writeTo(params[1].getRef());
                return null;
            case -597710095: {
                // A string argument (type 3) names the source directly; otherwise the composite's
                // label is used.
                String source = params[0].type() == 3
                        ? params[0].getStr()
                        : ((drawable.Composite) params[0].getObj()).label;
                this.tempPath.bindToNamed(source, params[1].getNum(), params[2].getNum(), true);
                returnValue.set(this.tempPath.writeTo(new ScriptObj()));
                return returnValue;
            }
            case -591774235:
                ((ActorBase) params[0].getObj()).setSpeed(params[1].getNum());
                return null;
            case -566007786: {
                // partToUI returns screen coordinates, which are converted back to script units,
                // (screen − offset) / scale, before being written out.
                Vector3 viewResult = Toolkit.partToUI(params[0].getDec(), params[1].getDec());
                viewResult.x = (viewResult.x - GsManager.getOffsetX()) / GsManager.getScale();
                viewResult.y = (viewResult.y - GsManager.getOffsetY()) / GsManager.getScale();
                writeVector(viewResult, params[2].getRef());
                return null;
            }
            case -546811362:
                ((ActorBase) params[0].getObj()).setEnabled(params[1].getBol());
                return null;
            case -463879139:
                returnValue.setBol(getOrCreatePath().contains(params[0].getDec(), params[1].getDec()));
                return returnValue;
            case -455417496:
                returnValue.setStr(params[0].getStr().replace(params[1].getStr(), params[2].getStr()));
                return returnValue;
            case -453520786:
                // getTranslation fills tempVector, and the returned vector is what gets written
                // into the script array.
                writeVector(((Matrix4) params[0].getObj()).getTranslation(tempVector), params[1].getRef());
                return null;
            case -381918848:
                engine.CommandRecorder.drawRect(params[0].getDec(), params[1].getDec(), params[2].getDec(), params[3].getDec(), false);
                return null;
            case -371987545:
                ((Matrix4) params[0].getObj()).getRotation(tempVector);
                // Multiplies each component by 57.29578, about 180/π, treating the rotation as
                // radians.
                toDegrees(tempVector);
                writeVector(tempVector, params[1].getRef());
                return null;
            case -371755118:
                engine.CommandRecorder.popColor();
                return null;
            case -371755117:
                engine.CommandRecorder.setColorScale(params[0].getNum(), -1.0f);
                return null;
            case -371755115:
                // Only the first component is clamped to at least 0; the other two pass through
                // unchanged.
                engine.CommandRecorder.pushColorRgb(Math.max(0, params[0].getNum()), params[1].getNum(), params[2].getNum(), -1.0f);
                return null;
            case -358740872:
                // The Y flip is applied only when no subpass is needed, but the curve state is
                // enabled either way.
                if (!engine.CommandRecorder.needsSubpass()) {
                    engine.CommandRecorder.scaleTransform(1.0f, -1.0f, 1.0f);
                }
                engine.CommandRecorder.applyCurveState(true);
                return null;
            case -352744685:
                // The page count minus one, so a single page gives 0.
                returnValue.setNum(PageStack.count() - 1);
                return returnValue;
            case -327193223:
                returnValue.setNum(host.getLoopCount());
                return returnValue;
            case -318620366:
                this.manager.setScreenshotPath(params[0].getStr());
                return null;
            case -317972871:
                ((drawable.ModuleSprite) params[0].getObj()).setTransition(params[1].getNum(), params[2].getNum(),
                        params[3].getNum(), params[4].getDec());
                return null;
            case -299064051:
                engine.CommandRecorder.drawTriangle(params[0].getDec(), params[1].getDec(), 0.0f,
                        params[2].getDec(), params[3].getDec(), 0.0f);
                return null;
            case -299064049:
                engine.CommandRecorder.drawTriangle(params[0].getDec(), params[1].getDec(), params[2].getDec(),
                        params[3].getDec(), params[4].getDec(), params[5].getDec());
                return null;
            case -277064392:
                engine.CommandRecorder.resetState();
                return null;
            case -264712125:
                AdaIO.loadVersion();
                return null;
            case -247726135:
                returnValue.setNum(engine.DataTable.getRowCount(params[0].getNum()));
                return returnValue;
            case -211015951:
                engine.MusicPlayer.remove(params[0].getNum());
                return null;
            case -210896415:
                manager.exit();
                return null;
            case -186568267:
                ((drawable.TextArea) params[0].getObj()).bindScripts(params[1], params[2].getStr(), null);
                return null;
            case -186568266:
                ((drawable.TextArea) params[0].getObj()).bindScripts(params[1], params[2].getStr(), params[3].getStr());
                return null;
            case -185436287:
                returnValue.setObj(new drawable.Button2(params[0].getStr(), params[1].getNum()));
                return returnValue;
            case -185436286:
                returnValue.setObj(new drawable.Button2(params[0].getNum(), params[1].getNum(), params[2].getNum()));
                return returnValue;
            case -139670538:
                writeVector(Toolkit.UIToPart(params[0].getDec() * GsManager.getScale() + GsManager.getOffsetX(),
                        params[1].getDec() * GsManager.getScale() + GsManager.getOffsetY()), params[2].getRef());
                return null;
            case -136516174:
                returnValue.setObj(new drawable.Image(params[0].getStr(), params[1].getNum()));
                return returnValue;
            case -116586916:
                engine.CommandRecorder.multiplyTransform((Matrix4) params[0].getObj());
                return null;
            case -73412604:
                // The first argument supplies both the text and a number; the short form draws at
                // the origin.
                engine.CommandRecorder.drawText(params[0].getStr(), params[0].getNum(), 0.0f, 0.0f, params[1].getNum());
                return null;
            case -73412602:
                engine.CommandRecorder.drawText(params[0].getStr(), params[0].getNum(), params[1].getDec(), params[2].getDec(), params[3].getNum());
                return null;
            case -73287852:
                returnValue.setObj(new Link(params[0].getStr(), new ScriptObj(params[1]), params[2].getStr(), params[3].getStr()));
                return returnValue;
            case -61787980:
                getVectors(1, (ActorBase) params[0].getObj(), -1, -1);
                return returnValue;
            case -61787978:
                getVectors(1, (ActorBase) params[0].getObj(), params[1].getNum(), params[2].getNum());
                return returnValue;
            case -41466732:
                engine.CommandRecorder.setTextStyle(params[0].getNum(), params[1].getNum(), 0, params[2].getBol(), 2);
                return null;
            case -41466731:
                engine.CommandRecorder.setTextStyle(params[0].getNum(), params[1].getNum(), params[2].getNum(), params[3].getBol(), 3);
                return null;
            case -40305075:
                engine.CommandRecorder.rotateTransform(params[0].getDec(), 0.0f, 0.0f, 1.0f);
                return null;
            case -40305072:
                engine.CommandRecorder.rotateTransform(params[0].getDec(), params[1].getDec(), params[2].getDec(), params[3].getDec());
                return null;
            case 1437106:
                // Plans a path from the given point toward the first touch. writePath copies the
                // result into the referenced array and returns a number that becomes the script
                // result.
                getOrCreatePath().planPath(params[0].getDec(), params[1].getDec(),
                        engine.TouchInput.getFirstX(), engine.TouchInput.getFirstY());
                returnValue.setNum(math.Terrain.writePath(params[2].getRef()));
                return returnValue;
            case 1437109:
                getOrCreatePath().setPickPosition(params[0].getDec(), params[1].getDec(),
                        params[2].getDec(), params[3].getDec(), params[4].getBol());
                returnValue.setNum(math.Terrain.writePath(params[5].getRef()));
                return returnValue;
            case 4208094:
                // Registers the image id with the pass before drawing it. Clip width and height of
                // −1 are what these unclipped forms pass.
                engine.CommandRecorder.addPassCommandAt(params[0].getNum(), 0);
                engine.CommandRecorder.drawImage(params[0].getNum(), 0.0f, 0.0f, 0, 0, 0, -1, -1);
                return null;
            case 4208097:
                engine.CommandRecorder.addPassCommandAt(params[0].getNum(), 0);
                engine.CommandRecorder.drawImage(params[0].getNum(), params[1].getDec(), params[2].getDec(), params[3].getNum(), 0, 0, -1, -1);
                return null;
            case 38055557:
                returnValue.setBol(manager.sendMessage(params[0].getNum(), params[1]));
                return returnValue;
            case 70773923:
                engine.CommandRecorder.flushBatch();
                return null;
            case 81078048: {
                engine.CommandRecorder.markFrame();
                ActorBase actor = (ActorBase) params[0].getObj();
                actor.applyOffset(0.0f, 0.0f, 0.0f);
                returnValue.setBol(actor.isFinished());
                return returnValue;
            }
            case 81078050: {
                engine.CommandRecorder.markFrame();
                ActorBase actor = (ActorBase) params[0].getObj();
                actor.applyOffset(params[1].getDec(), params[2].getDec(), 0.0f);
                returnValue.setBol(actor.isFinished());
                return returnValue;
            }
            case 81078051: {
                engine.CommandRecorder.markFrame();
                ActorBase actor = (ActorBase) params[0].getObj();
                actor.applyOffset(params[1].getDec(), params[2].getDec(), params[3].getDec());
                returnValue.setBol(actor.isFinished());
                return returnValue;
            }
            case 94848889:
                // The trigonometric cases take degrees: an argument of 60 is converted to π/3
                // before Math.cos.
                returnValue.setDec((float) Math.cos(Math.toRadians(params[0].getDec())));
                return returnValue;
            case 97649242:
                returnValue.setNum(this.manager.getFrameInterval());
                return returnValue;
            case 103696816:
                returnValue.setStr(com.zenravio.sdk.utils.MD5Util.MD5(params[0].getStr()));
                return returnValue;
            case 106858507:
                returnValue.setDec((float) Math.pow(params[0].getDec(), params[1].getDec()));
                return returnValue;
            case 109441674:
                returnValue.setDec((float) Math.sin(Math.toRadians(params[0].getDec())));
                return returnValue;
            case 110126867:
                returnValue.setDec((float) Math.tan(Math.toRadians(params[0].getDec())));
                return returnValue;
            case 123695619:
                engine.CommandRecorder.popClip();
                return null;
            case 123695623:
                engine.CommandRecorder.pushClipRect(params[0].getDec(), params[1].getDec(),
                        params[2].getDec(), params[3].getDec());
                return null;
            case 142479327:
                Record.set(params[0].getStr(), params[1]);
                return null;
            case 153060575:
                returnValue.setBol(Record.select(params[0].getStr()));
                return returnValue;
            case 157235680:
                manager.setRequestFlag(params[0].getStr(), false);
                return null;
            case 186000466:
                Toolkit.saveRandom(params[0].getNum());
                return null;
            case 188061737: {
                ObjVector ary = params[0].getAry();
                // Sorts the whole array in place with a stable merge sort. Each comparison calls
                // the script function named by the second argument, which must return a boolean.
                ary.mergeSort(0, ary.size(), sortComparator.setFunctionName(params[1].getStr()));
                return null;
            }
            case 207089077:
                returnValue.setNum(Toolkit.getSysTime());
                return returnValue;
            case 209417399:
                engine.TextRenderer.setFontParams(params[0].getNum(), params[1].getStr(), params[2].getNum(), params[3].getDec());
                return null;
            case 212506436:
                engine.CommandRecorder.setTextStyle(params[0].getNum(), params[1].getNum(), 0, false, 0);
                return null;
            case 212506437:
                engine.CommandRecorder.setTextStyle(params[0].getNum(), params[1].getNum(), params[2].getNum(), false, 1);
                return null;
            case 233290482:
                engine.CommandRecorder.setFontIndex(0);
                return null;
            case 233290483:
                engine.CommandRecorder.setFontIndex(params[0].getNum());
                return null;
            case 260900758: {
                drawable.TextArea textArea = (drawable.TextArea) params[0].getObj();
                returnValue.setNum(textArea.getLineCount());
                return returnValue;
            }
            case 263664210:
                AdaIO.clearDirectory(params[0].getStr());
                return null;
            case 271926859: {
                ActorBase actor = (ActorBase) params[0].getObj();
                // Wrapped frames are in hundredths, so 250 reports frame 2.
                returnValue.setNum((int) (actor.getWrappedFrame() * 0.01f));
                return returnValue;
            }
            case 282739296: {
                HashMap map = params[0].getMap();
                ObjVector values;
                // A true flag gives the caller a new vector it can keep; false reuses keyBuffer,
                // which the keys case also fills.
                if (params[1].getBol()) {
                    values = new ObjVector();
                } else {
                    values = keyBuffer;
                }
                values.clear();
                HashMap.Iterator iterator = map.values();
                while (iterator.hasNext()) {
                    values.append(iterator.next());
                }
                returnValue.setAry(values);
                return returnValue;
            }
            case 346469694:
                returnValue.set((ScriptObj) ((ObjQueue) params[0].getObj()).removeFirst());
                return returnValue;
            case 351795863:
                try {
                    // The text is encoded to UTF-8 bytes before base64; any exception clears
                    // returnValue.
                    returnValue.setStr(new String(Toolkit.base64encode(params[0].getStr().getBytes("UTF-8"), false)));
                } catch (Exception e) {
                    returnValue.clear();
                }
                return returnValue;
            case 357096402:
                returnValue.set(Record.get(params[0].getStr()));
                return returnValue;
            case 359690967:
                returnValue.setNum(this.manager.getContentSize());
                return returnValue;
            case 376774597:
                engine.CommandRecorder.drawSprite(((drawable.Image) params[0].getObj()).loadTexture(),
                        params[1].getDec(), params[2].getDec(), params[3].getDec(), params[4].getDec(),
                        params[5].getNum());
                return null;
            case 378902920:
                engine.CommandRecorder.drawPolygon(params[0].getAry(), false);
                return null;
            case 398655557:
                // Presses are reported only while this page is visible; otherwise the result is 0.
                if (getHost().isVisible()) {
                    returnValue.setNum(engine.TouchInput.getFirstPressed());
                } else {
                    returnValue.setNum(0);
                }
                return returnValue;
            case 426410232:
                manager.getApplication().hideView();
                return null;
            case 435400011: {
                // Script coordinates are mapped to screen pixels and truncated. For example, 100
                // with scale 1.5 and offset 20 gives 170.
                int x = (int) (params[0].getNum() * GsManager.getScale() + GsManager.getOffsetX());
                int y = (int) (params[1].getNum() * GsManager.getScale() + GsManager.getOffsetY());
                getOrCreatePath().pickPoint(x, y);
                returnValue.setNum(math.Terrain.writePath(params[2].getRef()));
                return returnValue;
            }
            case 435400012:
                // Unlike its neighbours, this pick is a static Terrain call and does not use the
                // currentKey terrain.
                math.Terrain.pickAtHeight((int) (params[0].getNum() * GsManager.getScale() + GsManager.getOffsetX()),
                        (int) (params[1].getNum() * GsManager.getScale() + GsManager.getOffsetY()), params[2].getDec());
                returnValue.setNum(math.Terrain.writePath(params[3].getRef()));
                return returnValue;
            case 435400013:
                getOrCreatePath().slideMove(params[0].getDec(), params[1].getDec(),
                        params[2].getDec(), params[3].getDec());
                returnValue.setNum(math.Terrain.writePath(params[4].getRef()));
                return returnValue;
            case 484543176:
                returnValue.setBol(Record.load());
                return returnValue;
            case 500790796:
                // Measures with the font the recorder currently has selected.
                returnValue.setDec(engine.TextRenderer.getFont(engine.CommandRecorder.getFontIndex())
                        .measureWidth(params[0].getStr(), params[0].getNum(), params[1].getNum()));
                return returnValue;
            case 553317626:
                this.pageMode = 3;
                return null;
            case 578089085:
                // The ImageSpace is only constructed here; the instance is not kept or returned.
                new drawable.ImageSpace(params[0].getStr(), params[1].getNum(), params[2].getNum(),
                        params[3].getNum(), params[4].getNum(), 0);
                return null;
            case 578089086:
                new drawable.ImageSpace(params[0].getStr(), params[1].getNum(), params[2].getNum(),
                        params[3].getNum(), params[4].getNum(), params[5].getNum());
                return null;
            case 582929851:
                engine.CommandRecorder.setLightDirection(params[0].getDec(), params[1].getDec(), params[2].getDec());
                return null;
            case 620836352:
                try {
                    // Base64-decodes the input, runs RC4 with the UTF-8 key, and reads the output
                    // as UTF-8; this reverses the encrypt case further down.
                    returnValue.setStr(new String(Toolkit.rc4Encrypt(Toolkit.base64decode(params[0].getStr()),
                            params[1].getStr().getBytes("UTF-8")), "UTF-8"));
                } catch (Exception e) {
                    returnValue.clear();
                }
                return returnValue;
            case 631155827:
                PageStack.open(manager, params[0].getStr(), params[1].getBol(), params[2].getBol());
                return null;
            case 631358838:
                ((ObjQueue) params[0].getObj()).clear();
                return null;
            case 672778114: {
                int x = engine.TouchInput.getFirstX();
                int y = engine.TouchInput.getFirstY();
                // The pass key divided by 100 gives the layer. For example, a key of 705 picks
                // layer 7.
                returnValue.set(math.ShapePicker.pick(engine.CommandRecorder.getPassKey() / 100, x, y));
                return returnValue;
            }
            case 672778115: {
                int x = engine.TouchInput.getX(params[0].getNum());
                int y = engine.TouchInput.getY(params[0].getNum());
                returnValue.set(math.ShapePicker.pick(engine.CommandRecorder.getPassKey() / 100, x, y));
                return returnValue;
            }
            case 672778116:
                returnValue.set(hitTestSprite((RenderNode) params[0].getObj(), params[1].getNum()));
                return returnValue;
            case 677158632:
                Toolkit.loadResource(params[0].getStr());
                return null;
            case 681844558:
                returnValue.setBol(platformRequest(params[0].getStr()));
                return returnValue;
            case 715737934:
                // A press is reported only when the VM is runnable and no button is active, so
                // touches taken by a button report 0.
                if (vm.isRunnable() && drawable.Button2.getActive() == null) {
                    returnValue.setNum(engine.TouchInput.getFirstPressed());
                } else {
                    returnValue.setNum(0);
                }
                return returnValue;
            case 715737935:
                if (vm.isRunnable() && drawable.Button2.getActive() == null) {
                    returnValue.setNum(engine.TouchInput.getPressed(params[0].getNum()));
                } else {
                    returnValue.setNum(0);
                }
                return returnValue;
            case 787344294:
                returnValue.setNum(this.manager.getReceivedSize());
                return returnValue;
            case 815830021:
                returnValue.setBol(AdaIO.fileIsExist(params[0].getStr()));
                return returnValue;
            case 846228218:
                manager.setRequestFlag(params[0].getStr(), true);
                return null;
            case 849995957:
                this.pageName = params[0].getStr();
                this.pageMode = 2;
                return null;
            case 867433675:
                engine.Vibrator.vibrate(params[0].getNum(), params[1].getNum());
                return null;
            case 881070873:
                engine.FrameTimer.setInterval(params[0].getNum());
                return null;
            case 927922184: {
                ActorBase actor = (ActorBase) params[0].getObj();
                returnValue.setNum((int) (actor.getFrameCount() * 0.01f));
                return returnValue;
            }
            case 972112772:
                engine.CommandRecorder.clearMaterial();
                return null;
            case 972112773:
                // Type 4 means a Matrix4 object, which sets the matrices; anything else is read as
                // a string key.
                if (params[0].type() == 4) {
                    engine.CommandRecorder.getMaterial().setMatrices((Matrix4) params[0].getObj());
                } else {
                    engine.CommandRecorder.getMaterial().setKey(params[0].getStr());
                }
                return null;
            case 972112774:
                // A string first argument selects a key and index; a string second argument sets a
                // texture slot; otherwise the second argument is read as an array row.
                if (params[0].type() == 3) {
                    engine.CommandRecorder.getMaterial().setKeyIndex(params[0].getStr(), params[1].getNum());
                } else if (params[1].type() == 3) {
                    engine.CommandRecorder.getMaterial().setTexture(params[0].getNum(), params[1].getStr());
                } else {
                    engine.CommandRecorder.getMaterial().setRowFromArray(params[0].getNum(), params[1]);
                }
                return null;
            case 972112777:
                engine.CommandRecorder.getMaterial().setRow(params[0].getNum(), params[1].getDec(),
                        params[2].getDec(), params[3].getDec(), params[4].getDec());
                return null;
            case 978338455:
                returnValue.setBol(AdaIO.resourceIsExist(params[0].getStr(), true));
                return returnValue;
            case 992586870: {
                // World to screen, then back to script units by removing the offset and dividing
                // by the scale.
                Vector3 uiResult = Toolkit.worldToUI(params[0].getDec(), params[1].getDec(), params[2].getDec());
                uiResult.x = (uiResult.x - GsManager.getOffsetX()) / GsManager.getScale();
                uiResult.y = (uiResult.y - GsManager.getOffsetY()) / GsManager.getScale();
                writeVector(uiResult, params[3].getRef());
                return null;
            }
            case 1002926804:
                this.tempPath.attachTo((drawable.Composite) params[0].getObj(), false);
                returnValue.set(this.tempPath.writeTo(new ScriptObj()));
                return returnValue;
            case 1002926805:
                this.tempPath.attachTo((drawable.Composite) params[0].getObj(), false);
                this.tempPath.writeTo(params[1].getRef());
                return null;
            case 1002926806: {
                String source = params[0].type() == 3
                        ? params[0].getStr()
                        : ((drawable.Composite) params[0].getObj()).label;
                this.tempPath.bindToNamed(source, params[1].getNum(), params[2].getNum(), false);
                returnValue.set(this.tempPath.writeTo(new ScriptObj()));
                return returnValue;
            }
            case 1017640786:
                returnValue.setNum(engine.CommandRecorder.getPassKey());
                return returnValue;
            case 1052606391:
                // markFrame is recorded before the actor applies its offset; these forms return
                // nothing, unlike the similar cases that report isFinished.
                engine.CommandRecorder.markFrame();
                ((ActorBase) params[0].getObj()).applyOffset(0.0f, 0.0f, 0.0f);
                return null;
            case 1052606393:
                engine.CommandRecorder.markFrame();
                ((ActorBase) params[0].getObj()).applyOffset(params[1].getDec(), params[2].getDec(), 0.0f);
                return null;
            case 1052606394:
                engine.CommandRecorder.markFrame();
                ((ActorBase) params[0].getObj()).applyOffset(params[1].getDec(), params[2].getDec(), params[3].getDec());
                return null;
            case 1053982825: {
                drawable.Image image = (drawable.Image) params[0].getObj();
                engine.CommandRecorder.drawMesh(image.loadTexture(), image.index);
                return null;
            }
            case 1053982826:
                engine.CommandRecorder.drawMesh(((drawable.Image) params[0].getObj()).loadTexture(), params[1].getNum());
                return null;
            case 1053982827: {
                drawable.Image image = (drawable.Image) params[0].getObj();
                image.loadTexture().drawAt(image.index, params[1].getDec(), params[2].getDec());
                return null;
            }
            case 1053982828:
                ((drawable.Image) params[0].getObj()).loadTexture().drawAt(params[1].getNum(), params[2].getDec(), params[3].getDec());
                return null;
            case 1070025884:
                returnValue.setNum(engine.TouchInput.firstKey());
                return returnValue;
            case 1070025885:
                returnValue.setBol(engine.TouchInput.isKeyDown(params[0].getNum()));
                return returnValue;
            case 1093319302:
                returnValue.setStr(Ext_Json.toJSONString(params[0], null));
                return returnValue;
            case 1093319303:
                returnValue.setStr(Ext_Json.toJSONString(params[0], params[1].getStr()));
                return returnValue;
            case 1097650307:
                ((ObjQueue) params[0].getObj()).appendLast(new ScriptObj(params[1]));
                returnValue.set(params[1]);
                return returnValue;
            case 1101712892:
                ((ActorBase) params[0].getObj()).clearTransform();
                return null;
            case 1101712894:
                ((ActorBase) params[0].getObj()).setTransform(params[1].getNum(), params[2]);
                return null;
            case 1129963338: {
                ActorBase actor = (ActorBase) params[0].getObj();
                // Casts the actor to Animation, so it fails with ClassCastException for other
                // actor types.
                returnValue.setAry(((drawable.Animation) actor).getFrames());
                return returnValue;
            }
            case 1153326767: {
                drawable.Image image = (drawable.Image) params[0].getObj();
                fillArray(image.loadTexture(), image.index);
                // fillArray writes into arrayResult, and returnValue is set from it.
                returnValue.set(arrayResult);
                return returnValue;
            }
            case 1158881378:
                engine.TextRenderer.createFont(params[0].getNum(), params[1].getNum(), params[2].getNum(),
                        params[3].getNum(), params[4].getDec(), params[5].getDec());
                return null;
            case 1176175183:
                engine.MusicPlayer.playVoice(params[0].getNum(), params[1].getNum());
                return null;
            case 1180984258:
                try {
                    AdaIO.setFileContent(params[0].getStr(), params[1].getStr().getBytes("UTF-8"));
                } catch (Exception e) {
                }
                return null;
            case 1218259636:
                this.manager.openHttp(params[0].getStr());
                return null;
            case 1218276405: {
                drawable.Image image = (drawable.Image) params[0].getObj();
                returnValue.setNum((int) image.loadTexture().getFrameX(image.index));
                return returnValue;
            }
            case 1218276406:
                returnValue.setNum((int) ((drawable.Image) params[0].getObj()).loadTexture().getFrameX(params[1].getNum()));
                return returnValue;
            case 1218290820: {
                drawable.Image image = (drawable.Image) params[0].getObj();
                returnValue.setNum((int) image.loadTexture().getFrameY(image.index));
                return returnValue;
            }
            case 1218290821:
                returnValue.setNum((int) ((drawable.Image) params[0].getObj()).loadTexture().getFrameY(params[1].getNum()));
                return returnValue;
            case 1239390427:
                returnValue.setNum(host.getAlpha());
                return returnValue;
            case 1265734566:
                engine.CommandRecorder.endPass();
                return null;
            case 1270916942: {
                ActorBase actor = (ActorBase) params[0].getObj();
                returnValue.setStr(actor.name);
                return returnValue;
            }
            case 1272979824:
                engine.CommandRecorder.enterBillboard(params[0].getBol(), params[1].getBol());
                return null;
            case 1276060119:
                engine.CommandRecorder.addTextFromStrings(null, params[0].getStr());
                return null;
            case 1276060120:
                engine.CommandRecorder.addTextFromStrings(params[0].getStr(), params[1].getStr());
                return null;
            case 1336651773:
                host.setKeepPrevious(params[0].getBol());
                return null;
            case 1385468352:
                // Math.round on a float gives an int, which is stored back as a decimal, so 2.5
                // gives 3.0.
                returnValue.setDec(Math.round(params[0].getDec()));
                return returnValue;
            case 1388460608:
                returnValue.setNum(setBits(params[0].getNum(), params[1].getNum(), params[2].getNum(), params[3].getNum()));
                return returnValue;
            case 1391678658:
                engine.CommandRecorder.addPassCommandAt(params[0].getNum(), 0);
                return null;
            case 1391678659:
                engine.CommandRecorder.addPassCommandAt(params[0].getNum(), params[1].getNum());
                return null;
            case 1412580017:
                // Same as the name-based fill-layer case above, but the name is resolved through
                // PassNames instead of FrameNames.
                engine.CommandRecorder.beginFillLayer(engine.PassNames.lookup(params[0].getStr()), params[1].getNum(), null);
                return null;
            case 1421467954: {
                HashMap map = params[0].getMap();
                ObjVector keys;
                if (params[1].getBol()) {
                    keys = new ObjVector();
                } else {
                    keys = keyBuffer;
                }
                keys.clear();
                HashMap.Iterator iterator = map.keys();
                while (iterator.hasNext()) {
                    keys.append(iterator.next());
                }
                returnValue.setAry(keys);
                return returnValue;
            }
            case 1424853332:
                engine.CommandRecorder.drawImage(params[0].getStr(), 0.0f, 0.0f, 0, 0, 0, -1, -1);
                return null;
            case 1424853335:
                engine.CommandRecorder.drawImage(params[0].getStr(), params[1].getDec(), params[2].getDec(),
                        params[3].getNum(), 0, 0, -1, -1);
                return null;
            case 1424853338: {
                float scale = GsManager.getScale();
                // Clip values are converted to screen pixels and truncated. For example, 10 with
                // scale 1.5 gives 15.
                int clipX = (int) (params[3].getNum() * scale);
                int clipY = (int) (params[4].getNum() * scale);
                int clipW = (int) (params[5].getNum() * scale);
                int clipH = (int) (params[6].getNum() * scale);
                engine.CommandRecorder.drawImage(params[0].getStr(), params[1].getDec(), params[2].getDec(),
                        0, clipX, clipY, clipW, clipH);
                return null;
            }
            case 1428011569:
                engine.CommandRecorder.setBlurName(params[0].getStr());
                return null;
            case 1436411180:
                // Doubles every dollar sign, so "a$b" becomes "a$$b".
                returnValue.setStr(params[0].getStr().replaceAll("\\$", "\\$\\$"));
                return returnValue;
            case 1442756237:
                Record.remove();
                return null;
            case 1475611892:
                ((drawable.TextArea) params[0].getObj()).draw(params[1].getNum(), params[2].getNum(),
                        params[3].getDec(), params[4].getDec());
                return null;
            case 1475640296:
                returnValue.setStr(PageStack.getPageName(params[0].getNum()));
                return returnValue;
            case 1532187899:
                returnValue.setObj(new drawable.ModuleSprite(params[0].getStr(), -1, false));
                return returnValue;
            case 1532187900:
                returnValue.setObj(new drawable.ModuleSprite(params[0].getStr(), params[1].getNum(), false));
                return returnValue;
            case 1532187901:
                returnValue.setObj(new drawable.ModuleSprite(params[0].getStr(), params[1].getNum(), params[2].getBol()));
                return returnValue;
            case 1534176955:
                Toolkit.loadRandom(params[0].getNum());
                return null;
            case 1539951093:
                // Free space in megabytes
                returnValue.setNum((int) (AdaIO.getFreeSpace() / 1048576L));
                return returnValue;
            case 1550934983:
                engine.CommandRecorder.setDrawMode(params[0].getNum());
                return null;
            case 1562633074:
                engine.MusicPlayer.setMusicVolume(params[0].getNum());
                return null;
            case 1601973143:
                engine.MusicPlayer.stopMusic();
                this.sessionId = 0;
                return null;
            case 1613773016:
                try {
                    // Encrypts the UTF-8 text with RC4 using the UTF-8 key and base64-encodes the
                    // bytes; any exception clears returnValue.
                    returnValue.setStr(Toolkit.base64encode(Toolkit.rc4Encrypt(params[0].getStr().getBytes("UTF-8"),
                            params[1].getStr().getBytes("UTF-8")), false));
                } catch (Exception e) {
                    returnValue.clear();
                }
                return returnValue;
            case 1626490461:
                if (getHost().isVisible()) {
                    // Injects a touch at script coordinates converted to screen pixels, then polls
                    // so the input is processed; nothing happens while the page is hidden.
                    engine.TouchInput.enqueue(0,
                            Math.round(params[0].getNum() * GsManager.getScale() + GsManager.getOffsetX()),
                            Math.round(params[1].getNum() * GsManager.getScale() + GsManager.getOffsetY()),
                            params[2].getNum());
                    engine.TouchInput.poll();
                }
                return null;
            case 1647024290: {
                ActorBase actor = (ActorBase) params[0].getObj();
                actor.setFrameIndex(params[1].getNum());
                // Sets the frame index first, so the reported frame already reflects the new
                // index.
                returnValue.setNum((int) (actor.getWrappedFrame() * 0.01f));
                return returnValue;
            }
            case 1655149287:
                // Chooses between two transform names depending on whether the recorder is in the
                // root pass; getTransform throws if the hash matches none of its cases.
                returnValue.setObj(getTransform(engine.CommandRecorder.isRootPass() ? "Transform2" : "Transform3"));
                return returnValue;
            case 1655149288:
                returnValue.setObj(getTransform(params[0].getStr()));
                return returnValue;
            case 1655671480: {
                ActorBase actor = (ActorBase) params[0].getObj();
                ((drawable.ModuleSprite) actor).startTransition(params[1].getNum(), params[2].getNum());
                returnValue.setNum((int) (actor.getWrappedFrame() * 0.01f));
                return returnValue;
            }
            case 1663939676:
                engine.CommandRecorder.setDrawLayer(0);
                return null;
            case 1663939677:
                engine.CommandRecorder.setDrawLayer(params[0].getNum());
                return null;
            case 1674175823: {
                ActorBase actor = (ActorBase) params[0].getObj();
                returnValue.setAry(actor.children);
                return returnValue;
            }
            case 1675413508: {
                drawable.Image image = (drawable.Image) params[0].getObj();
                returnValue.setBol(image.loadTexture().isOutlineOnly());
                return returnValue;
            }
            case 1676194886:
                engine.CommandRecorder.setRenderFlags(params[0].getNum());
                return null;
            case 1681701536:
                engine.MusicPlayer.setEffectVolume(params[0].getNum());
                return null;
            case 1704062009:
                this.manager.closeConnection();
                return null;
            case 1714749573:
                engine.MusicPlayer.stopEffects();
                return null;
            case 1761278761:
                engine.CommandRecorder.drawCircle(params[0].getDec(), params[1].getDec(),
                        params[2].getNum(), params[3].getNum(), params[4].getNum(), true);
                return null;
            case 1774395399:
                returnValue.setAry(dateParts(params[0].getNum()));
                return returnValue;
            case 1828991431:
                returnValue.setObj(new drawable.Image(params[0].getStr(), params[1].getBol(), params[2].getDec(), params[3].getNum()));
                return returnValue;
            case 1836977352:
                engine.CommandRecorder.spotLightPass(params[0].getStr(), params[1]);
                return null;
            case 1852888134:
                returnValue.set(math.ShapePicker.getResults());
                return returnValue;
            case 1878694584:
                if (host.isVisible()) {
                    // Effects play only while the host page is visible.
                    engine.MusicPlayer.playOnce(params[0].getNum());
                }
                return null;
            case 1882134131:
                AdaIO.usePatch(params[0].getBol());
                // Scripts are reloaded only when patching is turned on, not when it is turned off.
                if (params[0].getBol()) {
                    GsVM.reloadScripts();
                }
                return null;
            case 1910893181:
                engine.CommandRecorder.scaleTransform(params[0].getDec(), params[1].getDec(), 1.0f);
                return null;
            case 1910893182:
                engine.CommandRecorder.scaleTransform(params[0].getDec(), params[1].getDec(), params[2].getDec());
                return null;
            case 1928320780:
                // The first form returns the pass light in a new script object; the second writes
                // it into the caller's array.
                returnValue.set(engine.CommandRecorder.getPassLight().writeTo(new ScriptObj()));
                return returnValue;
            case 1928320781:
                engine.CommandRecorder.getPassLight().writeTo(params[0].getRef());
                return null;
            case 1928393311: {
                int num = params[0].getNum();
                // The value packs pass and sub-index as pass × 100 + sub, so 705 selects (7, 5).
                engine.CommandRecorder.selectPass(num / 100, num % 100);
                return null;
            }
            case 1931033070:
                if (getHost().isVisible()) {
                    engine.TouchInput.clearAll();
                }
                return null;
            case 1931033071:
                if (getHost().isVisible()) {
                    engine.TouchInput.reset(params[0].getNum());
                }
                return null;
            case 1937226257:
                this.manager.requestFrames(params[0].getNum());
                return null;
            case 1941500487:
                // Both "/n" and "/N" become real newlines, reversing the encoding done by the
                // view-data case.
                manager.getApplication().showInputView(params[0].getStr().replaceAll("/N|/n", "\n"),
                        params[1].getStr(), params[2].getNum(), params[3].getNum());
                return null;
            case 1948522691:
                returnValue.setNum(engine.MusicPlayer.getCurrentId());
                return returnValue;
            case 1949573067:
                returnValue.setNum(extractBits(params[0].getNum(), params[1].getNum(), params[2].getNum()));
                return returnValue;
            case 1953239602:
                engine.CommandRecorder.needsFlush = true;
                return null;
            case 1969938922:
                engine.CommandRecorder.drawCircle(params[0].getDec(), params[1].getDec(),
                        params[2].getNum(), params[3].getNum(), params[4].getNum(), false);
                return null;
            case 1986406942: {
                float[] color = engine.CommandRecorder.getCurrentColor();
                // Copies the four components of the current colour into the shared matrixValues,
                // which is returned.
                for (int i = 0; i < 4; i++) {
                    matrixValues.getAVal(i).setDec(color[i]);
                }
                returnValue.set(matrixValues);
                return returnValue;
            }
            case 1990482382:
                engine.CommandRecorder.pushStencilLevel();
                return null;
            case 2006572433:
                this.manager.restart();
                return null;
            case 2013521639:
                host.setAlpha(100);
                return null;
            case 2013521640:
                host.setAlpha(params[0].getNum());
                return null;
            case 2036994156:
                engine.CommandRecorder.exitBillboard();
                return null;
            case 2049129723:
                ((ActorBase) params[0].getObj()).setOwner(null, params[1].getStr());
                return null;
            case 2049129724:
                ((ActorBase) params[0].getObj()).setOwner(new ScriptObj(params[1]), params[2].getStr());
                return null;
            case 2049996991:
                ((drawable.Animation) params[0].getObj()).setFrames(params[1].type() == 0 ? null : params[1].getAry());
                return null;
            case 2065786573:
                engine.CommandRecorder.popColor();
                return null;
            case 2065786574:
                engine.CommandRecorder.setColorScale(-1, Math.max(0.0f, params[0].getDec()));
                return null;
            case 2068266794: {
                drawable.TextArea textArea = (drawable.TextArea) params[0].getObj();
                returnValue.setNum(textArea.getTotalHeight());
                return returnValue;
            }
            case 2068281209: {
                drawable.TextArea textArea = (drawable.TextArea) params[0].getObj();
                returnValue.setNum(textArea.getTotalLength());
                return returnValue;
            }
            case 2082924630:
                engine.CommandRecorder.setMirrored(true);
                return null;
            case 2136331246:
                host.setLoopCount(params[0].getNum());
                return null;
            case 2138860629: {
                // Starts a pass by name and returns the layer of the node that beginPass produces.
                RenderNode node = engine.CommandRecorder.beginPass(params[0].getStr(), null);
                returnValue.setNum(node.layer);
                return returnValue;
            }
            case 2138860630: {
                RenderNode node = engine.CommandRecorder.beginPass(params[0].getStr(), params[1]);
                returnValue.setNum(node.layer);
                return returnValue;
            }
            default: {
                // Unknown names go first to the manager's extension, then to the application. Only
                // if both decline does the call fail with EngineException.
                AdaApplication app = this.manager.getApplication();
                if (this.manager.getExtend().invokeFunction(vm, mnemonic, params, returnValue)) {
                    return returnValue;
                }
                if (!app.invokeFunction(mnemonic, params, returnValue)) {
                    throw new engine.EngineException("Invalid function :" + mnemonic);
                }
                return returnValue;
            }
        }
    }

    public PageStack getHost() {
        return this.host;
    }

    /**
     * Splits a Unix time in seconds into [year, month 1–12, day, hour 0–23, minute, second] in the
     * default time zone. The seconds are widened to long before multiplying, so times past 2038 do
     * not overflow. For example, 86400 in UTC gives [1970, 1, 2, 0, 0, 0].
     */
    public final ObjVector dateParts(int epochSeconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(epochSeconds * 1000L));
        ObjVector result = new ObjVector();
        result.append(new ScriptObj(cal.get(1)));
        // Calendar.MONTH counts from 0, hence the +1. Fields 1, 5, 11, 12 and 13 are YEAR,
        // DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND.
        result.append(new ScriptObj(cal.get(2) + 1));
        result.append(new ScriptObj(cal.get(5)));
        result.append(new ScriptObj(cal.get(11)));
        result.append(new ScriptObj(cal.get(12)));
        result.append(new ScriptObj(cal.get(13)));
        return result;
    }

    /**
     * Converts radians to degrees in place: 57.29578 is about 180/π, so π/2 becomes about 90.
     */
    public final void toDegrees(Vector3 vector) {
        vector.x *= 57.29578f;
        vector.y *= 57.29578f;
        vector.z *= 57.29578f;
    }

    /**
     * Copies x, y and z into the first three entries of the script array; the array must already
     * have at least three elements.
     */
    public final void writeVector(Vector3 vector, ScriptObj scriptObj) {
        scriptObj.getAVal(0).setDec(vector.x);
        scriptObj.getAVal(1).setDec(vector.y);
        scriptObj.getAVal(2).setDec(vector.z);
    }

    /**
     * Prefixes each regular-expression metacharacter (including comma and hyphen) with a
     * backslash, so "a.b" becomes "a\.b" and split treats the delimiter literally.
     */
    public final String escapeRegex(String text) {
        return text.replaceAll("([\\\\|\\(\\)\\{\\}\\,\\.\\+\\-\\$\\[\\]\\*\\?\\^])", "\\\\$1");
    }

    /**
     * Compares two script values by calling a script function that returns a boolean.
     */
    public class ScriptComparator implements core.Comparable {
        /**
         * Name of the script function called for each comparison; the sort case sets it.
         */
        public String functionName;

        public ScriptComparator() {
        }

        /**
         * Returns this so the sort case can set the name and pass the comparator in one
         * expression.
         */
        public ScriptComparator setFunctionName(String n) {
            this.functionName = n;
            return this;
        }

        @Override
        public boolean compare(Object o1, Object o2) {
            ScriptCommands scriptCommands = ScriptCommands.this;
            ScriptObj[] objArr = scriptCommands.argsBuffer;
            objArr[0] = (ScriptObj) o1;
            objArr[1] = (ScriptObj) o2;
            return scriptCommands.vm.invoke(this.functionName, objArr).getBol();
        }
    }
}
