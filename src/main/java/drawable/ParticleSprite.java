/*
 * Draws one particle emitter at a translated position and advances its frame every update; the
 * emitter is looked up by the instance id together with the particle number taken from the label.
 * The visibility flag is cleared by hide and set again when a frame is assigned.
 */
package drawable;

import common.ActorBase;
import common.StateHash;

import engine.CommandRecorder;
import engine.ParticleEmitter;

public final class ParticleSprite extends ActorBase {

	public int particleNumber;
	// Determines the visibility flag
	public boolean visible2 =true;
	
	@Override
	public void applyOffset(float x,float y, float z) {
		boolean push = x  != 0 || y!=0 || z!=0;
		if(push){
			CommandRecorder.pushMatrix();
			CommandRecorder.translateTransform(x,y,z);			
		}
		
		StateHash matrixId = StateHash.obtain();
		matrixId.reset();
		matrixId.push(instanceId);
		// Both values form the key, so each particle number within an instance selects its own
		// emitter.
		matrixId.push(this.particleNumber);		
		
		//Fetch the engine object and render it.
		ParticleEmitter.getEmitter(matrixId).render(this.currentFrame,visible2);

		if(push)
			CommandRecorder.popMatrix();		
	}

	public ParticleSprite(String label){
		// All but the last three characters of the label must form an integer, e.g. "105abc" gives
		// 105; otherwise parseInt throws.
		this.particleNumber = Integer.parseInt(label.substring(0, label.length() - 3));
		this.label = label;	
	}

	@Override
	public void setCurrentFrame(int frame){
			this.currentFrame = frame;
			visible2 = true;
	}

	@Override
	public boolean isFinished(){
		// The frame only ever advances; this sprite never reports itself finished.
		finished = false;
		currentFrame+= getCurrentStep();		
		return finished;	
	}
	
	public void hide(){
		this.visible2 = false;
	}
	
	@Override
	public String toString(){
		return "Particle "+particleNumber;
	}
}
