package drawable;

import adapter.AdaGL;

import common.MemoryG;
import common.RenderState;
import common.Renderable;
import common.Toolkit;

import core.HashMap;
import core.Matrix4;

import engine.EngineException;
import engine.GsManager;
import engine.ImageCache;
import engine.ScriptVars;
import engine.ShaderManager;

import shader.BaseShader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * An off-screen render target backed by a framebuffer object with an optional
 * color texture and optional depth and stencil attachments.
 * <p>
 * Templates are registered by name. Instances are created from a template on
 * first access, sized by the template's scaling mode and held by the
 * {@link ImageCache}. The GL objects are allocated lazily.
 */
public final class ImageSpace implements MemoryG, Renderable {

	/**
	 * The texture format per format index (GL_RGBA, GL_RGB, none).
	 * 
	 */
	public static final int[] internalFormats = new int[]{
			6408, 6407, 0 };
	
	/**
	 * The size of a pixel in bytes.
	 * 
	 */
	public static final int[] bytesPerPixel = new int[]{ 4, 3, 0 };
	

	//The vertex buffer to draw a screenquad.
	public static ByteBuffer quadBuffer;

	//The registered image space templates by name.
	public static HashMap spaces = new HashMap();

	
	//The reserved texture size.
	public static float[] sizeBuffer = new float[2];
	
	//Scratch buffer for GL object ids.
	public static int[] idBuffer = new int[2];
	
	//The previous projection matrix.
	public Matrix4 savedProjection = new Matrix4();
	
	//The previous view matrix.
	public Matrix4 savedView = new Matrix4();
	
	//The previous framebuffer.
	public int savedFramebuffer = 0;
		
	/**
	 * attached is true while the depth texture sits on the framebuffer; getColorBuffer clears it
	 * and begin or attachDepth sets it again. reported is set by end() and stops begin() from
	 * allocating again.
	 */
	public boolean attached, reported = false;
	
	/**
	 * When true, the depth target is a texture instead of a renderbuffer.
	 * 
	 */
	public boolean useTextureDepth;

	/**
	 * The generation when this resource was accessed.
	 * 
	 */
	public int lastUsed;
	
	/**
	 * The framebuffer and attachment ids.
	 * 
	 */
	public int framebuffer = 0, depthBuffer = 0,	colorBuffer = 0, texture = 0;

	/**
	 * In scale mode 2 these hold the fraction left after the size is rounded up to an even number.
	 * Every other mode leaves them at 1.
	 */
	public float scaleX = 1, scaleY = 1;

	
	/**
	 * The buffer dimension.
	 * 
	 */
	public int width, height;

	/**
	 * The active format.
	 * 
	 */
	public int format;

	/**
	 * The desired depth mode while 0 does not create such a buffer.
	 * 
	 */
	public int depthMode;
	
	/**
	 * The scaling mode, which determines the buffer size.
	 * 
	 */
	public int scaleMode;

	/**
	 * The buffer name.
	 * 
	 */
	public String name;

	/**
	 * The required memory for the space.
	 * 
	 */
	public int memoryBytes;
	
	static {
		//Four vertices of four floats.
		quadBuffer = Toolkit.getNativeBuffer(4 * 4 * 4);
	}
	

