/*
 * A touch button drawn from an Animation whose tracks show its states. draw captures the view
 * matrix, the clip rectangle and a readiness flag that hitTest and update depend on, so draw must
 * run before update can react. update, called each tick, hit-tests the first touch point and
 * drives the state field. A single static active button tracks the press in progress. pollTouch
 * releases that button when the first touch reads 0, and resets input after a release has been
 * reported.
 */
package drawable;

import core.Matrix4;
import core.NumVector;
import core.Vector3;

import engine.CommandRecorder;
import engine.EngineException;
import engine.GsManager;
import engine.ScriptVars;
import engine.SpriteImage;
import engine.TouchInput;

import math.Ray;
import math.ShapePicker;

import java.util.Arrays;

public final class Button2 {
  /**
   * Scratch corner points that all buttons share while hitTest builds the bounding quad.
   */
  public static Vector3 topLeft = new Vector3();
  public static Vector3 bottomLeft = new Vector3();
  public static Vector3 bottomRight = new Vector3();
  public static Vector3 topRight = new Vector3();
  public static String defaultAnimName;
  public static int defaultAnimFrame;
  public static boolean touchEnabled;
  /**
   * The button whose press is in progress; update sets it on a fresh press inside the bounds.
   */
  public static Button2 active;
  /**
   * Set when a release is reported so that the next pollTouch resets touch input.
   */
  public static boolean releasePending;
  public static Ray hitTester = new Ray();
  public static Vector3 tempPoint = new Vector3();
  public static Matrix4 tempMatrix = new Matrix4();

  /**
   * Maps a state slot from 0 to 4 onto an animation track index.
   */
  public int[] frameSequence;
  /**
   * View matrix captured at the last draw and used by hitTest.
   */
  public Matrix4 transform = new Matrix4();
  public boolean rotated;
  public boolean shiftY;
  public Animation animation;
  public int currentFrame;
  public boolean ready;
  public boolean pressed;
  /**
   * Area as x, y, width and height in local units.
   */
  public int[] bounds = new int[4];
  /**
   * Clip rectangle (x, y, width, height) copied at draw time when rotated is set.
   */
  public float[] savedValues = new float[4];
  /**
   * 0 idle, 1 just pressed, 2 held inside, 3 released (reported once), 4 forced pressed.
   */
  public int state = 0;
  /**
   * Lets the first setFrame(0) after construction skip the jump to the track's last frame.
   */
  public boolean skipFrameReset = true;

  public static void pollTouch() {
    touchEnabled = ScriptVars.getScriptBool("Touch");
    if (releasePending) {
      TouchInput.reset(-1);
      releasePending = false;
    }
    if (TouchInput.getFirstPressed() == 0 && active != null) {
      // Returning the active button to 0 reports a release if it was in state 1 or 2.
      active.setState(0);
      active = null;
      TouchInput.reset(-1);
    }
  }

  public static void clearActive() {
    if (active != null) {
      active.setFrame(0);
      active.state = 0;
      if (active == active)
        active = null;
    }
    active = null;
  }

  public final void setFrame(int slot) {
    // Does nothing when the slot maps to the track already shown, so repeated calls do not restart
    // the animation.
    if (currentFrame == frameSequence[slot])
      return;
    currentFrame = frameSequence[slot];
    Animation anim = animation;
    if (anim == null)
      return;
    anim.setFrameIndex(currentFrame);
    // Places the slot-0 track on its final frame.
    if (slot == 0 && !skipFrameReset)
      animation.currentFrame = animation.frameCount - 1;
    skipFrameReset = false;
  }

