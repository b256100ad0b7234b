/*
 * Loads a binary composite resource and plays it back through CommandRecorder. A composite is a
 * set of keyframed elements whose segments point at other composites, effect modules, animations,
 * sprite images, particle emitters or script callbacks. The static load caches instances by
 * resource name in memoryBuffer and charges each one's estimated memoryUsage to GsMMC;
 * AdaIO.resourceIsExist decides whether the full parser or the outline parser runs. render turns a
 * frame number given in hundredths into per-segment transforms, pushes them, dispatches each key
 * by its reference type and recurses into nested content. collectResources walks the same key
 * records to preload what render could reach, and sampleTransform reads a separate 33-float camera
 * track into a Camera.
 */
package engine;

import adapter.AdaIO;

import common.ActorBase;
import common.Descriptor;
import common.Link;
import common.MemoryBuffer;
import common.MemoryC;
import common.ModelMesh;
import common.ScriptObj;
import common.Skeleton;
import common.StateHash;
import common.Toolkit;

import core.HashMap;
import core.NumVector;
import core.ObjQueue;
import core.ObjVector;
import core.Quaternion;
import core.Vector3;

import math.Camera;
import math.ShapePicker;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A cached, discardable resource: memoryUsage is built up while parsing, reported through
 * getMemory, and returned to GsMMC in dispose. Static scratch objects are shared by every
 * instance, so any value read from them must be copied before the next call that can refill them.
 */
public final class Composite implements MemoryC {
	/**
	 * One animated element of the composite. Both constructors read from the same stream in a
	 * fixed field order, and each array is prefixed by a signed short count.
	 */
	public final class Element {
		public Segment[]	segments;
		public short[]		segmentOffsets;
		public short[]		lodIndices;
		public short[]		boneIndices;
		public short[]		frameIndices;
		public float[]		translations;
		public short[]		rotationIdx;
		public float[]		rotations;
		public float[]		scales;
		public short[]		scaleIdx;
		public float[]		weights;
		public int			loopLength;
		public boolean		loopable;
		public boolean		mirrored;
		public int			priority;
		public int			billboardMode;
		public boolean		hidden;
		public int			offset;

		/**
		 * Outline-format parse: it reads only the track arrays and the loop settings that
		 * sampleTransform uses. segments, frameIndices and lodIndices become empty arrays, so the
		 * loops in render and collectResources run zero times. A count above 32767 reads as
		 * negative, and the array allocation then throws.
		 */
		public Element(DataInputStream in, boolean outline) throws IOException {
			this.boneIndices = new short[in.readShort()];
			for (int i = 0; i < this.boneIndices.length; ++i) this.boneIndices[i] = in.readShort();
			this.segmentOffsets = new short[in.readShort()];
			for (int i = 0; i < this.segmentOffsets.length; ++i) this.segmentOffsets[i] = in.readShort();
			this.translations = new float[in.readShort()];
			for (int i = 0; i < this.translations.length; ++i) this.translations[i] = in.readFloat();
			this.rotationIdx = new short[in.readShort()];
			for (int i = 0; i < this.rotationIdx.length; ++i) this.rotationIdx[i] = in.readShort();
			this.rotations = new float[in.readShort()];
			for (int i = 0; i < this.rotations.length; ++i) this.rotations[i] = in.readFloat();
			this.scales = new float[in.readShort()];
			for (int i = 0; i < this.scales.length; ++i) this.scales[i] = in.readFloat();
			this.scaleIdx = new short[in.readShort()];
			for (int i = 0; i < this.scaleIdx.length; ++i) this.scaleIdx[i] = in.readShort();
			this.weights = new float[in.readShort()];
			for (int i = 0; i < this.weights.length; ++i) this.weights[i] = in.readFloat();
			this.loopLength = in.readShort();
			this.loopable = in.readBoolean();
			this.frameIndices = new short[0];
			this.segments = new Segment[0];
			this.lodIndices = new short[0];
		}

