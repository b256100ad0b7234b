package core;

/**
 * Sort callback of ObjVector.mergeSort.
 */
public interface Comparable
{
  /**
   * @return true when a must come after b
   */
  boolean compare( Object a, Object b );
}
