/*
 * Keeps objects in a growable array in which only the first count slots are live. Append, insert
 * and remove shift entries with System.arraycopy, and setCapacity grows the backing array before
 * any write past its end. Lookups by value scan the live range with equals. mergeSort reorders the
 * array in place through the static sortBuffer, which every instance shares.
 */
package core;

/**
 * Mutable array-backed vector of objects.
 */
public final class ObjVector {
  public static final int DefaultCapacity = 8;
  /**
   * Scratch space for mergeSort that holds the merged front of each pair of runs before it is
   * copied back.
   */
  public static Object[] sortBuffer = new Object[4096];

  public Object[] elements;
  /**
   * Number of live elements; clear and remove null out the slots they vacate, so no stale
   * references stay behind.
   */
  public int count;

  public ObjVector() {
    this(DefaultCapacity);
  }

  public ObjVector(int capacity) {
    elements = new Object[capacity];
  }

  public void append(Object value) {
    // Grows the array before writing so that elements[count] exists; for example, a full 8-slot
    // array grows to 13 slots.
    setCapacity(count + 1);
    elements[count++] = value;
  }

  public void appendFirst(Object value) {
    insert(0, value);
  }

  public void appendLast(Object value) {
    append(value);
  }

  public void clear() {
    for (int i = 0; i < count; i++)
      elements[i] = null;
    count = 0;
  }

  public Object get(int index) {
    return elements[index];
  }

  public Object get(Object key) {
    int idx = indexOf(key);
    // Returns null both when no element equals key and when the matching slot itself holds null.
    return idx < 0 ? null : get(idx);
  }

  public Object getFirst() {
    return get(0);
  }

  public Object getLast() {
    return get(count - 1);
  }

  public int indexOf(Object value) {
    for (int i = 0; i < count; i++) {
      // Calls equals on the stored element, so every live element up to a match must be non-null.
      if (elements[i].equals(value))
        return i;
    }
    return -1;
  }

  public void insert(int index, Object value) {
    // Any index at or past count appends at the end instead, so an insert never leaves a gap.
    if (index >= count) {
      append(value);
      return;
    }
    setCapacity(count + 1);
    // Example: with count 5 and index 2, shift is 3 and slots 2..4 move to 3..5.
    int shift = count - index;
    if (shift > 0)
      System.arraycopy(elements, index, elements, index + 1, shift);
    elements[index] = value;
    count++;
  }

  // Bottom-up merge sort over the first (end - start) elements, merging through the shared sort buffer.
  public void mergeSort(int start, int end, Comparable comparator) {
    int width = end - start;
    for (int span = 1; span < width; span *= 2) {
      // j steps over pairs of adjacent runs; a final run with no partner is left as is until a
      // wider pass.
      for (int j = 0; j < width - span; j += 2 * span) {
        int mid = j + span;
        int hi = mid + span;
        // Clamps the right-hand run when it would run past the sorted width.
        if (hi > width)
          hi = width;
        int a = j;
        int b = mid;
        int k = 0;
        // A true result from compare takes the right-hand element first; otherwise the left one is
        // taken.
        while (a < mid && b < hi)
          sortBuffer[k++] = comparator.compare(elements[a], elements[b]) ? elements[b++] : elements[a++];
        // Untaken left elements belong at the end of the merged range, so they are moved down to
        // end just before the first untaken right element, which is already in place.
        while (a < mid)
          elements[--b] = elements[--mid];
        // The buffered merged prefix is then copied back, filling downward from that point.
        while (k > 0)
          elements[--b] = sortBuffer[--k];
      }
    }
  }

  public Object remove(int index) {
    Object value;
    // tail counts the elements after index; when it is zero the removed element is the last one
    // and nothing needs shifting.
    int tail = count - index - 1;
    if (tail > 0) {
      value = elements[index];
      System.arraycopy(elements, index + 1, elements, index, tail);
    } else {
      value = elements[count - 1];
    }
    elements[--count] = null;
    return value;
  }

  public Object remove(Object value) {
    int idx = indexOf(value);
    return idx < 0 ? null : remove(idx);
  }

  public Object removeFirst() {
    return remove(0);
  }

  public Object removeLast() {
    return remove(count - 1);
  }

  public void set(int index, Object value) {
    elements[index] = value;
  }

  public void setCapacity(int requested) {
    int cap = elements.length;
    if (requested <= cap)
      return;
    // Grows by half plus one, for example 8 to 13; a larger request takes priority.
    cap = cap * 3 / 2 + 1;
    if (cap < requested)
      cap = requested;
    Object[] replacement = new Object[cap];
    // Copies only the live slots into the new array.
    System.arraycopy(elements, 0, replacement, 0, count);
    elements = replacement;
  }

  public int size() {
    return count;
  }

  public void swap(int a, int b) {
    Object tmp = elements[a];
    elements[a] = elements[b];
    elements[b] = tmp;
  }
}