		/**
		 * Full-format parse. It reads segmentOffsets, lodIndices, boneIndices, frameIndices,
		 * translations, rotationIdx, rotations, scales, scaleIdx and weights, then the segments,
		 * then seven trailing fields. Each array adds its byte size to the outer memoryUsage: 2
		 * per short and 4 per float, so 10 translations add 40.
		 */
		public Element(DataInputStream in) throws IOException {
			int length = in.readShort();
			// Goes through the outer instance's static helpers, so every element and segment adds
			// to one shared total.
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 2));
			this.segmentOffsets = new short[length];
			for (int i = 0; i < length; ++i) {
				this.segmentOffsets[i] = in.readShort();
			}
			length = in.readShort();
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 2));
			this.lodIndices = new short[length];
			for (int i = 0; i < length; ++i) {
				this.lodIndices[i] = in.readShort();
			}
			length = in.readShort();
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 2));
			this.boneIndices = new short[length];
			for (int i = 0; i < length; ++i) {
				this.boneIndices[i] = in.readShort();
			}
			length = in.readShort();
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 2));
			this.frameIndices = new short[length];
			for (int i = 0; i < length; ++i) {
				this.frameIndices[i] = in.readShort();
			}
			length = in.readShort();
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 4));
			this.translations = new float[length];
			for (int i = 0; i < length; ++i) {
				this.translations[i] = in.readFloat();
			}
			length = in.readShort();
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 2));
			this.rotationIdx = new short[length];
			for (int i = 0; i < length; ++i) {
				this.rotationIdx[i] = in.readShort();
			}
			length = in.readShort();
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 4));
			this.rotations = new float[length];
			for (int i = 0; i < length; ++i) {
				this.rotations[i] = in.readFloat();
			}
			length = in.readShort();
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 4));
			this.scales = new float[length];
			for (int i = 0; i < length; ++i) {
				this.scales[i] = in.readFloat();
			}
			length = in.readShort();
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 2));
			this.scaleIdx = new short[length];
			for (int i = 0; i < length; ++i) {
				this.scaleIdx[i] = in.readShort();
			}
			length = in.readShort();
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 4));
			this.weights = new float[length];
			for (int i = 0; i < length; ++i) {
				this.weights[i] = in.readFloat();
			}
			// Each Segment consumes its own variable-length record from the stream, so segments
			// must be read in order and before the trailing fields. Segments charge their own
			// memory.
			length = in.readShort();
			this.segments = new Segment[length];
			for (int i = 0; i < length; ++i) {
				this.segments[i] = new Segment(in);
			}
			// These trailing fields drive render: mirrored sets drawMode 2, priority goes to
			// updateLod, hidden clears renderFlags, billboardMode selects billboarding, and offset
			// is pushed as a script offset.
			this.loopLength = in.readShort();
			this.loopable = in.readBoolean();
			this.mirrored = in.readBoolean();
			this.priority = in.readShort();
			this.billboardMode = in.readShort();
			this.hidden = in.readBoolean();
			this.offset = in.readShort();
		}
	}

	/**
	 * One track of an element. keyData holds records of KEY_STRIDE floats. render wraps or clamps
	 * the frame against keyCount - 1, and skips the segment when blendMode is above the "Quality"
	 * script number. A flipped segment goes to the script callback when render was given a
	 * function.
	 */
	public final class Segment {
		public float[]	keyData;
		public float[]	timeData;
		public float[]	tangentData;
		public short[]	valueIndex;
		public short[]	stepData;
		public boolean	looping;
		public int		blendMode;
		public boolean	interpolated;
		public int		keyCount;
		public int		parentIndex;
		public boolean	flipped;

		public Segment(DataInputStream in) throws IOException {
			this.looping = in.readBoolean();
			this.interpolated = in.readBoolean();
			this.blendMode = in.readByte();
			this.keyCount = in.readShort();
			this.flipped = in.readBoolean();
			this.parentIndex = in.readShort();

			// The stored count is of key records, not floats: 3 records give 54 floats and add 216
			// bytes to memoryUsage.
			int length = in.readShort() * Composite.KEY_STRIDE;
			this.keyData = new float[length];
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 4));
			for (int i = 0; i < this.keyData.length; ++i) {
				this.keyData[i] = in.readFloat();
			}
			// tangentData, timeData, valueIndex and stepData are counted in raw elements, not
			// records. render indexes them through the key record's tangent and timing offsets.
			length = in.readShort();
			this.tangentData = new float[length];
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 4));
			for (int i = 0; i < this.tangentData.length; ++i) {
				this.tangentData[i] = in.readFloat();
			}
			length = in.readShort();
			this.timeData = new float[length];
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 4));
			for (int i = 0; i < this.timeData.length; ++i) {
				this.timeData[i] = in.readFloat();
			}
			length = in.readShort();
			this.valueIndex = new short[length];
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 2));
			for (int i = 0; i < this.valueIndex.length; ++i) {
				this.valueIndex[i] = in.readShort();
			}
			length = in.readShort();
			this.stepData = new short[length];
			setMemoryUsage(Composite.this, Composite.this.getMemoryUsage(Composite.this) + (length * 2));
			for (int i = 0; i < this.stepData.length; ++i) {
				this.stepData[i] = in.readShort();
			}
		}
	}

	/**
	 * Layout of a key record, as render reads it: 0 frame, 1 reference type, 2 reference index, 3
	 * sub-index, 4-6 position, 7-9 scale, 10-12 rotation, 13 alpha, 14 frame offset, 15 tangent
	 * index, 16 timing index, 17 start-frame shift.
	 */
	private static final int						KEY_STRIDE			= 18;
	/**
	 * Multiplies a stored short index to get the parameter t for evalSpline and evalSplineDelta.
	 */
	private static final float						COMPRESSED_SHORT_INV	= 3.051851e-05F;
	/**
	 * Cache of loaded composites keyed by resource name. load reads and fills it, clearCache
	 * empties it, and the static block registers it with GsMMC.
	 */
	public static MemoryBuffer						memoryBuffer		= new MemoryBuffer("composite", 2097152, 4194304);
	/**
	 * Cleared under its own lock in clearCache.
	 */
	public static ObjQueue							queue				= new ObjQueue();
	/**
	 * Scratch objects shared by all instances. render and sampleTransform write into them and copy
	 * the result out before anything else can reuse them.
	 */
	public static Quaternion						tempRotation		= new Quaternion();
	public static Vector3							tempPos				= new Vector3();
	public static Vector3							tempPosB			= new Vector3();
	public static Vector3							tempVecA			= new Vector3();
	public static Vector3							tempVecB			= new Vector3();
	/**
	 * Shared output of Link.resolveLink. Every resolve, including those inside nested renders,
	 * overwrites it.
	 */
	public static Link								result				= new Link();
	/**
	 * Referenced by key type 1 with a 1-based index; render and collectResources subtract 1.
	 */
	public String[]									stringRefs;
	public Element[]								elements;
	/**
	 * Referenced by key type 3; the names are loaded as Animation.
	 */
	public String[]									effectRefs;
	/**
	 * Referenced by key type 4; the names are acquired as SpriteImage.
	 */
	public String[]									objectRefs;
	/**
	 * Set only by the outline constructor; render returns at once when it is true.
	 */
	public boolean									outlineOnly;
	public String									resourceName;
	/**
	 * Estimated bytes. load charges this value to GsMMC, and dispose frees it and resets it to
	 * zero.
	 */
	public int										memoryUsage;
	/**
	 * Referenced by key type 2; the names are loaded as EffectModule.
	 */
	public String[]									scriptRefs;

	static {
		GsMMC.appendBuffer(memoryBuffer);
	}

	/**
	 * Full-format load. It reads four string tables in a fixed order, then the elements. Each
	 * string is charged 64 plus 2 per character, so "abc" costs 70. Each element is charged 256
	 * plus the sizes of its arrays.
	 */
	public Composite(String resourceName) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(resourceName)));
			Toolkit.logResource(resourceName);
			this.stringRefs = new String[in.readShort()];
			for (int i = 0; i < this.stringRefs.length; ++i) {
				this.stringRefs[i] = in.readUTF();
				this.memoryUsage += 64 + (this.stringRefs[i].length() * 2);
			}
			this.scriptRefs = new String[in.readShort()];
			for (int i = 0; i < this.scriptRefs.length; ++i) {
				this.scriptRefs[i] = in.readUTF();
				this.memoryUsage += 64 + (this.scriptRefs[i].length() * 2);
			}
			this.effectRefs = new String[in.readShort()];
			for (int i = 0; i < this.effectRefs.length; ++i) {
				this.effectRefs[i] = in.readUTF();
				this.memoryUsage += 64 + (this.effectRefs[i].length() * 2);
			}
			this.objectRefs = new String[in.readShort()];
			for (int i = 0; i < this.objectRefs.length; ++i) {
				this.objectRefs[i] = in.readUTF();
				this.memoryUsage += 64 + (this.objectRefs[i].length() * 2);
			}
			this.elements = new Element[in.readShort()];
			for (int i = 0; i < this.elements.length; ++i) {
				this.elements[i] = new Element(in);
				this.memoryUsage += 256;
			}
			// resourceName is assigned only after a complete parse. equals and hashCode depend on
			// it, and a failed parse throws before it is set.
			in.close();
			this.resourceName = resourceName;
		} catch (Exception e) {
			// Any read or parse failure, including a negative count, closes the stream and
			// surfaces as an EngineException naming the resource.
			e.printStackTrace(System.out);
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			throw new EngineException("Don't load composite " + resourceName);
		}
	}

	/**
	 * Outline-format load: it reads only the elements in outline form and takes memoryUsage from a
	 * trailing int in the file instead of summing it.
	 */
	public Composite(String resourceName, boolean isOnlyOutline) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(resourceName)));
			this.elements = new Element[in.readShort()];
			for (int i = 0; i < this.elements.length; ++i) {
				this.elements[i] = new Element(in, true);
			}
			// The trailing int must follow the last element; reading it in any other order would
			// shift every later value.
			this.memoryUsage = in.readInt();
			this.outlineOnly = true;
			in.close();
			Toolkit.loadResource(resourceName);
			this.resourceName = resourceName;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			throw new EngineException("Don't load composite outline " + resourceName);
		}
	}

	/**
	 * Preloads into refMap everything the key records can reach, following the same type dispatch
	 * as render. Type 0 recurses into this composite's element argValue; types 1 and 3 load the
	 * linked composite or animation and recurse into it. Type 2 acquires an effect's frame images,
	 * its skeleton composite and its mesh, and type 4 acquires a sprite image. refMap entries
	 * already present are not acquired again.
	 */
	public void collectResources(HashMap refMap, int startIdx, ObjVector script) {
		Segment[] segments;
		Segment segment;
		float[] key;
		int typeValue;
		int argValue;
		int refValue;
		EffectModule effect;
		int keyIdx;
		String effectRef;
		Composite model;
		short[] lodRefs;
		int quality = ScriptVars.getScriptNum("Quality");
		Element element;
		for (int elemIdx = 0; elemIdx < this.elements.length; ++elemIdx) {
			// A startIdx of -1 selects every element; any other value selects only that element.
			if ((startIdx == elemIdx) || (startIdx == -1)) {
				element = this.elements[elemIdx];
				segments = element.segments;
				for (int s = 0; s < segments.length; ++s) {
					segment = segments[s];
					// Uses the same quality filter as render, so only segments that would be drawn
					// at the current quality are collected.
					if (segment.blendMode <= quality) {
						key = segment.keyData;
						for (int k = 0; k < key.length; k += KEY_STRIDE) {
							// Reads fields 1 to 3 of each record; a negative type marks an empty
							// key and is skipped.
							typeValue = (int) key[k + 1];
							refValue = (int) key[k + 2];
							argValue = (int) key[k + 3];
							if (typeValue >= 0) {
								switch (typeValue) {
									case 0:
										this.collectResources(refMap, argValue, script);
										break;
									case 1:
										// The 1-based index matches render. result.name and
										// result.type are both read before the nested call can
										// refill result.
										Link.resolveLink(this.stringRefs[refValue - 1], argValue, script, Composite.result);
										if (Composite.result.name != null) {
											Composite.load(Composite.result.name).collectResources(refMap, Composite.result.type, script);
										}
										break;
									case 2:
										Link.resolveLink(this.scriptRefs[refValue], argValue, script, Composite.result);
										if (Composite.result.name != null) {
											effect = EffectModule.load(Composite.result.name);
											for (keyIdx = 0; keyIdx < effect.frames.length; ++keyIdx) {
												Descriptor descriptor = effect.frames[keyIdx];
												// Each descriptor has five name slots. Names that
												// are null, already in refMap, or contain no '.' are
												// skipped.
												for (int u = 0; u < 5; ++u) {
													String imgRef = descriptor.names[u];
													if ((imgRef == null) || refMap.containsKey(imgRef) || (imgRef.indexOf('.') < 0)) continue;
													refMap.put(imgRef, SpriteImage.acquire(imgRef));
												}
											}
											Skeleton skeleton = effect.getSkeleton();
											if (skeleton != null) {
												// The effect's eventName takes precedence over the
												// skeleton's rootName. Every element of that
												// composite is then collected with no script data.
												effectRef = effect.eventName;
												if (effectRef == null) {
													effectRef = skeleton.rootName;
												}
												if (effectRef != null) {
													model = Composite.load(effectRef);
													for (int avatarIdx = 0; avatarIdx < model.elements.length; ++avatarIdx) {
														model.collectResources(refMap, avatarIdx, null);
													}
												}
											}
											if ((effect.animationName != null) && !refMap.containsKey(effect.animationName)) {
												refMap.put(effect.animationName, ModelMesh.load(effect.animationName));
											}
										}
										break;
									case 3:
										Link.resolveLink(this.effectRefs[refValue], argValue, script, Composite.result);
										if (Composite.result.name != null) {
											Animation.load(Composite.result.name).collectResources(refMap, Composite.result.type, script);
										}
										break;
									case 4:
										Link.resolveLink(this.objectRefs[refValue], argValue, script, Composite.result);
										if (Composite.result.name != null) {
											if (!refMap.containsKey(Composite.result.name)) {
												refMap.put(Composite.result.name, SpriteImage.acquire(Composite.result.name));
											}
										}
										break;
									default:
										break;
								}
							}
						}
					}
				}
				lodRefs = element.lodIndices;
				// Walks the odd positions 1, 3, 5 and so on, and acquires each stored value
				// through MusicPlayer.
				for (keyIdx = 1; keyIdx < lodRefs.length; keyIdx += 2) {
					MusicPlayer.acquire(lodRefs[keyIdx], 2);
				}
			}
		}
	}

	/**
	 * Returns the cached instance when there is one. A miss parses the resource, caches it and
	 * charges its memory. If the constructor throws, nothing is cached or charged.
	 */
	public static Composite load(String resourceName) {
		Composite composite = (Composite) Composite.memoryBuffer.get(resourceName);
		if (composite == null) {
			// When this check fails, the outline constructor reads the same resource name.
			if (AdaIO.resourceIsExist(resourceName, false)) {
				composite = new Composite(resourceName);
			} else {
				composite = new Composite(resourceName, true);
			}
			Composite.memoryBuffer.put(composite);
			GsMMC.applyMemory(composite.memoryUsage);
		}
		return composite;
	}

	/**
	 * Drops every cached composite and empties the queue while holding its lock.
	 */
	public static void clearCache() {
		Composite.memoryBuffer.freeAll();
		synchronized (Composite.queue) {
			Composite.queue.clear();
		}
	}

	/**
	 * Evaluates a cubic without a constant term from nine coefficients, three per axis in the
	 * order t, t², t³, then adds x, y, z. At t=0 the result is exactly (x, y, z); at t=1 each axis
	 * is its offset plus the sum of its three coefficients.
	 */
	public final void evalSpline(float[] data, int base, float x, float y, float z, Vector3 output, float t) {
		float t2 = t * t;
		float t3 = t2 * t;
		output.x = (((data[base + 2] * t3) + (data[base + 1] * t2) + (data[base] * t)) + x);
		output.y = (((data[base + 5] * t3) + (data[base + 4] * t2) + (data[base + 3] * t)) + y);
		output.z = (((data[base + 8] * t3) + (data[base + 7] * t2) + (data[base + 6] * t)) + z);
	}

	/**
	 * Same cubic, but the constant term is the three floats at base, and the nine coefficients
	 * follow at base+3. One call therefore spans 12 floats: with base next+9 it reads next+9 to
	 * next+20.
	 */
	public final void evalSplineDelta(float[] data, int base, Vector3 output, float t) {
		float t2 = t * t;
		float t3 = t2 * t;
		int b = base + 3;
		output.x = (((data[b + 2] * t3) + (data[b + 1] * t2) + (data[b] * t)) + data[b - 3]);
		output.y = (((data[b + 5] * t3) + (data[b + 4] * t2) + (data[b + 3] * t)) + data[b - 2]);
		output.z = (((data[b + 8] * t3) + (data[b + 7] * t2) + (data[b + 6] * t)) + data[b - 1]);
	}

	/**
	 * Draws one element at a frame given in hundredths. It culls, applies element-wide render
	 * state, then for each segment finds its key record, builds the transform, pushes it and
	 * dispatches by reference type. Nested content gets frames that are relative to the key.
	 * scriptVars drops by one per nesting level, and scriptData is discarded once the count goes
	 * negative.
	 */
	public void render(int elementIndex, int frame, StateHash baseState, int sourceFrame, int scriptVars, ObjVector scriptData, ScriptObj scriptObj, String scriptFunc) {
		if (this.outlineOnly || (this.elements == null)) {
			return;
		}
		// Without an active recorder there is only work to do when script data or a script
		// function is supplied.
		if (!CommandRecorder.isActive() && (scriptData == null) && (scriptFunc == null)) {
			return;
		}
		if ((elementIndex < 0) || (elementIndex >= this.elements.length)) {
			throw new EngineException("Composite index error " + this.resourceName + ":" + elementIndex);
		}
		// Reads the element's frameIndices for this frame with stride 7. When that yields values
		// and ShapePicker rejects them, the element is culled before any state is pushed, so
		// returning here needs no cleanup.
		NumVector frameBounds = ActorBase.loadFrameStride(this.elements[elementIndex].frameIndices, frame, 7);
		if ((frameBounds.size() > 0) && !ShapePicker.testBounds(frameBounds)) {
			return;
		}
		boolean hasLoop = this.elements[elementIndex].loopable;
		// In auto-test mode, loopable elements longer than one frame are pinned to frame 0 to give
		// deterministic output.
		if (CommandRecorder.autoTest) {
			if (hasLoop && (this.elements[elementIndex].loopLength > 1)) {
				frame = 0;
				sourceFrame = 0;
			}
		}
		if (this.elements[elementIndex].billboardMode > 0) {
			Toolkit.billboard(CommandRecorder.currentPass.viewport, CommandRecorder.currentPass.cachedViewMatrix, this.elements[elementIndex].billboardMode == 1, true);
		}
		int scriptOffset = this.elements[elementIndex].offset;
		// Every path out of render after this push must pop the offset and restore render flags,
		// LOD and draw mode, as the end of the method does; an early return added below would
		// leave the stacks unbalanced.
		if (scriptOffset != 0) {
			// push a new offset level built on the current top
			CommandRecorder.pushOffset(scriptOffset);
		}
		// Each recorder setting is saved before it is overridden and restored after the segment
		// loop.
		int savedRenderMode = CommandRecorder.drawMode;
		if (this.elements[elementIndex].mirrored) {
			CommandRecorder.drawMode = 2;
		}
		int savedPriority = CommandRecorder.lodScale;
		if (this.elements[elementIndex].priority != 0) {
			CommandRecorder.updateLod(this.elements[elementIndex].priority);
		}
		int savedHitFlag = CommandRecorder.renderFlags;
		if (this.elements[elementIndex].hidden) {
			CommandRecorder.renderFlags = 0;
		}
		// frame is in hundredths: 250 gives frameInt 2 and frameFrac about 0.5. The tiny bias
		// nudges a product that rounds just below a whole frame back over it before the int cast.
		float frameVal = (frame * 0.01F) + 0.000001F;
		int frameInt = (int) frameVal;
		float frameFrac = frameVal - frameInt;
		// Example: scriptVars 1 gives totalKeys 0 here, children receive 0, and their own
		// totalKeys becomes -1, so they drop scriptData.
		int totalKeys = scriptVars - 1;
		if (totalKeys < 0) {
			scriptData = null;
		}
		int videoQuality = ScriptVars.getScriptNum("Quality");
		Segment[] segments = this.elements[elementIndex].segments;
		for (int s = 0; s < segments.length; ++s) {
			Segment seg = segments[s];
			if (seg.blendMode <= videoQuality) {
				int loop = seg.keyCount - 1;
				// With keyCount 5, loop is 4. A looping element at frame 9 uses key frame 1; a
				// non-looping one uses min(9, 4) = 4.
				int frameClamped = hasLoop && (loop > 0) ? (frameInt % loop) : Math.min(frameInt, loop);
				// The result is used as the start of an 18-float record in keyData; a negative
				// result skips the segment.
				int keyBase = ActorBase.findKeyIndex(seg.keyData, frameClamped, KEY_STRIDE);
				if (keyBase >= 0) {
					int keyFrame = (int) seg.keyData[keyBase + 0];
					int refType = (int) seg.keyData[keyBase + 1];
					int refIndex = (int) seg.keyData[keyBase + 2];
					int refSub = (int) seg.keyData[keyBase + 3];
					if (refType < 0) {
						continue;
					}
					float posX = seg.keyData[keyBase + 4];
					float posY = seg.keyData[keyBase + 5];
					float posZ = seg.keyData[keyBase + 6];
					float scaleX = seg.keyData[keyBase + 7];
					float scaleY = seg.keyData[keyBase + 8];
					float scaleZ = seg.keyData[keyBase + 9];
					float rotX = seg.keyData[keyBase + 10];
					float rotY = seg.keyData[keyBase + 11];
					float rotZ = seg.keyData[keyBase + 12];
					float matrixAlpha = seg.keyData[keyBase + 13];
					int timeShift = (int) seg.keyData[keyBase + 17];
					int segmentFlags = (int) seg.keyData[keyBase + 14];
					int tangentIdx = (int) seg.keyData[keyBase + 15];
					int timingIdx = (int) seg.keyData[keyBase + 16];
					boolean eulerRotation = true;
					boolean applyRotationDelta = true;
					float numVal = 0.0F;
					int numParam = 0;
					// Time since the key's frame in whole frames plus the fraction: clamped frame
					// 4, key frame 3 and frac 0.5 give 1.5.
					float deltaKey = frameClamped - keyFrame + frameFrac;
					// A tangent record holds pairs (a, b) added as a·d + b·d²/2. Offsets 0-5 apply
					// to position, 6-11 to scale, 12-17 to rotation and 18-19 to alpha; offsets
					// 20-21 drive the blend value and 22 holds the blend parameter for type 2.
					// With a=2, b=4 and d=1.5 the added value is 3 + 4.5 = 7.5.
					if (tangentIdx >= 0) {
						float[] tangents = seg.tangentData;
						float deltaKeyQuad = deltaKey * deltaKey * 0.5F;
						boolean applyDeltaT = true;
						if (seg.looping && (timingIdx >= 0)) {
							float[] times = seg.timeData;
							short[] valueIdx = seg.valueIndex;
							short[] stepData = seg.stepData;
							// times[timingIdx] is a start offset and the spline coefficients
							// follow it, hence the increment before evalSpline. valueIndex maps
							// each whole step to a spline parameter.
							int cursor = (int) (times[timingIdx] + deltaKey);
							boolean hasNext = (cursor >= 0) && ((cursor + 1) < valueIdx.length);
							short valuePrev;
							if (hasNext && ((valuePrev = valueIdx[cursor]) >= 0)) {
								timingIdx += 1;
								evalSpline(times, timingIdx, posX, posY, posZ, Composite.tempPos, COMPRESSED_SHORT_INV * valuePrev);
								short valueNext = valueIdx[cursor + 1];
								// When the next parameter does not advance, the key's own position
								// is used, which is the spline's value at t=0. Both points are
								// then blended by frameFrac.
								if (valueNext > valuePrev) {
									evalSpline(times, timingIdx, posX, posY, posZ, Composite.tempPosB, valueNext * COMPRESSED_SHORT_INV);
								} else {
									Composite.tempPosB.set(seg.keyData[keyBase + 4], seg.keyData[keyBase + 5], seg.keyData[keyBase + 6]);
								}
								Composite.tempPos.mul(1.0F - frameFrac);
								Composite.tempPosB.mul(frameFrac);
								Composite.tempPos.add(Composite.tempPosB);
								posX = Composite.tempPos.x;
								posY = Composite.tempPos.y;
								posZ = Composite.tempPos.z;
								// The spline already gives the full position, so the position
								// tangents are skipped.
								applyDeltaT = false;
							}
							// Rotation comes from (Y, Z) pairs in stepData at cursor*2, blended
							// toward the next pair by frameFrac, and is applied as two axis
							// rotations instead of Euler angles.
							if (seg.interpolated) {
								eulerRotation = false;
								int eulerIndex = cursor * 2;
								rotY = stepData[eulerIndex++];
								rotZ = stepData[eulerIndex++];
								if (hasNext) {
									rotY += (stepData[eulerIndex] - rotY) * frameFrac;
									rotZ += (stepData[eulerIndex + 1] - rotZ) * frameFrac;
								}
								applyRotationDelta = false;
							}
						}
						if (applyDeltaT) {
							if (tangents[tangentIdx + 0] != 0.0F) posX += (tangents[tangentIdx + 0] * deltaKey);
							if (tangents[tangentIdx + 1] != 0.0F) posX += (tangents[tangentIdx + 1] * deltaKeyQuad);
							if (tangents[tangentIdx + 2] != 0.0F) posY += (tangents[tangentIdx + 2] * deltaKey);
							if (tangents[tangentIdx + 3] != 0.0F) posY += (tangents[tangentIdx + 3] * deltaKeyQuad);
							if (tangents[tangentIdx + 4] != 0.0F) posZ += (tangents[tangentIdx + 4] * deltaKey);
							if (tangents[tangentIdx + 5] != 0.0F) posZ += (tangents[tangentIdx + 5] * deltaKeyQuad);
						}
						if (applyRotationDelta) {
							if (tangents[tangentIdx + 12] != 0.0F) rotX += (tangents[tangentIdx + 12] * deltaKey);
							if (tangents[tangentIdx + 13] != 0.0F) rotX += (tangents[tangentIdx + 13] * deltaKeyQuad);
							if (tangents[tangentIdx + 14] != 0.0F) rotY += (tangents[tangentIdx + 14] * deltaKey);
							if (tangents[tangentIdx + 15] != 0.0F) rotY += (tangents[tangentIdx + 15] * deltaKeyQuad);
							if (tangents[tangentIdx + 16] != 0.0F) rotZ += (tangents[tangentIdx + 16] * deltaKey);
							if (tangents[tangentIdx + 17] != 0.0F) rotZ += (tangents[tangentIdx + 17] * deltaKeyQuad);
						}
						if (tangents[tangentIdx + 6] != 0.0F) scaleX += (tangents[tangentIdx + 6] * deltaKey);
						if (tangents[tangentIdx + 7] != 0.0F) scaleX += (tangents[tangentIdx + 7] * deltaKeyQuad);
						if (tangents[tangentIdx + 8] != 0.0F) scaleY += (tangents[tangentIdx + 8] * deltaKey);
						if (tangents[tangentIdx + 9] != 0.0F) scaleY += (tangents[tangentIdx + 9] * deltaKeyQuad);
						if (tangents[tangentIdx + 10] != 0.0F) scaleZ += (tangents[tangentIdx + 10] * deltaKey);
						if (tangents[tangentIdx + 11] != 0.0F) scaleZ += (tangents[tangentIdx + 11] * deltaKeyQuad);
						if (tangents[tangentIdx + 18] != 0.0F) matrixAlpha += (tangents[tangentIdx + 18] * deltaKey);
						if (tangents[tangentIdx + 19] != 0.0F) matrixAlpha += (tangents[tangentIdx + 19] * deltaKeyQuad);
						if (refType == 2) {
							if (tangents[tangentIdx + 20] != 0.0F) numVal += (tangents[tangentIdx + 20] * deltaKey);
							if (tangents[tangentIdx + 21] != 0.0F) numVal += (tangents[tangentIdx + 21] * deltaKeyQuad);
							numParam = (int) tangents[tangentIdx + 22];
						}
					}
					// A nearly transparent key is skipped before anything is pushed, so nothing
					// needs popping.
					if (matrixAlpha < 0.01F) {
						continue;
					}
					// The color scale set here is popped at the end of the segment under the same
					// test; matrixAlpha does not change in between, so the two stay paired.
					if (matrixAlpha < 1.0F) {
						CommandRecorder.setColorScale(-1, matrixAlpha);
					}
					// Paired with the popMatrix after dispatch. Each transform below is skipped
					// when it would be the identity.
					CommandRecorder.pushMatrix();
					if ((posX != 0.0F) || (posY != 0.0F) || (posZ != 0.0F)) {
						CommandRecorder.translateTransform(posX, posY, posZ);
					}
					if ((rotX != 0.0F) || (rotY != 0.0F) || (rotZ != 0.0F)) {
						if (eulerRotation) {
							Composite.tempRotation.fromAngles(rotX, rotY, rotZ);
							// The Euler path rotates the current pass's cached view matrix
							// directly by a quaternion; the other path goes through
							// rotateTransform on the Y axis, then the Z axis.
							CommandRecorder.currentPass.cachedViewMatrix.rotate(Composite.tempRotation);
						} else {
							CommandRecorder.rotateTransform(rotY, 0.0F, 1.0F, 0.0F);
							CommandRecorder.rotateTransform(rotZ, 0.0F, 0.0F, 1.0F);
						}
					}
					if ((scaleX != 1.0F) || (scaleY != 1.0F) || (scaleZ != 1.0F)) {
						CommandRecorder.scaleTransform(scaleX, scaleY, scaleZ);
					}
					// Non-looping segments look up keys with the clamped frame, but pass nested
					// content the unclamped frame so it keeps running after the last key.
					if (!hasLoop || (loop <= 0)) {
						frameClamped = frameInt;
					}
					// In hundredths: frame 9, key frame 3, offset 0 and frac 0.5 give 650.
					int mappedFrame = (int) ((frameClamped - keyFrame + segmentFlags + frameFrac) * 100.0F);
					// A looping key with a negative shift starts relative to the wrapped frame;
					// otherwise the caller's start frame is shifted.
					int mappedStartFrame = (hasLoop && (timeShift < 0)) ? ((frameClamped * 100) + timeShift) : (sourceFrame + timeShift);
					// Paired with the baseState.pop after dispatch, so each segment's state is
					// scoped to its own content.
					baseState.mix(this.resourceName, elementIndex, s);
					// Flipped segments hand their content to the script function when the caller
					// supplied one; otherwise content is drawn directly.
					String targetScript = seg.flipped ? scriptFunc : null;
					if (targetScript == null) {
						// the shared link result may be overwritten by nested renders, so keep its script hook first
						ScriptObj linkTarget;
						String linkKey;
						String linkName;
						switch (refType) {
							case 0:
								this.render(refSub, mappedFrame, baseState, mappedStartFrame, totalKeys, scriptData, null, null);
								break;
							case 1:
								Link.resolveLink(this.stringRefs[refIndex - 1], refSub, scriptData, Composite.result);
								linkTarget = Composite.result.target;
								linkKey = Composite.result.key;
								if (Composite.result.name != null) {
									Composite.load(Composite.result.name).render(Composite.result.type, mappedFrame, baseState, mappedStartFrame, totalKeys, Composite.result.linkChildren, null, null);
								}
								if (linkKey != null) {
									CommandRecorder.invokeScript(linkKey, linkTarget);
								}
								break;
							case 2:
								Link.resolveLink(this.scriptRefs[refIndex], refSub, scriptData, Composite.result);
								linkTarget = Composite.result.target;
								linkKey = Composite.result.key;
								linkName = Composite.result.name;
								if (linkName != null) {
									// Blending resolves the same reference again with numParam.
									// The first link's type and children are kept beforehand
									// because the second resolve refills result. With numVal 0.25
									// the blend weight is 0.75.
									if (numVal > 0.0F) {
										int effectTypeA = Composite.result.type;
										ObjVector effectDataA = Composite.result.linkChildren;
										Link.resolveLink(this.scriptRefs[refIndex], numParam, effectDataA, Composite.result);
										EffectModule.load(linkName).renderBlend(effectTypeA, mappedFrame, Composite.result.type, 0, 1.0F - numVal, 0.0F, 0.0F, 0.0F, baseState, mappedStartFrame, totalKeys > 0 ? Composite.result.linkChildren : null, null, null);
									} else {
										// Link children pass down only while totalKeys is above
										// zero.
										EffectModule.load(linkName).render(Composite.result.type, mappedFrame, 0.0F, 0.0F, 0.0F, baseState, mappedStartFrame, totalKeys > 0 ? Composite.result.linkChildren : null, null, null);
									}
								}
								if (linkKey != null) {
									CommandRecorder.invokeScript(linkKey, linkTarget);
								}
								break;
							case 3:
								// Animations are drawn flipped on Y inside their own matrix push,
								// with the mirrored flag set around them and cleared afterwards.
								CommandRecorder.pushMatrix();
								CommandRecorder.scaleTransform(1.0F, -1.0F, 1.0F);
								CommandRecorder.setMirrored(true);
								Link.resolveLink(this.effectRefs[refIndex], refSub, scriptData, Composite.result);
								linkTarget = Composite.result.target;
								linkKey = Composite.result.key;
								if (Composite.result.name != null) {
									Animation.load(Composite.result.name).render(Composite.result.type, mappedFrame, baseState, mappedStartFrame, totalKeys, Composite.result.linkChildren, null, null, null);
								}
								if (linkKey != null) {
									CommandRecorder.invokeScript(linkKey, linkTarget);
								}
								CommandRecorder.setMirrored(false);
								CommandRecorder.popMatrix();
								break;
							case 4:
								Link.resolveLink(this.objectRefs[refIndex], refSub, scriptData, Composite.result);
								if (Composite.result.name != null) {
									CommandRecorder.drawMesh(SpriteImage.acquire(Composite.result.name), Composite.result.type);
								}
								if (Composite.result.key != null) {
									CommandRecorder.invokeScript(Composite.result.key, Composite.result.target);
								}
								break;
							case 5:
								// The emitter is looked up under a state extended by refIndex, and
								// that state is popped right after.
								baseState.push(refIndex);
								ParticleEmitter emitter = ParticleEmitter.getEmitter(baseState);
								baseState.pop();
								// Reads the segment's first key record: when it is at frame 0 with
								// type 5, the emitter runs from the start frame instead of the
								// mapped frame.
								int emitterFrame = (seg.keyData[0] == 0.0F) && (seg.keyData[1] == 5.0F) ? mappedStartFrame : mappedFrame;
								emitter.render(emitterFrame, true);
								break;
						}
					} else {
						// Script path: it fills the shared default array and invokes the function.
						// Slot 0 gets parentIndex, slot 1 the referenced name, slot 2 refSub and
						// slot 3 scriptObj. Slots 4 to 6 are written only for type 2.
						ObjVector scriptArray = ActorBase.defaultArray.getAry();
						String typeName = null;
						switch (refType) {
							case 0:
								typeName = this.resourceName;
								break;
							case 1:
								typeName = this.stringRefs[refIndex - 1];
								break;
							case 2:
								typeName = this.scriptRefs[refIndex];
								// mappedFrame / 100 is integer division, so 650 becomes 6.
								if (numVal > 0.0F) {
									((ScriptObj) scriptArray.get(4)).setNum(mappedFrame / 100);
									((ScriptObj) scriptArray.get(5)).setNum(numParam);
									((ScriptObj) scriptArray.get(6)).setDec(1.0F - numVal);
								} else {
									((ScriptObj) scriptArray.get(4)).setNum(-1);
								}
								break;
							case 3:
								typeName = this.effectRefs[refIndex];
								break;
							case 4:
								typeName = this.objectRefs[refIndex];
								break;
							default:
								break;
						}
						((ScriptObj) scriptArray.get(0)).setNum(seg.parentIndex);
						((ScriptObj) scriptArray.get(1)).setStr(typeName);
						((ScriptObj) scriptArray.get(2)).setNum(refSub);
						((ScriptObj) scriptArray.get(3)).set(scriptObj);
						CommandRecorder.invokeScript(targetScript, ActorBase.defaultArray);
					}
					baseState.pop();
					CommandRecorder.popMatrix();
					if (matrixAlpha < 1.0F) {
						CommandRecorder.popColor();
					}
				}
			}
		}
		// Restores the saved settings, then pops the offset only when one was pushed, which keeps
		// the offset stack balanced.
		CommandRecorder.renderFlags = savedHitFlag;
		CommandRecorder.lodScale = savedPriority;
		CommandRecorder.drawMode = savedRenderMode;
		if (scriptOffset != 0) {
			CommandRecorder.popOffset();
		}
	}

	/**
	 * Fills a Camera from one element's camera track. useFov selects scales, scaleIdx and weights
	 * instead of translations, rotationIdx and rotations. Each 33-float record holds: 0 frame, 1-3
	 * fov (linear, quadratic, base), 4-6 roll, 7 key index, 8 cursor flag, 9-11 position origin,
	 * 12-20 position terms, 21-23 target origin, 24-32 target terms. extraValues gives near and
	 * far, plus two extra parameters when useFov is set.
	 */
	public void sampleTransform(Camera target, int elementIndex, int frame, boolean useFov) {
		int i;
		int frameInt;
		float frameFrac;
		Element element;
		float fov;
		float roll;
		int keyIdx;
		int next;
		int cur;
		int keyOffset;
		float weight;
		float[] transforms;
		float[] extraValues;
		short[] keyIndices;
		short start;
		short end;
		int localFrame;
		element = this.elements[elementIndex];
		if (useFov) transforms = element.scales;
		else transforms = element.translations;
		if (useFov) keyIndices = element.scaleIdx;
		else keyIndices = element.rotationIdx;
		if (useFov) extraValues = element.weights;
		else extraValues = element.rotations;
		// An empty track zeroes near and far and leaves position, target and fov untouched.
		if (transforms == null || transforms.length < 1) {
			target.near = 0.0F;
			target.far = 0.0F;
			return;
		}
		float frameVal = (frame * 0.01F) + 0.000001F;
		frameInt = (int) frameVal;
		frameFrac = frameVal - frameInt;
		boolean hasLoop = element.loopable;
		int totalKeys = element.loopLength;
		// A loopable element needs a non-zero loopLength, since the modulo divides by it.
		if (hasLoop) localFrame = frameInt % totalKeys;
		else localFrame = Math.min(frameInt, totalKeys);
		// camera keys are stored 33 floats apart
		next = -1;
		// Picks the record at or just before localFrame. With record frames 0, 10 and 20 and
		// localFrame 15, the scan stops at 20 and steps back to 10. A frame past every record, or
		// before the first one, falls to the last record.
		for (i = 0; i < transforms.length; i += 33) {
			if (transforms[i] >= localFrame) {
				if (transforms[i] > localFrame) {
					next = i - 33;
				} else {
					next = i;
				}
				break;
			}
		}
		if (next < 0) {
			next = transforms.length - 33;
		}
		// With localFrame 15, frac 0.5 and record frame 10, deltaKey is 5.5.
		float deltaKey = (localFrame + frameFrac) - (int) transforms[next + 0];
		float deltaKeyQuad = deltaKey * deltaKey * 0.5F;
		keyIdx = (int) transforms[next + 7];
		if (keyIdx >= 0) {
			cur = (int) transforms[next + 8];
			// keyIndices holds (position, target) parameter pairs, one pair per whole frame after
			// the record's key index. A negative cursor flag reads the first pair.
			keyOffset = keyIdx + ((int) deltaKey * 2);
			if (cur < 0) keyOffset = 0;
			start = keyIndices[keyOffset + 0];
			end = keyIndices[keyOffset + 1];
			boolean hasNext = (frameFrac >= 0.0F) && ((keyOffset + 2) < keyIndices.length);

			// Spline path: the position and the target are each evaluated at this frame's
			// parameter and at the next one, then blended by frameFrac. A next parameter that does
			// not advance falls back to the origin, which is the t=0 value.
			if ((cur >= 0) && (start >= 0) && (end >= 0) && hasNext) {
				evalSplineDelta(transforms, next + 9, Composite.tempPos, start * COMPRESSED_SHORT_INV);
				short startNext = keyIndices[keyOffset + 2];
				if (startNext > start) {
					evalSplineDelta(transforms, next + 9, Composite.tempVecA, startNext * COMPRESSED_SHORT_INV);
				} else {
					Composite.tempVecA.set(transforms[next + 9], transforms[next + 10], transforms[next + 11]);
				}
				weight = 1.0F - frameFrac;
				Composite.tempPos.mul(weight);
				Composite.tempVecA.mul(frameFrac);
				Composite.tempPos.add(Composite.tempVecA);
				evalSplineDelta(transforms, next + 21, Composite.tempPosB, end * COMPRESSED_SHORT_INV);
				short endNext = keyIndices[keyOffset + 3];
				if (endNext > end) {
					evalSplineDelta(transforms, next + 21, Composite.tempVecB, endNext * COMPRESSED_SHORT_INV);
				} else {
					Composite.tempVecB.set(transforms[next + 21], transforms[next + 22], transforms[next + 23]);
				}
				Composite.tempPosB.mul(weight);
				Composite.tempVecB.mul(frameFrac);
				Composite.tempPosB.add(Composite.tempVecB);
			} else {
				// Without usable spline parameters, position and target are integrated from their
				// tangent pairs in the same way as render.
				float posX = transforms[next + 9];
				float posY = transforms[next + 10];
				float posZ = transforms[next + 11];
				if (transforms[next + 12] != 0.0F) posX += (transforms[next + 12] * deltaKey);
				if (transforms[next + 13] != 0.0F) posX += (transforms[next + 13] * deltaKeyQuad);
				if (transforms[next + 14] != 0.0F) posY += (transforms[next + 14] * deltaKey);
				if (transforms[next + 15] != 0.0F) posY += (transforms[next + 15] * deltaKeyQuad);
				if (transforms[next + 16] != 0.0F) posZ += (transforms[next + 16] * deltaKey);
				if (transforms[next + 17] != 0.0F) posZ += (transforms[next + 17] * deltaKeyQuad);
				Composite.tempPos.set(posX, posY, posZ);
				float lookX = transforms[next + 21];
				float lookY = transforms[next + 22];
				float lookZ = transforms[next + 23];
				if (transforms[next + 24] != 0.0F) lookX += (transforms[next + 24] * deltaKey);
				if (transforms[next + 25] != 0.0F) lookX += (transforms[next + 25] * deltaKeyQuad);
				if (transforms[next + 26] != 0.0F) lookY += (transforms[next + 26] * deltaKey);
				if (transforms[next + 27] != 0.0F) lookY += (transforms[next + 27] * deltaKeyQuad);
				if (transforms[next + 28] != 0.0F) lookZ += (transforms[next + 28] * deltaKey);
				if (transforms[next + 29] != 0.0F) lookZ += (transforms[next + 29] * deltaKeyQuad);
				Composite.tempPosB.set(lookX, lookY, lookZ);
			}
		} else {
			// Without a key index the record's origins are used unchanged.
			Composite.tempPos.set(transforms[next + 9], transforms[next + 10], transforms[next + 11]);
			Composite.tempPosB.set(transforms[next + 21], transforms[next + 22], transforms[next + 23]);
		}
		// fov and roll each use base + a·d + b·d²/2 from their three fields.
		fov = transforms[next + 3];
		if (transforms[next + 1] != 0.0F) {
			fov += (transforms[next + 1] * deltaKey);
		}
		if (transforms[next + 2] != 0.0F) {
			fov += (transforms[next + 2] * deltaKeyQuad);
		}
		roll = transforms[next + 6];
		if (transforms[next + 4] != 0.0F) {
			roll += (transforms[next + 4] * deltaKey);
		}
		if (transforms[next + 5] != 0.0F) {
			roll += (transforms[next + 5] * deltaKeyQuad);
		}

		target.position.set(Composite.tempPos.x, Composite.tempPos.y, Composite.tempPos.z);
		target.target.set(Composite.tempPosB.x, Composite.tempPosB.y, Composite.tempPosB.z);
		target.near = extraValues[0];
		target.far = extraValues[1];
		// With useFov set, fov and roll are zeroed on the camera, and the negated fov, the roll
		// and two extra values go into extraParams.
		if (useFov) {
			target.fov = 0.0F;
			target.setRoll(0.0F);
			target.extraParams[0] = -fov;
			target.extraParams[1] = roll;
			target.extraParams[2] = extraValues[2];
			target.extraParams[3] = extraValues[3];
		} else {
			target.fov = fov;
			target.setRoll(roll);
		}
	}

	@Override
	public boolean isDiscardable() {
		// Lets the memory buffer evict this composite.
		return true;
	}

	/**
	 * Accepts another Composite or a bare name String, so lookups by name match. The names are
	 * compared; any other type throws.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Composite) {
			o = ((Composite) o).resourceName;
		}
		return this.resourceName.equals((String) o);
	}

	@Override
	public int hashCode() {
		// Hashes the name alone, so a Composite and its bare name String hash alike, as equals
		// requires.
		return this.resourceName.hashCode();
	}

	@Override
	public int getMemory() {
		return this.memoryUsage;
	}

	@Override
	public void dispose() {
		// stringRefs and scriptRefs are kept. render checks elements for null, so it returns early
		// after disposal. Zeroing memoryUsage makes a repeated dispose free nothing further.
		this.effectRefs = null;
		this.elements = null;
		this.objectRefs = null;
		GsMMC.freeMemory(this.memoryUsage);
		this.memoryUsage = 0;
	}

	public static int getMemoryUsage(Composite composite2) {
		return composite2.memoryUsage;
	}

	/**
	 * Returns the value just stored; the Element and Segment constructors use it to add to the
	 * outer total.
	 */
	public static int setMemoryUsage(Composite composite2, int i) {
		return composite2.memoryUsage = i;
	}
}
