/*
 * Collects pickable shapes during a recording pass and later finds which ones a screen point hits.
 * A caller first sets activeShape, activeScript and activeOwner. register then copies the current
 * pass's view matrix into a pooled Entry and clears the pending shape. pick casts a view-space
 * ray, tests each entry whose mask matches, appends every hit's script to results and returns the
 * nearest one. clearEntries empties the list before the next round. testBounds separately checks
 * bounds against the current world matrix. All of this state is static and shared.
 */
package math;

import common.ScriptObj;

import core.Matrix4;
import core.NumVector;
import core.Vector3;

import engine.GsManager;
import engine.CommandRecorder;

public final class ShapePicker {
	/**
	 * Starts with 64 entries; register grows the pool when more registrations arrive between
	 * clearEntries calls.
	 */
	public static Entry[] entryPool = new Entry[64];
	public static int hitCount;
	public static Vector3 hitPoint = new Vector3();
	public static Vector3 scratchA = new Vector3();
	public static Vector3 scratchB = new Vector3();
	public static Vector3 scale = new Vector3();
	public static Ray pickRay = new Ray();
	public static Matrix4 worldMatrix = new Matrix4();
	public static Matrix4 localMatrix = new Matrix4();
	public static Ray localRay = new Ray();
	public static ShapePicker activeShape;
	public static ScriptObj activeScript;
	public static Object activeOwner;
	public static ScriptObj results = new ScriptObj();
	public int kind;
	public Vector3 offset;
	public float radius;
	public float height;
	public float extent;

	static {
		for (int i = 0; i < entryPool.length; i++) {
			entryPool[i] = new Entry();
		}
	}

	public static void clearEntries() {
		// Only the references are dropped; the Entry objects and their matrices stay pooled for
		// reuse.
		for (int i = 0; i < hitCount; i++) {
			entryPool[i].shape = null;
			entryPool[i].script = null;
		}

		hitCount = 0;
	}

	public static void register(Object owner) {
		// A shape is recorded only when one is pending, the caller is the owner that set it, and
		// recording is active. Clearing afterwards means each pending shape registers once.
		if ((activeShape != null) && (activeOwner == owner) && CommandRecorder.isActive()) {
			if (hitCount >= entryPool.length) {
				Entry[] grown = new Entry[entryPool.length * 2];
				System.arraycopy(entryPool, 0, grown, 0, entryPool.length);
				for (int i = entryPool.length; i < grown.length; i++) {
					grown[i] = new Entry();
				}
				entryPool = grown;
			}
			Entry entry = entryPool[hitCount++];
			entry.transform.fromMatrix(CommandRecorder.currentPass.cachedViewMatrix);
			entry.shape = activeShape;
			entry.script = activeScript;
			// Integer division: pass key 305 gives mask 3, which pick compares against its mask
			// argument.
			entry.mask = (CommandRecorder.getPassKey() / 100);
			clearActive();
		}
	}

