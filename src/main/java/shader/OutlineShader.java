/*
 * Shader that keeps all eight feature bits and adds two multi-pass cases before falling back to
 * the base render: an outline pass followed by a textured pass, and a second blended pass for
 * sizeA 1 materials. Two-sided and translucent draws always use the base path.
 */
package shader;

import adapter.AdaGL;

import common.Descriptor;
import common.RenderState;

import core.Vector4;

import engine.ShaderManager;

public final class OutlineShader extends BaseShader
{	
	@Override
	public int getFlagMask()
	{
		return 0xFF;
	}

	public OutlineShader()
	{
		ShaderManager.loadShaderTable(3);
		ShaderManager.loadShaderTable(1);
		ShaderManager.loadShaderTable(2);
	}

	@Override
	public void render(AdaGL gl, RenderState state)
	{
		Descriptor material = state.material;
		boolean done = true;

		// 双面或半透明时使用默认渲染
		if(material.sizeA == 2 || gl.getColor()[3] < 1f)
		{
			done = false;
		}

		// 描边
		else if(ShaderManager.currentState.offsetVector.w > 0f && material.sizeA < 2 && material.id == 1)
		{
			// 描边层
            useProgram(gl, selectProgram(gl, "geometry_outline", state));
			// Cull mode is saved, the outline is drawn with mode 1 and offsetVector as argument 4,
			// then the mode is restored for the texture pass.
			int cullMode = gl.getCullMode();
            gl.setCullMode(1);
			Vector4 offset = ShaderManager.currentState.offsetVector;
			gl.setUniArg(4, offset.x, offset.y, offset.z, offset.w);
			drawMesh(gl, state);
            gl.setCullMode(cullMode);

			// 贴图层
            useProgram(gl, selectProgram(gl, state.material.label, state));
			drawMesh(gl, state);
		}

		else if(material.sizeA == 1 && material.id != 8)
		{
			// Applies to sizeA 1 materials other than id 8.
			useProgram(gl, selectProgram(gl, material.label, state));
			drawMesh(gl, state);

			// 以混合模式1再画一遍
			gl.setBlendMode(1);
			// layer stays 1 on state afterwards and reaches drawMesh as the fourth component of
			// uniform 3.
			state.layer = 1;
			drawMesh(gl, state);
		}

		else
		{
			done = false;
		}
		
		if(!done)
		{
			super.render(gl, state);
		}
	}
}
