/*
 * Keeps a global memory budget in bytes and reclaims space from registered buffers when a charge
 * would use it up. initialize sets the budget, applyMemory charges it and freeMemory credits it
 * back. When short, applyMemory keeps asking the buffer with the most discardable memory to free
 * some, and the loop ends only once freeMemoryAmount exceeds the request.
 */
package engine;

import common.MemoryBuffer;

import core.ObjVector;

public final class GsMMC {
    
    public static ObjVector buffers=new ObjVector();
    public static int freeMemoryAmount=-1;
    public static int usedMemory; // bytes charged and not yet freed
    
    public static void applyMemory(int i) {
        usedMemory+=i;
        // A negative budget, as before initialize, skips reclamation entirely and just grows more
        // negative.
        if(freeMemoryAmount>i||freeMemoryAmount<0){
            freeMemoryAmount=freeMemoryAmount-i;
            return;
        }
        // free memory from the buffer with the most discardable memory until enough is available
        do{
            MemoryBuffer buf=null;
            // Starting at 1 means a buffer with nothing discardable is never chosen, so the
            // overflow exception fires when no buffer can give anything back.
            int amount=1;
            for(int ooi=0;ooi<buffers.size();ooi++){
                MemoryBuffer t=(MemoryBuffer)buffers.get(ooi);
                int f=t.getDiscardableMemory();
                if(f>=amount){
                    buf=t;
                    amount=f;
                }
            }
            if(buf==null)throw new EngineException("System memory overflow "+i+":"+freeMemoryAmount);
            buf.freeMemory(Math.min(i,amount));
        }while(freeMemoryAmount<=i);
        GsMMC.freeMemoryAmount=GsMMC.freeMemoryAmount-i;
    }
    
    public static void appendBuffer(MemoryBuffer tex) {
        if(buffers.indexOf(tex)>=0)return;
        
        buffers.append(tex);
    }

    public static void freeMemory(int max) {
        freeMemoryAmount=freeMemoryAmount+max;
        usedMemory-=max;
    }
    
    public static final void initialize() {
        freeMemoryAmount=ScriptVars.getScriptNum("TotalMemory")-ScriptVars.getScriptNum("KeepMemory");
        // Script values are in kilobytes: TotalMemory 64 and KeepMemory 16 give 49152 bytes.
        freeMemoryAmount=freeMemoryAmount*1024;
    }
}
