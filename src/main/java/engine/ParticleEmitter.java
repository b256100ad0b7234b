/*
 * Builds per-frame draw data for particle effects. A definition is read once from a .pe resource
 * into a cached ParticleEffect. Each emitter, found by its StateHash, owns either an array of
 * pooled Particle objects or a ParticleTrail ring of head/tail point pairs. render() works out
 * each particle's position, size, alpha and frame from its spawn time and the effect's curves,
 * packs the result into the current batch, and appends a type 41 DrawItem; for trails it records
 * motion as segments and appends type 42 items. Both caches evict by comparing last-use
 * generations with GsManager.generation, and the static scratch vectors and matrices are shared by
 * every emitter.
 */
package engine;

import adapter.AdaGL;
import adapter.AdaIO;

import common.DrawItem;
import common.MemoryBuffer;
import common.MemoryC;
import common.RenderPool;
import common.Skeleton;
import common.StateHash;
import common.Toolkit;

import core.Matrix4;
import core.NumObj;
import core.ObjVector;
import core.Vector3;
import core.Vector4;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Random;

// Particle effect emitter. Draws either billboard particles or a ribbon trail for one effect
// definition (loaded from a .pe resource).
//
// The particle pool is shared across all emitters: freeSlots holds the indices of the pooled
// Particle objects that are not in use, and dispose() hands an emitter's particles back.
public final class ParticleEmitter implements MemoryC {
	// Corner table written into the header of each particle batch.
	public static float[] quadCoords = {
		0.0f, 1.0f, 0.0f, 0.0f,
		0.0f, 3.0f, 0.0f, 0.0f,
		2.0f, 3.0f, 0.0f, 0.0f,
		2.0f, 1.0f, 0.0f, 0.0f
	};
	public static ByteBuffer scratchBuffer = Toolkit.getNativeBuffer(6336);

	/**
	 * Reused key for emitters of one-shot, non-following effects, so one StateHash object is
	 * rewritten on each such lookup in getEmitter().
	 */
	public static StateHash keyPool = new StateHash(1);
	/**
	 * Reused lookup value for defineCache; a match works because ParticleEffect.equals accepts a
	 * NumObj as well as another effect.
	 */
	public static NumObj lookupKey = new NumObj(0);
	/**
	 * The static block sets this to -90 degrees about Z and xRotation to 90 degrees about X;
	 * render() uses them to turn a respawned particle's direction when motionType is 1.
	 */
	public static Matrix4 zRotation = new Matrix4();
	public static Matrix4 xRotation = new Matrix4();

	public static MemoryBuffer particleCache;
	public static MemoryBuffer defineCache;
	/**
	 * Every Particle ever handed out comes from this fixed pool, and its index field is its slot,
	 * so dispose() can push it back onto freeSlots.
	 */
	public static Particle[] particlePool;
	/**
	 * Used as a stack: the free indices are freeSlots[0..freeCount-1], takeParticle() pops from
	 * the top and dispose() pushes.
	 */
	public static int[] freeSlots;
	public static int freeCount;
	/**
	 * Holds (particle index, elapsed) float pairs for one render call; 1024 floats means room for
	 * 512 visible particles.
	 */
	public static float[] sortBuffer;

	/**
	 * Filled by dispose() rather than by creation: it queues emitters whose GL objects
	 * releaseGlBuffers() must still delete. Access is synchronized on the list itself.
	 */
	public static ObjVector liveEmitters = new ObjVector();
	public static Vector3 scratchPos = new Vector3();
	public static Vector3 scratchDir = new Vector3();
	public static Vector3 scratchScale = new Vector3();
	public static Vector3 scratchPos2 = new Vector3();
	public static Vector3 scratchPos3 = new Vector3();
	public static Vector3 scratchDelta = new Vector3();
	public static Vector3 scratchRot = new Vector3();
	public static Matrix4 scratchMatrix1 = new Matrix4();
	public static Matrix4 scratchMatrix2 = new Matrix4();
	public static Matrix4 scratchMatrix3 = new Matrix4();
	/**
	 * Dividing by 256 rather than 255 means a full channel of 255 maps to about 0.996, not 1.0.
	 */
	public static float colorScale = 1.0f / 256.0f;
	public static Random random;
	/**
	 * started and lastTime let render() measure how far a following emitter moved since the
	 * previous call; a time jump of more than 150 resets the measurement.
	 */
	public boolean started;
	public int lastTime;
	public int vertexBuffer;
	public int vertexArray;
	/**
	 * Generation of the last getEmitter() request; isDiscardable() compares it with the current
	 * generation.
	 */
	public int lastFrame;
	public ParticleEffect effect;
	public ParticleTrail trail;
	public StateHash key;
	/**
	 * Bytes charged to GsMMC when the emitter was built and freed by dispose(); particleMemory is
	 * the amount subtracted from ImageCache.videoMemoryUsed there.
	 */
	public int memoryBytes;
	/**
	 * Only created for emitterType 0; render() copies scratchMatrix2 into it whenever it is
	 * non-null.
	 */
	public Matrix4 transform;
	/**
	 * prevPos, dir and scaleVec exist only for following or looping effects; scaleVec doubles as a
	 * temporary holding the previous position and then the spawn back-offset.
	 */
	public Vector3 prevPos;
	public Vector3 dir;
	public Vector3 scaleVec;
	public Particle[] particles;
	public int particleMemory;

	@Override
	public boolean isDiscardable() {
		// True once the emitter was not requested during the current generation, which lets
		// particleCache evict it.
		return lastFrame < GsManager.generation;
	}

	/**
	 * Deletes the vertex array and buffer of each queued emitter and drops its particle and trail
	 * references. The shared ids array is read at offset 1 for the vertex array and offset 0 for
	 * the buffer.
	 */
	public static void releaseGlBuffers(AdaGL gl) {
		synchronized (liveEmitters) {
			for (int i = 0; i < liveEmitters.size(); i++) {
				ParticleEmitter emitter = (ParticleEmitter) liveEmitters.get(i);
				int[] ids = { emitter.vertexBuffer, emitter.vertexArray };
				gl.deleteVertexArrays(1, ids, 1);
				gl.deleteBuffers(1, ids, 0);
				emitter.vertexBuffer = 0;
				emitter.particles = null;
				emitter.trail = null;
			}
			liveEmitters.clear();
		}
	}

