/*
 * Drives a sprite that draws an effect model, either directly from its mesh or, when the model has
 * a skeleton, through a chosen module and frame, with an optional blend from a previous module
 * during a transition. Frame positions are kept in hundredths: frameCount and currentFrame are
 * module steps times 100. isFinished advances either currentFrame or, while a transition runs,
 * prevFrame and elapsed; applyOffset and getOffset read these to render or to compute the root
 * offset. setFrameIndex or startTransition must set the module before frames are advanced.
 */
package drawable;

import common.ActorBase;
import common.ModelMesh;
import common.ScriptObj;
import common.Skeleton;
import common.StateHash;
import common.UniformSet;

import core.NumVector;
import core.ObjVector;
import core.Vector3;

import engine.CommandRecorder;
import engine.EffectModule;
import engine.EngineException;

import math.ShapePicker;

public final class ModuleSprite extends ActorBase {

	public int prevModule,prevFrame;
	public UniformSet state;
	/**
	 * When true, offset is allocated by the constructor and subtracted from the draw position;
	 * getOffset writes into that same vector.
	 */
	public boolean applyOffset;
	public float duration, elapsed;
	public Vector3 offset;
	
	@Override
 	public void applyOffset(float x,float y, float z) {
		// Invisible sprites clear pendingReset before drawing and set it again at the end, so the
		// flag brackets this draw call.
		if(!this.visible) CommandRecorder.pendingReset = false;

		if(applyOffset){
			x-=offset.x;
			y-=offset.y;
			z-=offset.z;			
		}
		//Transfer the uniforms when existing.
		if(state!=null)
			CommandRecorder.copyMaterial(this.state);
		int prevModule = this.prevModule,prevFrame = this.prevFrame,
				module = this.frameIndex, frame = this.currentFrame;

		// elapsed counts down from duration, so the blend factor falls from 1 towards 0; e.g.
		// duration 200 with elapsed 150 gives 0.75. Zero or less means no transition.
		float factor = elapsed>0? elapsed/duration:0;
		EffectModule model = EffectModule.load(label);
		
		//Register the shape picker target when one is set.
		if(this.transform!=null){
			ShapePicker.activeShape = this.transform;
			ShapePicker.activeScript = this.userData;
			ShapePicker.activeOwner = model.load();
		}
		
		//Models without a skeleton are drawn directly.
		Skeleton skeleton = model.getSkeleton();
		if(skeleton == null){

			int layer = this.layer;
			ObjVector children = this.children;
			if(CommandRecorder.isActive()){							
				if(CommandRecorder.autoTest) layer = 0;

				// The matrix is pushed only for a nonzero translation, and each path that pushes
				// pops again, whether or not the mesh is in view.
				boolean push = x  != 0 || y!=0 || z!=0;
				if(push){
					CommandRecorder.pushMatrix();
					CommandRecorder.translateTransform(x,y,z);	
				}				

				boolean usesMorph = model.frames[0].id == 3?true : false;
				
				ModelMesh modelGroup = model.load();
				
				//Verify whether the model group is in view or skip test when it contains a morph.
				if(usesMorph || modelGroup.isInView(null, -1)){

					//Update the bounds when the first frame has type 1.
					if(model.frames[0].id == 1)modelGroup.updateBounds(null, modelGroup.indices);
	
					//Apply the keyframes for the children and layer.
					model.applyKeyframes(children,layer);
	
					//Draw the current frame.
					modelGroup.draw(-1, null,
						EffectModule.activeFrames,EffectModule.time);
					
					if(push)
						CommandRecorder.popMatrix();

				}
				//Restore the matrix when the model is not in view.
				else if(push)
					CommandRecorder.popMatrix();
			}
		}else{
			
			//Get the step for the current frame.
			int segments = this.advanceStep(currentFrame);

			// A negative step from advanceStep skips the rotation events for this frame.
			if(segments>=0){
				Skeleton.SkeletonModule kModule = skeleton.modules[this.frameIndex];
			
				//Verify also that the list has any entries.
				if(kModule.rotationIds.length >= 1){

					//Wrap the step for looping modules.
					int frames = kModule.endFrame-kModule.startFrame;
					// Looping modules wrap the step by their frame span, e.g. step 12 with start 0
					// and end 10 triggers step 2; a zero span is left unwrapped.
					if(kModule.looping && frames > 0)
						segments = segments % frames;

					ActorBase.triggerEvent(kModule.rotationIds,segments);
				}
			}
			// The matrix key holds only this instance id, so each sprite instance gets its own
			// transform slot.
			StateHash	 matrixId = StateHash.obtain();
			matrixId.reset();
			matrixId.push(this.instanceId);

			//Transfer the uniforms when existing.
			if(this.state!=null)
				CommandRecorder.copyMaterial(this.state);
		
			//Blend between the previous and current module while a transition runs.
			if(factor>0)
				model.renderBlend(prevModule, prevFrame, module,frame,factor,x,y,z,matrixId,
					this.layer,this.children,this.owner,this.name);
			else model.render(module, frame, x, y, z, matrixId, this.layer, this.children,this.owner,this.name);
			
			CommandRecorder.currentMaterial = null;
			//Clear the shape picker target.
			if(this.transform!=null)
				ShapePicker.clearActive();
		}	
		CommandRecorder.currentMaterial = null;
		if(!this.visible) CommandRecorder.pendingReset = true;
	}

