/*
 * Maps non-null keys to non-null values with separate chaining in a power-of-two table. A key's
 * hashCode is mixed by spread and masked by indexFor to pick a bucket, and the entries of a bucket
 * form a singly linked list with new ones at the head. put doubles the table once the count
 * reaches threshold, which is factor percent of the table length. keys and values each return one
 * iterator per map that is reset on every call, so two loops of the same kind share a position.
 */
package core;

public final class HashMap
{
        public static final int DefaultCapacity = 16;
        /**
         * Load factor as a whole percent; 75 means resizing at three quarters full.
         */
        public static final int DefaultFactor   = 75;
        
    public Entry table[];
    public int size;
    public int threshold;
    public int factor;
    
    /**
     * Created on first use and reused by every later call of keys or values.
     */
    public Iterator keyIte;
    public Iterator eleIte;

    
    /**
     * Folds high bits into low ones, since indexFor keeps only the low bits.
     */
    public static int spread(int value) 
    {
            value  = value ^ (value >>> 20 ^ value >>> 12);
            return value ^ (value >>> 7  ^ value >>> 4);
    }
    
    
    public static int indexFor(int h, int length) 
    {   
            // Equals h modulo length because length is a power of two; e.g. h 37 with length 16
            // gives 5.
            return h & (length - 1); 
    }

    
    
    
    /**
     * Initialize a HashMap object.
     */
    public HashMap ()
    {
        this (DefaultCapacity, DefaultFactor);
    }
    
    
    
    /**
     * Initialize a HashMap object with the specified capacity and the default load factor.
     * @param initialCapacity The initial capacity.
     */
    public HashMap(int initialCapacity)
    {
            this (initialCapacity, DefaultFactor);
    }
    
    
    /**
     * Initialize a HashMap object with the specified capacity and load factor.
     * @param initialCapacity The initial capacity.
     * @param loadFactor The load factor, in percent.
     */
    public HashMap(int initialCapacity, int loadFactor)
    {
        this.factor = loadFactor;
        
        // Rounds the capacity up to a power of two, with 0 or less giving 1; e.g. 20 gives a
        // 32-slot table and threshold 75*32/100 = 24.
        var length = 1;
        while (length < initialCapacity) length <<= 1;
        this.threshold = factor * length / 100;
        this.table     = new Entry[length];
    }


    /**
     * Returns the entry for key or null; the key must not be null since its hashCode is read. The
     * stored hash is compared first so equals runs only on likely matches.
     */
    public final Entry findEntry(Object key)
    {
        var hash  = spread(key.hashCode());
        var index = indexFor(hash, table.length);
        var entry = table[index];
        while (entry != null)
        {
                if (entry.hash == hash && (entry.key == key || entry.key.equals(key)))
                        return entry;
                entry = entry.next;
        }
        return null;
    }
    
    
    
    /**
     * Unlinks the matching entry by fixing either the previous entry's link or the bucket head,
     * and returns it; returns null when the chain has no match.
     */
    public final Entry removeEntry(Object key)
    {
        var hash  = spread(key.hashCode());
        var index = indexFor(hash, table.length);
        var prev  = table[index];
        var entry = prev;
        
        while (entry != null)
        {
                var next = entry.next;
                if (entry.hash == hash && (entry.key == key || entry.key.equals(key)))
                {
                        if (prev != entry) 
                        {
                        	prev.next = next;
                        }
                        else 
                        {
                        	table[index] = next;
                        }
                        size --;
                        return entry;
                }
                prev = entry;
                entry = next;
        }
        return entry;
    }    

    
    /**
     * Empties the buckets but keeps the current table length and threshold.
     */
    public void clear()
    {
        var k = 0;
        for (; k < table.length; k++) table[k] = null;
        size = 0;
    }

    
    public boolean containsKey(Object key)
    {
            return findEntry(key) != null;
    }

    
    public Object del(Object key)
    {
            var entry = removeEntry(key);
            return entry == null? null : entry.obj;
    }

    
    public Object get(Object key)
    {
            var entry = findEntry(key);
            return entry == null? null : entry.obj;
    }

    
    public Iterator keys()
    {
        if (keyIte == null) 
        		keyIte = new Iterator(true);
        keyIte.reset();
        return keyIte;
    }
    
    
    public int size()
    {
            return size;
    }

    
    public Object put(Object key, Object value)
    {
        // With null values refused, a null from get or del indicates a missing key.
        if (key == null || value == null)
                throw new RuntimeException("Key and value can not be null");

        var hash  = spread(key.hashCode());
        var index = indexFor(hash, table.length);

        // An existing key keeps its entry and only the value is replaced; the old value is
        // returned and size is unchanged.
        for (var e = table[index]; e != null; e = e.next)
        {
        	if (e.hash == hash)
        	{
        		var k = e.key;
        		if (k == key || k.equals(key))
        		{
        			var oldValue = e.obj;
        			e.obj   = value;
        			return oldValue;
        		}
        	}
        }
        table[index] = new Entry(hash, key, value, table[index]);
        // Size is compared before incrementing, so with 16 slots and threshold 12, adding a 13th
        // key doubles the table to 32 and threshold becomes 24.
        if (size++ >= threshold)
        {
            var length = table.length << 1;
            var newTab = new Entry[length];
            
            for (var ii = 0; ii < table.length; ii ++) 
            {
                    var entry = table[ii];
                    if (entry != null) 
                    {
                            table[ii] = null;
                            // Each entry moves to its bucket in the new table by its stored hash,
                            // so chains come out in reverse order.
                            do 
                            {
                                var next = entry.next;
                                var ind = indexFor(entry.hash, length);
                                entry.next = newTab[ind];
                                newTab[ind] = entry;
                                entry = next;
                            }
                            while (entry != null);
                    }
           }
            this.table = newTab;
            this.threshold = factor * length / 100;
        }
        return null;
    }

    
    public Iterator values()
    {
        if (eleIte == null)
            eleIte = new Iterator(false); 
        eleIte.reset();
        return eleIte;
    }
    
    
    public final class Entry
    {
        public final int    hash;
        public final Object key;
        public Object       obj;
        public Entry        next;
        
        
        public Entry(int hash, Object key, Object obj, Entry next)
        {
                this.hash = hash;
                this.key  = key;
                this.obj  = obj;
                this.next = next;
        }
    }
    
    
    public final class Iterator
    {
        public int     bucket;
        public Entry   current;
        public Entry   nextEntry;
        public boolean keyMode;
        
        
        public Object next()
        {
                // next must only be called while hasNext is true.
                var result = keyMode ? nextEntry.key : nextEntry.obj;
                current   = nextEntry;
                nextEntry = current.next;
                // Move on to the next non-empty bucket.
                while (nextEntry == null && bucket < table.length)
                        nextEntry = table[bucket ++];
                return result;
        }
        
        
        /**
         * Removes the entry last returned by next, once per next; nextEntry was already advanced,
         * so iteration can continue.
         */
        public void remove()
        {
                var key = current.key;
                current = null;
                removeEntry(key);
        }
        
        
        /**
         * Positions nextEntry on the head of the first non-empty bucket, leaving bucket at the
         * index of the next bucket to scan.
         */
        public void reset()
        {
                nextEntry = null;
                bucket    = 0;
                if (size > 0)
                {
                        while (nextEntry == null && bucket < table.length)
                                nextEntry = table[bucket ++];
                }
        }
        
        
        public Iterator(boolean keyMode)
        {
                this.keyMode = keyMode;
        }
        
        
        public boolean hasNext()
        {
                return nextEntry != null;
        }
    }
}
