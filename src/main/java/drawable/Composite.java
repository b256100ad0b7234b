/*
 * Plays one element of the engine composite named by label as an actor. setFrameIndex picks the
 * element and derives frameCount from its loop length. isFinished advances currentFrame by the
 * global step on every call and copies it into layer. applyOffset rebuilds child resources when
 * dirty, registers the composite with ShapePicker and renders it under an optional translation,
 * while getFrameList and getFrames sample the element's per-time tables.
 */
package drawable;

import common.ActorBase;
import common.ScriptObj;
import common.StateHash;

import core.NumVector;
import core.ObjVector;

import engine.CommandRecorder;
import math.ShapePicker;

public final class Composite extends ActorBase {

	// Rebuild state
	public boolean rebuildEnabled;
	public boolean dirty;

	/**
	 * A negative frameIndex is stored as is and skips setFrameIndex, so no element is loaded and
	 * dirty stays false.
	 */
	public Composite(String name, int frameIndex, boolean rebuildEnabled) {
		this.label = name;
		this.rebuildEnabled = rebuildEnabled;
		if (frameIndex < 0) {
			this.frameIndex = frameIndex;
		} else {
			this.setFrameIndex(frameIndex);
		}
	}

	@Override
	public void setFrameIndex(int i) {
		this.frameIndex = i;
		this.dirty = true;
		engine.Composite.Element[] elements = engine.Composite.load(this.label).elements;
		this.frameCount = (elements[i].loopLength) * 100;
		if ((this.looping = elements[i].loopable) && this.frameCount > 100) {
			this.frameCount -= 100;
		}
		this.currentFrame = 0;
	}

	@Override
	public boolean isFinished() {
		this.finished = false;
		this.currentFrame += ActorBase.getCurrentStep();
		this.layer = this.currentFrame;
		if (this.layer >= this.frameCount && !this.looping) {
			this.finished = true;
		}
		return this.finished;
	}

	@Override
	public void applyOffset(float x, float y, float angle) {
		// pendingReset is cleared while an invisible composite renders and set back to true at the
		// end.
		if (!(this.visible))
			CommandRecorder.pendingReset = false;
		int frameIdx = this.frameIndex;
		int curF = this.currentFrame;
		engine.Composite comp = engine.Composite.load(this.label);
		if (this.rebuildEnabled && this.dirty) {
			ObjVector displayList = this.children;
			comp.collectResources(CommandRecorder.currentBatch.cache, frameIdx, displayList);
			this.dirty = false;
		}
		int frameNum = this.advanceStep(curF);
		if (frameNum >= 0) {
			short[] arr = comp.elements[frameIdx].lodIndices;
			if (arr.length >= 1) {
				triggerEvent(arr, frameNum);
			}
		}

		if (this.transform != null) {
			ShapePicker.activeShape = this.transform;
			ShapePicker.activeScript = this.userData;
			ShapePicker.activeOwner = comp;
		}

		StateHash matrix = StateHash.obtain();
		matrix.reset();
		matrix.push(this.instanceId);

		int spriteLayer = this.layer;
		int speed = this.speed;
		ObjVector list = this.children;
		ScriptObj script = this.owner;
		String label = this.name;
		// The matrix is pushed only for a nonzero offset or a billboard element, and popped after
		// render under the same flag.
		boolean bl = x != 0 || y != 0 || angle != 0
				|| comp.elements[frameIdx].billboardMode > 0;
		if (bl) {
			CommandRecorder.pushMatrix();
			CommandRecorder.translateTransform(x, y, angle);
		}
		ShapePicker.register(comp);
		comp.render(frameIdx, curF, matrix, spriteLayer, speed, list, script, label);
		if (bl) {
			CommandRecorder.popMatrix();
		}

		if (this.transform != null) {
			ShapePicker.clearActive();
		}

		if (false == this.visible) {
			CommandRecorder.pendingReset = true;
		}
	}

	@Override
	public NumVector getFrameList(int elemIdx, int time) {
		engine.Composite.Element keyframe = engine.Composite.load(this.label).elements[elemIdx];
		short[] indices = keyframe.segmentOffsets;
		if (indices.length < 1) {
			return defaultVector;
		}
		int frame = time;
		if (keyframe.loopable) {
			frame = time % keyframe.loopLength;
		}
		return loadFrame(indices, frame);
	}

	@Override
	public NumVector getFrames(int elemIdx, int time) {
		engine.Composite.Element keyframe = engine.Composite.load(this.label).elements[elemIdx];
		short[] indices = keyframe.boneIndices;
		if (indices.length < 1) {
			return defaultVector;
		}
		// Time is in hundredths here: 250 gives frame 2, wrapped by loopLength and read with a
		// stride of 7.
		int frame = (int) (time*0.01f) % keyframe.loopLength;
		return loadFrameStride(indices, frame, 7);
	}

	@Override
	public String toString() {
		return "Composite " + this.label + " : " + this.frameIndex;
	}
}
