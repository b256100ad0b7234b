package common;

/** Static helpers the engine's scripts, loaders and renderer share. */
public final class Toolkit {
  private Toolkit() {}

  // --- script layer: conversions, clocks, random, encodings, HTTP result parsers (VM side)

  /**
   * The script cipher. Script files are read unenciphered, so this leaves the bytes as they are.
   */
  public static void encrypt(byte[] data, byte[] key) {
  }

  /** Digits of the int as text, the minus sign included: -120 gives 4. */
  public static int intLength(int value) {
    return Integer.toString(value).length();
  }

  /** Numbers with the given count of decimals (rounded half up); other values as their text. */
  public static String toString(ScriptObj obj, int decimals) {
    double d;
    switch (obj.type) {
      case ScriptObj.NUMBER: d = obj.number; break;
      case ScriptObj.DECIMAL: d = obj.decimal; break;
      case ScriptObj.BIGGER: d = obj.getBig().value; break;
      default: return obj.toString();
    }
    if (Double.isNaN(d) || Double.isInfinite(d))
      return Double.toString(d);
    return new java.math.BigDecimal(d).setScale(Math.max(decimals, 0), java.math.RoundingMode.HALF_UP)
        .toPlainString();
  }

  /** Numbers truncate toward zero, text is parsed (0 when it holds no number), booleans give 0/1. */
  public static int toInt(ScriptObj obj) {
    switch (obj.type) {
      case ScriptObj.NUMBER:
      case ScriptObj.BOOLEAN:
        return obj.number;
      case ScriptObj.DECIMAL:
      case ScriptObj.BIGGER:
        return obj.getNum();
      case ScriptObj.STRING: {
        String s = obj.getStr().trim();
        try {
          return Integer.parseInt(s);
        } catch (NumberFormatException e) {
          try {
            return new BigNum(obj).intValue();
          } catch (NumberFormatException e2) {
            return 0;
          }
        }
      }
    }
    return 0;
  }

  /** Like toInt, to a float. */
  public static float toFloat(ScriptObj obj) {
    switch (obj.type) {
      case ScriptObj.NUMBER:
      case ScriptObj.BOOLEAN:
        return obj.number;
      case ScriptObj.DECIMAL:
      case ScriptObj.BIGGER:
        return obj.getDec();
      case ScriptObj.STRING:
        try {
          return new BigNum(obj).floatValue();
        } catch (NumberFormatException e) {
          return 0f;
        }
    }
    return 0f;
  }

  private static final long startTime = System.currentTimeMillis();

  /** Milliseconds since the engine started. */
  public static int getRunTime() {
    return (int) (System.currentTimeMillis() - startTime);
  }

  /** Seconds since the epoch. */
  public static int getSysTime() {
    return (int) (System.currentTimeMillis() / 1000);
  }

  private static final game.extension.LcgRandom random = game.extension.LcgRandom.getInstance();
  /** Saved generator states by slot. */
  private static final java.util.HashMap<Integer, Integer> randomSlots = new java.util.HashMap<Integer, Integer>();

  public static void setRandom(int seed) {
    random.setSeed(seed);
  }

  /** Seeds a saved slot; loadRandom(slot) continues from that seed. */
  public static void setRandom(int seed, int slot) {
    randomSlots.put(slot, seed);
  }

  /** In [0, 1). */
  public static float getRandomFloat() {
    return random.nextFloat();
  }

  /** 1 to upper inclusive. */
  public static int getRandomInt(int upper) {
    return random.nextInt(upper);
  }

  /** lower to upper inclusive (both at least 1). */
  public static int getRandomInt(int lower, int upper) {
    return random.nextIntInRange(lower, upper);
  }

  public static void saveRandom(int slot) {
    randomSlots.put(slot, random.getSeed());
  }

  /** Continues the sequence saved in the slot; an empty slot leaves the generator as it is. */
  public static void loadRandom(int slot) {
    Integer seed = randomSlots.get(slot);
    if (seed != null)
      random.setSeed(seed);
  }