	@Override
	public NumVector getFrameList(int module,int frame){
		Skeleton skeleton = EffectModule.load(label).getSkeleton();
		NumVector movement = null;

		if(skeleton != null){
			Skeleton.SkeletonModule kModule = skeleton.modules[module];
			
			if(kModule.translationIds.length < 1)
				movement = ActorBase.defaultVector;
			else{
				int frames = kModule.endFrame-kModule.startFrame;
				
				// Same wrap as in applyOffset: only looping modules with a positive span reduce
				// the frame; modules without translation ids, or models without a skeleton, return
				// the default vector.
				if(kModule.looping && frames > 0)
					frame = frame % frames;
				movement = ActorBase.loadFrame(
						kModule.translationIds, frame);
			}
		}else movement = ActorBase.defaultVector;
		
		return movement;		
	}
	
	/**
	 * Constructs a ModuleSprite
	 * 
	 */
	public ModuleSprite(String label,int module,boolean applyOffset){
		this.label = label;

		// setFrameIndex throws when the index sign does not match the model: a skeleton needs an
		// index of 0 or more, a model without one needs a negative index.
		this.setFrameIndex(module);
		this.visible = true;		
		if(applyOffset)
			offset = new Vector3();
		this.applyOffset =  applyOffset;
	}

	public void setTransition(int prevModule,int prevFrame,int targetModule,float f){
		if(this.frameIndex != targetModule)
			this.setFrameIndex(targetModule);				
		this.prevModule=prevModule;
		// The previous frame is given in whole steps and stored in hundredths; with duration 1 the
		// argument f becomes the blend factor directly, e.g. 0.5.
		this.prevFrame=prevFrame * 100;
		this.elapsed = f;
		this.duration = 1;				
	}
	
	@Override
	public boolean isFinished(){
		finished = false;

		int steps = ActorBase.getCurrentStep();
		
		// While a transition runs, currentFrame stays put and the steps feed prevFrame and the
		// elapsed countdown instead; only outside a transition can a non-looping sprite finish,
		// once currentFrame reaches frameCount.
		if(this.elapsed<=0){
			currentFrame+=steps;
			if (currentFrame >= frameCount && !looping)finished = true;
		}else{
			this.prevFrame += steps;
			elapsed-=steps;
		}

		layer+=steps;
		
		return finished;	
	}

	public void startTransition(int frameindex,int speed){
		// Speed is in whole steps, so speed 2 gives a duration and countdown of 200; a module of
		// length 5 gets frameCount 500, or 400 when not looping.
		duration = (speed*100);
		this.prevModule=this.frameIndex;
		this.prevFrame = this.currentFrame;
		elapsed = duration;
		this.frameIndex = frameindex;
		Skeleton skeleton = EffectModule.load(label).getSkeleton();
		// The target model must have a skeleton. As in setFrameIndex, a non-looping module drops
		// its last step and a looping one keeps the period Skeleton.getFrame wraps at.
		this.frameCount =  skeleton.moduleLength(frameindex) * 100;
		if(!(looping = skeleton.modules[frameindex].looping))
				this.frameCount = frameCount -100;			
		this.currentFrame = 0;	
	}

