package core;

/**
 * Mutable int box used as a hash key (GL program ids, resource ids). One instance can be reused
 * for lookups with setValue, so none allocate.
 */
public class NumObj
{
  public int value;

  public NumObj( int value ) {
    this.value = value;
  }

  /**
   * Assumes the argument is a NumObj. The maps keyed by it only ever compare NumObj keys.
   */
  public boolean equals( Object obj ) {
    return ( (NumObj)obj ).value == this.value;
  }

  /**
   * The hash is the value itself, consistent with equals.
   */
  public int hashCode() {
    return value;
  }

  public NumObj setValue( int value ) {
    this.value = value;
    return this;
  }
}
