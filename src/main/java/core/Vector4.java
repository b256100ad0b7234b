package core;

/**
 * Homogeneous 4D vector.
 */
public class Vector4
{
  public float x;
  public float y;
  public float z;
  public float w;

  public Vector4() {
  }

  public Vector4 set( float x, float y, float z, float w ) {
    this.x = x;
    this.y = y;
    this.z = z;
    this.w = w;
    return this;
  }

  public Vector4 sub( Vector4 v ) {
    x -= v.x;
    y -= v.y;
    z -= v.z;
    w -= v.w;
    return this;
  }

  /**
   * Homogeneous divide: x, y and z are divided by w, and w becomes 1.
   */
  public Vector4 scalar() {
    float inv = 1.0f / w;
    x *= inv;
    y *= inv;
    z *= inv;
    w = 1.0f;
    return this;
  }
}
