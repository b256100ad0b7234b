/*
 * Shader with feature mask 146, so only bits 128, 16 and 2 count in program choice. For materials
 * whose label contains "flowlight", names[1] and names[2] are set to null during the base render
 * and put back afterwards.
 */
package shader;

import adapter.AdaGL;

import common.Descriptor;
import common.RenderState;

import engine.ShaderManager;

public final class FlowLightShader extends BaseShader
{	
	@Override
	public int getFlagMask()
	{
		return 146;
	}

	public FlowLightShader()
	{
		ShaderManager.loadShaderTable(3);
		ShaderManager.loadShaderTable(1);
	}

	@Override
	public void render(AdaGL gl, RenderState state)
	{				
		// indexOf must be above 0, so a label that starts with "flowlight" takes the general path.
		Descriptor material = state.material;
		
		// 流光材质
		if(material.label.indexOf("flowlight") > 0)
		{
			// 暂时清除第二、三张贴图
			String mask = material.names[1];
			String reflect = material.names[2];
			material.names[1] = null;
			material.names[2] = null;
			
			super.render(gl, state);
			
			// 恢复贴图
			material.names[1] = mask;
			material.names[2] = reflect;		
		}
		
		// 一般材质
		else
		{
			super.render(gl, state);
		}
	}
}
