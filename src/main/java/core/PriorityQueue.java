/*
 * Extends the queue with a HashMap from each queued value to the Node holding it, so moveToFirst
 * can relink that node to the front without scanning. The addBefore, set, remove and clear
 * overrides keep the map in step with the linked list.
 */
package core;

public final class PriorityQueue extends ObjQueue {
  public HashMap index;

  public PriorityQueue() {
    this(256);
  }

  public PriorityQueue(int capacity) {
    index = new HashMap(capacity);
  }

  @Override
  public Node addBefore(Object value, Node anchor) {
    Node node = super.addBefore(value, anchor);
    // Registers the new node so that moveToFirst and remove can find it by value.
    index.put(value, node);
    return node;
  }

  @Override
  public void clear() {
    index.clear();
    super.clear();
  }

  public Object moveToFirst(Object value) {
    // Returns null for an unindexed value; otherwise it returns the node's object after any
    // relinking.
    Node node = (Node) index.get(value);
    if (node == null)
      return null;
    // A node whose prev link is header is already first.
    if (node.prev != header) {
      // unlink
      node.prev.next = node.next;
      node.next.prev = node.prev;
      // reinsert at head
      node.next = header.next;
      node.next.prev = node;
      node.prev = header;
      header.next = node;
    }
    return node.obj;
  }

  @Override
  public Object set(int position, Object value) {
    Object old = super.set(position, value);
    // Drops the replaced value's entry and maps the new value to the node at the same position.
    index.del(old);
    index.put(value, node(position));
    return old;
  }

  @Override
  public Object remove(Node node) {
    // Reads node.obj to remove the index entry before the superclass unlinks the node.
    index.del(node.obj);
    return super.remove(node);
  }
}
