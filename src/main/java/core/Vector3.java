/*
 * Mutable float triple that Matrix4 uses for directions, points, Euler angles and scales. add,
 * sub, mul, cross and normalize overwrite this and return it, while dot and distance only read
 * both vectors.
 */
package core;

/**
 * 3D vector. The mutating methods work in place and return this, so calls chain.
 */
public class Vector3
{
  public float x;
  public float y;
  public float z;

  public Vector3() {
  }

  public Vector3( float x, float y, float z ) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public Vector3 set( Vector3 v ) {
    x = v.x;
    y = v.y;
    z = v.z;
    return this;
  }

  public Vector3 set( float x, float y, float z ) {
    this.x = x;
    this.y = y;
    this.z = z;
    return this;
  }

  public Vector3 add( Vector3 v ) {
    x += v.x;
    y += v.y;
    z += v.z;
    return this;
  }

  public Vector3 sub( Vector3 v ) {
    x -= v.x;
    y -= v.y;
    z -= v.z;
    return this;
  }

  public Vector3 mul( float s ) {
    x *= s;
    y *= s;
    z *= s;
    return this;
  }

  /**
   * this = this x v.
   */
  public Vector3 cross( Vector3 v ) {
    // All three components go to temporaries before any field is written, because each reads two
    // old fields; this also keeps v == this correct (the result is zero). Example: (1, 0, 0) x (0,
    // 1, 0) gives cx = 0, cy = 0, cz = 1.
    float cx = y * v.z - z * v.y;
    float cy = z * v.x - x * v.z;
    float cz = x * v.y - y * v.x;
    x = cx;
    y = cy;
    z = cz;
    return this;
  }

  /**
   * A zero vector stays zero.
   */
  public Vector3 normalize() {
    float len = (float)Math.sqrt( x * x + y * y + z * z );
    if( len > 0 ) {
      x /= len;
      y /= len;
      z /= len;
    }
    return this;
  }

  public float dot( Vector3 v ) {
    return x * v.x + y * v.y + z * v.z;
  }

  public float distance( Vector3 v ) {
    float dx = x - v.x;
    float dy = y - v.y;
    float dz = z - v.z;
    return (float)Math.sqrt( dx * dx + dy * dy + dz * dz );
  }
}
