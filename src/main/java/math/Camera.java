/*
 * Holds a camera's position, target, up vector and lens values, builds projection and view
 * matrices from them, and copies them to and from numbered slots of a script object. setRoll
 * derives up from the current position and target, so those must be set first, as readFrom does.
 * setRoll works in static scratch objects shared by every Camera, and uploadUniforms writes into a
 * static array on BaseShader.
 */
package math;

import common.ScriptObj;

import core.Matrix4;
import core.Vector3;

import drawable.Composite;
import shader.BaseShader;

public final class Camera {
	public Vector3 position;
	public Vector3 target;
	public float roll;
	public Vector3 up;
	public float fov;
	public float near;
	public float far;
	/**
	 * Four spare values carried through copyFrom, readFrom and writeTo in slots 10 to 13.
	 */
	public float[] extraParams = new float[4];
	public float zoom = 1.0F;
	public static Matrix4 scratchMatrix = new Matrix4();
	public static Vector3 scratchVector = new Vector3();
	public float fovFactor = 0.0F;

	public Camera() {
		position = new Vector3();
		target = new Vector3();
		up = new Vector3();

		reset();
	}

	public Camera bindToNamed(String name, int frame, int blend, boolean useSwing) {
		engine.Composite.load(name).sampleTransform(this, frame, blend, useSwing);

		return this;
	}

	public Camera attachTo(Composite composite, boolean useSwing) {
		engine.Composite.load(composite.label).sampleTransform(this, composite.frameIndex, composite.currentFrame,
				useSwing);

		return this;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
		// Sine of half the zoomed field of view, divided by 1000. Fov 35 and zoom 1 give
		// sin(17.5°), about 0.3007, so about 0.0003. A later change to fov is not reflected until
		// setZoom runs again.
		fovFactor = ((float) Math.sin(Math.toRadians((fov * zoom) / 2.0F)) / 1000.0F);
	}

	/**
	 * Zoom, roll, fovFactor and extraParams keep their values.
	 */
	public void reset() {
		position.set(0.0F, 0.0F, 10.0F);
		target.set(0.0F, 0.0F, 0.0F);
		up.set(0.0F, 1.0F, 0.0F);

		fov = 35.0F;
		near = 100.0F;
		far = 8000.0F;
	}

	public void buildMatrices(Matrix4 projectionMatrix, Matrix4 viewMatrix, float viewWidth, float viewHeight) {
		if (fov > 0.0F) {
			// The local near holds the half-height at the near plane and far holds the half-width
			// scaled by aspect. Near 100, fov 35 and zoom 1 give about 31.5, and a 1600 by 900
			// view widens that to about 56.0.
			float near = this.near * (float) Math.tan(Math.toRadians((fov * zoom) / 2.0F));
			float far = viewWidth / viewHeight * near;

			projectionMatrix.fromFrustum(-far, far, -near, near, this.near, this.far, false);
		} else {
			// A fov of zero or less takes half-extents from the view size in pixels and passes
			// true as the last argument.
			float near = viewHeight / 2.0F;
			float far = viewWidth / 2.0F;

			projectionMatrix.fromFrustum(-far, far, -near, near, this.near, this.far, true);
		}

		viewMatrix.lookAt(position.x, position.y, position.z, target.x, target.y, target.z, up.x, up.y, up.z);
	}

	public void copyFrom(Camera other) {
		for (int i = 0; i < extraParams.length; i++) {
			extraParams[i] = other.extraParams[i];
		}

		fovFactor = other.fovFactor;
		zoom = other.zoom;
		position.set(other.position);
		target.set(other.target);
		up.set(other.up);
		roll = other.roll;
		fov = other.fov;
		near = other.near;
		far = other.far;
	}

	public Camera readFrom(ScriptObj script) {
		float px = script.getAVal(3).getDec();
		float py = script.getAVal(4).getDec();
		float pz = script.getAVal(5).getDec();
		float tx = script.getAVal(6).getDec();
		float ty = script.getAVal(7).getDec();
		float tz = script.getAVal(8).getDec();

		position.set(px, py, pz);
		target.set(tx, ty, tz);

		// Position and target are set first because setRoll derives up from the direction between
		// them.
		fov = script.getAVal(0).getDec();

		setRoll(script.getAVal(9).getDec());

		float nearClip = script.getAVal(1).getDec();
		float farClip = script.getAVal(2).getDec();

		near = nearClip;
		far = farClip;

		for (int i = 0; i < extraParams.length; i++) {
			extraParams[i] = script.getAVal(i + 10).getDec();
		}

		return this;
	}

	public ScriptObj writeTo(ScriptObj script) {
		script.getAVal(0).setDec(fov);
		script.getAVal(1).setDec(near);
		script.getAVal(2).setDec(far);
		script.getAVal(3).setDec(position.x);
		script.getAVal(4).setDec(position.y);
		script.getAVal(5).setDec(position.z);
		script.getAVal(6).setDec(target.x);
		script.getAVal(7).setDec(target.y);
		script.getAVal(8).setDec(target.z);
		// Up is not written; readFrom rebuilds it from roll.
		script.getAVal(9).setDec(roll);

		for (int i = 0; i < extraParams.length; i++) {
			script.getAVal(i + 10).setDec(extraParams[i]);
		}

		return script;
	}

	public void setRoll(float degrees) {
		roll = degrees;
		scratchMatrix.loadIdentity();
		// The heading from atan2(z, x) plus 90 degrees turns about Y, then the roll turns about Z,
		// and the result is applied to (0,1,0). With roll 0, up stays (0,1,0) for any heading,
		// since turning about Y leaves that axis unchanged.
		scratchVector.set(target).sub(position);
		scratchMatrix.rotate((float) Math.toDegrees(Math.atan2(scratchVector.z, scratchVector.x)) + 90.0F, 0.0F, 1.0F,
				0.0F);
		scratchMatrix.rotate(degrees, 0.0F, 0.0F, 1.0F);
		up.set(0.0F, 1.0F, 0.0F);
		scratchMatrix.transform(up);
		up.normalize();
	}

	public void uploadUniforms() {
		float x = position.x;
		float y = position.y;
		float z = position.z;
		// 1 flags the positive-fov case and 0 the pixel-sized one, matching the test in
		// buildMatrices.
		float perspective = fov > 0.0F ? 1.0F : 0.0F;

		BaseShader.uniformVector[0] = x;
		BaseShader.uniformVector[1] = y;
		BaseShader.uniformVector[2] = z;
		BaseShader.uniformVector[3] = perspective;
	}
}