	/**
	 * Draws the space as a screen quad. When width and height are
	 * positive, only the given source region is drawn with that size.
	 * 
	 * @param x The source left position of screen.
	 * @param y The source top position of the screen.
	 * @param width The width on render target.
	 * @param height The height on render target.
	 */
	public void drawQuad(AdaGL gl, int x, int y, int width, int height) {
		// memoryBytes is zeroed by dispose(), so a disposed space draws nothing.
		if(memoryBytes==0)return;
		
		float minX=0, maxX=1, minY=0, maxY=1;
		RenderState rs;
		BaseShader shader = ShaderManager.currentShader;

		//Allocate the FBO when required only.
		if(this.framebuffer==0)this.allocate(gl);
	
		//Verify the clip size.
		if (width > 0 && height > 0) {
			// One texel in texture coordinates. For example, with this.width 800, x 100 and width
			// 200, minX is 0.125 and maxX is 0.375.
			float dx = 1.0f / this.width;
			float dy = 1.0f / this.height;
			
			/*
			 * The left and right depends on the position and 
			 * clip (dimension) parameters. The top and bottom
			 * is automatically flipped.
			 */
			maxX = (x + width) * dx;
			// y counts from the top while texture v counts from the bottom. With this.height 600,
			// y 100 and height 200, maxY is 500/600 and minY is 300/600.
			maxY = (this.height - y) * dy;
			minX = x * dx;
			minY = ((this.height - y) - height) * dy;	
			
			//The quad has the clip size, flipped vertically.
			height = -height;
		} else {
			//The quad covers the whole space, flipped vertically.
			width = this.width;
			height = -this.height;
		}

        //Setup the pointers and transfer the data.
        ByteBuffer vertices = quadBuffer;
        
        //The vertex array must be cleared before usage.
        ((Buffer) vertices).clear();
        // Each vertex is x, y, u, v as four floats (16 bytes), so four vertices fill the 64 byte
        // quadBuffer exactly.
        vertices.putFloat(0.0f);
        vertices.putFloat(0.0f);
        vertices.putFloat(minX);
        vertices.putFloat(maxY);
         
        vertices.putFloat(0.0f);
        vertices.putFloat(height);
        vertices.putFloat(minX);
        vertices.putFloat(minY);
         
        vertices.putFloat(width);
        vertices.putFloat(height);
        vertices.putFloat(maxX);
        vertices.putFloat(minY);
         
        vertices.putFloat(width);
        vertices.putFloat(0.0f);
        vertices.putFloat(maxX);
        vertices.putFloat(maxY);
                 
        //Prepare the buffer for reading.
        ((Buffer) vertices).flip();       	
		
		// The state fields are reused as the drawArrays arguments: width is the primitive mode,
		// height the first vertex and level the vertex count.
		rs = RenderState.getInstance();
		
		//Set the first texture index to the color texture, else the depth target.
		if (this.texture != 0)rs.textureIds[0] = this.texture;
		else rs.textureIds[0] = this.useTextureDepth ? this.colorBuffer : 0;
		rs.width = 6; //GL_TRIANGLE_FAN
		rs.byteData = vertices;
		rs.height = 0;
		rs.level = 4;

		//Transfer the space size.
		rs.texCoords = sizeBuffer;
		// sizeBuffer is static and shared, so it holds the size of whichever space drew last.
		sizeBuffer[0] = this.width;
		sizeBuffer[1] = this.height;

		//Apply the shader program if necessary.
		if(ShaderManager.currentTexture!=null&&ShaderManager.currentTexture.key!=null){
			int program = shader.selectBasicProgram(gl, ShaderManager.currentTexture.key, rs);
			shader.useProgram(gl, program);
			//Apply the current uniform set.
			ShaderManager.currentTexture.apply(gl, rs);
		} else shader.useProgram(gl, shader.selectBasicProgram(gl, "standard", rs));

		//Transfer the uniforms.
		shader.setFrameUniforms(gl, rs);		 

		// The vertex array object is unbound so the client-memory pointer below goes into the
		// default vertex array. Zeroing the shader's id makes its next draw bind the array again.
		if (AdaGL.UseVertexArray) {
			if (shader.vertexArray != 0) {
				gl.bindVertexArray(0);
				shader.vertexArray = 0;
			}
			gl.enableVertexAttribArray(shader.vertexLoc);
		}
		
		//Transfer the vertex array (GL_ARRAY_BUFFER, GL_FLOAT) and bind the textures.
        gl.bindBuffer(34962, 0);
		// No GL_ARRAY_BUFFER is bound, so the last argument is read as client memory rather than
		// as a buffer offset. Stride 0 means the four floats are tightly packed.
		gl.vertexAttribPointer(shader.vertexLoc, 4, 5126, false, 0, rs.byteData);
		
		// Records that no vertex buffer is bound, so the shader rebinds its own buffer on its next
		// draw.
		shader.vertexBuffer = 0;
		shader.bindTextures(gl, rs);

		// Uniform argument 5 is set only for this draw and reset at the end.
		if (GsManager.useWhite)gl.setUniArg(5, 1f, 0, 0, 0);
		
		//Finally draw the mesh.
		gl.drawArrays(rs.width, rs.height, rs.level);		

		if (GsManager.useWhite)gl.setUniArg(5, 0, 0, 0, 0);		
	}	
	
