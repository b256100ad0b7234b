/*
 * Stores objects in a circular doubly linked list around a sentinel header node, whose next is the
 * first element and whose prev is the last. Every insertion goes through addBefore and every
 * removal through remove(Node), which keep size in step with the links. Index access walks the
 * list with node, starting from whichever end is nearer. Searches call equals on the stored
 * objects, so elements must not be null.
 */
package core;

public class ObjQueue 
{
        /**
         * The sentinel carries no element; in an empty queue both links point back to it, so
         * getFirst and getLast return null.
         */
        public Node header;
        public int  size;


        public final class Node
        {
                public Object obj;
                public Node   next;
                public Node   prev;
                
                
                public Node (Object obj, Node next, Node prev)
                {
                        this.obj  = obj;
                        this.next = next;
                        this.prev = prev;
                }
        }
        
        
        public ObjQueue()
        {
            header = new Node(null, null, null);
            size = 0;
            header.prev = header;
            header.next = header;
        }
        
        
        /**
         * Links a new node between node.prev and node; passing header appends at the end.
         */
        public Node addBefore(Object obj, Node node)
        {
            var newNode = new Node(obj, node, node.prev);
            newNode.prev.next = newNode;
            newNode.next.prev = newNode;
            size ++;
            return newNode;
        }
        
        
        public void appendFirst (Object obj)
        {
                addBefore(obj, header.next);
        }        

        
        public void appendLast (Object obj)
        {
                addBefore(obj, header);
        }        

        
        public void clear()
        {
            Node node, nnext;
            node = header.next;
            while (node != header)
            {
                nnext      = node.next;
                // Each node's links and element are cleared as it is dropped.
                node.prev  = null;
                node.next  = null;
                node.obj   = null;
                node = nnext;
            }
            header.next    = header;
            header.prev    = header;
            size = 0;
        }

        
        public Object get(int index)
        {
            return node(index).obj;
        }        

        
        /**
         * Returns the matching Node, not its element, or null when nothing equals value.
         */
        public Object get(Object value)
        {
            var node = header;
            do
            {
                node = node.next;
                if (node == header) return null;
            }
            while (!node.obj.equals (value));
            return node;
        }
        

        
        public Object getFirst()
        {
            return header.next.obj;
        }

        
        public Object getLast()
        {
            return header.prev.obj;
        }

        
        public int indexOf (Object obj)
        {
            var node = header.next;
            var index = 0;
            
            while (node != header)
            {
               if (node.obj.equals (obj)) return index;
               node = node.next;
               index ++;
            }
            return -1;
        }

        
        /**
         * The new element takes position index; an index equal to size appends.
         */
        public void insert (int index, Object obj)
        {
                addBefore (obj, node(index));
        }
        
        
        
        /**
         * Returns the node at index for 0 <= index < size; an index equal to size returns header
         * itself.
         */
        public Node node (int index)
        {
            var node = header;
            var size = this.size;
            
            // Walk from whichever end is closer.
            if (index >= size >> 1)
            {
            	// Walking back from header, each step lowers the counter; e.g. size 5 and index 3
            	// take two steps, to the last node and then the one before it.
            	while (size > index)
            	{
                    node = node.prev;
                    size --;
                }
            }
            else { for (int i = 0; i <= index; i ++) node = node.next; }
            return node;
        }

        
        public Object remove (int index)
        {
            return remove(node(index));
        } 
        
        
        
        public Object remove (Node entry)
        {
                // Resolving to header, which removeFirst and removeLast do on an empty queue and
                // remove(size) always does, throws.
                if (entry == header)
                        throw new RuntimeException("The queue is empty");
                var prev = entry.prev;
                prev.next = entry.next;
                entry.next.prev = prev;
                size --;
                // The removed node keeps its own links; only its neighbours are relinked.
                return entry.obj;
        }

        
        public Object remove (Object obj)
        {
            var node = header;
            do
            {
                node = node.next;
                if (node == header)    return null;
            }
            while (!node.obj.equals (obj));
            return remove (node);
        }
        
        
        public Object removeFirst()
        {
                return remove (header.next);
        }

        
        public Object removeLast()
        {
                return remove (header.prev);
        }

        
        /**
         * Replaces the element at index and returns the previous one.
         */
        public Object set (int index, Object obj)
        { 
                Node entry;
                Object old;
                
                entry = node(index);
                old = entry.obj;
                entry.obj = obj;
                return old;
        }

        
        public int size() 
        {
                return size;
        } 
}
