/*
 * Loads a navigation mesh of triangles from a binary resource and answers queries on it: which
 * triangle lies under an x/z point, where a screen or vertical ray meets the mesh, the stored
 * height from a block grid, A* routes between triangles pulled tight by a funnel, and sliding a
 * move along blocked edges. The point-producing queries (pickAtHeight, pickPoint, planPath,
 * setPickPosition, slideMove) clear the static path, reset the pool index and fill path with
 * pooled Vector2s, which writePath then copies out as x,y pairs. Because path, ray, hitPoint, the
 * scratch vectors and the pool are static, all Terrain instances share them and each query
 * overwrites the previous result. The loaded size is charged to GsMMC on load and returned by
 * dispose.
 */
package math;

import adapter.AdaIO;

import common.MemoryBuffer;
import common.MemoryC;
import common.RenderNode;
import common.ScriptObj;

import core.Matrix4;
import core.NumVector;
import core.ObjVector;
import core.Vector2;
import core.Vector3;

import engine.CommandRecorder;
import engine.EngineException;
import engine.GsMMC;
import engine.GsManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Terrain implements MemoryC {
    public static MemoryBuffer memoryBuffer;
    static {
        // Registers a named buffer with GsMMC once, when the class is first loaded, and keeps it
        // in memoryBuffer.
        GsMMC.appendBuffer(memoryBuffer = new MemoryBuffer("terrain", 2097152, 4194304));
    }
    /**
     * Pairs of x,y probe offsets: (0,0), (0,-2), (0,2), (-2,0), (2,0). shortestPath tries them all
     * in order, starting with the unshifted point; slideMove starts at index 2, skipping (0,0),
     * and scales them by the move distance.
     */
    public static float[] neighborOffsets = new float[]{0, 0, 0, -2, 0, 2, -2, 0, 2, 0};
    /**
     * Shared hit result for the pick methods; collectLeaves and the exitEdge calls in slideMove
     * also overwrite it as scratch.
     */
    public static Vector3 hitPoint = new Vector3();
    /**
     * Scratch for intersectPlane, raycast and collectLeaves; no value survives across calls into
     * this class.
     */
    public static Vector3 scratchA = new Vector3();
    public static Vector3 scratchB = new Vector3();
    /**
     * Preallocated vectors handed out by nextVector so queries allocate nothing. Callers reset
     * vectorPoolIndex to 0 before each query, so points in path stay valid only until the next
     * query, and one query can draw at most 256 vectors before the index runs past the array.
     */
    public static Vector2[] vectorPool = new Vector2[256];
    static {
        for (int i = 0; i < vectorPool.length; i++)
            vectorPool[i] = new Vector2();
    }
    public static int vectorPoolIndex = 0;
    /**
     * Result of the last query as pooled Vector2 points, whose y holds the world z coordinate.
     */
    public static ObjVector path = new ObjVector();
    public static Ray ray = new Ray();

    /**
     * Intersects the ray with the horizontal plane y = planeY. With normal (0,1,0) the denominator
     * is the ray's y direction; below float epsilon the ray counts as parallel and false is
     * returned. The distance w is (planeY - origin.y) / direction.y, e.g. origin y 10, direction y
     * -1 and plane 2 give w 8; a negative w means the plane lies behind the origin and also
     * returns false. On success t becomes origin + direction * w.
     */
    public static boolean intersectPlane(Ray ray, float planeY, Vector3 t) {
        float w;
        scratchA.set(0, 1, 0);
        float LTtN = scratchA.dot(ray.direction);
        if (Math.abs(LTtN) < 1.1920929e-07F) return false;
        scratchB.set(0, planeY, 0);
        w = (scratchA.dot(scratchB) - scratchA.dot(ray.origin)) / LTtN;
        if (w < 0) return false;
        t.set(ray.direction).mul(w).add(ray.origin);
        return true;
    }

    /**
     * Height grid in 64-unit cells: indices maps each cell, row-major with width columns, to a
     * block of 64 entries in values laid out as 8 rows of 8. byteSize counts two bytes per short
     * read.
     */
    public static class QuadTree {
        public short[] values;
        public short[] indices;
        public int width;
        public int height;
        /**
         * Added to query x and z before the cell lookup in heightAt.
         */
        public int originX;
        public int originY;
        public int byteSize;

        /**
         * Reads an int count and that many shorts for values, the same for indices, then width,
         * height, originX and originY as shorts; the stream must sit at the grid's start.
         */
        public QuadTree(DataInputStream dataInput) throws IOException {
            int size = dataInput.readInt();
            values = new short[size];
            for (int i = 0; i < size; i++) {
                values[i] = dataInput.readShort();
            }
            byteSize += size * 2;
            size = dataInput.readInt();
            indices = new short[size];
            for (int i = 0; i < size; i++) {
                indices[i] = dataInput.readShort();
            }
            byteSize += size * 2;
            width = dataInput.readShort();
            height = dataInput.readShort();
            originX = dataInput.readShort();
            originY = dataInput.readShort();
        }

        public static int memorySize(QuadTree loader) {
            return loader.byteSize;
        }
    }

    /**
     * Navigation mesh cell. Edge i runs from vertex i to vertex (i+1) mod 3; neighbors[i] is the
     * adjacent triangle's index or negative at a boundary, a negative edgeFlags[i] makes exitEdge
     * skip that edge, and edgeCosts feed the A* cost. The fields from parent onward are per-search
     * state written by shortestPath.
     */
    public static class Triangle {
        /**
         * Picks which of the current triangle's edgeCosts to charge, indexed by entryEdge plus
         * exit edge; e.g. entry 1 and exit 2 give index 3 and so edgeCosts[1].
         */
        public static final int[] edgeIndex = new int[]{0, 0, 2, 1};
        /**
         * Shared scratch for the barycentric test in triangleAt.
         */
        public static Vector2[] tmpVectors = new Vector2[3];
        static {
            for (int i = 0; i < tmpVectors.length; i++)
                tmpVectors[i] = new Vector2();
        }
        public Vector3[] vertices3;
        /**
         * The x/z projection of vertices3, used by every 2D test.
         */
        public Vector2[] vertices2;
        public Vector3 center;
        public Vector2 center2;
        public float[] edgeCosts;
        public short[] neighbors;
        public byte[] edgeFlags;
        public Triangle parent;
        /**
         * Edge through which the search entered this triangle, -1 for the start; vertices
         * entryEdge and entryEdge+1 form its portal in the funnel pass.
         */
        public byte entryEdge;
        /**
         * Equals Terrain.visitStamp when the current search has reached this triangle; any other
         * value is left over from an earlier search and means unvisited.
         */
        public int visitStampOfTri;
        public boolean inOpenSet;
        public float priority;
        public float costSoFar;
        public float distanceToTarget;

        /**
         * Reads, for each vertex in turn, three position floats, the edge cost, the neighbour
         * index as a short and the edge flag as a byte, then three centre floats.
         */
        public Triangle(DataInputStream dataInput) throws IOException {
            vertices3 = new Vector3[3];
            vertices2 = new Vector2[3];
            edgeCosts = new float[3];
            neighbors = new short[3];
            edgeFlags = new byte[3];
            for (int i = 0; i < 3; i++) {
                vertices3[i] = new Vector3(dataInput.readFloat(),
                        dataInput.readFloat(), dataInput.readFloat());
                vertices2[i] = new Vector2(vertices3[i].x, vertices3[i].z);
                edgeCosts[i] = dataInput.readFloat();
                neighbors[i] = dataInput.readShort();
                edgeFlags[i] = dataInput.readByte();
            }
            center = new Vector3(dataInput.readFloat(), dataInput.readFloat(),
                    dataInput.readFloat());
            center2 = new Vector2(center.x, center.z);
        }

        /**
         * Finds the first edge, in order 0 to 2 and skipping edges with a negative flag, crossed
         * by the x/z segment from the triangle centre to (x, y). dx1 is the 2D cross product of
         * the two segment directions; zero means they are parallel and the edge is skipped. t1 is
         * the fraction along centre-to-point and t2 the fraction along the edge from its start,
         * and both must lie in [0, 1]. Returns the edge index, or -1 when no edge is crossed.
         */
        public int exitEdge(float x, float y, Vector3 intersection) {
            final float mx = center2.x;
            final float my = center2.y;
            for (int edge = 0; edge < 3; ++edge) {
                if (edgeFlags[edge] < 0) continue;
                final Vector3 start = vertices3[edge];
                final Vector3 end = vertices3[(edge + 1) % 3];
                final float x1 = start.x;
                final float y1 = start.z;
                final float x2 = end.x;
                final float y2 = end.z;
                final float dx1 = (x - mx) * (y1 - y2) - (x1 - x2) * (y - my);
                if (dx1 != 0f) {
                    final float dx = 1f / dx1;
                    final float dy = (x1 - mx) * (y1 - y2) - (y1 - my) * (x1 - x2);
                    float t1 = dy * dx;
                    if (t1 < 0f || t1 > 1f) continue;
                    float t2 = ((y1 - my) * (x - mx) - (x1 - mx) * (y - my)) * dx;
                    if (t2 < 0f || t2 > 1f) continue;

                    // The crossing's x comes from t1 and its z from t2; each is then moved 2 units
                    // toward the centre, e.g. a crossing at x 10 with centre x 4 becomes 8.
                    // intersection.y is always set to 0.
                    float px = mx + t1 * (x - mx);
                    float py = y1 + t2 * (y2 - y1);
                    if (py < my) py += 2.0f;
                    else py -= 2.0f;
                    if (px < mx) px += 2.0f;
                    else px -= 2.0f;
                    intersection.x = px;
                    intersection.y = 0f;
                    intersection.z = py;
                    return edge;
                }
            }
            return -1;
        }
    }

    public int memoryUsage;
    public Triangle[] triangles;
    /**
     * Octree for raycast, read by collectLeaves: 0 is an empty node, a negative value v is a leaf
     * whose list starts at leafLists[-v-1], and a positive value is the index of the first of
     * eight consecutive children.
     */
    public short[] nodeFlags;
    /**
     * Counted lists: the entry at a list's start is its length, followed by that many triangle
     * indices.
     */
    public short[] leafLists;
    /**
     * 2D quadtree for findLeaf with four slots per node, one per quadrant: negative encodes a
     * leaf, positive a child node, 0 an empty quadrant.
     */
    public short[] childIndices;
    /**
     * Counted triangle lists for quadtree leaves, laid out like leafLists.
     */
    public short[] triangleLists;
    /**
     * Mesh bounding box; minX, minZ, maxX, maxZ bound the quadtree and all six bound the octree.
     */
    public float minX;
    public float minY;
    public float minZ;
    public float maxX;
    public float maxY;
    public float maxZ;
    public QuadTree quadTree;
    public String sourcePath;

    /**
     * Builds a ray through screen point (x, y) from the current pass's projection and view
     * matrices and the viewport, and leaves path holding the single point where it meets the plane
     * y = height, or empty if it misses.
     */
    public static void pickAtHeight(float x, float y, float height) {
        RenderNode renderNode = CommandRecorder.currentPass;
        Matrix4 project = renderNode.projectionMatrix;
        Matrix4 view = renderNode.cachedViewMatrix;
        int[] viewport = GsManager.viewport;
        ray.setupFromScreen(project, view, viewport, x, y);
        path.clear();
        vectorPoolIndex = 0;
        if (intersectPlane(ray, height, hitPoint))
            path.append(nextVector().set(hitPoint.x, hitPoint.z));
    }

    /**
     * Returns the next pooled vector with no bounds check; the caller must have reset
     * vectorPoolIndex.
     */
    public static Vector2 nextVector() {
        return vectorPool[vectorPoolIndex++];
    }

    /**
     * Twice the signed area of p1, p2, p3 in x/y: positive for a counter-clockwise turn, negative
     * for clockwise, zero when collinear; e.g. (0,0), (1,0), (0,1) give 1. The funnel uses the
     * sign to tell which side of a funnel edge a portal vertex falls on.
     */
    public final float orient(Vector2 p1, Vector2 p2, Vector2 p3) {
        return (p1.x - p3.x) * (p2.y - p3.y) - (p1.y - p3.y) * (p2.x - p3.x);
    }

    /**
     * Loads the mesh from the resource named by path with its last three characters replaced by
     * ".ee". The stream must start with format 6, then hold a short count followed by that many
     * items for triangles, nodeFlags, leafLists, childIndices and triangleLists in that order,
     * then six bound floats and the height grid.
     */
    public Terrain(String path) {
        visitStamp = 0;
        DataInputStream dataInput = null;
        try {
            String resourcePath = path.substring(0, path.length() - 3) + ".ee";
            dataInput = new DataInputStream(new BufferedInputStream(
                    AdaIO.getResourceContent(resourcePath)));
            short version = dataInput.readShort();
            // The version check throws inside the try, so it too is rewrapped by the catch below.
            if (version != 6) {
                throw new EngineException("format error");
            }
            short size = dataInput.readShort();
            triangles = new Triangle[size];
            for (int i = 0; i < size; ++i) {
                triangles[i] = new Triangle(dataInput);
            }
            // Memory is estimated at 128 bytes per triangle and 2 per short, plus the grid's
            // byteSize.
            memoryUsage += size * 128;
            size = dataInput.readShort();
            nodeFlags = new short[size];
            for (int i = 0; i < size; ++i) {
                nodeFlags[i] = dataInput.readShort();
            }
            memoryUsage += size * 2;
            size = dataInput.readShort();
            leafLists = new short[size];
            for (int i = 0; i < size; ++i) {
                leafLists[i] = dataInput.readShort();
            }
            memoryUsage += size * 2;
            size = dataInput.readShort();
            childIndices = new short[size];
            for (int i = 0; i < size; ++i) {
                childIndices[i] = dataInput.readShort();
            }
            memoryUsage += size * 2;
            size = dataInput.readShort();
            triangleLists = new short[size];
            for (int i = 0; i < size; ++i) {
                triangleLists[i] = dataInput.readShort();
            }
            memoryUsage += size * 2;
            minX = dataInput.readFloat();
            minY = dataInput.readFloat();
            minZ = dataInput.readFloat();
            maxX = dataInput.readFloat();
            maxY = dataInput.readFloat();
            maxZ = dataInput.readFloat();
            quadTree = new QuadTree(dataInput);
            memoryUsage += QuadTree.memorySize(quadTree);
            dataInput.close();
            // sourcePath and the GsMMC charge are set only after the whole stream has been read,
            // so a failed load charges no memory.
            sourcePath = path;
            GsMMC.applyMemory(memoryUsage);
        } catch (final Exception t) {
            if (dataInput != null) {
                try {
                    dataInput.close();
                } catch (IOException e) {
                }
            }
            t.printStackTrace(System.out);
            throw new EngineException("Don't load terrain " + path);
        }
    }

    /**
     * Walks the quadtree from node down to the leaf holding (x, y), halving the box each level. q
     * adds 1 when x is right of centre and 2 when y is above it, so points on a centre line go to
     * the lower side. E.g. box 0..100 on both axes and point (70, 20) give q 1 and next box x
     * 50..100, y 0..50. Returns the leaf's index into triangleLists, or -1 for an empty quadrant.
     */
    public final int findLeaf(int node, float x, float y, float minX, float minY,
                              float maxX, float maxY) {
        float centerX = minX + (maxX - minX) * 0.5f;
        float centerY = minY + (maxY - minY) * 0.5f;
        int q = (x > centerX ? 1 : 0) + (y > centerY ? 2 : 0);
        int child = childIndices[node + q];
        // Leaves are stored as -(index)-1 so index 0 stays distinct from the empty value 0; e.g.
        // -5 gives 4.
        if (child < 0)
            return -child - 1;
        if (child > 0) {
            if (q == 0) {
                return findLeaf(child, x, y, minX, minY, centerX, centerY);
            } else if (q == 1) {
                return findLeaf(child, x, y, centerX, minY, maxX, centerY);
            } else if (q == 2) {
                return findLeaf(child, x, y, minX, centerY, centerX, maxY);
            } else if (q == 3) {
                return findLeaf(child, x, y, centerX, centerY, maxX, maxY);
            }
        }
        return -1;
    }

    /**
     * Returns the stored short height with no interpolation. After adding the origin, x and z pick
     * a 64-unit cell whose indices entry selects a 64-value block, and bits 3 to 5 of z and x pick
     * the row and column. E.g. x 100, z 200 give cell (1, 3), row 1, column 4, so values[h*64 +
     * 12]. Points outside the grid return 0.
     */
    public float heightAt(float x, float z) {
        final QuadTree m = quadTree;
        x += m.originX;
        z += m.originY;
        int sx = (int) x;
        int sz = (int) z;
        int hx = sx >> 6;
        if (hx < 0 || hx >= m.width)
            return 0f;
        int hz = sz >> 6;
        if (hz < 0 || hz >= m.height)
            return 0f;
        int h = m.indices[hz * m.width + hx];
        int lx = (sz & 63) >> 3;
        int ly = (sx & 63) >> 3;
        return m.values[(h << 6) + (lx << 3) + ly];
    }

    /**
     * Returns the first triangle of the point's quadtree leaf that contains (x, y) in x/z, or -1
     * when the point falls in an empty quadrant or in no listed triangle.
     */
    public int triangleAt(float x, float y) {
        int node = findLeaf(0, x, y, minX, minZ, maxX, maxZ);
        if (node < 0)
            return -1;
        // triangleLists[node] is the count, so the triangle indices occupy node+1 to node+count.
        int end = node + triangleLists[node] + 1;
        for (node++; node < end; node++) {
            Triangle triangle = triangles[triangleLists[node]];
            boolean inside = false;
            Vector2 v0 = Triangle.tmpVectors[0].set(triangle.vertices2[2]).sub(
                    triangle.vertices2[0]);
            Vector2 v1 = Triangle.tmpVectors[1].set(triangle.vertices2[1]).sub(
                    triangle.vertices2[0]);
            Vector2 v2 = Triangle.tmpVectors[2].set(x, y).sub(
                    triangle.vertices2[0]);
            float dot00 = v0.dot(v0);
            float dot01 = v0.dot(v1);
            float dot02 = v0.dot(v2);
            float dot11 = v1.dot(v1);
            float dot12 = v1.dot(v2);
            // Barycentric test with v0 and v1 the edges from vertex 0 to vertices 2 and 1: inside
            // means u, v >= 0 and u + v <= 1, so points on an edge count. If the denominator is
            // exactly zero, u comes out infinite or NaN and fails the range test, so such a
            // triangle never matches.
            float invDenom = 1f / (dot00 * dot11 - dot01 * dot01);
            float u = (dot11 * dot02 - dot01 * dot12) * invDenom;
            if (u >= 0f && u <= 1f) {
                float v = (dot00 * dot12 - dot01 * dot02) * invDenom;
                if (v >= 0f && v <= 1f && u + v <= 1f) {
                    inside = true;
                }
            }
            if (inside)
                return triangleLists[node];
        }
        return -1;
    }

    /**
     * Returns the index of a triangle the ray hits, writing the hit into hitPoint. The octree is
     * entered at the box centre with half extents dx, dy, dz, and candidates are tested in the
     * order collectLeaves lists them, so the first intersecting one is returned rather than the
     * one nearest the origin.
     */
    public int raycast(Ray ray, Vector3 hitPoint) {
        final float dx = (maxX - minX) / 2.0f;
        final float dy = (maxY - minY) / 2.0f;
        final float dz = (maxZ - minZ) / 2.0f;
        candidates.clear();
        collectLeaves(candidates, ray, 0, minX + dx, minY + dy, minZ + dz, dx,
                dy, dz);
        if (candidates.size() > 0) {
            for (int i = 0; i < candidates.size(); ++i) {
                Vector3[] faces = triangles[candidates.get(i)].vertices3;
                if (ray.intersectTriangle(faces[0], faces[1], faces[2], hitPoint))
                    return candidates.get(i);
            }
        }
        // No direct hit: fall back to the triangle whose centre lies closest to the ray.
        int nearest = -1;
        // Compares squared distances from each centre to the ray's infinite line; t projects the
        // centre onto direction, which gives the closest point only for a unit-length direction,
        // and t may be negative, so triangles behind the origin also compete.
        float distance = Float.MAX_VALUE;
        for (int i = 0; i < triangles.length; ++i) {
            Triangle tri = triangles[i];
            scratchA.set(tri.center).sub(ray.origin);
            float t = ray.direction.dot(scratchA);
            scratchB.set(ray.direction).mul(t).add(ray.origin);
            scratchB.sub(tri.center);
            float sqDist = scratchB.x * scratchB.x + scratchB.y * scratchB.y
                    + scratchB.z * scratchB.z;
            if (sqDist < distance) {
                distance = sqDist;
                nearest = i;
            }
        }
        final Triangle tri = triangles[nearest];
        // The hit is taken on the horizontal plane through the chosen centre. If the segment from
        // the centre to that hit crosses an edge, exitEdge replaces hitPoint with the crossing
        // pulled 2 units toward the centre and y 0; if it crosses none, hitPoint becomes the
        // centre.
        if (!intersectPlane(ray, tri.center.y, hitPoint)) {
            return -1;
        }
        if (tri.exitEdge(hitPoint.x, hitPoint.z, hitPoint) < 0) {
            hitPoint.set(tri.center);
        }
        return nearest;
    }

    /**
     * Per-instance buffers reused by shortestPath and raycast on every call.
     */
    public ObjVector pathNodes = new ObjVector();
    public ObjVector openSet = new ObjVector();
    public NumVector candidates = new NumVector();
    /**
     * Incremented once per search so that stamps from earlier searches read as unvisited without
     * resetting every triangle.
     */
    public int visitStamp;

    /**
     * Appends to points a route from (startX, startY) to (endX, endY): A* over triangle adjacency,
     * then a funnel pass that keeps only the needed corners. A negative triangle index is looked
     * up from its point, the start trying each neighborOffsets probe and the end only the exact
     * point; if either fails nothing is added. Vectors come from the pool without resetting it.
     */
    public void shortestPath(int startTri, float startX, float startY,
                             int endTri, float endX, float endY, ObjVector points) {
        // Find the triangles we start from and end at.
        if (startTri < 0) {
            for (int i = 0; i < Terrain.neighborOffsets.length; i += 2) {
                float offsetX = Terrain.neighborOffsets[i];
                float offsetY = Terrain.neighborOffsets[i + 1];
                startTri = triangleAt(startX + offsetX, startY + offsetY);
                if (startTri >= 0) break;
            }
        }
        if (startTri < 0) return; // Still nothing?

        if (endTri < 0) endTri = triangleAt(endX, endY);
        if (endTri < 0) return; // Invalid end point.

        // Special case for start and end in the same node.
        Vector2 start = nextVector().set(startX, startY);
        Vector2 end = nextVector().set(endX, endY);
        Triangle startTriangle = triangles[startTri];
        Triangle endTriangle = triangles[endTri];
        // Start and end in one triangle give a straight two-point route.
        if (startTriangle == endTriangle) {
            points.append(nextVector().set(start));
            points.append(nextVector().set(end));
            return;
        }
        // Search navigation graph.
        openSet.clear();
        ++visitStamp;
        startTriangle.visitStampOfTri = visitStamp;
        startTriangle.parent = null;
        startTriangle.entryEdge = -1;
        startTriangle.inOpenSet = true;
        startTriangle.priority = 0;
        startTriangle.costSoFar = 0;
        openSet.append(startTriangle);
        Triangle exitTriangle = null;
        boolean pathFound = false;
        // The open set is an unsorted list: each round scans it for the lowest priority and
        // removes that entry by moving the last element into its slot.
        while (openSet.size() > 0 && !pathFound) {
            // Find node with the lowest priority and move it to the list of
            // closed (already checked) nodes.
            float minPriority = Float.MAX_VALUE;
            final ObjVector open = openSet;
            int openIdx = -1;
            for (int i = 0, l = open.size(); i < l; i++) {
                float value = ((Triangle) open.get(i)).priority;
                if (value < minPriority) {
                    minPriority = value;
                    openIdx = i;
                }
            }
            final Triangle current = (Triangle) open.get(openIdx);
            final int last = open.size() - 1;
            if (openIdx < last) {
                Object o = open.getLast();
                open.set(openIdx, o);
            }
            open.removeLast();
            current.inOpenSet = false;
            // Check if we found the end node.
            exitTriangle = current;
            for (int i = 0; i < 3; ++i) {
                final int neighborIdx = current.neighbors[i];
                if (neighborIdx < 0) continue;
                final Triangle neighbor = triangles[neighborIdx];
                if (neighbor == endTriangle) {
                    // Close enough, set the final entry in the path and abort.
                    neighbor.parent = current;
                    // edgeFlags[i] becomes the neighbour's entryEdge; the funnel later uses that
                    // triangle's vertices entryEdge and entryEdge+1 as the portal. The search ends
                    // as soon as the end triangle appears as a neighbour, without it first coming
                    // off the open set.
                    neighbor.entryEdge = current.edgeFlags[i];
                    exitTriangle = neighbor;
                    pathFound = true;
                    break;
                }
                // Skip neighbours that were already closed.
                if (neighbor.visitStampOfTri != visitStamp || neighbor.inOpenSet) {
                    // The start triangle has no entry edge, so derive one from the exit edge.
                    int entryEdge = current.entryEdge;
                    if (entryEdge < 0) {
                        entryEdge = (i + 1) % 3;
                    }
                    // Compute modified length for neighbor node.
                    final int edgeIndex = Triangle.edgeIndex[entryEdge + i];
                    final float edgeCost = current.edgeCosts[edgeIndex];
                    final float costSoFar = current.costSoFar + edgeCost;
                    // Visit each node only once.
                    if (neighbor.visitStampOfTri != visitStamp) {
                        neighbor.visitStampOfTri = visitStamp;
                        neighbor.parent = current;
                        neighbor.entryEdge = current.edgeFlags[i];
                        neighbor.inOpenSet = true;
                        // Compute approximate distance to end node and sum up actual distance
                        // the agent traveled, store combined value in priority in table again.
                        neighbor.distanceToTarget = neighbor.center2.distance(end);
                        // Priority is cost so far plus the straight-line distance from this centre
                        // to the end point.
                        neighbor.priority = neighbor.distanceToTarget + costSoFar;
                        neighbor.costSoFar = costSoFar;
                        // Append to open set for next search level.
                        openSet.append(neighbor);
                    } else if (neighbor.inOpenSet) {
                        // Check if new path is better (aka shorter).
                        if (neighbor.costSoFar > costSoFar) {
                            // distanceToTarget is kept from the first visit, so only the cost part
                            // of the priority changes.
                            neighbor.parent = current;
                            neighbor.entryEdge = current.edgeFlags[i];
                            neighbor.priority = neighbor.distanceToTarget + costSoFar;
                            neighbor.costSoFar = costSoFar;
                        }
                    }
                }
            }
        }
        // Collect the triangle chain and pull the path tight through its portals
        // with a funnel.
        if (pathFound) {
            // The end triangle is appended twice, then each parent back to the start, so the list
            // runs end, end, ..., start. Walking from size-2 down, each entry i > 0 supplies its
            // entry edge as a portal, and the duplicate at index 0 supplies the end point as a
            // final zero-width portal.
            pathNodes.clear();
            pathNodes.append(exitTriangle);
            do {
                pathNodes.append(exitTriangle);
                exitTriangle = exitTriangle.parent;
            } while(exitTriangle != null);
            // The first point is trivial...
            Vector2 position = nextVector().set(start);
            // position is the funnel apex and is moved in place, which is why each waypoint is
            // appended as a pooled copy.
            final ObjVector path = pathNodes;
            final int step = 1;
            // The search space we consider.
            Vector2 left = null;
            Vector2 right = null;
            // The indices within the path at which we found the new position.
            int leftIndex = 0;
            int rightIndex = 0;
            // We handle the first portal specially.
            boolean firstPortal = true;
            for (int i = path.size() - 2; i >= 0; i -= step) {
                Triangle entryTriangle = (Triangle) path.get(i);
                // Portal edge of the triangle, or the end point for the last one.
                Vector2 newLeft;
                Vector2 newRight;
                if (i > 0) {
                    newLeft = entryTriangle.vertices2[entryTriangle.entryEdge];
                    newRight = entryTriangle.vertices2[(entryTriangle.entryEdge + 1) % 3];
                } else {
                    newLeft = end;
                    newRight = newLeft;
                }
                // Handling of the first portal.
                if (firstPortal) {
                    // Discard in case it's degenerate (i.e. apex == left/right).
                    if ((position.x != newLeft.x || position.y != newLeft.y) &&
                            (position.x != newRight.x || position.y != newRight.y)) {
                        // The funnel opens only on a portal whose two vertices both differ from
                        // the apex, and the apex is recorded as a waypoint at that moment.
                        leftIndex = i;
                        rightIndex = i;
                        left = newLeft;
                        right = newRight;
                        firstPortal = false;
                        // Add the first waypoint.
                        points.append(nextVector().set(position));
                    }
                    continue;
                }
                // Right vertex crosses the left side: apex moves to left.
                if (orient(position, left, newRight) < 0) {
                    position.set(left);
                    // Restart at portal from apex.
                    i = leftIndex;
                    // After the loop's decrement, the walk resumes with the portal after the one
                    // that last set left, and the funnel reopens from the new apex.
                    firstPortal = true;
                    continue;
                }
                // Left vertex crosses the right side: apex moves to right.
                if (orient(position, right, newLeft) > 0) {
                    position.set(right);
                    // Restart at portal from apex.
                    i = rightIndex;
                    // Mirrors the left case, resuming after the portal that last set right.
                    firstPortal = true;
                    continue;
                }
                // Narrow the funnel on the left side.
                if ((left.x != newLeft.x || left.y != newLeft.y)
                        && orient(position, left, newLeft) >= 0) {
                    // Left only moves inward, when orient is >= 0; the right side below mirrors
                    // this with <= 0.
                    leftIndex = i;
                    left = newLeft;
                }
                // Narrow the funnel on the right side.
                if ((right.x != newRight.x || right.y != newRight.y)
                        && orient(position, right, newRight) <= 0) {
                    rightIndex = i;
                    right = newRight;
                }
            }
            // Make the last point the target position.
            points.append(nextVector().set(end));
        } else {
            // Invalidate path if we didn't find the end...
            while (points.size() > 2) {
                // Removes entries from the end until at most two remain, including points the
                // caller added before this call.
                points.removeLast();
            }
        }
    }

    /**
     * Routes from (x, y) to (px, py). With findRoad the target is snapped by casting a ray
     * straight down from y 99999 at (px, py), and raycast's triangle and adjusted hitPoint become
     * the end; otherwise shortestPath looks up the end triangle at (px, py). Only hitPoint's x and
     * z are used.
     */
    public void setPickPosition(float x, float y, float px, float py,
                                boolean findRoad) {
        path.clear();
        vectorPoolIndex = 0;
        int triangle = -1;
        hitPoint.x = px;
        hitPoint.z = py;
        if (findRoad) {
            ray.origin.set(px, 99999, py);
            ray.direction.set(0, -1, 0);
            triangle = raycast(ray, hitPoint);
        }
        shortestPath(-1, x, y, triangle, hitPoint.x, hitPoint.z, path);
    }

    /**
     * Routes from (startX, startY) to the mesh point under screen point (x, y); path stays empty
     * when the screen ray finds no triangle.
     */
    public void planPath(float startX, float startY, float x, float y) {
        RenderNode renderNode = CommandRecorder.currentPass;
        Matrix4 project = renderNode.projectionMatrix;
        Matrix4 view = renderNode.cachedViewMatrix;
        int[] viewport = GsManager.viewport;
        ray.setupFromScreen(project, view, viewport, x, y);
        path.clear();
        vectorPoolIndex = 0;
        final int triangle = raycast(ray, hitPoint);
        if (triangle < 0)
            return;
        shortestPath(-1, startX, startY, triangle, hitPoint.x, hitPoint.z, path);
    }

    /**
     * Leaves path with the single mesh point under screen point (x, y), or empty when none is
     * found.
     */
    public void pickPoint(float x, float y) {
        RenderNode renderNode = CommandRecorder.currentPass;
        Matrix4 project = renderNode.projectionMatrix;
        Matrix4 view = renderNode.cachedViewMatrix;
        int[] viewport = GsManager.viewport;
        ray.setupFromScreen(project, view, viewport, x, y);
        path.clear();
        vectorPoolIndex = 0;
        final int triangle = raycast(ray, hitPoint);
        if (triangle < 0)
            return;
        path.append(nextVector().set(hitPoint.x, hitPoint.z));
    }

    /**
     * Copies path into output as alternating x and y values from slot 0 and returns the number
     * written, e.g. three points fill slots 0 to 5 and return 6.
     */
    public static int writePath(ScriptObj output) {
        int xIdx = 0;
        int c = path.size();
        for (int i = 0; i < c; i++) {
            final Vector2 p = (Vector2) path.get(i);
            output.getAVal(xIdx++).setDec(p.x);
            output.getAVal(xIdx++).setDec(p.y);
        }
        return c * 2;
    }

    /**
     * Appends, depth first, the triangle indices of every octree leaf the ray passes; a triangle
     * in several leaves is appended once per leaf. (x, y, z) is the node centre and dx, dy, dz its
     * half extents. Every node except the root is culled unless intersectBox returns at least 1,
     * which overwrites scratchA and the static hitPoint.
     */
    public final void collectLeaves(NumVector leaves, Ray ray, int node,
                                    float x, float y, float z, float dx, float dy, float dz) {
        short flagY = nodeFlags[node];
        if (flagY == 0) return;
        // The root node is not tested against the ray.
        if (node > 0 &&
                ray.intersectBox(scratchA.set(x, y, z), dx, dy, dz, hitPoint) < 1) {
            return;
        }
        if (flagY < 0) {
            int current = -flagY - 1;
            int end = current + leafLists[current] + 1;
            for (current++; current < end; ++current) {
                leaves.append(leafLists[current]);
            }
        } else {
            // Children get half the half extents and centres offset by that amount: x low for
            // offsets 0, 1, 4, 5, y high for even offsets, and z low for 0 to 3.
            dx *= 0.5f;
            dy *= 0.5f;
            dz *= 0.5f;
            float minX = x - dx;
            float maxX = x + dx;
            float minY = y - dy;
            float maxY = y + dy;
            float minZ = z - dz;
            float maxZ = z + dz;
            collectLeaves(leaves, ray, flagY, minX, maxY, minZ, dx, dy, dz);
            collectLeaves(leaves, ray, flagY + 1, minX, minY, minZ, dx, dy, dz);
            collectLeaves(leaves, ray, flagY + 2, maxX, maxY, minZ, dx, dy, dz);
            collectLeaves(leaves, ray, flagY + 3, maxX, minY, minZ, dx, dy, dz);
            collectLeaves(leaves, ray, flagY + 4, minX, maxY, maxZ, dx, dy, dz);
            collectLeaves(leaves, ray, flagY + 5, minX, minY, maxZ, dx, dy, dz);
            collectLeaves(leaves, ray, flagY + 6, maxX, maxY, maxZ, dx, dy, dz);
            collectLeaves(leaves, ray, flagY + 7, maxX, minY, maxZ, dx, dy, dz);
        }
    }

    /**
     * Moves from (fromX, fromY) by distance toward dirY degrees, 0 pointing along +y and 90 along
     * +x, and leaves path with one point. A target on the mesh is taken as is, and a start off the
     * mesh is kept. If the target lies past an edge with no neighbour, the target is pulled back
     * onto that edge and used when it lands on the mesh; otherwise the start is kept.
     */
    public void slideMove(float fromX, float fromY, float dirY, float distance) {
        float x = (float) (fromX + distance * Math.sin(Math.toRadians(dirY)));
        float y = (float) (fromY + distance * Math.cos(Math.toRadians(dirY)));
        path.clear();
        boolean init = false;
        vectorPoolIndex = 0;
        Triangle triangle;
        int trii;
        if ((trii = triangleAt(x, y)) >= 0) {
            path.append(nextVector().set(x, y));
            return;
        } else if ((trii = triangleAt(fromX, fromY)) >= 0) {
            triangle = triangles[trii];
        } else {
            path.append(nextVector().set(fromX, fromY));
            return;
        }
        // exitEdge measures from the triangle centre, not from the start point, and writes the
        // crossing into the shared hitPoint.
        int newEdge = triangle.exitEdge(x, y, hitPoint);
        if (newEdge < 0) {
            // Reset and give up.
            path.append(nextVector().set(fromX, fromY));
            return;
        }
        if (triangle.neighbors[newEdge] < 0) {
            init = true;
        } else {
            // The crossed edge leads to another triangle, so triangles are probed at 2 * distance
            // around the target, skipping the start triangle; the first whose centre-to-target
            // segment leaves through a neighbourless edge becomes the blocking triangle.
            for (int i = 2; i < Terrain.neighborOffsets.length; i += 2) {
                float nx = Terrain.neighborOffsets[i];
                float ny = Terrain.neighborOffsets[i + 1];
                int neighbor = triangleAt(x + nx * distance, y + ny * distance);
                if (neighbor < 0 || neighbor == trii) continue;
                triangle = triangles[neighbor];
                newEdge = triangle.exitEdge(x, y, hitPoint);
                if (newEdge >= 0 && triangle.neighbors[newEdge] < 0) {
                    init = true;
                    break;
                }
            }
        }
        if (init) {
            // Project the target onto the blocking edge and step back towards the
            // triangle centre.
            Vector2 dir;
            Vector3[] verts = triangle.vertices3;
            Vector3 p1 = verts[(newEdge + 1) % 3];
            Vector3 p2 = verts[newEdge];
            float d2d1z = p2.z - p1.z;
            float d2d1x = p2.x - p1.x;
            if (d2d1z != 0 && d2d1x != 0) {
                // Foot of the perpendicular from the target onto the edge line z = p1.z + slope *
                // (x - p1.x); e.g. an edge from (0,0) to (10,10) and target (10,0) give slope 1, b
                // 0 and foot (5,5). The point is then moved 10 units back along the direction from
                // the centre to the foot.
                float slope = d2d1z / d2d1x;
                float b = y - p1.z;
                float dx = (slope * slope * p1.x + slope * b + x) / (slope * slope + 1);
                float dy = p1.z + slope * (dx - p1.x);
                dir = nextVector().set(dx, dy);
                dir.sub(triangle.center2);
                dir.normalize();
                x = dx - dir.x * 10;
                y = dy - dir.y * 10;
            } else {
                // A horizontal edge, or one with both deltas zero, clamps y and a vertical edge
                // clamps x to the exitEdge crossing, which already sits 2 units toward the centre.
                if (d2d1z == 0) {
                    y = hitPoint.z;
                } else {
                    x = hitPoint.x;
                }
            }
            // If we're still on a triangle...
            if (triangleAt(x, y) >= 0) {
                fromX = x;
                fromY = y;
            }
        }
        path.append(nextVector().set(fromX, fromY));
    }

    /**
     * Hashes by sourcePath, which a successful constructor always sets.
     */
    @Override
    public int hashCode() {
        return sourcePath.hashCode();
    }

    /**
     * Accepts either a Terrain or a plain String path, so a terrain equals its own source path
     * string.
     */
    @Override
    public boolean equals(Object obj) {
        String targetPath;
        if (obj instanceof Terrain) {
            targetPath = ((Terrain) obj).sourcePath;
        } else if (obj instanceof String) {
            targetPath = (String) obj;
        } else {
            return false;
        }
        return sourcePath.equals(targetPath);
    }

    public boolean contains(float x, float y) {
        return triangleAt(x, y) >= 0;
    }

    @Override
    public void dispose() {
        triangles = null;
        nodeFlags = null;
        leafLists = null;
        childIndices = null;
        triangleLists = null;
        quadTree = null;
        GsMMC.freeMemory(memoryUsage);
        memoryUsage = 0;
    }

    @Override
    public boolean isDiscardable() {
        return true;
    }

    @Override
    public int getMemory() {
        return memoryUsage;
    }
}
