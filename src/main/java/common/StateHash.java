/*
 * Computes a rolling hash over a sequence of ints that can be pushed and popped like a stack. push
 * and mix save the current hash in stack before folding in a new value as hash*31+value, and pop
 * restores the saved hash, so a push and pop pair leaves the hash as before. obtain hands out
 * instances from a fixed pool of 64 in rotation, so an instance comes back after 64 more calls.
 */
package common;

import engine.GsMMC;

public final class StateHash
{
	public static int poolIndex;
    public static StateHash[] pool = new StateHash[64];
    static 
    {
    	for (var ii = 0; ii < pool.length; ii ++)
    			pool[ii] = new StateHash(16);
    	GsMMC.applyMemory(pool.length * 64);
    };
    /**
     * Saved hashes, one per push or mix; its length caps depth, which is 16 for pooled instances.
     */
    public int[] stack;
    public int   depth;
    public int   hash;
    public  int   value;
    
    
    public StateHash (int maxDepth)
    {
        this.stack = new int[maxDepth];
        this.depth = 0; // Redundant.
    }
    
    
    public StateHash (StateHash source)
    {
        this.stack = new int[source.stack.length];
        copyFrom(source);
    }
    
    
    public static StateHash obtain()
    {
            var index = poolIndex ++;
            if (poolIndex == pool.length) poolIndex = 0;
            return pool [index];
    }
    
    
    public StateHash push (int value)
    {
        this.stack[depth++] = hash;
        // E.g. from hash 0, push 5 gives 5, then push 2 gives 157; pop returns to 5.
        hash = (hash * 31 + value);
        this.value = value;
        return this;
    }
    
    
    public StateHash copyFrom (StateHash source)
    {
        var ii = 0;
        while (ii < source.depth) 
        {
        	this.stack[ii] = source.stack[ii];
        	ii ++;
        }
        this.value = source.value;
        this.depth = source.depth;
        this.hash  = source.hash;
        return this;
    }
    
    
    public void mix(String text, int x, int y)
    {
	    this.stack[this.depth++] = hash;
	    // Saves the hash like push but leaves value unchanged; e.g. x 3 and y 5 add 305 to the
	    // text's hash times 31.
	    var value = text.hashCode() * 31 + (x * 100 + y);
	    this.hash = this.hash * 31 + value;
    }
    

    public int getValue()
    {
            return this.value;
    }
    
    
    public void pop()
    {
        this.hash = this.stack[--depth];
    }
    
    
    public StateHash reset()
    {
        this.depth = 0;
        this.hash  = 0;
        return this;
    }
    
    
    /**
     * Equality and hashCode use only the current hash, not the saved stack.
     */
    @Override
    public boolean equals(Object obj)
    {
        StateHash peer = (StateHash)obj;
        return this.hash == peer.hash;
    }
    
    
    @Override
    public int hashCode ()
    {
            return this.hash;
    }
    
    
    @Override
    public String toString()
    {
        var sb = new StringBuffer ("[");
        for (var i=0; i<depth; i++)
        {
                sb.append (stack[i]);
                if (i < depth - 1) sb.append(',');
        }
        return sb.append (']').toString();
    }    
}
