/*
 * Holds a growable list of ints in an array whose slots past count are spare capacity. Every
 * addition goes through setCapacity, which grows the array by about half when it is full, and
 * removal shifts later elements down one slot.
 */
package core;

public final class NumVector
{
        public static final int DefaultCapacity = 16;

        public int   count;
        public int[] elements;
        
        
        
        public NumVector()
        {
                this (DefaultCapacity);
        }
        
        
        
        public NumVector(int capacity)
        {
                 if (capacity < 0)
                         throw new RuntimeException("Capacity cannot be negative");
                 // A capacity of 0 is allowed; the first append then grows the array to 1.
                 elements = new int [capacity];
        }
        

        
        public void append (int obj)
        {
                setCapacity (count + 1);
                elements [count ++] = obj;
        }
        
        
        
        public void clear()
        {
                // Only resets count; the array keeps its length and old values.
                count = 0;
        }
        
        
        
        public int get(int index)
        {
                // Valid indexes run from 0 to count-1.
                return elements [index];
        }
        
        
        
        public int indexOf (int obj)
        {
                for (var i = 0; i < count; i ++)
                        if (obj == elements [i]) return i;
                return -1;
        }
        
        
        public void insert (int index, int obj)
        {
                // Any index at or beyond count appends at the end instead.
                if (index >= count)
                {
                        append(obj);
                }
                else 
                {
                        setCapacity (count + 1);
                        var need = count - index;
                        if (need > 0) System.arraycopy (elements, index, elements, index + 1, need);
                        elements [index] = obj;
                        count ++;
                }
        }

        
        
        public int remove (int index)
        {
                var old = elements [index];
                var need = count - index - 1;
                if (need > 0) System.arraycopy (elements, index + 1, elements, index, need);
                // The vacated last slot is set back to 0.
                elements[-- count] = 0;
                return old;
        }
                
        
        
        public void set(int index, int element)
        {
                elements [index] = element;
        }

        
        
        public void setCapacity (int minCap)
        {
                var length  = elements.length;
                if (minCap <= length) return;
                // E.g. a full 16-slot array grows to 25; if that is still below minCap, minCap is
                // used.
                var newCap = 1 + (length * 3) / 2;
                if (newCap < minCap) newCap = minCap;
                var newTable = new int [newCap];
                System.arraycopy (elements, 0, newTable, 0, count);
                this.elements = newTable;
        }
        
        
        
        public int size()
        {
                 return count;
        } 
        
        
        
        public void swap (int from, int to)
        {
        	var v = elements[from]; 
        	elements[from] = elements[to]; 
        	elements[to] = v;
        }
}