  public void draw(float offsetX, float offsetY, boolean flipY) {
    // A release state left from the previous tick is cleared here as well as in consumeState.
    if (state == 3)
      state = 0;

    boolean translated = offsetX != 0f || offsetY != 0f;
    if (translated) {
      CommandRecorder.pushMatrix();
      CommandRecorder.translateTransform(offsetX, offsetY, 0f);
    }

    transform.fromMatrix(CommandRecorder.currentPass.cachedViewMatrix);
    rotated = CommandRecorder.currentPass.sortByMask;
    shiftY = flipY;
    ready = true;

    if (rotated) {
      int i = 0;
      float[] values = savedValues;
      do {
        // Reads the four clip values that start at index clipCount.
        values[i] = CommandRecorder.clipRects[CommandRecorder.clipCount + i];
        i++;
      } while (i < 4);
    }

    if (animation != null)
      animation.draw(animation.frameIndex, animation.currentFrame, 0f, 0f);

    if (touchEnabled) {
      Vector3 scale = CommandRecorder.getWorldMatrix().getScale();
      // The overlay colour depends on how many 24-unit steps beyond 48 the scaled size has, capped
      // at 3; for example, a width of 120 at scale 1 gives 3 and a height of 80 gives 1, so the
      // minimum of 1 selects green.
      int widthSegments = Math.min(3, Math.max((int) (bounds[2] * scale.x - 48f) / 24, 0));
      int heightSegments = Math.min(3, Math.max((int) (bounds[3] * scale.y - 48f) / 24, 0));
      int quadrants = Math.min(widthSegments, heightSegments);
      switch (quadrants) {
      case 0:
        CommandRecorder.pushColorRgb(255, 0, 0, 0.5f);
        break;
      case 1:
        CommandRecorder.pushColorRgb(0, 255, 0, 0.5f);
        break;
      case 2:
        CommandRecorder.pushColorRgb(0, 0, 255, 0.5f);
        break;
      default:
        CommandRecorder.pushColorRgb(255, 255, 255, 0.5f);
      }
      CommandRecorder.drawRect(bounds[0], bounds[1], bounds[2], bounds[3], true);
      CommandRecorder.popColor();
    }

    if (translated)
      CommandRecorder.popMatrix();
  }

  // Tests the first touch point against the button bounds, optionally widened by 24 units on each side.
  public final boolean hitTest(boolean simulateDrag) {
    float touchX = TouchInput.getFirstX();
    float touchY = TouchInput.getFirstY();

    if (!rotated) {
      // Casts a ray through the touch point and tests the quad as two triangles; y is negated
      // because the bounds grow downward.
      hitTester.setupFromScreen(CommandRecorder.currentPass.projectionMatrix, transform, GsManager.viewport, touchX, touchY);
      int xpad = simulateDrag ? 24 : 0;
      int ypad = simulateDrag ? 24 : 0;
      topLeft.set(bounds[0] - xpad, -bounds[1] + ypad, 0.0f);
      bottomLeft.set(bounds[0] - xpad, -(bounds[1] + bounds[3]) - ypad, 0.0f);
      bottomRight.set(bounds[0] + bounds[2] + xpad, -(bounds[1] + bounds[3]) - ypad, 0.0f);
      topRight.set(bounds[0] + bounds[2] + xpad, -bounds[1] + ypad, 0.0f);
      // Shifts the quad up so its bottom edge sits at y 0.
      if (shiftY) {
        float dy = bottomLeft.y;
        topLeft.y -= dy;
        bottomLeft.y -= dy;
        bottomRight.y -= dy;
        topRight.y -= dy;
      }
      return hitTester.intersectTriangle(topLeft, bottomLeft, bottomRight, null)
          || hitTester.intersectTriangle(topLeft, bottomRight, topRight, null);
    }

    // Applies the clip rejection only for a non-drag test and only when the clip rectangle has a
    // positive size.
    if (!simulateDrag && savedValues[2] > 0f && savedValues[3] > 0f) {
      if (touchX < savedValues[0] || touchX > savedValues[0] + savedValues[2])
        return false;
      if (touchY < savedValues[1] || touchY > savedValues[1] + savedValues[3])
        return false;
    }

    float localX;
    float localY;
    // With no rotation or shear terms, undoes translation and scale directly; for example, m00 2,
    // m03 10 and touchX 30 give localX 10. Otherwise the full matrix is inverted.
    if (transform.m01 == 0f && transform.m10 == 0f && transform.m12 == 0f && transform.m21 == 0f) {
      localX = touchX / transform.m00 - transform.m03 / transform.m00;
      localY = touchY / transform.m11 - transform.m13 / transform.m11;
    } else {
      tempMatrix.fromMatrix(transform);
      tempMatrix.invert();
      tempMatrix.transform(tempPoint.set(touchX, touchY, 0f));
      localX = tempPoint.x;
      localY = tempPoint.y;
    }

    int xpad = simulateDrag ? 24 : 0;
    int ypad = simulateDrag ? 24 : 0;
    // Strict comparisons make points exactly on an edge count as outside.
    return localX > bounds[0] - xpad && localX < bounds[0] + bounds[2] + xpad && localY > bounds[1] - ypad && localY < bounds[1] + bounds[3] + ypad;
  }

