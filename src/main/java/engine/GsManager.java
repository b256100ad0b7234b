/*
 * Drives the engine for the platform: it implements the Manager callbacks for frame updates,
 * painting, lifecycle, keys, pointers and gravity, and also serves scripts with HTTP, TCP
 * messaging, screenshots and screen layout. updateFrame runs the scripts and records a batch of
 * draw commands. requirePaint moves one ready batch into CommandRecorder.pendingBatch, and
 * paintFrame replays it to GL and hands it back. restart only sets needReload and needPrepare, so
 * the reload itself happens on the next updateFrame and the GL capability probe on the next
 * paintFrame. Static fields hold the screen layout and the last applied quality and resolution,
 * exposed through static getters.
 */
package engine;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaGL;
import adapter.AdaHTTP;
import adapter.AdaIO;
import adapter.AdaTCP;
import adapter.Manager;

import common.Extend;
import common.MatrixCache;
import common.ModelMesh;
import common.PageStack;
import common.RenderPool;
import common.Record;
import common.ScriptCommands;
import common.ScriptObj;
import common.Skeleton;
import common.Toolkit;

import core.HashMap;
import core.ObjQueue;
import core.ObjVector;

import drawable.Button2;
import drawable.ImageSpace;
import drawable.ShadowDrawer;

import math.ShapePicker;
import math.Terrain;

import network.Connection;
import network.MessageReader;
import network.MessageWriter;