	/**
	 * Records draw commands only while CommandRecorder is active and not in autoTest mode. A null
	 * trail selects the billboard branch, which always returns before the trail code; spawnNew
	 * controls whether looping particles due to start a new cycle are reinitialised this call or
	 * skipped.
	 */
	public void render(int time, boolean spawnNew) {
		if (CommandRecorder.isActive() && !CommandRecorder.autoTest) {
			if (trail == null) {
				boolean flipped = CommandRecorder.mirrored;
				SpriteImage image = SpriteImage.acquire(effect.textureName);
				// Images flagged outlineOnly produce no particle geometry at all.
				if (image.outlineOnly) {
					return;
				}
				// Following effects work in the current world matrix; others use the pass's cached
				// view matrix.
				scratchMatrix1.fromMatrix(effect.followsEmitter == 1 ? CommandRecorder.getWorldMatrix() : CommandRecorder.currentPass.cachedViewMatrix);
				scratchMatrix1.getScale(scratchScale);
				// A near-zero axis would hide the effect and later divide by uniformScale in the
				// motionType 2 formula, so it returns early.
				if (scratchScale.x < 0.0001f || scratchScale.y < 0.0001f || scratchScale.z < 0.0001f) {
					return;
				}
				// The largest axis scale is used for everything; a scale of (2, 1, 1) gives 2.
				float uniformScale = Math.max(Math.max(scratchScale.x, scratchScale.y), scratchScale.z);
				// Stays identity unless an emitterType 0 following effect copies in the world
				// rotation; it becomes this.transform later.
				scratchMatrix2.loadIdentity();
				if (effect.followsEmitter == 1) {
					// prevPos holds the emitter origin in world space; dir becomes the movement
					// since the last call, e.g. origin (0,0,0) then (3,0,0) gives dir (3,0,0).
					// After a gap over 150 or on first use, dir is zero.
					if (started && Math.abs(lastTime - time) <= 150) {
						scaleVec.set(prevPos);
						scratchMatrix1.transform(prevPos.set(0f, 0f, 0f));
						dir.set(prevPos).sub(scaleVec);
					} else {
						scratchMatrix1.transform(prevPos.set(0f, 0f, 0f));
						dir.set(0f, 0f, 0f);
						started = true;
					}
					lastTime = time;
					if (effect.emitterType == 0) {
						scratchMatrix3.fromMatrix(CommandRecorder.getWorldMatrix());
						// scratchScale is reused here to carry the three rotation angles from the
						// world matrix into scratchMatrix2.
						scratchMatrix3.getRotation(scratchScale);
						scratchMatrix2.setRotation(scratchScale.x, scratchScale.y, scratchScale.z);
					}
					// The push is matched by popMatrix() at the end of this branch; the cached
					// view matrix is reset to the plain view matrix because particle positions are
					// already in world space.
					CommandRecorder.pushMatrix();
					CommandRecorder.currentPass.cachedViewMatrix.fromMatrix(CommandRecorder.currentPass.viewMatrix);
				}
				int savedDrawMode = CommandRecorder.drawMode;
				// renderMode 1 forces drawMode 2 for this effect; the old mode is restored after
				// the draw item is queued.
				boolean forceBlend = effect.renderMode == 1 && savedDrawMode != 2;
				if (forceBlend) {
					CommandRecorder.drawMode = 2;
				}
				// Looping particles are reinitialised at the start of every cycle instead of
				// keeping the setup done in the constructor.
				boolean looping = effect.followsEmitter == 1 || effect.looping;
				float emitRate = effect.emitRate;
				// timeStep is a little over one emit interval; emitRate 20 gives 0.05 + 0.001 =
				// 0.051. An emitRate of zero makes it infinite.
				float timeStep = 1f / emitRate + 0.001f;
				// time 1000 with timeStep 0.051 gives a currentTime of 0.51.
				float currentTime = time * 0.01f * timeStep;
				float[] sortBuf = sortBuffer;
				int sortCount = 0;
				for (int pIdx = 0; pIdx < particles.length; pIdx++) {
					float particleTime = currentTime - effect.spawnOffset;
					Particle particle = particles[pIdx];
					// The constructor may stop filling early, so the first null marks the end of
					// the used part of the array.
					if (particle == null) {
						break;
					}
					if (particleTime < particle.spawnTime) {
						continue;
					}
					// The modulo repeats each particle's life; particleTime 7.3, spawnTime 1 and
					// lifeLength 3 give elapsed 6.3 % 3 = 0.3.
					float elapsed = (particleTime - particle.spawnTime) % particle.lifeLength;
					// Written as a negated test so a NaN elapsed is also treated as outside the
					// visible life.
					if (!(elapsed <= particle.lifeTime)) {
						if (looping) {
							// A fade of zero marks the particle as needing reinitialisation when
							// its next cycle starts.
							particle.fade = 0f;
						}
						continue;
					}
					boolean shouldRender = true;
					// A looping particle is respawned during the first timeStep of its cycle, when
					// it was marked with fade 0, or at time 0; it stays hidden unless spawnNew
					// allows the respawn.
					if (looping && (elapsed <= timeStep || particle.fade == 0f || time == 0)) {
						shouldRender = false;
						if (spawnNew) {
							effect.initParticle(particle);
							if (effect.followsEmitter == 1) {
								// Pulls the spawn point back along this call's movement in
								// proportion to how far into the cycle it is: elapsed 0.025 with
								// emitRate 20 is half of dir, so particles spread along the path
								// instead of bunching.
								scaleVec.set(dir).mul(elapsed * emitRate);
								scratchPos.set(particle.startX, particle.startY, particle.startZ);
								scratchScale.set(particle.dirX, particle.dirY, particle.dirZ);
								scratchMatrix1.transform(scratchPos);
								// For motionType 1 the direction is turned by the fixed static
								// rotations; otherwise the world matrix orients it.
								if (effect.motionType == 1f) {
									if (effect.followAxisX != 0f) {
										zRotation.mul(scratchScale);
									}
									if (effect.followAxisZ != 0f) {
										xRotation.mul(scratchScale);
									}
								} else {
									scratchMatrix1.mul(scratchScale);
								}
								// The direction is normalised before scaling so the world matrix's
								// scale does not change speed twice; speed is then multiplied by
								// uniformScale.
								scratchScale.normalize();
								scratchPos.sub(scaleVec);
								float speed = particle.speed * uniformScale;
								scratchScale.mul(speed);
								particle.posX = scratchPos.x;
								particle.posY = scratchPos.y;
								particle.posZ = scratchPos.z;
								particle.velX = scratchScale.x;
								particle.velY = scratchScale.y;
								particle.velZ = scratchScale.z;
								particle.scale = uniformScale;
							}
							particle.fade = 1f;
							shouldRender = true;
						}
					}
					if (shouldRender) {
						// Visible particles are queued as pairs so the second pass can reuse
						// elapsed without recomputing it.
						sortBuf[sortCount++] = pIdx;
						sortBuf[sortCount++] = elapsed;
					}
				}
				// The alpha of the current draw colour multiplies every particle's alpha; almost
				// transparent colours skip drawing altogether.
				float colorAlpha = CommandRecorder.getCurrentColor()[3];
				if (sortCount > 0 && colorAlpha > 0.01f) {
					// Only emitterType 0 following effects negate X velocity when mirrored;
					// non-following mirrored effects use scale 1.
					boolean mirrorX = flipped && effect.emitterType == 0 && effect.followsEmitter == 1;
					if (effect.followsEmitter == 0 && flipped) {
						uniformScale = 1f;
					}
					// Each block header holds 33 floats (count, 4 uv, 2 frame values, 2 flip
					// values, 16 corner values, 2 colours of 4) and each particle 12 floats; 100
					// particles need 2 blocks, so 2*33 + 12*100 + 8 = 1274 floats are reserved.
					int bufferBlockSize = 66;
					int bufferStride = 12;
					int segments = sortCount / 2;
					int bufferCount = (int) Math.ceil((float) segments / bufferBlockSize);
					int bufferSize = bufferCount * 33 + bufferStride * segments + 8;
					RenderPool currentBatch = CommandRecorder.currentBatch;
					((Buffer) currentBatch.floatBuffer).position(currentBatch.poolSize);
					currentBatch.poolSize += bufferSize;
					FloatBuffer floatBuffer = currentBatch.floatBuffer;
					int startPosition = floatBuffer.position();
					floatBuffer.put(bufferCount);
					// Each block of up to 66 particles starts with its own header
					int iterationCount = bufferBlockSize;
					for (int localSortIdx = 0; localSortIdx < sortCount; localSortIdx += 2) {
						if (iterationCount == bufferBlockSize) {
							// The block's particle count is the remaining pairs capped at 66; 100
							// particles give blocks of 66 and 34.
							floatBuffer.put(Math.min((sortCount - localSortIdx) / 2, bufferBlockSize));
							floatBuffer.put(effect.uvRect[0]);
							floatBuffer.put(effect.uvRect[1]);
							floatBuffer.put(effect.uvRect[2]);
							floatBuffer.put(effect.uvRect[3]);
							floatBuffer.put(effect.totalFrames);
							floatBuffer.put(effect.framesPerRow);
							if (!flipped) {
								floatBuffer.put(-1f);
							} else {
								floatBuffer.put(1f);
							}
							floatBuffer.put(0f);
							floatBuffer.put(quadCoords);
							putColor(floatBuffer, effect.startColor);
							putColor(floatBuffer, effect.endColor);
							iterationCount = 0;
						}
						iterationCount++;
						Particle particle = particles[(int) sortBuf[localSortIdx]];
						float elapsed = sortBuf[localSortIdx + 1];
						// Progress is a percentage of the particle's life; elapsed 0.5 of lifeTime
						// 2 gives 25, the index sampleCurve expects.
						float lifeProgress = elapsed / particle.lifeTime * 100f;
						float gravityMultiplier = flipped ? -1 : 1;
						// The alphaCurve sample multiplies particle.spin into the quad scale;
						// emitterType 1 scales by uniformScale, other types by the particle's own
						// stored scale.
						float particleScale = (effect.alphaCurve.length > 0 ? particle.spin * sampleCurve(effect.alphaCurve, lifeProgress) : particle.spin)
								* (effect.emitterType == 1 ? uniformScale : particle.scale);
						// The rotationCurve sample multiplies the particle's alpha, which is then
						// scaled by the draw colour's alpha.
						float particleAlpha = (effect.rotationCurve.length > 0 ? particle.alpha * sampleCurve(effect.rotationCurve, lifeProgress) : particle.alpha) * colorAlpha;
						float displacement;
						if (effect.sizeCurve.length > 0) {
							// With a sizeCurve the distance travelled follows the curve as a
							// percentage of lifeTime, e.g. lifeTime 2 and a value of 50 give 1,
							// instead of growing linearly with elapsed.
							displacement = particle.lifeTime * 0.01f * sampleCurve(effect.sizeCurve, lifeProgress);
						} else {
							displacement = elapsed;
						}
						float dispX = particle.posX + (mirrorX ? -particle.velX : particle.velX) * displacement;
						float dispY = particle.posY + particle.velY * displacement * gravityMultiplier;
						float dispZ = particle.posZ + particle.velZ * displacement;
						// Point-shaped emitters push particles outwards along their spawn
						// direction by outerRadius times the particle scale.
						float flowOffset = effect.outerRadius * particle.scale;
						if (flowOffset != 0f && effect.shapeType == 0) {
							dispX += particle.dirX * flowOffset;
							dispY += (flipped ? -1 : 1) * particle.dirY * flowOffset;
							dispZ += particle.dirZ * flowOffset;
						}
						if (effect.motionType != 0f) {
							if (effect.motionType == 2f) {
								// motionType 2 adds v*t plus 50*a*t*t on each enabled axis; v 1, a
								// 0.1 and t 2 give 2 + 20 = 22 for a following effect, and
								// non-following effects divide the second term by uniformScale.
								float motionDelta = effect.initialVelocity * gravityMultiplier * elapsed
										+ effect.acceleration * 50 * elapsed * elapsed / (effect.followsEmitter == 1 ? 1 : uniformScale);
								if (effect.followAxisX != 0f) {
									dispX += motionDelta;
								}
								if (effect.followAxisY != 0f) {
									dispY += motionDelta * gravityMultiplier * (effect.emitterType == 0 ? -uniformScale : uniformScale);
								}
								if (effect.followAxisZ != 0f) {
									dispZ += motionDelta;
								}
							}
							if (effect.motionType == 3f) {
								// motionType 3 uses the same formula as an angle in degrees and
								// rotates the particle about each enabled axis around its spawn
								// start point.
								double angle = Math.toRadians(effect.initialVelocity * gravityMultiplier * elapsed
										+ effect.acceleration * 50 * elapsed * elapsed);
								if (effect.emitterType == 0) {
									angle = -angle;
								}
								float sinA = (float) Math.sin(angle);
								float cosA = (float) Math.cos(angle);
								// Adding the start offset moves the point into coordinates around
								// the spawn start so the rotation orbits that point; subtracting
								// it afterwards restores the frame.
								float startOffX = particle.startX - particle.posX;
								float startOffY = particle.startY - particle.posY;
								float startOffZ = particle.startZ - particle.posZ;
								float relX = dispX + startOffX;
								float relY = dispY + startOffY;
								float relZ = dispZ + startOffZ;
								float rotTmp;
								if (effect.followAxisX != 0f) {
									rotTmp = relY * cosA - relZ * sinA;
									relZ = relZ * cosA + relY * sinA;
									relY = rotTmp;
								}
								if (effect.followAxisY != 0f) {
									rotTmp = relX * cosA - relZ * sinA;
									relZ = relZ * cosA + relX * sinA;
									relX = rotTmp;
								}
								if (effect.followAxisZ != 0f) {
									rotTmp = relX * cosA - relY * sinA;
									relY = relY * cosA + relX * sinA;
									relX = rotTmp;
								}
								dispX = relX - startOffX;
								dispY = relY - startOffY;
								dispZ = relZ - startOffZ;
							}
						}
						float particleSize;
						// localSpace 0 grows size with time or the speedCurve; localSpace 1 writes
						// zero size and sends the velocity in the last three floats instead.
						if (effect.localSpace == 0) {
							particleSize = particle.size + particle.rotation * (effect.speedCurve.length > 0 ? particle.lifeTime * 0.01f * sampleCurve(effect.speedCurve, lifeProgress) : elapsed);
						} else {
							particleSize = 0f;
						}
						float frameIdx = particle.frameIndex;
						if (effect.frameMode == 2) {
							// frameMode 2 plays the animation frameDuration times per life; 8
							// frames, frameDuration 2 and progress 75 give 8 * (1.5 % 1) = 4.
							float frameFraction = (int) (effect.totalFrames * (lifeProgress * 0.01f * effect.frameDuration % 1.0f));
							frameIdx = frameFraction + 0.000001f;
						}
						float tintValue = effect.tintCurve.length > 0 ? sampleCurve(effect.tintCurve, lifeProgress) : 1.0f;
						floatBuffer.put(dispX);
						floatBuffer.put(dispY);
						floatBuffer.put(dispZ);
						floatBuffer.put(0f);
						floatBuffer.put(particleSize);
						floatBuffer.put(particleScale);
						floatBuffer.put(particleAlpha);
						floatBuffer.put(frameIdx);
						floatBuffer.put(tintValue);
						if (effect.localSpace == 1) {
							floatBuffer.put(particle.velX);
							floatBuffer.put(particle.velY);
							floatBuffer.put(particle.velZ);
						} else {
							floatBuffer.put(0f);
							floatBuffer.put(0f);
							floatBuffer.put(0f);
						}
					}
					if (transform != null) {
						this.transform.fromMatrix(scratchMatrix2);
					}
					int sortKey = effect.sortKey;
					// intArg0 records where this command's floats start in the batch buffer.
					DrawItem drawItem = CommandRecorder.obtainCommand();
					drawItem.type = 41;
					drawItem.source = this;
					drawItem.payload = image;
					drawItem.intArg0 = startPosition;
					// updateLod() changes the global lodScale for applyState(), so the previous
					// value is restored right after to keep it from leaking to later commands.
					int savedLodScale = CommandRecorder.lodScale;
					CommandRecorder.updateLod(sortKey);
					CommandRecorder.applyState(drawItem);
					CommandRecorder.lodScale = savedLodScale;
					CommandRecorder.currentPass.children.append(drawItem);
				}
				if (forceBlend) {
					CommandRecorder.drawMode = savedDrawMode;
				}
				if (effect.followsEmitter == 1) {
					CommandRecorder.popMatrix();
				}
				return;
			}
			SpriteImage trailImage = SpriteImage.acquire(effect.textureName);
			if (trailImage.outlineOnly) {
				return;
			}
			CommandRecorder.getWorldMatrix().getScale(scratchScale);
			if (scratchScale.x < 0.0001f || scratchScale.y < 0.0001f || scratchScale.z < 0.0001f) {
				return;
			}
			Matrix4 world = CommandRecorder.getWorldMatrix();
			// Each trail segment is a line from the emitter origin (head) to a point outerRadius
			// up its Y axis (tail), both in world space.
			world.transform(scratchPos3.set(0f, effect.outerRadius, 0f));
			world.transform(scratchPos2.set(0f, 0f, 0f));
			// Trail time advances by one segmentLength per render call, not by the time argument.
			trail.trailTime += trail.segmentLength;
			int frame = GsManager.generation;
			// The length of the m01, m11, m21 axis scales the min and max step distances so they
			// follow the world scale.
			float axisScale = (float) Math.sqrt(world.m01 * world.m01 + world.m11 * world.m11 + world.m21 * world.m21);
			float minStep = effect.spawnOffset * axisScale;
			float maxStep = effect.spawnInterval * axisScale;
			float headDistance = scratchPos2.distance(trail.headPos);
			float tailDistance = scratchPos3.distance(trail.tailPos);
			int framesSince = frame - trail.lastFrame;
			if (trail.liveSegments == 0) {
				// An empty trail is seeded with the previous head/tail only if the last call was
				// less than two frames ago and the emitter moved more than minStep.
				if (framesSince < 2 && (headDistance > minStep || tailDistance > minStep)) {
					trail.addSegment(trail.headPos, trail.tailPos, trail.trailTime - framesSince);
				}
			} else if (framesSince > 5) {
				trail.liveSegments = 0;
				trail.writeIndex = 0;
				trail.readIndex = 0;
			}
			// A new segment is only recorded once the head or tail has moved more than maxStep
			// from the last recorded position.
			if (trail.liveSegments > 0 && (headDistance > maxStep || tailDistance > maxStep)) {
				if (Skeleton.current != null && GsManager.quality > 0) {
					// Fill large turns with intermediate segments sampled from the skeleton animation
					scratchDelta.set(scratchPos3).sub(scratchPos2).normalize();
					scratchRot.set(trail.tailPos).sub(trail.headPos).normalize();
					// The turn is the angle between the current and previous segment directions;
					// 90 degrees with an innerRadius of 20 gives 5 steps, adding segments at back
					// 0.8, 0.6, 0.4 and 0.2.
					float turnAngle = (float) Math.toDegrees(Math.acos(scratchDelta.dot(scratchRot)));
					float stepAngle = effect.innerRadius;
					// A negated test, so a NaN angle from acos also skips the fill.
					if (!(turnAngle < 1.5f * stepAngle)) {
						int steps = (int) Math.ceil(turnAngle / stepAngle);
						for (int step = 1; step < steps; step++) {
							float back = 1f - step * (1f / steps);
							Skeleton skeleton = Skeleton.current;
							int[] frameInfo = skeleton.ids;
							// The bone chain, leaf first, is rebuilt only when the tracked bone id
							// in ids[2] differs from the one cached in ids[3].
							if (frameInfo[3] != frameInfo[2]) {
								skeleton.getFrame(frameInfo[0], frameInfo[1], Skeleton.frameCursor);
								Skeleton.Bone bone = skeleton.bones[skeleton.ids[2]];
								Skeleton.boneChain.clear();
								while (true) {
									Skeleton.boneChain.append(bone);
									int parent = bone.parent;
									if (parent < 0) {
										break;
									}
									bone = skeleton.bones[parent];
								}
							}
							float frameLength = skeleton.duration;
							// Samples the animation back from the cursor time by back times the
							// duration, so earlier steps lie further in the past.
							float sampleTime = (int) (Skeleton.frameCursor.x * frameLength - frameLength * back);
							// Walks the chain from the root down because each bone's matrix
							// depends on its parent's.
							for (int b = Skeleton.boneChain.size() - 1; b >= 0; b--) {
								((Skeleton.Bone) Skeleton.boneChain.get(b)).computeMatrix(sampleTime);
							}
							Skeleton.Bone leaf = (Skeleton.Bone) Skeleton.boneChain.get(0);
							if (skeleton.ids[3] != skeleton.ids[2]) {
								Skeleton.viewTransform.fromMatrix(Skeleton.tmpMatrix2);
								Skeleton.viewTransform.invert();
								Skeleton.viewTransform.mul(CommandRecorder.currentPass.cachedViewMatrix);
							}
							Skeleton.boneTransform.fromMatrix(Skeleton.tmpMatrix);
							Skeleton.boneTransform.mul(leaf.worldMatrix);
							Skeleton.boneTransform.mul(Skeleton.viewTransform);
							CommandRecorder.currentPass.inverseViewMatrix.mul(Skeleton.boneTransform, Skeleton.boneTransform);
							// Marks the chain and view transform as current so later steps reuse
							// them.
							skeleton.ids[3] = skeleton.ids[2];
							Skeleton.boneTransform.transform(scratchRot.set(0f, effect.outerRadius, 0f));
							Skeleton.boneTransform.transform(scratchDelta.set(0f, 0f, 0f));
							// The filled segment's time is set back by the same fraction so
							// age-based removal stays in order.
							trail.addSegment(scratchDelta, scratchRot, trail.trailTime - trail.segmentLength * back);
						}
					}
				}
				trail.addSegment(scratchPos2, scratchPos3, trail.trailTime);
			}
			trail.headPos.set(scratchPos2);
			trail.tailPos.set(scratchPos3);
			trail.lastFrame = frame;
			// Drop segments older than the effect's lifetime
			while (trail.liveSegments > 0) {
				// Drops the oldest segments while their age exceeds lifeMax; readIndex counts
				// points, so >> 1 selects the segment's data slot.
				if (!(trail.trailTime - trail.segmentData[trail.readIndex >> 1].w > effect.lifeMax)) {
					break;
				}
				trail.readIndex += 2;
				trail.liveSegments--;
				if (trail.readIndex >= trail.points.length) {
					trail.readIndex = 0;
				}
			}
			// At least two segments are needed to form a strip.
			if (trail.liveSegments < 2) {
				return;
			}
			// The buffer is sized for full capacity: the vertex count, then 8 floats of 4 bytes per point.
			ByteBuffer trailBuffer = CommandRecorder.allocBuffer(trail.points.length * 8 * 4 + 4);
			int startPos = trailBuffer.position();
			// Two vertices per segment, head then tail.
			trailBuffer.putInt(trail.liveSegments * 2);
			float addConstant = effect.frameMode == 0 ? 10 : 5f;
			float invSegments = trail.liveSegments - 1;
			// The offset scrolls with time: time 100, lifeSpread 1 and 4 live segments (divisor 3)
			// give 1 - (1 % 3 / 3 % 1), about 0.667; without lifeSpread it is zero.
			float addOffset = effect.lifeSpread != 0f ? 1f - time * effect.lifeSpread * 0.01f % invSegments / invSegments % 1f : 0f;
			// addOffset rises by the same step per segment, a total of 1 across the strip.
			float segmentScale = 1f / invSegments;
			// Reads backwards from writeIndex, newest segment first, wrapping to the end of the
			// ring when it reaches zero.
			int segIdx = trail.writeIndex;
			for (int i = 0; i < trail.liveSegments; i++) {
				// Runs from 1 for the newest segment to 101 for the oldest; sampleCurve returns
				// curve[100] for anything at or above 100.
				float segIndex = i * 100 / invSegments + 1f;
				float sizeVal;
				if (effect.rotationCurve.length > 0) {
					sizeVal = sampleCurve(effect.rotationCurve, segIndex);
				} else {
					sizeVal = 1.0f;
				}
				// alphaCurve values shrink each segment towards its midpoint; zero collapses it to
				// the midpoint and 1 keeps its full length.
				float alphaVal = effect.alphaCurve.length > 0 ? sampleCurve(effect.alphaCurve, segIndex) : 0.0f;
				if (effect.tintCurve.length > 0) {
					for (int ch = 0; ch < 3; ch++) {
						trail.currentColor[ch] = trail.startColor[ch] + sampleCurve(effect.tintCurve, segIndex) * trail.colorDelta[ch];
					}
				} else {
					float t = segIndex * 0.01f;
					for (int ch = 0; ch < 3; ch++) {
						trail.currentColor[ch] = trail.startColor[ch] + trail.colorDelta[ch] * t;
					}
				}
				if (segIdx <= 0) {
					segIdx = trail.points.length;
				}
				Vector3 tail = trail.points[--segIdx];
				Vector3 head = trail.points[--segIdx];
				if (effect.alphaCurve.length > 0) {
					Vector4 segData = trail.segmentData[segIdx >> 1];
					// segmentData holds half the head-to-tail vector, so moving both ends inwards
					// by (1 - alphaVal) of it keeps the segment centred.
					scratchDelta.set(segData.x, segData.y, segData.z).mul(1f - alphaVal);
					head = scratchPos2.set(head).add(scratchDelta);
					tail = scratchPos3.set(tail).sub(scratchDelta);
				}
				trailBuffer.putFloat(head.x);
				trailBuffer.putFloat(head.y);
				trailBuffer.putFloat(head.z);
				trailBuffer.putFloat(addConstant + addOffset);
				trailBuffer.putFloat(trail.currentColor[0]);
				trailBuffer.putFloat(trail.currentColor[1]);
				trailBuffer.putFloat(trail.currentColor[2]);
				trailBuffer.putFloat(sizeVal);
				trailBuffer.putFloat(tail.x);
				trailBuffer.putFloat(tail.y);
				trailBuffer.putFloat(tail.z);
				trailBuffer.putFloat(addOffset + 0f);
				trailBuffer.putFloat(trail.currentColor[0]);
				trailBuffer.putFloat(trail.currentColor[1]);
				trailBuffer.putFloat(trail.currentColor[2]);
				trailBuffer.putFloat(sizeVal);
				addOffset += segmentScale;
			}
			// A second, self-blended command over the same vertex data is added only when quality
			// is above zero and frameMode is non-zero.
			boolean needsSelfBlend = GsManager.quality > 0 && effect.frameMode > 0;
			DrawItem inlineCommand = CommandRecorder.obtainCommand();
			inlineCommand.type = 42;
			inlineCommand.source = this;
			inlineCommand.payload = trailImage;
			inlineCommand.flag = false;
			inlineCommand.intArg0 = startPos;
			CommandRecorder.applyState(inlineCommand);
			CommandRecorder.currentPass.children.append(inlineCommand);
			if (!needsSelfBlend) {
				return;
			}
			CommandRecorder.queuePostEffect();
			DrawItem selfBlendCommand = CommandRecorder.obtainCommand();
			selfBlendCommand.type = 42;
			selfBlendCommand.source = this;
			selfBlendCommand.payload = trailImage;
			selfBlendCommand.flag = true;
			selfBlendCommand.intArg0 = startPos;
			CommandRecorder.applyState(selfBlendCommand);
			selfBlendCommand.lodLevel = 1;
			// The second pass sorts after the first by the pass's sortKeyB offset and uses LOD
			// level 1.
			selfBlendCommand.order += CommandRecorder.currentPass.sortKeyB;
			CommandRecorder.currentPass.children.append(selfBlendCommand);
		}
	}

