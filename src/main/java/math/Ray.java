/*
 * Represents a ray by origin and direction, builds one from a screen point by unprojecting through
 * the inverse of projection times model-view, and tests it against axis-aligned boxes and
 * triangles. intersectBox narrows an entry and exit interval through clipSlab, once per box face.
 * The scratch vectors, matrix and slab array are static, so every Ray shares them and each call
 * overwrites the values left by the last one.
 */
package math;

import core.Matrix4;
import core.Vector3;
import core.Vector4;

public final class Ray {
	public Vector3 direction;
	public Vector3 origin;
	public static Vector3[] scratchVectors = new Vector3[5];
	public static Vector4[] scratchVectors4 = new Vector4[2];

	static {
		for (int i = 0; i < scratchVectors.length; i++) {
			scratchVectors[i] = new Vector3();
		}

		for (int i = 0; i < scratchVectors4.length; i++) {
			scratchVectors4[i] = new Vector4();
		}

		// allocated and not kept
		new Matrix4();
		new Matrix4();
	}

	public static Matrix4 scratchMatrix = new Matrix4();
	public static float[] scratchSlab = new float[2];

	public Ray() {
		direction = new Vector3(0.0F, 0.0F, 1.0F);
		origin = new Vector3();
	}

	/**
	 * Returns 0 on a miss, 2 when the ray crosses the box, and 1 when entry equals exit. The point
	 * is placed at the entry distance, which stays 0 when the origin is inside. For origin
	 * (0,0,-10), direction (0,0,1) and a unit box at the world origin, the z faces give entry 9
	 * and exit 11, so the point is (0,0,-1) and the result is 2.
	 */
	public int intersectBox(Vector3 center, float halfX, float halfY, float halfZ, Vector3 intersection) {
		Vector3 center_ = scratchVectors[0].set(origin).sub(center);
		float[] slab = scratchSlab;

		scratchSlab[1] = Float.POSITIVE_INFINITY;
		slab[0] = 0.0F;

		if (!clipSlab(direction.x, -center_.x - halfX, scratchSlab)) {
			return 0;
		}

		if (!clipSlab(-direction.x, center_.x - halfX, scratchSlab)) {
			return 0;
		}

		if (!clipSlab(direction.y, -center_.y - halfY, scratchSlab)) {
			return 0;
		}

		if (!clipSlab(-direction.y, center_.y - halfY, scratchSlab)) {
			return 0;
		}

		if (!clipSlab(direction.z, -center_.z - halfZ, scratchSlab)) {
			return 0;
		}

		if (!clipSlab(-direction.z, center_.z - halfZ, scratchSlab)) {
			return 0;
		}

		if ((scratchSlab[0] == 0.0F) && (scratchSlab[1] == Float.POSITIVE_INFINITY)) {
			return 0;
		}
		intersection.set(direction).mul(scratchSlab[0]).add(origin);

		return scratchSlab[1] > scratchSlab[0] ? 2 : 1;
	}

	public void setupFromScreen(Matrix4 projection, Matrix4 modelView, int[] viewport, float screenX, float screenY) {
		projection.mul(modelView, scratchMatrix);
		scratchMatrix.invert();
		// Screen y is flipped to count from the bottom, then x and y map to -1..1. In an 800 by
		// 600 viewport at 0,0, point (400,300) maps to (0,0). Depths -1 and 1 give the near and
		// far points.
		screenY = viewport[3] - screenY;
		scratchVectors4[0].x = (((screenX - viewport[0]) * 2.0F) / viewport[2]) - 1.0F;
		scratchVectors4[0].y = (((screenY - viewport[1]) * 2.0F) / viewport[3]) - 1.0F;
		scratchVectors4[0].z = -1.0F;
		scratchVectors4[0].w = 1.0F;
		scratchVectors4[1].x = scratchVectors4[0].x;
		scratchVectors4[1].y = scratchVectors4[0].y;
		scratchVectors4[1].z = 1.0F;
		scratchVectors4[1].w = 1.0F;
		scratchMatrix.mul(scratchVectors4[0]);
		scratchVectors4[0].scalar();
		scratchMatrix.mul(scratchVectors4[1]);
		scratchVectors4[1].scalar();
		scratchVectors4[1].sub(scratchVectors4[0]);
		origin.set(scratchVectors4[0].x, scratchVectors4[0].y, scratchVectors4[0].z);
		direction.set(scratchVectors4[1].x, scratchVectors4[1].y, scratchVectors4[1].z);
		direction.normalize();
	}

	/**
	 * result[0] is the entry distance and result[1] the exit distance. A positive nx raises the
	 * entry to dist/nx and a negative nx lowers the exit. false means the interval emptied. With
	 * nx 0 the ray is parallel to the face, so it passes only when dist is not positive.
	 */
	public final boolean clipSlab(float nx, float dist, float[] result) {
		float rayDist = dist / nx;

		if (nx > 0.0F) {
			if (rayDist > result[1]) {
				return false;
			}

			if (rayDist > result[0]) {
				result[0] = rayDist;
			}

			return true;
		}

		if (nx < 0.0F) {
			if (rayDist < result[0]) {
				return false;
			}

			if (rayDist < result[1]) {
				result[1] = rayDist;
			}

			return true;
		}

		return (dist <= 0.0F);
	}

	public boolean intersectTriangle(Vector3 vertexA, Vector3 vertexB, Vector3 vertexC, Vector3 intersectionPoint) {
		Vector3 edge1 = scratchVectors[0].set(vertexB).sub(vertexA);
		Vector3 edge2 = scratchVectors[1].set(vertexC).sub(vertexA);
		Vector3 normal = scratchVectors[2].set(edge1).cross(edge2);
		Vector3 toOrigin = scratchVectors[3].set(origin).sub(vertexA);
		float denom = direction.dot(normal);
		float sign;

		// The float machine epsilon rejects rays nearly parallel to the plane. sign makes denom
		// positive so both windings can hit, and u and v below are barycentric weights scaled by
		// denom.
		if (denom > 1.1920929E-7F) {
			sign = 1.0F;
		} else if (denom < -1.1920929E-7F) {
			sign = -1.0F;
			denom = -denom;
		} else {
			return false;
		}
		float u = sign * direction.dot(scratchVectors[4].set(toOrigin).cross(edge2));

		if (u < 0.0F) {
			return false;
		}

		float v = sign * direction.dot(edge1.cross(toOrigin));

		if (v < 0.0F) {
			return false;
		}

		if ((u + v) > denom) {
			return false;
		}

		// u now holds the hit distance times denom. A negative value puts the plane behind the
		// origin, and the !(u >= 0) form also rejects NaN.
		u = -sign * toOrigin.dot(normal);

		if (!(u >= 0.0F)) {
			return false;
		}

		if (intersectionPoint != null) {
			intersectionPoint.set(direction).mul(u / denom).add(origin);
		}

		return true;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("Origin:");
		sb.append(origin).append(',');
		sb.append("Direction:").append(direction);

		return sb.toString();
	}
}