import shader.BaseShader;
import shader.FlowLightShader;
import shader.OutlineShader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public final class GsManager implements Manager
{
	/**
	 * Pixel offset of the letterboxed content, set by layoutScreen and widened by the
	 * MaxScreenRatio lookup.
	 */
	public static float offsetY;
	/**
	 * Real screen pixels per logical script unit, chosen by layoutScreen from the minimum script
	 * dimensions.
	 */
	public static float scale;
	/**
	 * Script screen bounds captured once, on the first editor "prepare", so that a later "prepare"
	 * with "true" can restore them after fixed sizes were forced.
	 */
	public static int savedMaxScreenW;
	public static int savedMinScreenW;
	public static int savedMaxScreenH;
	public static int savedMinScreenH;
	public static boolean useWhite;
	public static boolean hasPackedDepthStencil;
	public static boolean hasDepthTexture;
	/**
	 * Bumped once per normal update and once per reload; copied to ScriptVars.generation and
	 * stamped on freshly loaded sprites as lastUsed.
	 */
	public static int generation;
	public static float uvScale;
	/**
	 * Both start at -1, so the first frame sees a change unless the script also yields -1, which
	 * releases image spaces and schedules a repaint countdown.
	 */
	public static int resolution = -1;
	public static int quality = -1;
	public static float offsetX;
	/**
	 * Full-window viewport as x, y, width, height; layoutScreen always sets the origin to 0,0.
	 */
	public static int[] viewport = new int[4];
	public int lastScriptCount;
	public int frameCounter;
	public boolean initialized;
	public boolean needReload;
	public boolean needPrepare;
	/**
	 * Paints left to skip after a quality or resolution change; see paintFrame.
	 */
	public int repaintCountdown;
	public AdaHTTP http;
	public Connection connection;
	public boolean exiting;
	/**
	 * Updates whose batch is discarded rather than flushed; restart sets 4 and showNotify sets 2.
	 */
	public int pendingFrames;
	public String screenshotPath;
	public boolean inputEnabled = true;
	public int[] gravity = new int[3];
	public AdaApplication application;
	public AdaContext context;
	public Extend extend;
	public ScriptCommands scriptListener;

	/**
	 * Draws the debug counters in a column at the top left, but only when the script Debug flag is
	 * set and a shader state exists. The text is scaled so that the font renders at 18 units. For
	 * example, with fontSize 36, size is 0.5 and step is 36 scaled units, which is 18 screen units
	 * per row. A double step separates groups of rows.
	 */
	public final void drawDebugOverlay(AdaGL gl)
	{
		if (!ScriptVars.debugFlag || ShaderManager.currentState == null)
			return;

		gl.useOrthoProjection(1, -1);
		gl.setBlendMode(1);
		gl.setTestMode(0);
		gl.setColor(CommandRecorder.white);
		if (TextRenderer.fonts[0] == null)
			return;

		float size = 18.0F / TextRenderer.fontSize;
		float step = 18 / size;
		gl.pushMatrix();
		gl.scale(size, size, 1);
		gl.translate(4, 4, 0);
		// The GL and shader counters are captured before the first drawNumber, so the values shown
		// are the ones accumulated before the overlay's own text was issued.
		int drawCalls = AdaGL.info[0];
		int primitives = AdaGL.info[1];
		int textureBinds = BaseShader.textureBinds;
		int programSwitches = BaseShader.programSwitches;
		drawNumber(gl, ImageCache.videoMemoryUsed);
		ShaderManager.batchMode = true;
		gl.translate(0, step, 0);
		drawNumber(gl, GsMMC.usedMemory);
		gl.translate(0, step * 2, 0);
		drawNumber(gl, GsVM.opCounts[0]);

		int[] runInfo = this.context.getRunInfo();
		gl.translate(0, step, 0);
		// Shows 1000 divided by the larger run figure. For example, figures of 16 and 20 show 50,
		// and the row stays empty when both are zero, which avoids a division by zero.
		if (runInfo[0] > 0 || runInfo[1] > 0)
			drawNumber(gl, 1000 / Math.max(runInfo[0], runInfo[1]));

		gl.translate(0, step, 0);
		drawNumber(gl, runInfo[0]);

		gl.translate(0, step, 0);
		drawNumber(gl, runInfo[1]);

		gl.translate(0, step * 2, 0);
		int vmCount = 0;
		for (int i = PageStack.stacks.size() - 1; i >= 0; i--)
			vmCount += ((PageStack)PageStack.stacks.get(i)).vms.size();
		drawNumber(gl, vmCount);

		gl.translate(0, step, 0);
		// dirtyFlags is reused as scratch space: slot 0 gets the number of page stacks and slot 1
		// the total of pages across them.
		PageStack.dirtyFlags[0] = PageStack.stacks.size();
		PageStack.dirtyFlags[1] = 0;
		for (int i = 0; i < PageStack.stacks.size(); i++)
			PageStack.dirtyFlags[1] += ((PageStack)PageStack.stacks.get(i)).pages.size();
		drawNumber(gl, PageStack.dirtyFlags[0]);

		gl.translate(0, step, 0);
		drawNumber(gl, PageStack.dirtyFlags[1]);

		gl.translate(0, step * 2, 0);
		drawNumber(gl, primitives);

		gl.translate(0, step, 0);
		drawNumber(gl, drawCalls);

		gl.translate(0, step, 0);
		drawNumber(gl, textureBinds);

		gl.translate(0, step, 0);
		drawNumber(gl, programSwitches);
		gl.translate(0, step * 2, 0);

		// The post-increment fires when the counter reads 5, so the script object count is sampled
		// and reset on every sixth overlay draw and shown unchanged in between.
		if (this.frameCounter++ >= 5)
		{
			this.lastScriptCount = ScriptObj.count;
			ScriptObj.count = 0;
			this.frameCounter = 0;
		}
		drawNumber(gl, this.lastScriptCount);
		// Counters are zeroed after being drawn, so each reading covers only the frames since the
		// previous overlay draw.
		BaseShader.textureBinds = 0;
		BaseShader.programSwitches = 0;
		AdaGL.info[0] = 0;
		AdaGL.info[1] = 0;
		gl.popMatrix();
		ShaderManager.batchMode = false;
	}

	@Override
	public void destroyEGL(AdaGL gl)
	{
		// Releases every GL-backed resource this class knows of when the surface goes away; fonts
		// keep their objects and drop only their textures.
		ImageCache.disposeAll();
		ImageCache.flushPending(gl);
		ParticleEmitter.particleCache.freeAll();
		ParticleEmitter.defineCache.freeAll();
		ParticleEmitter.releaseGlBuffers(gl);
		ShaderManager.releaseShaders(gl);
		for (int i = 0; i < TextRenderer.fonts.length; i++)
		{
			TextRenderer font = TextRenderer.fonts[i];
			if (font == null)
				continue;
			font.ttf.clearTexture(gl);
		}

		TextRenderer.fontAtlas = null;
		if (ShadowDrawer.quadVertexBuffer != 0)
		{
			// The order matters: the three buffers come first, at indices 0 to 2, for
			// deleteBuffers, and the vertex array comes last, at index 3, for deleteVertexArrays.
			int[] ids =
			{
				ShadowDrawer.quadVertexBuffer,
				ShadowDrawer.quadTexCoordBuffer,
				ShadowDrawer.quadIndexBuffer,
				ShadowDrawer.quadVertexArray };
			gl.deleteVertexArrays(1, ids, 3);
			gl.deleteBuffers(3, ids, 0);
			// Zeroing the handles makes the non-zero guard skip this block on a second call.
			ShadowDrawer.quadVertexArray = 0;
			ShadowDrawer.quadIndexBuffer = 0;
			ShadowDrawer.quadTexCoordBuffer = 0;
			ShadowDrawer.quadVertexBuffer = 0;
		}
	}

	@Override
	public void editorDrawFrame(String[] frames)
	{
		// frames[0] is "prepare", "restart" or a frame number, which is stored as EditorFrame. For
		// "prepare", frames[1] "true" restores the saved script bounds, while any other value pins
		// the minimum and maximum to the size in frames[2] and frames[3]. frames[4] onwards become
		// the EditorPrepare array.
		if (!frames[0].equals("prepare"))
			if (!frames[0].equals("restart"))
				ScriptVars.setScriptNum("EditorFrame", Integer.parseInt(frames[0]));
			else
			{
				CommandRecorder.returnPendingBatch();
				restart();
			}
		else {
			int maxW = Integer.parseInt(frames[2]);
			int maxH = Integer.parseInt(frames[3]);
			ScriptObj obj = ScriptVars.getScriptObj("MaxScreenRatio");
			// Zeroing the values of the first two ratio pairs makes lookupScreenRatio add no
			// offset for those entries.
			obj.getAVal(1).setNum(0);
			obj.getAVal(3).setNum(0);
			if (savedMaxScreenW == 0)
			{
				savedMaxScreenW = ScriptVars.getScriptNum("MaxScreenW");
				savedMinScreenW = ScriptVars.getScriptNum("MinScreenW");
				savedMaxScreenH = ScriptVars.getScriptNum("MaxScreenH");
				savedMinScreenH = ScriptVars.getScriptNum("MinScreenH");
			}
			if (frames[1].equals("true"))
			{
				ScriptVars.setScriptNum("MaxScreenW", savedMaxScreenW);
				ScriptVars.setScriptNum("MinScreenW", savedMinScreenW);
				ScriptVars.setScriptNum("MaxScreenH", savedMaxScreenH);
				ScriptVars.setScriptNum("MinScreenH", savedMinScreenH);
			}
			else
			{
				ScriptVars.setScriptNum("MaxScreenW", maxW);
				ScriptVars.setScriptNum("MinScreenW", maxW);
				ScriptVars.setScriptNum("MaxScreenH", maxH);
				ScriptVars.setScriptNum("MinScreenH", maxH);
			}
			ScriptObj setInst = new ScriptObj();
			for (int i = 4; i < frames.length; i++)
				setInst.append(new ScriptObj(frames[i]));
			GsVM.setGlobal("EditorPrepare", setInst);
			CommandRecorder.returnPendingBatch();
			layoutScreen(maxW, maxH);
			// Marks the GL probe for the next paintFrame, after the layout has been recomputed for
			// the forced size.
			needPrepare = true;
			ImageSpace.releaseAll();
		}
	}	

	@Override
	public void editorResourceChanged(String[] name)
	{
		// Drops cached data for each changed resource according to its extension. Numeric-named
		// kinds such as "12.pe" are keyed by the number before the dot, here 12. The array doubles
		// as the output: each entry becomes null, except a changed script with unbound names,
		// which becomes "name:list".
		for (int i = 0; i < name.length; i++)
		{
			String n = name[i];
			int p = n.lastIndexOf(".");
			String ext = n.substring(p + 1);
			name[i] = null;
			if (ext.equals("pe"))
			{
				int id = Integer.valueOf(n.substring(0, p)).intValue();
				ParticleEmitter.defineCache.del(ParticleEmitter.lookupKey.setValue(id));
				ObjQueue objs = ParticleEmitter.particleCache.getElements();
				for (int j = 0; j < objs.size(); j++)
				{
					ParticleEmitter cp = (ParticleEmitter)objs.get(j);
					if (cp.effect.effectId != id)
						continue;
					// Removing shifts the next element into index j, so j-- makes the loop examine
					// it instead of skipping it.
					objs.remove(j);
					cp.dispose();
					j--;
				}
			}
			else if (ext.equals("we"))
			{
				int id = Integer.valueOf(n.substring(0, p)).intValue();
				MusicPlayer.musicBuffer.del(MusicPlayer.keyHolder.setValue(id));
			}
			else if (ext.equals("te"))
			{
				int id = Integer.valueOf(n.substring(0, p)).intValue();
				DataTable.tableCache.del(DataTable.keyHolder.setValue(id));
			}
			else if (ext.equals("cs"))
			{
				// A changed editor.cs restarts everything and returns at once, leaving the
				// remaining entries of the array unchanged.
				if (n.equals("editor.cs"))
				{
					restart();
					return;
				}
				String listStr = PageStack.listUnboundNames(n);
				if (listStr != null)
					name[i] = (n + ":" + listStr);
			}
			else if (ext.equals("ce"))
				Composite.memoryBuffer.del(n);
			else if (ext.equals("me"))
				EffectModule.moduleCache.del(n);
			else if (ext.equals("ee"))
				ModelMesh.unload(n);
			else if (ext.equals("ke"))
			{
				// The matrix cache is freed together with the skeleton entry.
				MatrixCache.cache.freeAll();
				Skeleton.buffer.del(n);
			}
			else if (ext.equals("ae"))
				Animation.cache.del(n);
			else if (ext.equals("ie"))
				SpriteImage.release(n);
		}
	}

	@Override
	public synchronized void hideNotify()
	{
		System.currentTimeMillis();
		// When the app keeps running in the background, audio is muted by reapplying the volumes
		// with the muted flag set. Otherwise the current track is paused and effects are stopped.
		if (application.noPause())
		{
			MusicPlayer.muted = true;
			MusicPlayer.setMusicVolume(MusicPlayer.musicVolume);
			MusicPlayer.setEffectVolume(MusicPlayer.effectVolume);
		}
		else
		{
			if (MusicPlayer.current != null)
				if (!MusicPlayer.current.outlineOnly ? MusicPlayer.current.player.isPlaying() : MusicPlayer.current.playing)
					if (!MusicPlayer.current.outlineOnly)
						MusicPlayer.current.player.pause();
					else
					{
						// For outline-only tracks, which have no player to pause, the track is
						// flagged as stopped with pendingStop set, so showNotify can recognise it
						// and start it again.
						MusicPlayer.current.playing = false;
						MusicPlayer.current.pendingStop = true;
					}

			MusicPlayer.stopEffects();
		}
		// Pending input is reset with -1 on both hide and show, so no press survives across a
		// visibility change.
		TouchInput.reset(-1);
	}

	@Override
	public void keyPressed(int key)
	{
		if (this.inputEnabled)
			synchronized (TouchInput.class)
			{
				// Writes are made under the TouchInput class lock, the same lock receiveKey and
				// the input code synchronise on when reading, so firstPressed and keyDown change
				// together.
				TouchInput.firstPressed = key;
				TouchInput.keyDown[key] = true;
			}
	}

	@Override
	public void keyReleased(int key)
	{
		if (this.inputEnabled)
			synchronized (TouchInput.class)
			{
				TouchInput.firstPressed = -1;
				TouchInput.keyDown[key] = false;
			}
	}

	@Override
	public void paintFrame(AdaGL gl)
	{
		// Deferred GL work is done first: pending image uploads, particle buffer releases and font
		// glyph maps.
		ImageCache.flushPending(gl);
		ParticleEmitter.releaseGlBuffers(gl);
		for (int i = 0; i < TextRenderer.fonts.length; i++)
		{
			TextRenderer font = TextRenderer.fonts[i];
			if (font == null)
				continue;
			font.ttf.checkStrMap(gl);
		}

		// A countdown of 2 drops the batch of the first paint and draws nothing. On the second
		// paint it reaches 0, resets the current shader and draws normally.
		if (this.repaintCountdown > 0)
		{
			BaseShader s = ShaderManager.currentShader;
			this.repaintCountdown -= 1;
			if (this.repaintCountdown > 0)
			{
				CommandRecorder.returnPendingBatch();
				return;
			}
			if (s != null)
				s.reset();
		}
		if (this.needPrepare)
		{
			// The GL string is searched for both the OES and the EXT or ARB names of the packed
			// depth-stencil and depth-texture extensions. Shaders are then released, and that
			// frame's batch is dropped without drawing.
			String ext = gl.getString(7939);
			hasPackedDepthStencil = (ext.contains("GL_OES_packed_depth_stencil")) || (ext.contains("GL_EXT_packed_depth_stencil"));
			hasDepthTexture = (ext.contains("GL_OES_depth_texture")) || (ext.contains("GL_ARB_depth_texture"));
			ShaderManager.releaseShaders(gl);
			this.needPrepare = false;
			CommandRecorder.returnPendingBatch();
			return;
		}
		try
		{
			// Quality 0 selects FlowLightShader and any other value selects OutlineShader. Two
			// more discarded updates are requested so the new shader starts from a fresh frame.
			if (ShaderManager.currentProgram != quality)
			{
				ShaderManager.releaseShaders(gl);
				ShaderManager.currentShader = (quality == 0 ? new FlowLightShader() : new OutlineShader());
				ShaderManager.currentShader.reset();
				requestFrames(2);
				ShaderManager.currentProgram = quality;
			}
			// The overlay is drawn only when flushToGl reports that it drew something, and the
			// batch is handed back in either case.
			if (CommandRecorder.flushToGl(gl))
				drawDebugOverlay(gl);
			CommandRecorder.returnPendingBatch();
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			throw new EngineException(e.toString());
		}
		if (this.screenshotPath != null)
		{
			// The image is read one row at a time, from the bottom GL row upward, so that img ends
			// up top row first at 4 bytes per pixel. For example, a width of 320 gives 1280 bytes
			// per row.
			ByteBuffer nio = Toolkit.getNativeBuffer(16384);
			int w = ScriptVars.screenWidth;
			int h = ScriptVars.screenHeight;
			byte[] img = new byte[w * h * 4];
			for (int i = 0; i < h; i++)
			{
				gl.readPixels(0, h - i - 1, w, 1, 6408, 5121, nio);
				nio.get(img, i * w * 4, w * 4);
				((Buffer)nio).clear();
			}
			this.application.saveScreenshot(this.screenshotPath, w, h, img);
			this.screenshotPath = null;
		}
	}

	@Override
	public boolean requirePaint()
	{
		boolean result = false;
		// Under the recorder lock, the oldest ready batch is promoted only when no batch is
		// pending. That way, at most one batch waits for paintFrame, and true tells the platform
		// to paint.
		synchronized (CommandRecorder.lock)
		{
			if ((CommandRecorder.pendingBatch == null) && (CommandRecorder.readyBatches.size() > 0))
			{
				CommandRecorder.pendingBatch = ((RenderPool)CommandRecorder.readyBatches.removeFirst());
				result = true;
			}
		}
		return result;
	}

	@Override
	public synchronized void showNotify()
	{
		if (this.application.noPause())
		{
			MusicPlayer.muted = false;
			MusicPlayer.setMusicVolume(MusicPlayer.musicVolume);
			MusicPlayer.setEffectVolume(MusicPlayer.effectVolume);
		}
		else if ((MusicPlayer.current != null) && (!MusicPlayer.current.outlineOnly ? MusicPlayer.current.player.isPaused() : MusicPlayer.current.pendingStop))
			MusicPlayer.current.start();
		TouchInput.reset(-1);
		// The next two updates are discarded before drawing resumes.
		this.pendingFrames = 2;
	}

	@Override
	public synchronized void updateFrame()
	{
		// No update happens while the app exits or while the recorder still needs a flush.
		if (this.exiting)
			return;
		if (CommandRecorder.needsFlush)
			return;
		int i;
		// One-time setup waits until the context reports a non-zero width and height. It then lays
		// out the screen, creates the screen and post-processing image spaces, and names the
		// shader attribute slots 0 to 5 with their locations.
		if (!this.initialized)
		{
			int[] screenSize = this.context.getScreenSize();
			int viewportWidth = screenSize[0];
			if (viewportWidth == 0)
				return;
			int viewportHeight = screenSize[1];
			if (viewportHeight == 0)
				return;

			layoutScreen(viewportWidth, viewportHeight);
			new ImageSpace("screen", 1, 1, 0, 0, 2);
			new ImageSpace("postE", 2, 2, 1, 0, 2);
			new ImageSpace("post2", 2, 2, 1, 1, 2);
			new ImageSpace("posta", 2, 2, 1, 1, 2);
			new ImageSpace("post4", 4, 4, 1, 1, 2);
			new ImageSpace("postb", 4, 4, 1, 1, 2);
			new ImageSpace("post8", 8, 8, 1, 1, 2);
			new ImageSpace("postc", 8, 8, 1, 1, 2);
			BaseShader.unitNames[0] = new String[] { "att_Vertex", "0" };
			BaseShader.unitNames[1] = new String[] { "att_Coord", "1" };
			BaseShader.unitNames[2] = new String[] { "att_Normal", "2" };
			BaseShader.unitNames[3] = new String[] { "att_Tan", "3" };
			BaseShader.unitNames[4] = new String[] { "att_Color", "4" };
			BaseShader.unitNames[5] = new String[] { "att_Bone", "5" };
			this.initialized = true;
		}
		// The reload triggered by restart clears pages, caches, connections and lowercase globals,
		// reruns config.cs, then opens start.cs. It returns without recording a frame.
		if (this.needReload)
		{
			for (i = 0; i < PageStack.stacks.size(); i++)
			{
				ObjVector v = ((PageStack)PageStack.stacks.get(i)).pages;
				for (int j = 0; j < v.size(); j++)
					((ScriptCommands)v.get(j)).flush();
			}
			PageStack.stacks.clear();
			// The stencil masks evaluate to 32, 3, 248, 4, 1, 254, 2, 0 and 255.
			CommandRecorder.stencilMasks[0] = (int)Math.pow(2, 5);
			CommandRecorder.stencilMasks[1] = 3;
			CommandRecorder.stencilMasks[2] = ((255 << 3 & 0xFF));
			CommandRecorder.stencilMasks[3] = (int)Math.pow(2, 2);
			CommandRecorder.stencilMasks[4] = 1;
			CommandRecorder.stencilMasks[5] = ((255 << 1 & 0xFF));
			CommandRecorder.stencilMasks[6] = (int)Math.pow(2, 1);
			CommandRecorder.stencilMasks[7] = 0;
			CommandRecorder.stencilMasks[8] = 255;
			// Globals whose first character sorts after 'Z', such as those starting with a
			// lowercase letter, are deleted, while those starting with an uppercase letter survive
			// the reload. The keys are collected first, so the map is not changed while its
			// iterator is in use.
			HashMap.Iterator it = GsVM.globals.keys();
			ObjVector ks = new ObjVector();
			while (it.hasNext())
			{
				String key = (String)it.next();
				if (key.charAt(0) <= 'Z')
					continue;
				ks.append(key);
			}
			for (i = 0; i < ks.size(); i++)
			{
				String k = (String)ks.get(i);
				GsVM.globals.del(k);
			}
			generation++;
			Animation.clearAll();
			Composite.clearCache();
			EffectModule.releaseAll();
			MusicPlayer.stopAll();
			ParticleEmitter.particleCache.freeAll();
			ParticleEmitter.defineCache.freeAll();
			DataTable.tableCache.freeAll();
			Terrain.memoryBuffer.freeAll();
			Record.selectedName = null;
			Record.entries.clear();
			GsVM.scriptCache.freeAll();
			Skeleton.clearAll();
			SpriteImage.clearQueue();
			MusicPlayer.stopAll();
			ModelMesh.clearPending();
			ImageCache.disposeAll();
			runScript("config.cs");
			PageStack.open(this, "start.cs", true, true);
			if (this.http != null)
			{
				this.http.close();
				this.http = null;
			}
			if (this.connection != null)
			{
				this.connection.close();
				this.connection = null;
			}
			this.needReload = false;
			return;
		}
		// Downloads queued by Toolkit are moved under its lock into the script-visible
		// downloadList array, which is created on first use.
		synchronized (Toolkit.downloadLock)
		{
			ScriptObj obj = GsVM.getGlobal("downloadList");
			if (obj == null)
			{
				ObjVector ary = new ObjVector();
				obj = new ScriptObj(ary);
				GsVM.setGlobal("downloadList", obj);
			}
			ObjVector ary = obj.getAry();
			for (i = 0; i < Toolkit.pendingDownloads.size(); i++)
				ary.append(Toolkit.pendingDownloads.get(i));
			Toolkit.pendingDownloads.clear();
		}
		// Objects loaded elsewhere are installed here. Each replaces any cached entry with the
		// same name and adds its memory to the GsMMC total.
		synchronized (Animation.lock)
		{
			while (Animation.lock.size() > 0)
			{
				Animation a = (Animation)Animation.lock.removeFirst();
				Animation.cache.del(a.animName);
				Animation.cache.put(a);
				GsMMC.applyMemory(a.memoryUsage);
			}
		}
		synchronized (Composite.queue)
		{
			while (Composite.queue.size() > 0)
			{
				Composite c = (Composite)Composite.queue.removeFirst();
				Composite.memoryBuffer.del(c.resourceName);
				Composite.memoryBuffer.put(c);
				GsMMC.applyMemory(c.memoryUsage);
			}
		}
		synchronized (SpriteImage.loadQueue)
		{
			while (SpriteImage.loadQueue.size() > 0)
			{
				SpriteImage s = (SpriteImage)SpriteImage.loadQueue.removeFirst();
				ImageCache.evict(s.resourceName);
				ImageCache.evict(s.memoryBytes);
				ImageCache.lruQueue.appendFirst(s);
				GsMMC.applyMemory(s.memorySize);
				s.lastUsed = generation;
			}
		}
		MusicPlayer.updateQueue();
		ModelMesh.flushPending();
		Skeleton.releaseDiscarded();
		TouchInput.poll();
		// The font atlas is acquired every update. The spacing table is built only once, from the
		// first coordinate of each atlas frame.
		TextRenderer.fontAtlas = SpriteImage.acquire(TextRenderer.fontName);
		if (TextRenderer.charSpacingTable == null)
		{
			float[] coords = new float[6];
			TextRenderer.charSpacingTable = new float[TextRenderer.fontAtlas.getFrameCount()];
			for (i = 0; i < TextRenderer.charSpacingTable.length; i++)
			{
				TextRenderer.fontAtlas.getCoords(i, coords);
				TextRenderer.charSpacingTable[i] = coords[0];
			}
		}
		ShapePicker.clearEntries();
		Button2.pollTouch();
		MusicPlayer.playingCount = 0;
		try
		{
			CommandRecorder.resetState();
			generation++;
			int resolution = ScriptVars.getScriptNum("Resolution");
			if (resolution != GsManager.resolution)
			{
				ImageSpace.releaseAll();
				GsManager.resolution = resolution;
				this.repaintCountdown = 2;
			}
			PageStack.updateAll();
			applyConfig();
			// After restart sets 4, and after the reload frame returns early, updates see 3, 2 and
			// 1 and recycle their batches; the fourth flushes. requestFrames only ever raises the
			// count.
			if (--this.pendingFrames > 0)
				CommandRecorder.recycleBatch();
			else
				CommandRecorder.flushBatch();
			return;
		}
		catch (Exception e)
		{
			System.out.println();
			e.printStackTrace(System.out);
		}
		// Reached only after an exception, which is reported with the script VM stack trace.
		throw new EngineException(GsVM.buildStackTrace());
	}

	/**
	 * Script settings are copied into ScriptVars every frame. screenWidth and screenHeight hold
	 * RealScreenW and RealScreenH.
	 */
	public final void applyConfig()
	{
		// A quality change releases image spaces and schedules a two-paint countdown. paintFrame
		// then swaps shaders because currentProgram no longer matches.
		int quality = ScriptVars.getScriptNum("Quality");
		if (quality != GsManager.quality)
		{
			ImageSpace.releaseAll();
			this.repaintCountdown = 2;
		}
		GsManager.quality = quality;
		ScriptVars.screenWidth = ScriptVars.getScriptNum("RealScreenW");
		ScriptVars.screenHeight = ScriptVars.getScriptNum("RealScreenH");
		ScriptObj resourceUrl = GsVM.getGlobal("ResourceURL");
		ScriptVars.resourceUrl = (resourceUrl != null ? (String)resourceUrl.value : null);
		ScriptVars.debugFlag = ScriptVars.getScriptBool("Debug");
		ScriptVars.framesPerSecond = ScriptVars.getScriptNum("FramesPerSecond");
		ScriptVars.os = ScriptVars.getScriptNum("OS");
		ScriptVars.generation = generation;
	}

	/**
	 * Draws with font 0, which callers must have checked is loaded.
	 */
	public final void drawNumber(AdaGL gl, int num)
	{
		TextRenderer.fonts[0].drawText(gl, null, num, 1, 0, false, 1, 0);
	}

	public void setInputEnabled(boolean state)
	{
		this.inputEnabled = state;
		TouchInput.reset(-1);
	}

	/**
	 * Sets obj to the empty string when there is no connection or TCP link, or when the message id
	 * is 0. It clears obj when no message was received, and otherwise sets it to an array holding
	 * 1, the message id, then the decoded payload.
	 */
	public void receiveMessage(ScriptObj obj)
	{
		Connection connection = this.connection;
		if (connection == null)
		{
			obj.setStr("");
			return;
		}
		AdaTCP tcp = connection.tcp;
		if (tcp != null)
		{
			byte[] bs = tcp.receMessage();
			if (bs == null)
				connection.reader.messageId = -1;
			else if (bs.length == 0)
				connection.reader.messageId = 0;
			else
			{
				// 8-byte header: message id, then unpacked size (0 when the payload is not gzipped)
				if (bs.length < 8)
					throw new EngineException("Invaild message content");
				connection.reader.messageId = Connection.readInt(bs, 0);
				int size = Connection.readInt(bs, 4);
				// A size of 0 means a raw payload. For example, a 20-byte packet copies its last
				// 12 bytes, which must fit in reader.data.
				if (size == 0)
				{
					MessageReader reader = connection.reader;
					int length = bs.length - 8;
					if (length > reader.data.length)
						throw new EngineException("Invaild message content");
					System.arraycopy(bs, 8, reader.data, 0, length);
					reader.input.setLength(length);
				}
				else
				{
					byte[] unpacked;
					int unpackedLength;
					try
					{
						// The payload is inflated into the shared Connection.inflateBuffer, and
						// the header size must not exceed either the inflated length or the
						// reader's capacity.
						GZIPInputStream stream = new GZIPInputStream(new ByteArrayInputStream(bs, 8, bs.length));
						int pos = 0;
						while (true)
						{
							int read = stream.read(Connection.inflateBuffer, pos, Connection.inflateBuffer.length - pos);
							if (read <= 0)
								break;
							pos += read;
						}
						stream.close();
						unpacked = Connection.inflateBuffer;
						unpackedLength = pos;
					}
					catch (Exception e)
					{
						throw new EngineException("Invaild message content");
					}
					MessageReader reader = connection.reader;
					if (size < 0 || size > unpackedLength || size > reader.data.length)
						throw new EngineException("Invaild message content");
					System.arraycopy(unpacked, 0, reader.data, 0, size);
					reader.input.setLength(size);
				}
			}
			int id = connection.reader.messageId;
			if (id == -1)
			{
				obj.clear();
				return;
			}
			if (id != 0)
			{
				ObjVector vector = new ObjVector(4096);
				ScriptObj result = new ScriptObj(vector);
				ScriptObj flag = MessageReader.obtainObj();
				flag.setNum(1);
				ScriptObj idObj = MessageReader.obtainObj();
				idObj.setNum(connection.reader.messageId);
				vector.append(flag);
				vector.append(idObj);
				try
				{
					connection.reader.readInto(result);
				}
				catch (Exception e)
				{
					throw new EngineException("Rece message error " + connection.reader.messageId);
				}
				obj.set(result);
				return;
			}
		}
		obj.setStr("");
	}

	/**
	 * With no connection, this reports success without sending. Type 5 objects are serialized,
	 * type 0 writes a byte 5 and a zero short, and other types send the header alone.
	 */
	public boolean sendMessage(int index, ScriptObj obj)
	{
		Connection connection = this.connection;
		boolean sent = true;
		if (connection == null)
			return true;
		if (connection.tcp != null)
		{
			try
			{
				connection.writer.messageId = index;
				if (obj.type == 5)
					connection.writer.write(obj);
				else if (obj.type == 0)
				{
					connection.writer.stream.writeByte(5);
					connection.writer.stream.writeShort(0);
				}
			}
			catch (Exception e)
			{
				throw new EngineException("Send message error " + obj);
			}
			// 8-byte header: message id, then payload length
			int length = connection.writer.output.size() + 8;
			byte[] bs = new byte[length];
			Connection.writeInt(bs, 0, connection.writer.messageId);
			// The length field is the payload size. For example, 12 payload bytes make a 20-byte
			// packet whose second field holds 12.
			Connection.writeInt(bs, 4, length - 8);
			MessageWriter writer = connection.writer;
			int size = writer.output.size();
			System.arraycopy(writer.output.getBuffer(), 0, bs, 8, size);
			// The writer is reset after its bytes are copied, so the next message starts empty.
			writer.output.reset();
			sent = connection.tcp.sendMessage(bs);
		}
		return sent;
	}

	public void connect(String url, int index, int maxSize, int timeout)
	{
		// Only one connection is kept, and the previous one is closed before the new one is made.
		if (this.connection != null)
		{
			this.connection.close();
			this.connection = null;
		}
		this.connection = new Connection(url, index, maxSize, timeout);
	}

	public GsManager(AdaApplication app, AdaContext context, Extend extend)
	{
		this.application = app;
		this.context = context;
		this.extend = extend;
		this.scriptListener = new ScriptCommands(this, null);
		// edition.cs runs before White is read and before the caches are initialised; restart then
		// schedules the full load for the first updateFrame.
		AdaIO.usePatch(true);
		runScript("edition.cs");
		useWhite = ScriptVars.getScriptBool("White");
		GsMMC.initialize();
		ImageCache.init();
		MatrixCache.init();
		Skeleton.init();
		MusicPlayer.initBuffer();
		restart();
	}

	public static float getOffsetX()
	{
		return offsetX;
	}

	public static float getOffsetY()
	{
		return offsetY;
	}

	public static int getResolution()
	{
		return resolution;
	}

	public static float getScale()
	{
		return scale;
	}

	/**
	 * MaxScreenRatio is a flat list of threshold and value pairs. The value of the last pair whose
	 * threshold is at most w/h is returned, or 0 if none matches. For example, with pairs 1.5,20
	 * and 2.0,40, a ratio of 1.7 gives 20 and 2.2 gives 40.
	 */
	public final float lookupScreenRatio(float w, float h)
	{
		ScriptObj obj = ScriptVars.getScriptObj("MaxScreenRatio");
		float w2 = w / h;
		float result = 0.0f;
		for (int i = 0; i < obj.getAry().size(); i += 2)
			if (w2 >= obj.getAVal(i).getDec())
				result = obj.getAVal(i + 1).getNum();
		return result;
	}

	public void requestFrames(int count)
	{
		this.pendingFrames = Math.max(this.pendingFrames, count);
	}

	/**
	 * Fits the minimum script size to the window along the tighter axis, extends the logical size
	 * toward the maximum, and centres any excess. For example, with minimum 960x640, maximum
	 * 1136x640 and a 1920x1080 window, scale is 1.6875 and the width 1137.8 exceeds 1136. That
	 * gives offsetX of 1.5 and ScreenW 1136 by ScreenH 640, before any ratio offset.
	 */
	public final void layoutScreen(int w, int h)
	{
		float maxW = ScriptVars.getScriptNum("MaxScreenW");
		float maxH = ScriptVars.getScriptNum("MaxScreenH");
		float minW = ScriptVars.getScriptNum("MinScreenW");
		float minH = ScriptVars.getScriptNum("MinScreenH");
		float w2 = w;
		float h2 = h;
		float ratio = w2 / h2;
		ScriptVars.setScriptNum("RealScreenW", w);
		ScriptVars.setScriptNum("RealScreenH", h);
		if (ratio <= minW / minH)
		{
			scale = w2 / minW;
			float h3 = h2 / scale;
			if (h3 > maxH)
				offsetY = ((h2 - w2 / Math.max(ratio, minW / maxH)) / 2.0f);
			else
			{
				offsetY = 0.0f;
				maxH = h3;
			}
			// In the narrow-window branch, uvScale records how much taller the logical height
			// became than the minimum.
			uvScale = (maxH / minH);
			minH = maxH;
		}
		else
		{
			scale = (h2 / minH);
			float w3 = w2 / scale;
			if (w3 > maxW)
				offsetX = ((w2 - h2 * Math.min(ratio, maxW / minH)) / 2.0f);
			else
			{
				offsetX = 0.0f;
				maxW = w3;
			}
			uvScale = 1.0f;
			minW = maxW;
		}
		// The ratio offset is applied on the longer logical axis and subtracted from its logical
		// size.
		if (minW > minH)
		{
			float ofs = lookupScreenRatio(minW, minH);
			offsetX += ofs;
			minW -= ofs * 2.0f / scale;
		}
		else
		{
			float ofs = lookupScreenRatio(minH, minW);
			offsetY += ofs;
			minH -= ofs / scale;
		}
		ScriptVars.setScriptNum("ScreenW", (int)minW);
		ScriptVars.setScriptNum("ScreenH", (int)minH);
		viewport[2] = w;
		viewport[3] = h;
		viewport[1] = (viewport[0] = 0);
	}

	public void setScreenshotPath(String name)
	{
		this.screenshotPath = name;
	}

	/**
	 * Attaches a whole file to the pending HTTP request, sending an empty body if reading fails.
	 * Without an open request, nothing happens.
	 */
	public void setRequestFile(String key, String name)
	{
		if (this.http == null)
			return;
		try
		{
			InputStream fis = AdaIO.getFileContent(name);
			int size = fis.available();
			byte[] data = new byte[size];
			fis.read(data, 0, size);
			fis.close();
			this.http.setRequest(key, data);
		}
		catch (Exception e)
		{
			this.http.setRequest(key, new byte[0]);
		}
	}

	public void setRequestFlag(String key, boolean flag)
	{
		if (this.http == null)
			return;
		this.http.setRequest(key, flag);
	}

	public void exit()
	{
		// On OS 0, exiting also stops updateFrame from doing further work.
		if (ScriptVars.getScriptNum("OS") == 0)
			this.exiting = true;
		this.context.exitApplication();
	}

	/**
	 * Runs a script to completion in a throwaway VM: its Main_0 entry is invoked, then the VM is
	 * terminated.
	 */
	public final void runScript(String path)
	{
		GsVM vm = GsVM.createVm(this.scriptListener, 0, 0, 0, path, false);
		vm.invoke("Main_0", null);
		vm.terminate();
	}

	public AdaApplication getApplication()
	{
		return this.application;
	}

	public void openHttp(String path)
	{
		if (this.http != null)
			this.http.close();
		this.http = new AdaHTTP(path);
	}

	/**
	 * These HTTP accessors require openHttp to have been called.
	 */
	public byte[] getHttpContent()
	{
		return this.http.getContent();
	}

	@Override
	public void destroy()
	{
		if (this.http != null)
			this.http.close();
		if (this.connection != null)
			this.connection.close();
		this.extend.destroy();
	}

	public Extend getExtend()
	{
		return this.extend;
	}

	public int getFrameInterval()
	{
		int[] res = this.context.getRunInfo();
		if ((res[0] > 0) || (res[1] > 0))
			return 1000 / Math.max(res[0], res[1]);
		return 0;
	}

	public int getGravityX()
	{
		return this.gravity[0];
	}

	@Override
	public int getFramePerSecond()
	{
		// A script value of 0 falls back to 30.
		int result = ScriptVars.getScriptNum("FramesPerSecond");
		if (result == 0)
			result = 30;
		return result;
	}

	@Override
	public void gravityChanged(float x, float y, float z)
	{
		// Sensor values are stored as tenths, truncated. For example, 9.81 becomes 98.
		this.gravity[0] = ((int)(x * 10.0F));
		this.gravity[1] = ((int)(y * 10.0F));
		this.gravity[2] = ((int)(z * 10.0F));
	}

	public int getGravityY()
	{
		return this.gravity[1];
	}

	public int getGravityZ()
	{
		return this.gravity[2];
	}

	public int getContentSize()
	{
		return this.http.getCSize();
	}

	public int getReceivedSize()
	{
		return this.http.getRSize();
	}

	public int getHttpState()
	{
		return this.http.getState();
	}

	@Override
	public void pointerDragged(int key, float x, float y)
	{
		// Pointer events are queued with action 2 for drag, 1 for press and 0 for release, and
		// coordinates are truncated to whole pixels.
		if (this.inputEnabled)
			TouchInput.enqueue(key, (int)x, (int)y, 2);
	}

	@Override
	public void pointerPressed(int key, float x, float y)
	{
		if (this.inputEnabled)
			TouchInput.enqueue(key, (int)x, (int)y, 1);
	}

	@Override
	public void pointerReleased(int key, float x, float y)
	{
		if (this.inputEnabled)
			TouchInput.enqueue(key, (int)x, (int)y, 0);
	}

	public void restart()
	{
		System.currentTimeMillis();
		this.needReload = true;
		this.needPrepare = true;
		this.extend.restart();
		// Four updates are discarded after the reload, and the extension is told to restart too.
		this.pendingFrames = 4;
	}

	public void closeConnection()
	{
		if (this.connection != null)
		{
			this.connection.close();
			this.connection = null;
		}
	}

	public void closeHttp()
	{
		if (this.http != null)
			this.http.close();
		this.http = null;
	}
}