	@Override
	public void setFrameIndex(int index){
		this.frameIndex = index;

		Skeleton skeleton = EffectModule.load(label).getSkeleton();
		if((skeleton != null && index < 0)||
				(skeleton == null && index >= 0))
			throw new EngineException("Module index error " + label + ":"+index);
		else if(skeleton == null)return;
		
		this.frameCount =  skeleton.moduleLength(index) * 100;
		if(!(looping = skeleton.modules[index].looping)){
			this.frameCount -=100;
		}			
		// Choosing a module directly cancels any running transition. Models without a skeleton
		// return earlier and keep their frame and elapsed values.
		this.elapsed =0;
		this.currentFrame = 0;
	}

	public Vector3 getOffset(){
		EffectModule model = EffectModule.load(label);
		Skeleton skeleton = model.getSkeleton();
		offset.set(0,0,0);
		
		float factor = elapsed>0? elapsed/duration:0;
		
		if(skeleton!= null){
			
			if(factor > 0){
				int prevModule = this.prevModule,prevFrame = this.prevFrame,
					module = this.frameIndex, frame = this.currentFrame;
				float x =0,z=0;
				Vector3 origin = this.offset;
				skeleton.getFrame(prevModule, prevFrame, Skeleton.tmpVector);
				skeleton.getFrame(module, frame, Skeleton.tmpVector2);
				
				//Modify the vector length by multiplying a frameTime.
				float time1 = skeleton.duration;
				// The first x component of each sampled frame is scaled by the skeleton duration
				// and truncated to an integer before the root bone is blended or computed; the
				// root translation becomes the offset.
				x = (int)(Skeleton.tmpVector.x* time1);
				float time2 = skeleton.duration;
				z = (int)(Skeleton.tmpVector2.x* time2);
				skeleton.bones[0].blendMatrix(x,z,factor);
				skeleton.bones[0].worldMatrix.getTranslation(origin);	
			}else{
				int module = this.frameIndex, frame = this.currentFrame;
				Vector3 origin = this.offset;
				skeleton.getFrame(module, frame, Skeleton.tmpVector);
				
				float time = skeleton.duration;
				float length = (int)(Skeleton.tmpVector.x * time);
				skeleton.bones[0].computeMatrix(length);
				skeleton.bones[0].worldMatrix.getTranslation(origin);
			}
		}
		return offset;
	}
	
	/**
	 * Returns the vector for scaling
	 */
	@Override
	public NumVector getFrames(int module,int frame){
		EffectModule model = EffectModule.load(label);
		Skeleton skeleton = model.getSkeleton();
		NumVector pos = null;

		if(skeleton != null){
			Skeleton.SkeletonModule kModule = skeleton.modules[module];
			if(kModule.scaleIds.length < 1)pos = ActorBase.defaultVector;
			else{
				// The frame is converted from hundredths to whole steps, e.g. 250 gives step 2,
				// then wrapped by the module span and read with a stride of 7.
				int time = (int)(0.01f*frame);					
				int frames = kModule.endFrame - kModule.startFrame;
				pos = ActorBase.loadFrameStride(		kModule.scaleIds, 
					time%frames,7);
			}
		}else{
			ModelMesh modelGroup = model.load();
			if(modelGroup.indices.length < 1)pos = ActorBase.defaultVector;
			else{
				pos = ActorBase.loadFrameStride(		modelGroup.indices, 
						0,7);
			}				
		}			
				
		return pos;		
	}

	public void applyOptions(ScriptObj value){
		if(state==null)
			state = new UniformSet();

		UniformSet sp = state;
	
		ObjVector ary = value.getAry();

		//Apply each non-null entry by its index.
		for(int i=0,length = ary.size(); i < length; i++){
			ScriptObj val = (ScriptObj)ary.get(i);
			// Entries of type 0 are skipped, so they leave the existing uniform values unchanged.
			if(val.type==0)continue;
			
			switch(i){
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				// Indices 0 to 6 set uniform rows, 7 and 8 set texture slots 0 and 1, 9 sets the
				// key and resets the slot; higher indices are ignored.
				sp.setRowFromArray(i, val);
				break;
			case 7: //Tex0
			case 8: //Tex1
				sp.setTexture(i - 7, (String)val.value);
				break;
			case 9:
				sp.key = (String)val.value;
				sp.slot = 0;
				break;
			}
		}
	}
	@Override
	public String toString(){
		return "Module "+label +" : "+ this.frameIndex;
	}
	
	public EffectModule getModel(){
		return EffectModule.load(label);
	}
}