	/**
	 * Creates the framebuffer and its attachments, then restores the previous framebuffer and
	 * texture bindings. Every id passes through the static idBuffer, so it is copied to a field
	 * before the next gen call. Depth is attached only when depthMode is 0.
	 */
	public final void allocate(AdaGL gl) {
		
		//Allocate the common frame buffer.
		gl.genFramebuffers(1, idBuffer,0);		
		// The id is taken out of idBuffer before the next gen call reuses it.
		this.framebuffer = idBuffer[0];
		
		//36160 = GL_FRAMEBUFFER
        int lastFrame = gl.bindFramebuffer(36160, this.framebuffer);
       	
        //Add a color texture unless the format has none.
        if(this.format != 2){
        	
        	//Create a 2D texture (3553) with clamp to edge and linear filtering.
        	gl.genTextures(1,idBuffer,0);        	
        	// bindTexture returns the previous binding, which is restored once the texture is set
        	// up.
        	int lastTex = gl.bindTexture(3553, idBuffer[0]);
        	gl.texParameterf(3553, 10242, 33071.0f);
        	gl.texParameterf(3553, 10243, 33071.0f);
        	gl.texParameterf(3553, 10241, 9729.0f);
        	gl.texParameterf(3553, 10240, 9729.0f);  
        	// Only format index 0 or 1 reaches here, because format 2 has no color texture.
        	int intFormat = ImageSpace.internalFormats[format];
        	//5121 = GL_UNSIGNED_BYTE
        	gl.texImage2D(3553, 0, intFormat, this.width, this.height, 0,intFormat, 
        			5121 ,null);        	
            //Attach the color surface (36064 = GL_COLOR_ATTACHMENT0).
            gl.framebufferTexture2D(36160, 36064, 3553, idBuffer[0] ,0);			
    		gl.bindTexture(3553, lastTex);
    		this.texture =  idBuffer[0];
        }
        	
        //Verify hardware support for packed depth stencil buffers
		boolean packed = GsManager.hasPackedDepthStencil;

		//Verify that depth buffer textures are supported.
		this.useTextureDepth = GsManager.hasDepthTexture && GsManager.quality > 0;
		
		//Create a depth render target or texture.
		if(this.depthMode==0){
        		
    		//Use a depth texture.
        	if(this.useTextureDepth){

        		gl.genTextures(1,idBuffer,0);
            	int lastTex = gl.bindTexture(3553, idBuffer[0]);
            	gl.texParameterf(3553, 10242, 33071.0f);
            	gl.texParameterf(3553, 10243, 33071.0f);
            	gl.texParameterf(3553, 10241, 9729.0f);
            	gl.texParameterf(3553, 10240, 9729.0f);          		  
            	
            	//Use a different texture target.
            	if(packed){
            		//GL_DEPTH_STENCIL with GL_UNSIGNED_INT_24_8
                	gl.texImage2D(3553, 0, 34041, this.width, this.height, 
                		0,34041, 34042 ,null);
                		
                	//Attach the buffer to the depth-stencil attachment point (33306).
                    gl.framebufferTexture2D(36160, 33306, 3553, idBuffer[0], 0); 
            	}else{
            		//Specify the depth texture (GL_DEPTH_COMPONENT, GL_UNSIGNED_SHORT).
                	gl.texImage2D(3553, 0, 6402, this.width, this.height, 
                		0,6402, 5123 ,null);
                		
                	//Attach the buffer to the depth attachment point (36096).
                    gl.framebufferTexture2D(36160, 36096, 3553, idBuffer[0], 0);            		
            	}
    			gl.bindTexture(3553, lastTex);
    			// The depth texture starts out attached. getColorBuffer detaches it so it can be
    			// sampled.
    			this.attached = true;
        		
            //Create a render target instead. 	
        	}else{
        		
        		//Create a depth renderbuffer (36161 = GL_RENDERBUFFER).
        		gl.genRenderbuffers(1, idBuffer,0);
    			// Whichever depth object is made, its id ends up in colorBuffer, not depthBuffer.
    			gl.bindRenderbuffer(36161, idBuffer[0]);        		
    			
    			//Use a different storage operation.
            	if(packed){
            		
            		//Specify the combined depth-stencil buffer (GL_DEPTH24_STENCIL8).
                	gl.renderbufferStorage(36161, 35056, this.width, this.height);        		
                	//Attach the combined buffer to the depth-stencil attachment point
                	gl.framebufferRenderbuffer(36160, 33306, 
                		36161, idBuffer[0]); 
            		
            	}else{            		
            		//Specify the depth buffer (GL_DEPTH_COMPONENT24).
                	gl.renderbufferStorage(36161, 33190, this.width, this.height);
                	//Attach the buffer to the depth attachment point
                    gl.framebufferRenderbuffer(36160, 36096, 36161, idBuffer[0]);                     		
            	}
        		        		
        	}            	
        	
        	//Save the id of the depth buffer.
        	this.colorBuffer = idBuffer[0];        	

    		/*
    		 * Without packed depth-stencil, the screen space gets a
    		 * separate stencil renderbuffer.
    		 */
    		if(!packed &&
    				(this.name.equals("screen")))
    		{    		
    			//Create a render target object for the stencil.
    			gl.genRenderbuffers(1,idBuffer,0);
    			gl.bindRenderbuffer(36161, idBuffer[0]);
    			//Allocate renderbuffer memory for the stencil buffer (GL_STENCIL_INDEX8).
    			gl.renderbufferStorage(36161, 36168, this.width, this.height);
    				
    			//Attach the stencil buffer (36128 = GL_STENCIL_ATTACHMENT).
    			gl.framebufferRenderbuffer(36160, 36128, 36161, idBuffer[0]);
    			// depthBuffer holds only this separate stencil renderbuffer and stays 0 otherwise.
    			// GL ignores a zero name when deleting.
    			this.depthBuffer = idBuffer[0];
    		}
        }

        //Reset the previous framebuffer.
        gl.bindFramebuffer(36160, lastFrame);	
	}
	
