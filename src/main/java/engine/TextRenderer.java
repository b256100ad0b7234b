/*
 * Draws and measures text with glyph atlases held in AdaTTF objects, one renderer per font slot.
 * The constructor passes the current static fontSize and fontScale to AdaTTF, so they need setting
 * with setFontParams beforehand. drawText gets draw data for a string or number from the AdaTTF
 * and hands it to drawQuad, which either draws directly in batch mode or fills RenderState colors
 * and textures, selects a font program and binds it before drawing.
 */
package engine;

import adapter.AdaGL;
import adapter.AdaTTF;

import common.Color3;
import common.RenderState;
import common.Toolkit;

import shader.BaseShader;

public final class TextRenderer {
    
    public static TextRenderer getFont(int type) {
        // type is 0 or 1; slot 1 shares font 0 unless a separate font is created for it.
        return fonts[type];
    }
    
    public static void createFont(int fontId,int texWidth,int texHeight,int maxCount,float spaceWidth, float altSpacing) {
        fonts[fontId]=new TextRenderer(fontId,texWidth,texHeight,maxCount, spaceWidth, altSpacing);
        if(fontId==0){
            fonts[1]=fonts[0];
        }
    }
    
    public static void setFontParams(int size,String name,int  spacing,float scale) {
        fontSize=size;
        fontName=name;
        defaultSpacing=spacing;
        fontScale=scale;
    }
    
    public AdaTTF ttf;
    public float charSpacingX,charSpacingY;
    
    public TextRenderer(int fontId, int texWidth, int texHeight, int maxCount, float spaceWidth, float altSpacing) {
        // Charges the font's buffers against the VideoMemory script value in kilobytes: maxCount
        // 256 with a 512x512 texture gives (196608 + 262144) / 1024 = 448.
        int add=(maxCount*768+texWidth*texHeight)/1024;
        int vm=ScriptVars.getScriptNum("VideoMemory");
        ScriptVars.setScriptNum("VideoMemory", vm-add);
        ttf=new AdaTTF(fontId, fontSize, texWidth, texHeight, maxCount, spaceWidth, altSpacing, fontScale);
        charSpacingX=spaceWidth;
        charSpacingY=altSpacing;
    }
    
    public void drawText(AdaGL gl,String text,int number,int start, int end,boolean bold,int mode, int index) {
        int[] drawData;
        // An empty string draws nothing; a null string draws number instead.
        if (text != null) {
            if (text.length() > 0) {
                drawData = ttf.getDrawData(gl, text);
            } else {
                return;
            }
        } else {
            drawData = ttf.getDrawData(gl, number);
        }
        drawQuad(gl,drawData,start,end,bold,mode,index);
    }
    
    public float measureWidth(String text,int num,int fontSize) {
        float ret=0;
        if (text != null) {
            if(text.length()>0){
                // Widths scale from the base fontSize: a request of 24 with base 16 gives 1.5. A
                // leading '@' or '#' is skipped, and '@' uses the vertical spacing; for "@ab" with
                // glyph widths 10 and 12 and spacing 2 the result is (12 + 14) * 1.5 = 39.
                float scale=(float)fontSize/(float)TextRenderer.fontSize;
                boolean list=text.charAt(0)=='@';
                boolean ms=text.charAt(0)=='#';
                float csp=list?charSpacingY:charSpacingX;
                for(int ii=(list||ms)?1:0;ii<text.length();ii++){
                    ret+=ttf.charWidth(text.charAt(ii))+csp;
                }
                ret=ret*scale;
                return ret;
            } else {
                return 0;
            }
        } else {
            // The loop treats numStr[0] as the count of characters from index 2, and index 1 as a
            // sign slot that is measured only when it holds '-'.
            char[] numStr=Toolkit.parseNumber(num);
            float scale=(float)fontSize/(float)TextRenderer.fontSize;
            for(char i=(char)(numStr[1]=='-'?1:2);i<numStr[0]+2;i++) {
                ret+=ttf.charWidth(numStr[i])+charSpacingX;
            }
            return ret*scale;
        }
    }