  public final void setState(int newState) {
    // Going to 0 from state 1 or 2 becomes release state 3, shown with slot 3 and flagged for
    // input reset; any other change uses newState as both the slot and the state.
    if (newState != 0 || state != 1 && state != 2) {
      setFrame(newState);
      state = newState;
    } else {
      setFrame(3);
      state = 3;
      releasePending = true;
    }
  }

  public void setAnimation(Animation anim) {
    this.animation = anim;
    anim.setFrameIndex(0);
    anim.currentFrame = 0;
  }

  public static Button2 getActive() {
    return active;
  }

  public void setPressed(boolean value) {
    if (pressed == value)
      return;
    pressed = value;
    // true shows slot 4; false goes through setState(0), which reports a release only from states
    // 1 or 2.
    setState(value ? 4 : 0);
    if (Button2.active == this)
      Button2.active = null;
  }

  public Animation getAnimation() {
    return animation;
  }

  public Button2(String label, int mode) {
    Animation anim = new Animation(label, -1);
    this.animation = anim;
    anim.setFrameIndex(0);

    // Reads area data at track 0, step 0, where values 1 to 4 become the bounds; fewer than 5
    // values throws.
    NumVector data = animation.getFrames(0, 0);
    if (data.size() < 5)
      throw new EngineException("Area is undefined " + label);

    int i = 1;
    do {
      bounds[i - 1] = data.get(i);
      i++;
    } while (i < 5);

    buildFrameSequence(mode);
  }

  public Button2(int width, int height, int effect) {
    // The origin is offset by the sprite alignment for effect.
    bounds[0] = (int) SpriteImage.alignOffsetX(effect, width);
    bounds[1] = (int) SpriteImage.alignOffsetY(effect, height);
    bounds[2] = width;
    bounds[3] = height;
    if (defaultAnimName != null) {
      Animation anim = new Animation(defaultAnimName, -1);
      this.animation = anim;
      anim.setFrameIndex(0);
      buildFrameSequence(defaultAnimFrame);
    } else {
      buildFrameSequence(4);
    }
  }

  public final void buildFrameSequence(int layout) {
    // Layout n uses n distinct tracks; any other value leaves frameSequence unchanged.
    switch (layout) {
    case 1:
      frameSequence = new int[] { 0, 0, 0, 0, 0 };
      break;
    case 2:
      frameSequence = new int[] { 0, 1, 0, 0, 0 };
      break;
    case 3:
      frameSequence = new int[] { 0, 1, 0, 2, 0 };
      break;
    case 4:
      frameSequence = new int[] { 0, 1, 0, 2, 3 };
    }
  }

  public final int consumeState() {
    int result = state;
    // A release is returned once and then turned back into idle.
    if (result == 3)
      state = 0;
    return result;
  }

  public static void setDefaultAnimation(String label, int type) {
    defaultAnimName = label;
    defaultAnimFrame = type;
  }

  public int update(boolean removeFirst) {
    Animation anim = animation;
    // When there is no animation, it has finished, or its frameCount is 1, an idle button snaps
    // back to slot 0.
    if (anim == null || anim.isFinished() || animation.frameCount == 1) {
      if (state == 0)
        setFrame(0);
    }
    // Before the first draw there is no captured matrix, so no hit test runs.
    if (!ready)
      return 0;

    // Only the active button, with removeFirst true and not releasing, goes on to drag tracking;
    // all other cases just report their state.
    if (pressed || active != null || !removeFirst) {
      if (active != this)
        return consumeState();
      if (!removeFirst || state == 3)
        return consumeState();
      // While the first touch reads 2, a press stays in state 2 inside the widened bounds; leaving
      // them returns to 0 without reporting a release, and re-entering sets state 1 again.
      if (TouchInput.getFirstPressed() == 2) {
        int current = state;
        if (current == 1 || current == 2) {
          if (hitTest(true)) {
            state = 2;
          } else {
            state = 0;
            setState(0);
          }
        } else if (hitTest(true)) {
          state = 1;
          setState(1);
        }
      }
      return consumeState();
    }

    // A fresh press (first touch 1) inside the unwidened bounds makes this button active and
    // clears the ShapePicker entries.
    if (TouchInput.getFirstPressed() == 1 && hitTest(false)) {
      setState(1);
      active = this;
      ShapePicker.clearEntries();
    }
    return consumeState();
  }

  @Override
  public String toString() {
    return "Button " + Arrays.toString(bounds);
  }
}