	/**
	 * The frame buffer is bound to allow rendering and the viewport is set.
	 * 
	 */
	public void begin(AdaGL gl) {
		//Off-screen rendering is used unless this is the screen space
		//and no program is active.
		boolean b = (ShaderManager.currentProgram > 0 || 
				!name.equals("screen")
				)? true : false;
		
		//Allocate a new image space when it is used the first time.
		if(this.framebuffer==0&&b){
			
			// Once end() has run, a begin() on a space with no framebuffer, such as one released
			// by dispose(gl), prints this message and binds framebuffer 0 instead of allocating.
			if(this.reported){
				System.out.println("Invalid image space "+name);
			}else this.allocate(gl);
		}
	
		//Push the current projection matrix.
		savedProjection.fromMatrix(gl.getProjectionMatrix());

		//Push the current View matrix.
		savedView.fromMatrix(gl.getViewMatrix());

		//Bind the frame buffer object.
		if(b){
			
	        /*
	         * Bind the frame buffer object and save the old frame buffer.
	         */
			this.savedFramebuffer = gl.bindFramebuffer(36160, framebuffer);
			
			//Attach the depth texture when it was detached.
			if(this.useTextureDepth && this.colorBuffer!=0&&!attached){
				// The framebuffer is already bound, so lastFrame is this same id and it stays
				// bound afterwards.
				int lastFrame = gl.bindFramebuffer(36160, this.framebuffer);
				gl.framebufferTexture2D(36160, GsManager.hasPackedDepthStencil ? 33306 : 36096, 3553, 
						this.colorBuffer, 0);
	        	gl.bindFramebuffer(36160, lastFrame);	
	        	this.attached = true;
			}
		}						
		
		//Set the framebuffer viewport size.
		gl.pushViewPort(0, 0, this.width, this.height);
	}

	/**
	 * Restores the previous framebuffer, viewport and matrices.
	 * 
	 */
	public void end(AdaGL gl) {	
		//Off-screen rendering is used unless this is the screen space
		//and no program is active.
		boolean b = (ShaderManager.currentProgram > 0 || 
			!name.equals("screen")
			)? true : false;
		
		// This must come out the same as in begin(). ShaderManager.currentProgram must not change
		// between begin() and end(), or the framebuffer restore is unbalanced.
		if(b){
	        //Restore the previous frame buffer object.
			gl.bindFramebuffer(36160, this.savedFramebuffer);	
			reported = true;
		}

		//Restore the  viewport.
		gl.popViewPort();
		
		//Restore the previous matrices.
		gl.setProjectionMatrix(this.savedProjection);
		gl.setViewMatrix(this.savedView);
	}
	
	/**
	 * Returns the depth texture when depth textures are used, else 0.
	 * The texture is detached from the framebuffer so it can be sampled.
	 */
	public int getColorBuffer(AdaGL gl){
		
    	//Allocate the FBO.       
    	if(this.framebuffer==0)allocate(gl);      	
		
		/*
		 * Detach the depth texture from the FBO so it can be sampled.
		 */
		if(this.useTextureDepth){
			if(this.useTextureDepth && this.colorBuffer!=0&&attached){
				// A texture attached to the bound framebuffer cannot be sampled reliably, so it is
				// detached. The previous binding is then restored.
				int lastFrame = gl.bindFramebuffer(36160, this.framebuffer);
				gl.framebufferTexture2D(36160, GsManager.hasPackedDepthStencil ? 33306 : 36096, 
						3553, 0, 0);
	        	gl.bindFramebuffer(36160, lastFrame );	
	        	attached = false;
			}
			
			// This is the depth texture id. The caller must call attachDepth or begin before
			// rendering depth into it again.
			return this.colorBuffer;
		}
		return 0;
	}