	public static ScriptObj pick(int mask, int screenX, int screenY) {
		// An identity model-view keeps the ray in the pass's view space, the same space as the
		// entries' saved matrices. Hit distances below are measured from its origin.
		worldMatrix.loadIdentity();
		results.getAry().clear();
		pickRay.setupFromScreen(CommandRecorder.currentPass.projectionMatrix, worldMatrix, GsManager.viewport, screenX,
				screenY);
		ScriptObj closest = null;
		float minDist = 3.4028235E+38F;

		for (int i = 0; i < hitCount; i++) {
			Entry entry = entryPool[i];

			if (entry.mask == mask) {
				ShapePicker shape = entry.shape;
				Ray ray = pickRay;
				Matrix4 transform = entry.transform;
				// The length of the m01, m11, m21 column serves as a uniform scale for kinds 0 and
				// 1.
				float scale = (float) Math.sqrt((transform.m01 * transform.m01) + (transform.m11 * transform.m11)
						+ (transform.m21 * transform.m21));
				int hits = -1;

				if (shape.kind == 0) {
					// box, approximated in world space
					transform.transform(scratchA.set(shape.offset));
					transform.mul(scratchB.set(0.0F, 1.0F, 0.0F));
					float h = shape.height;
					float y = (h * scratchB.y) + (shape.extent * scratchB.z);

					scratchA.y += (y - (h * scale)) / 2.0F;

					hits = ray.intersectBox(scratchA, shape.radius * scale, y, shape.extent * scale, hitPoint);
				} else if (shape.kind == 1) {
					// sphere
					transform.transform(scratchA.set(shape.offset));
					float radius = shape.radius * scale;
					Vector3 ss = hitPoint;
					Vector3 m = Ray.scratchVectors[0].set(ray.origin).sub(scratchA);
					// The direction has unit length, so the quadratic's leading coefficient is 1.
					// A c of 0 or less puts the origin inside or on the sphere, and the exit point
					// counts as one hit. For origin 0, center (0,0,-10), radius 2 and direction
					// (0,0,-1): c is 96, b is -10, disc is 4, t is 8, and the hit is (0,0,-8).
					float c = m.dot(m) - (radius * radius);

					if (c <= 0.0F) {
						float b = ray.direction.dot(m);
						float disc = (b * b) - c;
						float t = (float) Math.sqrt(disc) - b;

						ss.set(ray.direction).mul(t).add(ray.origin);
						hits = 1;
					} else {
						float b = ray.direction.dot(m);

						// A non-negative b means the center is not ahead of the ray, so it misses.
						// A disc under 1e-4 is treated as a tangent.
						if (!(b >= 0.0F)) {
							float disc = (b * b) - c;

							if (disc < 0.0F) {
								hits = 0;
							} else if (!(disc >= 1.0E-4F)) {
								ss.set(ray.direction).mul(-b);
								ss.add(ray.origin);
								hits = 1;
							} else {
								float t = -b - (float) Math.sqrt(disc);

								ss.set(ray.direction).mul(t).add(ray.origin);
								hits = 2;
							}
						} else {
							hits = 0;
						}
					}
				} else if (shape.kind == 2) {
					// box tested in the entry's local space
					localMatrix.fromMatrix(transform);

					Ray localRay = ShapePicker.localRay;

					localRay.direction.set(ray.direction);
					localRay.origin.set(ray.origin);
					// The inverse moves the ray into the shape's local space, where the box uses
					// its sizes unscaled.
					localMatrix.invert();
					localMatrix.transform(localRay.origin);
					localMatrix.mul(localRay.direction);
					localRay.direction.normalize();
					hits = localRay.intersectBox(shape.offset, shape.radius, shape.height, shape.extent, hitPoint);

					if (hits > 0) {
						// Back to view space, where kinds 0 and 1 measure their hits.
						transform.transform(hitPoint);
					}

				}

				float dist = 0.0F;

				// This is the squared distance from the view origin. Misses keep 0 and fail the
				// test below.
				if (hits > 0) {
					dist = (hitPoint.x * hitPoint.x) + (hitPoint.y * hitPoint.y) + (hitPoint.z * hitPoint.z);
				}

				if (dist > 0.0F) {
					results.append(entry.script);

					if (dist < minDist) {
						minDist = dist;
						closest = entry.script;
					}
				}
			}
		}

		return closest;
	}

	public static boolean testBounds(NumVector bounds) {
		Matrix4 world = CommandRecorder.getWorldMatrix();

		world.getScale(scale);

		// A world matrix collapsed on any axis counts as not visible.
		if ((scale.x < 1.0E-4F) || (scale.y < 1.0E-4F) || (scale.z < 1.0E-4F)) {
			return false;
		}

		scratchA.set(bounds.get(1), bounds.get(2), bounds.get(3));
		world.transform(scratchA);

		// Slot 0 holds a type and slots 1 to 3 a center. Type 1 is a sphere whose radius at slot 4
		// is scaled by the largest axis scale. Any other type uses slots 4 to 6 as box sizes
		// scaled per axis.
		if (bounds.get(0) == 1) {
			float f = Math.max(Math.max(scale.x, scale.y), scale.z);

			return CommandRecorder.isSphereVisible(scratchA, f * bounds.get(4));
		}
		scratchB.set(bounds.get(4), bounds.get(5), bounds.get(6));
		scratchB.x *= scale.x;
		scratchB.y *= scale.y;
		scratchB.z *= scale.z;

		return CommandRecorder.isBoxVisible(scratchA, scratchB);
	}

	public ShapePicker(int kind, float x, float y, float z, float radius, float height, float extent) {
		this.kind = kind;
		offset = new Vector3(x, y, z);
		this.radius = radius;
		this.height = height;
		this.extent = extent;
	}

	public static void clearActive() {
		activeShape = null;
		activeScript = null;
		activeOwner = null;
	}

	public static ScriptObj getResults() {
		return results;
	}

	public static class Entry {
		public ShapePicker shape;
		public ScriptObj script;
		public int mask;
		public Matrix4 transform = new Matrix4();
	}
}
