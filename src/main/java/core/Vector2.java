/*
 * Mutable float pair with in-place add, sub, scale and normalize, plus dot and distance queries
 * that leave both operands unchanged. Because each mutator overwrites this and returns it, call
 * set on a copy first when the original value is still needed.
 */
package core;

/**
 * 2D vector. The mutating methods work in place and return this, so calls chain.
 */
public class Vector2
{
  public float x;
  public float y;

  public Vector2() {
  }

  public Vector2( float x, float y ) {
    this.x = x;
    this.y = y;
  }

  public Vector2 set( Vector2 v ) {
    x = v.x;
    y = v.y;
    return this;
  }

  public Vector2 set( float x, float y ) {
    this.x = x;
    this.y = y;
    return this;
  }

  public Vector2 add( Vector2 v ) {
    x += v.x;
    y += v.y;
    return this;
  }

  public Vector2 sub( Vector2 v ) {
    x -= v.x;
    y -= v.y;
    return this;
  }

  public Vector2 mul( float s ) {
    x *= s;
    y *= s;
    return this;
  }

  /**
   * A zero vector stays zero.
   */
  public Vector2 normalize() {
    float len = (float)Math.sqrt( x * x + y * y );
    if( len > 0 ) {
      x /= len;
      y /= len;
    }
    return this;
  }

  public float dot( Vector2 v ) {
    return x * v.x + y * v.y;
  }

  /**
   * Euclidean distance, e.g. (1, 1) to (4, 5) gives dx = -3, dy = -4, so the result is 5.
   */
  public float distance( Vector2 v ) {
    float dx = x - v.x;
    float dy = y - v.y;
    return (float)Math.sqrt( dx * dx + dy * dy );
  }
}