    /**
     * drawData holds, by index: 0 glyph texture, 1 vertex buffer handle, 2 vertex count, 3 x
     * offset in hundredths, 4 y offset, 5 cached vertex array object or 0.
     */
    public final void drawQuad(AdaGL gl, int[] drawData,int start, int end,boolean bold,int mode, int index) {
        if(AdaGL.UseVertexArray) {
            // The vertex array is built once per draw data and written back to slot 5 so later
            // draws reuse it; the current shader's cache is reset first, as binding here leaves
            // the bound vertex array different from the one it recorded.
            if(drawData[5] == 0) {
                int vbo=drawData[1];
                ShaderManager.currentShader.resetCache();
                int[] tb=new int[1];
                gl.genVertexArrays(1, tb, 0);
                gl.bindVertexArray(tb[0]);
                gl.bindBuffer(34962, vbo);
                gl.enableVertexAttribArray(0);
                gl.vertexAttribPointer(0, 4, 5126, false, 0, 0);
                gl.bindVertexArray(0);
                drawData[5] = tb[0];
            }
        }
        //--------------位移------------
        float dx=((float)drawData[3])*0.01f;
        // drawData[3] is in hundredths, so 250 shifts by 2.5 before SpriteImage applies the
        // alignment chosen by index.
        dx=SpriteImage.alignOffsetX(index, dx);
        float dy=SpriteImage.alignOffsetY(index, drawData[4]);
        if(dx!=0||dy!=0) {
            gl.translate(dx, dy, 0);
        }
        // Batch mode sets no program, uniforms or textures and only binds vertices, remembering
        // the bound vertex array on the shader to skip repeat binds.
        if(ShaderManager.batchMode) {
            BaseShader bsh=ShaderManager.currentShader;
            int vertexArray=drawData[5];
            int offset=drawData[1];
            int level=drawData[2];
            if(!AdaGL.UseVertexArray) {
                bsh.bindVertexBuffer(gl, offset, 4);
            }else if(bsh.vertexArray!=vertexArray) {
                gl.bindVertexArray(vertexArray);
                bsh.vertexArray=vertexArray;
            }
            // With useWhite, uniform 5 is set to (1, 0, 0, 0) only for this draw and cleared
            // afterwards.
            if(GsManager.useWhite) {
                gl.setUniArg(5,1f, 0f, 0f,  0f);
            }
            gl.drawArrays(4, 0, level);
            //恢复绘制
            if(!GsManager.useWhite) {
                return;
            }
            gl.setUniArg(5,0f, 0f, 0f,  0f);
        } else {
            RenderState rds=RenderState.getInstance();
            BaseShader bsh=ShaderManager.currentShader;
            
            rds.textureIds[3]=drawData[0];
            // start and end are color indexes into ScriptVars; in modes 2 and up start also
            // indexes charSpacingTable.
            Color3 pan=ScriptVars.getColor(start);
            Color3 vibrate=ScriptVars.getColor(end);
            // Modes 2 and up add fontAtlas as texture slot 4, loading it on first use, and pass
            // fontSize, the default spacing when bold and charSpacingTable[start] in diffuse; if
            // the atlas still has no texture, nothing is drawn.
            if(mode>=2){
                int[] textureIds=rds.textureIds;
                SpriteImage oi=fontAtlas;
                if(oi.textureId==0&&!oi.outlineOnly){
                    oi.loadTexture(gl);
                }
                textureIds[4] = oi.textureId;
                if(rds.textureIds[4]==0){
                    return;
                }
                float[] amb=rds.ambient;
                amb[0]=mode;
                amb[1]=vibrate.red;
                amb[2]=vibrate.green;
                amb[3]=vibrate.blue;
                float[] dls=rds.diffuse;
                dls[0]=fontSize;
                dls[1]=bold?defaultSpacing:0;
                dls[2]=charSpacingTable[start];
                dls[3]=0;
            }else{
                float[] amb=rds.ambient;
                amb[0]=mode;
                amb[1]=pan.red;
                amb[2]=pan.green;
                amb[3]=pan.blue;
                float[] dls=rds.diffuse;
                dls[0]=0;
                dls[1]=vibrate.red;
                dls[2]=vibrate.green;
                dls[3]=vibrate.blue;
            }
            rds.offset=drawData[1];
            rds.target=drawData[5];
            rds.level=drawData[2];
            // font23 is chosen when slot 4 holds a texture, otherwise font01.
            int pg=bsh.selectBasicProgram(gl, (rds.textureIds[4]==0?"font01":"font23"), rds);
            bsh.useProgram(gl, pg);
            gl.setUniArg(0, rds.ambient);
            gl.setUniArg(1, rds.diffuse);
            bsh.bindTextures(gl, rds);
            //顶点
            if(!AdaGL.UseVertexArray) {
                bsh.bindVertexBuffer(gl, rds.offset, 4);
            }else{
                int VertexArray=rds.target;
                if(bsh.vertexArray!=VertexArray) {
                    gl.bindVertexArray(VertexArray);
                    bsh.vertexArray=VertexArray;
                }
            }
            if(GsManager.useWhite) {
                gl.setUniArg(5,1f, 0f, 0f,  0f);
            }
            gl.drawArrays(4, 0, rds.level);
            //恢复绘制
            if(!GsManager.useWhite) {
                return;
            }
            gl.setUniArg(5,0f, 0f, 0f,  0f);
        }
    }

    public static String fontName;
    public static int fontSize;
    public static float[] charSpacingTable;
    public static SpriteImage fontAtlas;
    public static float defaultSpacing;
    public static float fontScale;
    public static TextRenderer[] fonts = new TextRenderer[2];
}