	@Override
	public int hashCode() {
		// Hashing and equality both go through the key, matching how particleCache looks emitters
		// up.
		return key.hash;
	}

	@Override
	public void dispose() {
		// Both counters are zeroed below, so a second dispose() does nothing and particles are not
		// returned twice.
		if (memoryBytes == 0 && particleMemory == 0) {
			return;
		}
		if (particles != null) {
			for (int i = 0; i < particles.length; i++) {
				if (particles[i] == null) {
					break;
				}
				// Returns each used particle's pool index to the free stack; the null check stops
				// at the unused tail.
				freeSlots[freeCount++] = particles[i].index;
			}
		}
		GsMMC.freeMemory(memoryBytes);
		ImageCache.videoMemoryUsed -= particleMemory;
		memoryBytes = 0;
		particleMemory = 0;
		synchronized (liveEmitters) {
			// The emitter still owns GL objects, so it is queued for releaseGlBuffers() instead of
			// releasing them here.
			liveEmitters.append(this);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Accepts a bare StateHash so particleCache.get(key) can match an emitter without building
		// one.
		StateHash tKey = obj instanceof ParticleEmitter ? ((ParticleEmitter) obj).key : (StateHash) obj;
		return key.equals(tKey);
	}

	@Override
	public int getMemory() {
		return memoryBytes;
	}

	public static ParticleEffect getEffect(int id) {
		// Loads and caches the definition on first use and stamps it with the current generation
		// so defineCache keeps it.
		ParticleEffect effect = (ParticleEffect) defineCache.get(lookupKey.setValue(id));
		if (effect == null) {
			effect = new ParticleEffect(id);
			defineCache.put(effect);
		}
		effect.lastUsedFrame = GsManager.generation;
		return effect;
	}

	public static ParticleEmitter getEmitter(StateHash key) {
		ParticleEffect effect = getEffect(key.value);
		// One-shot effects that do not follow the emitter are keyed by effect id alone, so every
		// caller shares one emitter.
		if (effect.followsEmitter == 0 && !effect.looping) {
			key = keyPool.reset().push(key.value);
		}
		ParticleEmitter emitter = (ParticleEmitter) particleCache.get(key);
		if (emitter == null) {
			// The key is copied because keyPool is shared and overwritten by the next lookup.
			emitter = new ParticleEmitter(new StateHash(key));
			particleCache.put(emitter);
		}
		emitter.lastFrame = GsManager.generation;
		return emitter;
	}

	public ParticleEmitter(StateHash key) {
		effect = getEffect(key.getValue());
		// Trails allocate no particles; their memory charge is maxParticles * 9 * 2 * 4, e.g. 3600
		// bytes for 50.
		if (effect.emitterType == 2) {
			trail = new ParticleTrail(effect);
			this.key = key;
			memoryBytes = (int) effect.maxParticles * 9 * 2 * 4;
			GsMMC.applyMemory(memoryBytes);
			return;
		}
		if (effect.emitterType == 0) {
			transform = new Matrix4();
		}
		if (effect.followsEmitter == 1 || effect.looping) {
			prevPos = new Vector3();
			dir = new Vector3();
			scaleVec = new Vector3();
		}
		// Number of overlapping waves: lifeMax 2, lifeSpread 0.5 and baseLifeTime 1 give ceil(2.5)
		// = 3.
		int maxItems = (int) Math.ceil((effect.lifeMax + effect.lifeSpread) / effect.baseLifeTime);
		// Particle count = (maxParticles + emitSpread) * spawnInterval * waves; 10 + 2, interval 1
		// and 3 waves give 36.
		int count = (int) ((effect.maxParticles + effect.emitSpread) * effect.spawnInterval * maxItems);
		particles = new Particle[count];
		float timer = 0f;
		int nTimer = 1;
		for (int i = 0; i < count; i++) {
			float avgRate = effect.maxParticles - effect.emitSpread;
			// The rate is drawn between maxParticles - emitSpread and maxParticles + emitSpread,
			// and its reciprocal is the gap to the next spawn.
			float interval = 1f / (avgRate + random.nextFloat() * effect.emitSpread * 2f);
			if (effect.instant) {
				interval = 0f;
			}
			particles[i] = takeParticle();
			particles[i].lifeLength = effect.baseLifeTime * maxItems;
			// Each wave starts baseLifeTime after the previous one, plus the accumulated offset
			// inside the wave.
			particles[i].spawnTime = (nTimer - 1) * effect.baseLifeTime + timer;
			// Each life is drawn from lifeMax - lifeSpread to lifeMax + lifeSpread.
			particles[i].lifeTime = effect.lifeMax - effect.lifeSpread + random.nextFloat() * 2f * effect.lifeSpread;
			particles[i].fade = 0f;
			// Non-following, non-looping particles are set up once here; the others are set up by
			// render() at each cycle start.
			if (effect.followsEmitter != 1 && !effect.looping) {
				effect.initParticle(particles[i]);
			}
			timer += interval;
			// Once a spawnInterval of time is used up, the next wave begins; breaking out leaves
			// the remaining slots null.
			if (timer >= effect.spawnInterval) {
				if (nTimer > maxItems) {
					break;
				}
				nTimer++;
				timer = 0f;
			}
		}
		memoryBytes = 100 * count + 1024;
		particleMemory = 4 * 1024;
		this.key = key;
		GsMMC.applyMemory(memoryBytes);
		ImageCache.ensureFree(particleMemory);
	}

	public static Particle takeParticle() {
		// Asks particleCache to evict 8 KB, which can dispose emitters and refill the free stack;
		// an EngineException follows if that frees nothing.
		if (freeCount < 1) {
			particleCache.freeMemory(8 * 1024);
			if (freeCount < 1) {
				throw new EngineException("Particle item not enough");
			}
		}
		return particlePool[freeSlots[--freeCount]];
	}

	/**
	 * Linear interpolation over a curve of at least 101 samples; progress 25.5 gives curve[25] +
	 * 0.5 * (curve[26] - curve[25]), and 100 or more returns curve[100].
	 */
	public final float sampleCurve(float[] curve, float progress) {
		int index = (int) progress;
		if (index < 100) {
			float v1 = curve[index];
			float v2 = curve[index + 1];
			return v1 + (v2 - v1) * (progress - index);
		}
		return curve[100];
	}

	/**
	 * Unpacks a 0xRRGGBB int into three floats plus a zero fourth value.
	 */
	public final void putColor(FloatBuffer buf, int color) {
		buf.put(((color & 0xff0000) >> 16) * colorScale);
		buf.put(((color & 0xff00) >> 8) * colorScale);
		buf.put((color & 0xff) * colorScale);
		buf.put(0f);
	}

	static {
		random = new Random();
		zRotation.rotate(-90f, 0.0f, 0.0f, 1.0f);
		xRotation.rotate(90f, 1.0f, 0.0f, 0.0f);
		particleCache = new MemoryBuffer("particle", 4096 * 1024, 4096 * 1024);
		defineCache = new MemoryBuffer("define", 1024 * 1024, 1024 * 1024);
		GsMMC.appendBuffer(particleCache);
		GsMMC.appendBuffer(defineCache);
		// Every particle is created up front and all slots start free.
		particlePool = new Particle[41943];
		freeSlots = new int[41943];
		for (int i = 0; i < particlePool.length; i++) {
			particlePool[i] = new Particle(i);
			freeSlots[i] = i;
		}
		freeCount = particlePool.length;
		sortBuffer = new float[2 * 512];
	}

	/**
	 * One pooled particle: start and current position, direction and velocity, timing values read
	 * by render(), and per-particle random values drawn by initParticle().
	 */
	public static class Particle {
		public float frameIndex;
		public float startX;
		public float startY;
		public float startZ;
		public float posX;
		public float posY;
		public float posZ;
		public float dirX;
		public float dirY;
		public float dirZ;
		public float speed;
		public float velX;
		public float velY;
		public float velZ;
		public float lifeLength;
		public float spawnTime;
		public float lifeTime;
		public float fade;
		public float size;
		public float rotation;
		public float spin;
		public float scale;
		public float alpha;
		public int index;

		public Particle(int index) {
			this.index = index;
		}
	}

	/**
	 * Effect definition read from a resource in a fixed binary order and cached in defineCache by
	 * effectId; its memory charge is the number of bytes read.
	 */
	public static class ParticleEffect implements MemoryC {// .pe
		public int lastUsedFrame;
		public int emitRate;
		public int emitterType;
		public int shapeType;
		public float outerRadius;
		public float innerRadius;
		public float maxParticles;
		public float emitSpread;
		public boolean looping;
		public boolean instant;
		public float spawnOffset;
		public float spawnInterval;
		public float baseLifeTime;
		public float lifeMax;
		public float lifeSpread;
		public float angleX;
		public float angleY;
		public int renderMode;
		public int sortKey;
		public int followsEmitter;
		public int localSpace;
		public String textureName;
		public int atlasIndex;
		public int frameMode;
		public int frameDuration;
		public int totalFrames;
		public int framesPerRow;
		public float[] uvRect;
		public int frameStride;
		public float velocityScale;
		public float dragFactor;
		public float[] sizeCurve;
		public float speedBase;
		public float speedRange;
		public float spreadX;
		public float spreadXRange;
		public float[] speedCurve;
		public float spreadY;
		public float spreadYRange;
		public float[] alphaCurve;
		public float spreadZ;
		public float spreadZRange;
		public float[] rotationCurve;
		public float offsetW;
		public float offsetWRange;
		public float[] tintCurve;
		public int startColor;
		public int endColor;
		public float motionType;
		public float acceleration;
		public float initialVelocity;
		public float followAxisX;
		public float followAxisY;
		public float followAxisZ;
		public int dataSize;
		public int effectId;

		/**
		 * Draws a particle's spawn position and direction from the emitter shape, plus random
		 * speed and per-particle values, each uniform in base ± range.
		 */
		public void initParticle(Particle particle) {
			// localSpace 0 randomises the size-growth pair; localSpace 1 keeps them at zero
			// because render() writes no size there.
			float sdx = localSpace == 0 ? spreadX - spreadXRange + random.nextFloat() * 2f * spreadXRange : 0f;
			float sdy = localSpace == 0 ? spreadY - spreadYRange + random.nextFloat() * 2f * spreadYRange : 0f;
			float sdz = spreadZ - spreadZRange + random.nextFloat() * 2f * spreadZRange;
			float sdw = offsetW - offsetWRange + random.nextFloat() * 2f * offsetWRange;
			float xDisp;
			float yDisp;
			switch (shapeType) {
				case 2: // rectangle
					// emitterType 1 lays rectangle and ring shapes in the XZ plane, other types in
					// the XY plane; both emit straight up.
					xDisp = -outerRadius + random.nextFloat() * outerRadius * 2f;
					yDisp = -innerRadius + random.nextFloat() * innerRadius * 2f;
					scratchDir.set(0f, 1.0f, 0f);
					scratchDir.normalize();
					if (emitterType == 1) {
						scratchPos.set(xDisp, 0f, yDisp);
					} else {
						scratchPos.set(xDisp, yDisp, 0f);
					}
					break;
				case 1: // ring
					float angle = (float) Math.toRadians(random.nextFloat() * 360f);
					// The radius is uniform between innerRadius and outerRadius.
					float radius = innerRadius + random.nextFloat() * (outerRadius - innerRadius);
					xDisp = (float) Math.cos(angle) * radius;
					yDisp = (float) Math.sin(angle) * radius;
					scratchDir.set(0f, 1.0f, 0f);
					scratchDir.normalize();
					if (emitterType == 1) {
						scratchPos.set(xDisp, 0f, yDisp);
					} else {
						scratchPos.set(xDisp, yDisp, 0f);
					}
					break;
				case 0: // point
					// The direction is tilted by up to ±angleX degrees, and for emitterType 1 also
					// by ±angleY out of the plane.
					float horizontal = (float) Math.toRadians(angleX * 2f * random.nextFloat() - angleX);
					float sinX = (float) Math.sin(horizontal);
					float cosX = (float) Math.cos(horizontal);
					if (emitterType == 1) {
						float vertical = (float) Math.toRadians(angleY * 2f * random.nextFloat() - angleY);
						scratchDir.set(sinX * (float) Math.cos(vertical), cosX, (float) Math.sin(vertical));
					} else {
						scratchDir.set(sinX, cosX, 0f);
					}
					scratchDir.normalize();
					scratchPos.set(0f, 0f, 0f);
					break;
				default:
					break;
			}
			float speed = speedBase - speedRange + speedRange * 2f * random.nextFloat();
			scratchScale.set(scratchDir);
			// Only non-following effects store speed in the velocity; following effects keep a
			// unit vector that render() rescales.
			if (followsEmitter == 0) {
				scratchScale.mul(speed);
			}
			if (frameMode == 1) {
				// frameMode 1 picks a random fixed frame for the particle's whole life.
				particle.frameIndex = Toolkit.getRandomInt(totalFrames);
			} else {
				particle.frameIndex = 0f;
			}
			particle.posX = particle.startX = scratchPos.x;
			particle.posY = particle.startY = scratchPos.y;
			particle.posZ = particle.startZ = scratchPos.z;
			particle.dirX = scratchDir.x;
			particle.dirY = scratchDir.y;
			particle.dirZ = scratchDir.z;
			particle.velX = scratchScale.x;
			particle.velY = scratchScale.y;
			particle.velZ = scratchScale.z;
			particle.speed = speed;
			particle.size = sdx;
			particle.rotation = sdy;
			particle.spin = sdz;
			particle.scale = 1.0f;
			particle.alpha = sdw;
		}

		@Override
		public boolean isDiscardable() {
			return lastUsedFrame < GsManager.generation;
		}

		@Override
		public void dispose() {
			GsMMC.freeMemory(dataSize);
			dataSize = 0;
		}

		@Override
		public int getMemory() {
			return dataSize;
		}

		@Override
		public int hashCode() {
			return effectId;
		}

		@Override
		public boolean equals(Object obj) {
			// Accepts a NumObj so a lookup by id can match a cached effect.
			int tId = obj instanceof ParticleEffect ? ((ParticleEffect) obj).effectId : ((NumObj) obj).value;
			return effectId == tId;
		}

		public ParticleEffect(int id) {
			try {
				String fileName = Toolkit.transName(id, ".pe");
				DataInputStream dis = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(fileName)));
				// Bytes available before and after parsing give the byte count used as dataSize.
				int readBytes = dis.available();
				emitRate = dis.readInt();
				emitterType = dis.readInt();
				shapeType = dis.readInt();
				outerRadius = dis.readFloat();
				innerRadius = dis.readFloat();
				maxParticles = dis.readFloat();
				emitSpread = dis.readFloat();
				looping = dis.readBoolean();
				instant = dis.readBoolean();
				spawnOffset = dis.readFloat();
				spawnInterval = dis.readFloat();
				baseLifeTime = dis.readFloat();
				lifeMax = dis.readFloat();
				lifeSpread = dis.readFloat();
				angleX = dis.readFloat();
				angleY = dis.readFloat();
				renderMode = dis.readInt();
				sortKey = dis.readInt();
				followsEmitter = dis.readInt();
				localSpace = dis.readInt();
				textureName = dis.readUTF();
				atlasIndex = dis.readInt();
				frameMode = dis.readInt();
				frameDuration = dis.readInt();
				totalFrames = dis.readInt();
				framesPerRow = dis.readInt();
				uvRect = new float[6];
				// The texture is acquired while loading to get the atlas rectangle for atlasIndex.
				SpriteImage.acquire(textureName).getCoords(atlasIndex, uvRect);
				// Turn the atlas rectangle into the size of one animation frame
				uvRect[2] -= uvRect[0];
				uvRect[3] -= uvRect[1];
				uvRect[2] /= framesPerRow;
				// Rows are ceil(totalFrames / framesPerRow); 10 frames with 4 per row give 3 rows.
				uvRect[3] /= Math.ceil((float) totalFrames / framesPerRow);
				frameStride = dis.readInt();
				velocityScale = dis.readFloat();
				dragFactor = dis.readFloat();
				// Each curve is prefixed by a short count; a non-empty curve must hold at least
				// 101 samples for sampleCurve.
				sizeCurve = new float[dis.readShort()];
				for (int i = 0; i < sizeCurve.length; i++) {
					sizeCurve[i] = dis.readFloat();
				}
				speedBase = dis.readFloat();
				speedRange = dis.readFloat();
				spreadX = dis.readFloat();
				spreadXRange = dis.readFloat();
				speedCurve = new float[dis.readShort()];
				for (int i = 0; i < speedCurve.length; i++) {
					speedCurve[i] = dis.readFloat();
				}
				spreadY = dis.readFloat();
				spreadYRange = dis.readFloat();
				alphaCurve = new float[dis.readShort()];
				for (int i = 0; i < alphaCurve.length; i++) {
					alphaCurve[i] = dis.readFloat();
				}
				spreadZ = dis.readFloat();
				spreadZRange = dis.readFloat();
				rotationCurve = new float[dis.readShort()];
				for (int i = 0; i < rotationCurve.length; i++) {
					rotationCurve[i] = dis.readFloat();
				}
				offsetW = dis.readFloat();
				offsetWRange = dis.readFloat();
				tintCurve = new float[dis.readShort()];
				for (int i = 0; i < tintCurve.length; i++) {
					tintCurve[i] = dis.readFloat();
				}
				startColor = dis.readInt();
				endColor = dis.readInt();
				motionType = dis.readInt();
				acceleration = dis.readFloat();
				initialVelocity = dis.readFloat();
				followAxisX = dis.readInt();
				followAxisY = dis.readInt();
				followAxisZ = dis.readInt();
				readBytes -= dis.available();
				dataSize = readBytes;
				effectId = id;
				dis.close();
				GsMMC.applyMemory(dataSize);
			} catch (Exception e) {
				e.printStackTrace(System.out);
				throw new EngineException("Don't load particle " + id);
			}
		}
	}

	/**
	 * A ring of head/tail points, two per segment, with per-segment data and time in segmentData.
	 * As an inner class it reads the owning emitter's effect in addSegment().
	 */
	public class ParticleTrail {
		public int liveSegments;
		public int writeIndex;
		public int readIndex;
		public float trailTime;
		public Vector3 headPos = new Vector3();
		public Vector3 tailPos = new Vector3();
		public int lastFrame;
		public float[] startColor;
		public float[] colorDelta;
		public float[] currentColor;
		public float segmentLength;
		public Vector3[] points;
		public Vector4[] segmentData;

		public final void addSegment(Vector3 head, Vector3 tail, float trailTime) {
			// Capacity is maxParticles segments; when full, the oldest is overwritten by moving
			// readIndex on by one pair.
			if (liveSegments < points.length / 2) {
				liveSegments++;
			} else {
				readIndex += 2;
				if (readIndex >= points.length) {
					readIndex = 0;
				}
			}
			if (effect.alphaCurve.length > 0) {
				scratchScale.set(tail).sub(head).normalize();
				scratchScale.mul(tail.distance(head) * 0.5f);
				// Half of the segment vector, used to shrink the segment when it is drawn
				segmentData[writeIndex >> 1].set(scratchScale.x, scratchScale.y, scratchScale.z, trailTime);
			} else {
				// Without an alphaCurve only the time is needed, so the stored half vector is left
				// unchanged.
				segmentData[writeIndex >> 1].w = trailTime;
			}
			points[writeIndex++].set(head);
			points[writeIndex++].set(tail);
			if (writeIndex >= points.length) {
				writeIndex = 0;
			}
		}

		public final void packColor(int packedColor, float[] unpackedColor) {
			float scale = ParticleEmitter.colorScale;
			unpackedColor[0] = ((packedColor & 0xff0000) >> 16) * scale;
			unpackedColor[1] = ((packedColor & 0xff00) >> 8) * scale;
			unpackedColor[2] = ((packedColor & 0xff) >> 0) * scale;
		}

		public ParticleTrail(ParticleEffect effect) {
			lastFrame = 0;
			startColor = new float[3];
			colorDelta = new float[3];
			currentColor = new float[3];
			// Time added per render call; the tiny constant keeps it above the exact reciprocal.
			segmentLength = 1f / effect.emitRate + 0.000001f;
			int count = (int) effect.maxParticles;
			this.points = new Vector3[count * 2];
			this.segmentData = new Vector4[count];
			for (int i = 0; i < points.length; i++) {
				points[i] = new Vector3();
			}
			for (int i = 0; i < segmentData.length; i++) {
				segmentData[i] = new Vector4();
			}
			packColor(effect.startColor, startColor);
			// colorDelta holds end minus start, so start + delta * t blends between the two
			// colours.
			packColor(effect.endColor, colorDelta);
			for (int i = 0; i < 3; i++) {
				colorDelta[i] -= startColor[i];
			}
		}
	}
}