	/**
	 * The space is discardable when it was not accessed in the current generation.
	 */
	@Override
	public boolean isDiscardable() {
		// obtain() sets lastUsed, so a space becomes discardable once the generation moves past
		// the last access.
		return lastUsed < GsManager.generation;
	}		
	
	/**
	 * Returns the hash of the ImageSpace name.
	 * 
	 */
	@Override
	public int hashCode(){
		return name.hashCode();
	}

	/**
	 * Compares the name hashes with a String or another ImageSpace.
	 */
	@Override
	public boolean equals(Object obj){		
		// Compares names, so a name String matches the ImageSpace. Any other type is
		// unequal.
		return (obj instanceof String)? name.equals(obj) :
			(obj instanceof ImageSpace)? name.equals(((ImageSpace)obj).name):false;		
	}
	
	@Override
	public String toString(){
		return "ImageSpace "+name;
	}
	
	/**
	 * Fetches an ImageSpace from the cache or creates it from the 
	 * registered template.
	 * 
	 */
	public static ImageSpace obtain(String key){

		//Return the cached instance when present.
		ImageSpace obj = (ImageSpace) ImageCache.get(key);
		
		//When a cached is not found, an allocate operation is performed.
		if(obj==null){
		
			//Load the image space from hash.
			ImageSpace template = (ImageSpace)spaces.get(key);
			// Only names registered through the six-argument constructor can be obtained.
			if(template==(null))throw new EngineException("Space undefined " + key);
			
			//Create the structure from the template.
			obj = new ImageSpace(template);
			
			//Make the required space available before adding the image.
			ImageCache.ensureFree(obj.getMemory());
	
			/*
			 * Add the resource to the front of the LRU queue.
			 */
			ImageCache.lruQueue.appendFirst(obj);			
		}
		
		//Update the generation counter , utilized to find structures for disposal.
		obj.lastUsed = GsManager.generation;
		
		return obj;			
	}
		
	/**
	 * Sizes the instance from its template and the current screen script variables, and does not
	 * register it in spaces. memoryBytes is bytesPerPixel of the format per pixel, plus 4 bytes
	 * per pixel for depth unless the name is "screen" or depthMode is nonzero. For example,
	 * 480x270 RGBA with depth is 518400 + 518400 = 1036800 bytes.
	 */
	public ImageSpace(ImageSpace template){
			
			this.name = template.name;
			this.format = template.format;
			this.depthMode = template.depthMode;
			int f = this.format;		
			// At resolutions below 1 the real screen size is clamped to the virtual size, and
			// scale mode 0 skips GsManager.getScale().
			boolean low = GsManager.getResolution() <1;

			int screenWidth = ScriptVars.getScriptNum("RealScreenW");
			int screenHeight = ScriptVars.getScriptNum("RealScreenH");

			int virtualWidth = ScriptVars.getScriptNum("ScreenW");
			int virtualHeight = ScriptVars.getScriptNum("ScreenH");
			
			if(low)
				screenWidth = Math.min(screenWidth, virtualWidth);
			
			if(low)
				screenHeight = Math.min(screenHeight, virtualHeight);		
			
			switch(this.scaleMode = template.scaleMode){	
			// The template size times the scale, rounded up to even. With a template width of 301
			// and a scale of 1.5, 451.5 becomes 452.
			case 0: 
				//Use the ratio to scale the width
				this.width = this.roundUp(template.width * (low ? 1.0f : GsManager.getScale()));
				//Use the ratio to scale the height.
				this.height = this.roundUp(template.height * (low ? 1.0f : GsManager.getScale()));
				break;
			case 1:
				scaleX = 1; scaleY = 1;
				this.width = template.width;
				this.height = template.height;
				break;				
			// Here the template size is a divisor of the screen size, so it must be nonzero. With
			// a screen width of 1366 and a template width of 4, the ratio 341.5 gives width 342
			// and scaleX 341.5/342.
			case 2: 
				//The dimension is the rounded screen to template ratio,
				//the scale values keep the remaining fraction.
				scaleX = (float)screenWidth/ template.width;
				this.width = this.roundUp(scaleX);
				scaleX = scaleX / this.width;
				scaleY = (float)screenHeight/ template.height;
				this.height = this.roundUp(scaleY);
				scaleY = scaleY / this.height;
				break;
			// Any other mode uses the screen size as it is, without rounding.
			default: 
				//Use the screen dimension.
				this.width = screenWidth;
				this.height = screenHeight;
				break;
			}			
		
			//The depth storage is excluded for the screen or when no depth buffer is created.
			memoryBytes = (name.equals("screen")||depthMode!=0) ? (ImageSpace.bytesPerPixel[f])
				*	(width * height): (ImageSpace.bytesPerPixel[f])
				*	(width * height) + (4*(width * height));
	}		

