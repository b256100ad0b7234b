package core;

/**
 * Rotation quaternion (x, y, z vector part, w scalar part).
 */
public class Quaternion
{
  public float x;
  public float y;
  public float z;
  public float w = 1.0f;

  public Quaternion() {
  }

  public Quaternion set( Quaternion q ) {
    x = q.x;
    y = q.y;
    z = q.z;
    w = q.w;
    return this;
  }

  public Quaternion set( float x, float y, float z, float w ) {
    this.x = x;
    this.y = y;
    this.z = z;
    this.w = w;
    return this;
  }

  /**
   * Rotation from Euler angles in degrees, applied as Matrix4.rotate would in the order y, z, x:
   * the result equals rotate(ay,0,1,0) then rotate(az,0,0,1) then rotate(ax,1,0,0).
   */
  public Quaternion fromAngles( float ax, float ay, float az ) {
    double hx = Math.toRadians( ax ) * 0.5;
    double hy = Math.toRadians( ay ) * 0.5;
    double hz = Math.toRadians( az ) * 0.5;
    float sx = (float)Math.sin( hx ), cx = (float)Math.cos( hx );
    float sy = (float)Math.sin( hy ), cy = (float)Math.cos( hy );
    float sz = (float)Math.sin( hz ), cz = (float)Math.cos( hz );
    // qy * qz
    float yzw = cy * cz;
    float yzx = sy * sz;
    float yzy = sy * cz;
    float yzz = cy * sz;
    // (qy * qz) * qx
    w = yzw * cx - yzx * sx;
    x = yzw * sx + yzx * cx;
    y = yzy * cx + yzz * sx;
    z = yzz * cx - yzy * sx;
    return this;
  }

  /**
   * Normalised linear blend toward q: t = 0 keeps this, t = 1 gives q. The shorter arc is taken.
   */
  public Quaternion nlerp( Quaternion q, float t ) {
    float dot = x * q.x + y * q.y + z * q.z + w * q.w;
    float s = 1.0f - t;
    float u = dot < 0 ? -t : t;
    x = s * x + u * q.x;
    y = s * y + u * q.y;
    z = s * z + u * q.z;
    w = s * w + u * q.w;
    float len = (float)Math.sqrt( x * x + y * y + z * z + w * w );
    if( len > 0 ) {
      x /= len;
      y /= len;
      z /= len;
      w /= len;
    }
    return this;
  }
}
