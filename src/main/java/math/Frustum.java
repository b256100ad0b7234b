/*
 * Stores six planes as a unit-normal-ready vector plus a distance, and rescales one plane at a
 * time.
 */
package math;

import core.Vector3;

public final class Frustum {
	public Vector3[] planeNormals;
	public float[] planeDistances;
	public Vector3 scratch;

	public Frustum() {
		planeNormals = new Vector3[6];
		planeDistances = new float[6];
		scratch = new Vector3();

		for (int i = 0; i < 6; i++) {
			planeNormals[i] = new Vector3();
		}
	}

	public final void normalizePlane(int i) {
		Vector3 n = planeNormals[i];
		float nx = n.x;
		float ny = n.y;
		float nz = n.z;
		// The distance is scaled by the same factor, so the plane stays the same: normal (0,3,4)
		// with distance 10 becomes (0,0.6,0.8) with 2.
		float invLen = (float) (1.0D / Math.sqrt((nx * nx) + (ny * ny) + (nz * nz)));

		n.x *= invLen;
		n.y *= invLen;
		n.z *= invLen;
		planeDistances[i] *= invLen;
	}
}
