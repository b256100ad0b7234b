/*
 * Plays the tracks of an engine Animation resource loaded by label. setFrameIndex picks a track
 * and derives frameCount in hundredths of a frame. isFinished advances currentFrame on each call
 * and flags when a non-looping track reaches its end. draw re-collects resources after each track
 * change, fires any track event, and renders under a pushed transform. getFrames and getFrameList
 * read per-step key data from the current resource.
 */
package drawable;

import common.ActorBase;
import common.ScriptObj;
import common.StateHash;

import core.NumVector;
import core.ObjVector;

import engine.CommandRecorder;

public final class Animation extends ActorBase {
  /**
   * Set by setFrameIndex so that the next draw collects the new track's resources into the current
   * batch cache, then cleared.
   */
  public boolean dirty;
  public ObjVector frames;

  public void draw(int effect, int frameIndex, float offsetX, float offsetY) {
    engine.Animation holder = engine.Animation.load(label);
    if (dirty) {
      holder.collectResources(CommandRecorder.currentBatch.cache, effect, children);
      dirty = false;
    }

    // A negative result means there is no event; otherwise the event is dispatched with the
    // track's lookup table, unless that table is empty.
    int event = advanceStep(frameIndex);
    if (event >= 0) {
      short[] eventData = holder.tracks[effect].lookup;
      if (eventData.length >= 1)
        triggerEvent(eventData, event);
    }

    StateHash hash = StateHash.obtain();
    hash.reset();
    hash.push(instanceId);

    int layerValue = layer;
    int speedValue = speed;
    ObjVector childList = children;
    ObjVector frameList = frames;
    ScriptObj ownerRef = owner;
    String labelRef = name;

    // One matrix push covers both the translation and the Y mirror that is applied when
    // needsSubpass returns false; the same test decides the pop after rendering.
    boolean translated = offsetX != 0f || offsetY != 0f;
    boolean pendingMirror = CommandRecorder.needsSubpass();
    if (translated || !pendingMirror) {
      CommandRecorder.pushMatrix();
      if (translated)
        CommandRecorder.translateTransform(offsetX, offsetY, 0f);
      if (!pendingMirror)
        CommandRecorder.scaleTransform(1f, -1f, 1f);
    }

    // Curve state is switched on only for the duration of the render call.
    CommandRecorder.applyCurveState(true);
    holder.render(effect, frameIndex, hash, layerValue, speedValue, childList, frameList, ownerRef, labelRef);
    CommandRecorder.applyCurveState(false);

    if (translated || !pendingMirror)
      CommandRecorder.popMatrix();
  }

  @Override
  public void applyOffset(float dx, float dy, float dz) {
    CommandRecorder.pushMatrix();
    CommandRecorder.translateTransform(dx, dy, dz);
    // Redraws the current track and frame under the offset; the surrounding push and pop keep the
    // offset from affecting later draws.
    draw(frameIndex, currentFrame, 0f, 0f);
    CommandRecorder.popMatrix();
  }

  public Animation(String label, int initialIndex) {
    this.label = label;
    // A negative index is stored without loading a track, so frameCount is not derived until
    // setFrameIndex is called.
    if (initialIndex < 0)
      this.frameIndex = initialIndex;
    else
      setFrameIndex(initialIndex);
  }

  @Override
  public NumVector getFrameList(int effect, int step) {
    engine.Animation holder = engine.Animation.load(label);
    engine.Animation.Track frame = holder.tracks[effect];
    if (frame.stepKeys.length < 1)
      return defaultVector;
    // Looping tracks wrap step modulo the track's frame count; non-looping tracks use step
    // unchanged.
    int idx = frame.looping ? step % frame.frameCount : step;
    return loadFrame(frame.stepKeys, idx);
  }

  @Override
  public NumVector getFrames(int effect, int step) {
    engine.Animation holder = engine.Animation.load(label);
    engine.Animation.Track frame = holder.tracks[effect];
    if (frame.timeKeys.length < 1)
      return defaultVector;
    // Step is scaled down by 100 before wrapping, so step 250 reads key 2, with keys spaced 5
    // values apart in timeKeys.
    int idx = (int) (step * 0.01f) % frame.frameCount;
    return loadFrameStride(frame.timeKeys, idx, 5);
  }

  @Override
  public void setFrameIndex(int step) {
    frameIndex = step;
    dirty = true;
    engine.Animation holder = engine.Animation.load(label);
    engine.Animation.Track frame = holder.tracks[step];
    // Stored in hundredths: a 4-frame track gives 400, and a looping one drops the last 100 to
    // give 300.
    int count = frame.frameCount * 100;
    frameCount = count;
    looping = frame.looping;
    if (looping && count > 100)
      frameCount = count - 100;
    currentFrame = 0;
  }

  @Override
  public boolean isFinished() {
    // Accumulates getCurrentStep into currentFrame and mirrors it into layer; only non-looping
    // tracks ever report finished.
    finished = false;
    int updated = currentFrame + getCurrentStep();
    currentFrame = updated;
    layer = updated;
    if (updated >= frameCount && !looping)
      finished = true;
    return finished;
  }

  public ObjVector getFrames() {
    return frames;
  }

  public void setFrames(ObjVector values) {
    this.frames = values;
  }

  @Override
  public String toString() {
    return "Animation " + label + " : " + frameIndex;
  }
}