	/**
	 * Rounds up to the next even number.
	 */
	public final int roundUp(float value){
		// Computes ceil(value / 2) * 2. For example, 451.5 gives 452, 450 gives 450 and 0 gives 0.
		return (int) Math.ceil(value / 2.0f) * 2;
	}

	/**
	 * This constructor defines a template only. It allocates no GL objects and sets no memory
	 * size.
	 */
	public ImageSpace(String name, int width, int height,
				int format, int depthMode, int scaleMode) {
		//Assign possible values.
		this.width = width;
		this.height = height;
		this.format = format;
		this.depthMode = depthMode;
		this.scaleMode = scaleMode;
		this.name = name;
		//Register the template by name.
		spaces.put(name,this);
	}

	/**
	 * Evicts all registered image spaces from the cache.
	 */	
	public static void releaseAll(){
		// Cached instances carry their template's name, so evicting by template name clears each
		// of them.
		HashMap.Iterator it = spaces.keys();
		
		while(it.hasNext()){
			ImageCache.evict((String) it.next());
		}		
	}	
	
	/**
	 * Allocates the FBO when required and returns the color texture.
	 */
	@Override
	public int render(AdaGL gl) {

    	//Allocate the FBO.       
    	if(this.framebuffer==0)allocate(gl);      	
		
		// Returns 0 for format 2, which has no color texture.
		return texture;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void paint(AdaGL util) {}
	
	public void attachDepth(AdaGL gl){
				
		//Attach the depth texture when it was detached.
		if(this.useTextureDepth && this.colorBuffer!=0&&!attached){
			int lastFrame = gl.bindFramebuffer(36160, this.framebuffer);
			gl.framebufferTexture2D(36160, GsManager.hasPackedDepthStencil ? 33306 : 36096, 3553, 
					this.colorBuffer, 0);
        	gl.bindFramebuffer(36160, lastFrame);	
        	this.attached = true;
		}		
	}
	
	@Override
	public int getMemory() {
		return memoryBytes;
	}

	/**
	 * Reports zero memory from now on. The GL objects are 
	 * released by {@link #dispose(AdaGL)}.
	 */
	@Override
	public void dispose() {
		// This only zeroes the reported memory. The GL objects remain until dispose(AdaGL) runs.
		if(this.memoryBytes == 0)return;
		else memoryBytes = 0;
	}
	
	/**
	 * Deletes the framebuffer and its render buffers and textures.
	 */
	@Override
	public void dispose(AdaGL gl) {
		// Does nothing when no framebuffer was ever allocated.
		if(this.framebuffer==0)return;
		
		//Clear the framebuffer object id.
		idBuffer[0] = this.framebuffer;
		gl.deleteFramebuffers(1, idBuffer,0);

		/*
		 * Deallocate the associated frame buffer objects.
		 */
		if(!this.useTextureDepth){
			// In renderbuffer mode colorBuffer holds the depth renderbuffer and depthBuffer holds
			// the optional stencil. A texture of 0 (format 2) is ignored by GL.
			idBuffer[0] = this.depthBuffer;
			idBuffer[1] = this.colorBuffer;
			gl.deleteRenderbuffers(2, idBuffer,0);
        		
			idBuffer[0] = this.texture;
			gl.deleteTextures(1, idBuffer,0);
		}else{
			idBuffer[0] = this.depthBuffer;
			gl.deleteRenderbuffers(1, idBuffer,0);
			// useTextureDepth must still match the value used in allocate(). It is set only there.
			idBuffer[0] = this.texture;
			idBuffer[1] = this.colorBuffer;
			gl.deleteTextures(2, idBuffer,0);        		
		}

		//Zero the frame buffer object id.
		this.framebuffer = this.depthBuffer = this.colorBuffer = this.texture = 0;
	}
}