  public static String encodeURL(String text) {
    try {
      return java.net.URLEncoder.encode(text, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String decodeURL(String text) {
    try {
      return java.net.URLDecoder.decode(text, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    } catch (IllegalArgumentException e) {
      return "";
    }
  }

  /** Base64 without line breaks; urlSafe uses '-' and '_' and drops the padding. */
  public static String base64encode(byte[] data, boolean urlSafe) {
    if (urlSafe)
      return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  /** Reads either alphabet; line breaks and other stray characters are skipped. */
  public static byte[] base64decode(String text) {
    return java.util.Base64.getMimeDecoder().decode(text.replace('-', '+').replace('_', '/'));
  }

  /** RC4 over a copy of data; the same call with the same key turns it back. */
  public static byte[] rc4Encrypt(byte[] data, byte[] key) {
    int[] s = new int[256];
    for (int i = 0; i < 256; i++)
      s[i] = i;
    for (int i = 0, j = 0; i < 256; i++) {
      j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
      int t = s[i]; s[i] = s[j]; s[j] = t;
    }
    byte[] out = new byte[data.length];
    for (int n = 0, i = 0, j = 0; n < data.length; n++) {
      i = (i + 1) & 0xFF;
      j = (j + s[i]) & 0xFF;
      int t = s[i]; s[i] = s[j]; s[j] = t;
      out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
    }
    return out;
  }

  /** Appends each value of the frame data to out as a number. */
  public static void transVector(core.NumVector data, core.ObjVector out) {
    for (int i = 0; i < data.size(); i++)
      out.append(new ScriptObj(data.get(i)));
  }

  /**
   * Overlap of two rectangles given as [x, y, width, height]. When they overlap, out is set to
   * the overlapping rectangle (numbers stay whole when all inputs are) and the result is true;
   * otherwise out is left empty.
   */
  public static boolean intersect(core.ObjVector a, core.ObjVector b, core.ObjVector out) {
    out.clear();
    boolean whole = true;
    float[] r = new float[8];
    for (int i = 0; i < 8; i++) {
      ScriptObj v = (ScriptObj) (i < 4 ? a : b).get(i & 3);
      whole &= v.type == ScriptObj.NUMBER;
      r[i] = v.getDec();
    }
    float left = Math.max(r[0], r[4]);
    float top = Math.max(r[1], r[5]);
    float right = Math.min(r[0] + r[2], r[4] + r[6]);
    float bottom = Math.min(r[1] + r[3], r[5] + r[7]);
    if (right <= left || bottom <= top)
      return false;
    float[] rect = {left, top, right - left, bottom - top};
    for (float f : rect)
      out.append(whole ? new ScriptObj((int) f) : new ScriptObj(f));
    return true;
  }

  /** HTTP content as UTF-8 text, null when nothing arrived. */
  public static String parseTXT(byte[] content) {
    if (content == null)
      return null;
    try {
      return new String(content, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** HTTP content as a JSON object; an empty value when nothing arrived or it does not parse. */
  public static ScriptObj parseJSON(byte[] content) {
    ScriptObj obj = content == null ? null : extend.Ext_Json.parseJSONString(content, "UTF-8");
    return obj == null ? new ScriptObj() : obj;
  }

  /** Unpacks a zip archive into dir (relative to the base directory); false on failure. */
  public static boolean parseZIP(byte[] content, String dir) {
    if (content == null)
      return false;
    String temp = (dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir) + ".zip.tmp";
    try {
      adapter.AdaIO.setFileContent(temp, content);
      extend.Ext_Zip.unzipFile(temp, dir);
      return true;
    } catch (Exception e) {
      e.printStackTrace(System.out);
      return false;
    } finally {
      adapter.AdaIO.deleteFile(temp);
    }
  }

  /** Saves the content as a file (relative to the base directory); false on failure. */
  public static boolean parseFILE(byte[] content, String path) {
    if (content == null)
      return false;
    adapter.AdaIO.setFileContent(path, content);
    return adapter.AdaIO.fileIsExist(path);
  }

  // --- resource loading and download queue (asset side)

  /** Guards pendingDownloads; GsManager moves the names into the script global "downloadList". */
  public static final Object downloadLock = new Object();
  /** Names (string ScriptObjs) of resources to download, not yet handed to the script. */
  public static final core.ObjVector pendingDownloads = new core.ObjVector();
  /** Requested resource name -> tag (the MusicPlayer channel, or null), until the file arrives. */
  private static final java.util.HashMap<String, String> awaitedResources =
      new java.util.HashMap<String, String>();
  private static Thread resourceWatcher;

  /** Id-named resources are four digits at least: 12 and ".we" give "0012.we". */
  public static String transName(int id, String ext) {
    String digits = Integer.toString(id);
    while (digits.length() < 4)
      digits = "0" + digits;
    return digits + ext;
  }

  /** Notes a full resource as read (debug builds print it). */
  public static void logResource(String name) {
    if (engine.ScriptVars.debugFlag)
      System.out.println("load resource " + name);
  }

  public static void loadResource(String name) {
    loadResource(name, null);
  }

  /**
   * Queues a resource for the script to download (once per name) and watches for the file. When
   * it exists the full object is built on the watcher thread and queued where the frame loop
   * swaps it in for the outline.
   */
  public static void loadResource(String name, String tag) {
    synchronized (downloadLock) {
      if (awaitedResources.containsKey(name))
        return;
      awaitedResources.put(name, tag);
      pendingDownloads.append(new ScriptObj(name));
      if (resourceWatcher == null) {
        resourceWatcher = new Thread(new Runnable() {
          public void run() {
            watchResources();
          }
        }, "resource-watcher");
        resourceWatcher.setDaemon(true);
        resourceWatcher.start();
      }
    }
  }

  private static void watchResources() {
    while (true) {
      try {
        Thread.sleep(250);
      } catch (InterruptedException e) {
        return;
      }
      java.util.ArrayList<String> arrived = new java.util.ArrayList<String>();
      java.util.ArrayList<String> tags = new java.util.ArrayList<String>();
      synchronized (downloadLock) {
        for (java.util.Map.Entry<String, String> e : awaitedResources.entrySet()) {
          if (adapter.AdaIO.resourceIsExist(e.getKey(), false)) {
            arrived.add(e.getKey());
            tags.add(e.getValue());
          }
        }
        for (String name : arrived)
          awaitedResources.remove(name);
      }
      for (int i = 0; i < arrived.size(); i++) {
        try {
          installResource(arrived.get(i), tags.get(i));
        } catch (Exception e) {
          // not a loadable resource of a known kind (for example a terrain .ee): nothing to swap
          e.printStackTrace(System.out);
        }
      }
    }
  }

  private static void installResource(String name, String tag) {
    if (name.endsWith(".ae")) {
      engine.Animation animation = new engine.Animation(name);
      synchronized (engine.Animation.lock) {
        engine.Animation.lock.appendLast(animation);
      }
    } else if (name.endsWith(".ce")) {
      engine.Composite composite = new engine.Composite(name);
      synchronized (engine.Composite.queue) {
        engine.Composite.queue.appendLast(composite);
      }
    } else if (name.endsWith(".we") && tag != null) {
      // a player needs its channel; one only prefetched by the script is loaded when played
      engine.MusicPlayer.enqueue(name, tag);
    } else if (name.endsWith(".ie")) {
      engine.SpriteImage.preload(name);
    } else if (name.endsWith(".ee")) {
      ModelMesh mesh = new ModelMesh(name);
      synchronized (ModelMesh.pendingQueue) {
        ModelMesh.pendingQueue.appendLast(mesh);
      }
    } else if (name.endsWith(".ke")) {
      Skeleton skeleton = new Skeleton(name);
      synchronized (Skeleton.pendingQueue) {
        Skeleton.pendingQueue.appendLast(skeleton);
      }
    }
  }

  // --- render helpers (render side)

  /** A direct buffer in native byte order, as GL reads client memory. */
  public static java.nio.ByteBuffer getNativeBuffer(int size) {
    return java.nio.ByteBuffer.allocateDirect(size).order(java.nio.ByteOrder.nativeOrder());
  }

  /**
   * Creates a GL buffer object holding the buffer's bytes from 0 to its limit (GL_STATIC_DRAW)
   * and returns its name. The buffer stays bound to target.
   */
  public static int buildBuffer(adapter.AdaGL gl, int target, java.nio.ByteBuffer buffer) {
    int[] names = new int[1];
    gl.genBuffers(1, names, 0);
    gl.bindBuffer(target, names[0]);
    // 35044 = GL_STATIC_DRAW
    gl.bufferData(target, buffer.limit(), buffer, 35044);
    return names[0];
  }

  /**
   * The decimal digits of the magnitude as characters: [0] holds the digit count, the digits
   * start at [2], and [1] is left for a sign ('-' for a negative number, 0 otherwise). -120 gives
   * {3, '-', '1', '2', '0'}.
   */
  public static char[] parseNumber(int number) {
    String digits = Long.toString(Math.abs((long) number));
    char[] out = new char[digits.length() + 2];
    out[0] = (char) digits.length();
    out[1] = number < 0 ? '-' : 0;
    digits.getChars(0, digits.length(), out, 2);
    return out;
  }

  /** The decimal number written in text from begin to end (exclusive), e.g. "-1" or "07". */
  public static int stringToInt(String text, int begin, int end) {
    return Integer.parseInt(text.substring(begin, end).trim());
  }

  private static final core.Vector3 axisX = new core.Vector3();
  private static final core.Vector3 axisY = new core.Vector3();
  private static final core.Vector3 axisZ = new core.Vector3();

  /**
   * Turns the model-view matrix into a billboard facing the camera, keeping its translation and
   * scale. alignNormal: the billboard stays upright on the screen (its up axis is the view's);
   * otherwise it keeps its own up axis and only turns about it. alignLocation: it faces the
   * camera's position (perspective cameras); otherwise it lies in the view plane.
   */
  public static void billboard(math.Camera camera, core.Matrix4 modelView, boolean alignNormal, boolean alignLocation) {
    core.Matrix4 m = modelView;
    float sx = (float) Math.sqrt(m.m00 * m.m00 + m.m10 * m.m10 + m.m20 * m.m20);
    float sy = (float) Math.sqrt(m.m01 * m.m01 + m.m11 * m.m11 + m.m21 * m.m21);
    float sz = (float) Math.sqrt(m.m02 * m.m02 + m.m12 * m.m12 + m.m22 * m.m22);
    // In view space the eye is at the origin and looks down -z.
    if (alignLocation && camera.fov > 0.0F && (m.m03 != 0.0F || m.m13 != 0.0F || m.m23 != 0.0F)) {
      axisZ.set(-m.m03, -m.m13, -m.m23).normalize();
    } else {
      axisZ.set(0.0F, 0.0F, 1.0F);
    }
    if (alignNormal || sy == 0.0F) {
      axisY.set(0.0F, 1.0F, 0.0F);
    } else {
      axisY.set(m.m01 / sy, m.m11 / sy, m.m21 / sy);
    }
    axisX.set(axisY).cross(axisZ);
    if (axisX.dot(axisX) < 1e-12F) {
      // up and facing direction coincide: keep the rotation as it is
      return;
    }
    axisX.normalize();
    if (alignNormal) {
      axisY.set(axisZ).cross(axisX);
    } else {
      axisZ.set(axisX).cross(axisY);
    }
    m.m00 = axisX.x * sx; m.m10 = axisX.y * sx; m.m20 = axisX.z * sx;
    m.m01 = axisY.x * sy; m.m11 = axisY.y * sy; m.m21 = axisY.z * sy;
    m.m02 = axisZ.x * sz; m.m12 = axisZ.y * sz; m.m22 = axisZ.z * sz;
  }

  private static final core.Vector3 screenResult = new core.Vector3();
  private static final core.Vector4 screenPoint = new core.Vector4();
  private static final core.Matrix4 screenMatrix = new core.Matrix4();
  private static final math.Ray screenRay = new math.Ray();

  /**
   * The point of the horizontal plane y = planeY (world space of the current pass) under the
   * screen pixel. When the plane is not in front of the view the ray's start on the near plane is
   * returned. The result vector is shared and overwritten by the next conversion.
   */
  public static core.Vector3 uiToWorld(float screenX, float screenY, float planeY) {
    RenderNode pass = engine.CommandRecorder.currentPass;
    screenRay.setupFromScreen(pass.projectionMatrix, pass.viewMatrix, engine.GsManager.viewport, screenX, screenY);
    if (!math.Terrain.intersectPlane(screenRay, planeY, screenResult))
      screenResult.set(screenRay.origin);
    return screenResult;
  }

  /**
   * The screen pixel (from the top left) of a world point seen by the current pass; z is the
   * depth in normalized device coordinates. Shared result vector.
   */
  public static core.Vector3 worldToUI(float x, float y, float z) {
    RenderNode pass = engine.CommandRecorder.currentPass;
    pass.projectionMatrix.mul(pass.viewMatrix, screenMatrix);
    return toScreen(screenMatrix, x, y, z);
  }

  /** The screen pixel of a point in the current 2-D transform of the current pass. Shared result. */
  public static core.Vector3 partToUI(float x, float y) {
    RenderNode pass = engine.CommandRecorder.currentPass;
    pass.projectionMatrix.mul(pass.cachedViewMatrix, screenMatrix);
    return toScreen(screenMatrix, x, y, 0.0F);
  }

  /** The point in the current 2-D transform of the current pass under a screen pixel. Shared result. */
  public static core.Vector3 UIToPart(float screenX, float screenY) {
    RenderNode pass = engine.CommandRecorder.currentPass;
    pass.projectionMatrix.mul(pass.cachedViewMatrix, screenMatrix).invert();
    int[] viewport = engine.GsManager.viewport;
    screenPoint.set((screenX - viewport[0]) * 2.0F / viewport[2] - 1.0F,
        (viewport[3] - screenY - viewport[1]) * 2.0F / viewport[3] - 1.0F, 0.0F, 1.0F);
    screenMatrix.mul(screenPoint).scalar();
    return screenResult.set(screenPoint.x, screenPoint.y, 0.0F);
  }

  private static core.Vector3 toScreen(core.Matrix4 m, float x, float y, float z) {
    int[] viewport = engine.GsManager.viewport;
    screenPoint.set(x, y, z, 1.0F);
    m.mul(screenPoint).scalar();
    return screenResult.set(viewport[0] + (screenPoint.x + 1.0F) * 0.5F * viewport[2],
        viewport[3] - (viewport[1] + (screenPoint.y + 1.0F) * 0.5F * viewport[3]), screenPoint.z);
  }
}
