package core;

/**
 * 4x4 transform. Field mRC is row R, column C; points are column vectors, so the translation
 * sits in m03, m13 and m23. A new matrix is the identity. Angles of rotate and fromAngles are in
 * degrees; the Euler angles of getRotation and setRotation(float,float,float) are in radians.
 * The methods that change the matrix return this.
 */
public class Matrix4
{
  public float m00, m01, m02, m03;
  public float m10, m11, m12, m13;
  public float m20, m21, m22, m23;
  public float m30, m31, m32, m33;

  public Matrix4() {
    loadIdentity();
  }

  public Matrix4 loadIdentity() {
    m00 = 1; m01 = 0; m02 = 0; m03 = 0;
    m10 = 0; m11 = 1; m12 = 0; m13 = 0;
    m20 = 0; m21 = 0; m22 = 1; m23 = 0;
    m30 = 0; m31 = 0; m32 = 0; m33 = 1;
    return this;
  }

  public Matrix4 fromMatrix( Matrix4 m ) {
    m00 = m.m00; m01 = m.m01; m02 = m.m02; m03 = m.m03;
    m10 = m.m10; m11 = m.m11; m12 = m.m12; m13 = m.m13;
    m20 = m.m20; m21 = m.m21; m22 = m.m22; m23 = m.m23;
    m30 = m.m30; m31 = m.m31; m32 = m.m32; m33 = m.m33;
    return this;
  }

  /**
   * this = this * m.
   */
  public Matrix4 mul( Matrix4 m ) {
    return mul( m, this );
  }

  /**
   * out = this * m. out may be this or m.
   */
  public Matrix4 mul( Matrix4 m, Matrix4 out ) {
    float r00 = m00 * m.m00 + m01 * m.m10 + m02 * m.m20 + m03 * m.m30;
    float r01 = m00 * m.m01 + m01 * m.m11 + m02 * m.m21 + m03 * m.m31;
    float r02 = m00 * m.m02 + m01 * m.m12 + m02 * m.m22 + m03 * m.m32;
    float r03 = m00 * m.m03 + m01 * m.m13 + m02 * m.m23 + m03 * m.m33;
    float r10 = m10 * m.m00 + m11 * m.m10 + m12 * m.m20 + m13 * m.m30;
    float r11 = m10 * m.m01 + m11 * m.m11 + m12 * m.m21 + m13 * m.m31;
    float r12 = m10 * m.m02 + m11 * m.m12 + m12 * m.m22 + m13 * m.m32;
    float r13 = m10 * m.m03 + m11 * m.m13 + m12 * m.m23 + m13 * m.m33;
    float r20 = m20 * m.m00 + m21 * m.m10 + m22 * m.m20 + m23 * m.m30;
    float r21 = m20 * m.m01 + m21 * m.m11 + m22 * m.m21 + m23 * m.m31;
    float r22 = m20 * m.m02 + m21 * m.m12 + m22 * m.m22 + m23 * m.m32;
    float r23 = m20 * m.m03 + m21 * m.m13 + m22 * m.m23 + m23 * m.m33;
    float r30 = m30 * m.m00 + m31 * m.m10 + m32 * m.m20 + m33 * m.m30;
    float r31 = m30 * m.m01 + m31 * m.m11 + m32 * m.m21 + m33 * m.m31;
    float r32 = m30 * m.m02 + m31 * m.m12 + m32 * m.m22 + m33 * m.m32;
    float r33 = m30 * m.m03 + m31 * m.m13 + m32 * m.m23 + m33 * m.m33;
    out.m00 = r00; out.m01 = r01; out.m02 = r02; out.m03 = r03;
    out.m10 = r10; out.m11 = r11; out.m12 = r12; out.m13 = r13;
    out.m20 = r20; out.m21 = r21; out.m22 = r22; out.m23 = r23;
    out.m30 = r30; out.m31 = r31; out.m32 = r32; out.m33 = r33;
    return out;
  }

  /**
   * Direction transform in place: only the upper 3x3 applies, the translation does not.
   */
  public Vector3 mul( Vector3 v ) {
    float x = m00 * v.x + m01 * v.y + m02 * v.z;
    float y = m10 * v.x + m11 * v.y + m12 * v.z;
    float z = m20 * v.x + m21 * v.y + m22 * v.z;
    return v.set( x, y, z );
  }

  /**
   * Full 4x4 transform in place.
   */
  public Vector4 mul( Vector4 v ) {
    float x = m00 * v.x + m01 * v.y + m02 * v.z + m03 * v.w;
    float y = m10 * v.x + m11 * v.y + m12 * v.z + m13 * v.w;
    float z = m20 * v.x + m21 * v.y + m22 * v.z + m23 * v.w;
    float w = m30 * v.x + m31 * v.y + m32 * v.z + m33 * v.w;
    return v.set( x, y, z, w );
  }

  /**
   * Point transform in place (w = 1): the upper 3x3 plus the translation.
   */
  public Vector3 transform( Vector3 v ) {
    float x = m00 * v.x + m01 * v.y + m02 * v.z + m03;
    float y = m10 * v.x + m11 * v.y + m12 * v.z + m13;
    float z = m20 * v.x + m21 * v.y + m22 * v.z + m23;
    return v.set( x, y, z );
  }

  /**
   * In place. A singular matrix is left unchanged.
   */
  public Matrix4 invert() {
    return invert( this );
  }

  /**
   * out = inverse of this, by cofactors. out may be this. A singular matrix copies this into out.
   */
  public Matrix4 invert( Matrix4 out ) {
    float s0 = m00 * m11 - m10 * m01;
    float s1 = m00 * m12 - m10 * m02;
    float s2 = m00 * m13 - m10 * m03;
    float s3 = m01 * m12 - m11 * m02;
    float s4 = m01 * m13 - m11 * m03;
    float s5 = m02 * m13 - m12 * m03;
    float c5 = m22 * m33 - m32 * m23;
    float c4 = m21 * m33 - m31 * m23;
    float c3 = m21 * m32 - m31 * m22;
    float c2 = m20 * m33 - m30 * m23;
    float c1 = m20 * m32 - m30 * m22;
    float c0 = m20 * m31 - m30 * m21;
    float det = s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0;
    if( det == 0 ) {
      return out == this ? this : out.fromMatrix( this );
    }
    float inv = 1.0f / det;
    float r00 = ( m11 * c5 - m12 * c4 + m13 * c3) * inv;
    float r01 = (-m01 * c5 + m02 * c4 - m03 * c3) * inv;
    float r02 = ( m31 * s5 - m32 * s4 + m33 * s3) * inv;
    float r03 = (-m21 * s5 + m22 * s4 - m23 * s3) * inv;
    float r10 = (-m10 * c5 + m12 * c2 - m13 * c1) * inv;
    float r11 = ( m00 * c5 - m02 * c2 + m03 * c1) * inv;
    float r12 = (-m30 * s5 + m32 * s2 - m33 * s1) * inv;
    float r13 = ( m20 * s5 - m22 * s2 + m23 * s1) * inv;
    float r20 = ( m10 * c4 - m11 * c2 + m13 * c0) * inv;
    float r21 = (-m00 * c4 + m01 * c2 - m03 * c0) * inv;
    float r22 = ( m30 * s4 - m31 * s2 + m33 * s0) * inv;
    float r23 = (-m20 * s4 + m21 * s2 - m23 * s0) * inv;
    float r30 = (-m10 * c3 + m11 * c1 - m12 * c0) * inv;
    float r31 = ( m00 * c3 - m01 * c1 + m02 * c0) * inv;
    float r32 = (-m30 * s3 + m31 * s1 - m32 * s0) * inv;
    float r33 = ( m20 * s3 - m21 * s1 + m22 * s0) * inv;
    out.m00 = r00; out.m01 = r01; out.m02 = r02; out.m03 = r03;
    out.m10 = r10; out.m11 = r11; out.m12 = r12; out.m13 = r13;
    out.m20 = r20; out.m21 = r21; out.m22 = r22; out.m23 = r23;
    out.m30 = r30; out.m31 = r31; out.m32 = r32; out.m33 = r33;
    return out;
  }

  /**
   * this = this * T(x, y, z), as glTranslatef.
   */
  public Matrix4 translate( float x, float y, float z ) {
    m03 += m00 * x + m01 * y + m02 * z;
    m13 += m10 * x + m11 * y + m12 * z;
    m23 += m20 * x + m21 * y + m22 * z;
    m33 += m30 * x + m31 * y + m32 * z;
    return this;
  }

  /**
   * this = this * S(x, y, z), as glScalef.
   */
  public Matrix4 scale( float x, float y, float z ) {
    m00 *= x; m10 *= x; m20 *= x; m30 *= x;
    m01 *= y; m11 *= y; m21 *= y; m31 *= y;
    m02 *= z; m12 *= z; m22 *= z; m32 *= z;
    return this;
  }

  /**
   * this = this * R, R a rotation of angle degrees about the axis (x, y, z), as glRotatef.
   */
  public Matrix4 rotate( float angle, float x, float y, float z ) {
    float len = (float)Math.sqrt( x * x + y * y + z * z );
    if( len == 0 ) {
      return this;
    }
    x /= len;
    y /= len;
    z /= len;
    double rad = Math.toRadians( angle );
    float c = (float)Math.cos( rad );
    float s = (float)Math.sin( rad );
    float t = 1 - c;
    return mulRotation( t * x * x + c, t * x * y - s * z, t * x * z + s * y,
                        t * x * y + s * z, t * y * y + c, t * y * z - s * x,
                        t * x * z - s * y, t * y * z + s * x, t * z * z + c );
  }

  /**
   * this = this * R(q).
   */
  public Matrix4 rotate( Quaternion q ) {
    float xx = q.x * q.x, yy = q.y * q.y, zz = q.z * q.z;
    float xy = q.x * q.y, xz = q.x * q.z, yz = q.y * q.z;
    float wx = q.w * q.x, wy = q.w * q.y, wz = q.w * q.z;
    return mulRotation( 1 - 2 * ( yy + zz ), 2 * ( xy - wz ), 2 * ( xz + wy ),
                        2 * ( xy + wz ), 1 - 2 * ( xx + zz ), 2 * ( yz - wx ),
                        2 * ( xz - wy ), 2 * ( yz + wx ), 1 - 2 * ( xx + yy ) );
  }

  // this = this * [r 0; 0 1]
  private Matrix4 mulRotation( float r00, float r01, float r02, float r10, float r11, float r12,
                               float r20, float r21, float r22 ) {
    float a0, a1, a2;
    a0 = m00; a1 = m01; a2 = m02;
    m00 = a0 * r00 + a1 * r10 + a2 * r20;
    m01 = a0 * r01 + a1 * r11 + a2 * r21;
    m02 = a0 * r02 + a1 * r12 + a2 * r22;
    a0 = m10; a1 = m11; a2 = m12;
    m10 = a0 * r00 + a1 * r10 + a2 * r20;
    m11 = a0 * r01 + a1 * r11 + a2 * r21;
    m12 = a0 * r02 + a1 * r12 + a2 * r22;
    a0 = m20; a1 = m21; a2 = m22;
    m20 = a0 * r00 + a1 * r10 + a2 * r20;
    m21 = a0 * r01 + a1 * r11 + a2 * r21;
    m22 = a0 * r02 + a1 * r12 + a2 * r22;
    a0 = m30; a1 = m31; a2 = m32;
    m30 = a0 * r00 + a1 * r10 + a2 * r20;
    m31 = a0 * r01 + a1 * r11 + a2 * r21;
    m32 = a0 * r02 + a1 * r12 + a2 * r22;
    return this;
  }

  /**
   * Replaces the upper 3x3 with the rotation of q; the translation and bottom row stay.
   */
  public Matrix4 setRotation( Quaternion q ) {
    float xx = q.x * q.x, yy = q.y * q.y, zz = q.z * q.z;
    float xy = q.x * q.y, xz = q.x * q.z, yz = q.y * q.z;
    float wx = q.w * q.x, wy = q.w * q.y, wz = q.w * q.z;
    m00 = 1 - 2 * ( yy + zz ); m01 = 2 * ( xy - wz );     m02 = 2 * ( xz + wy );
    m10 = 2 * ( xy + wz );     m11 = 1 - 2 * ( xx + zz ); m12 = 2 * ( yz - wx );
    m20 = 2 * ( xz - wy );     m21 = 2 * ( yz + wx );     m22 = 1 - 2 * ( xx + yy );
    return this;
  }

  /**
   * Replaces the upper 3x3 with Ry(ay) * Rz(az) * Rx(ax), angles in radians (the order of
   * Quaternion.fromAngles). getRotation reads them back.
   */
  public Matrix4 setRotation( float ax, float ay, float az ) {
    float ca = (float)Math.cos( ax ), sa = (float)Math.sin( ax );
    float cb = (float)Math.cos( ay ), sb = (float)Math.sin( ay );
    float cc = (float)Math.cos( az ), sc = (float)Math.sin( az );
    m00 = cb * cc;  m01 = sb * sa - cb * sc * ca;  m02 = cb * sc * sa + sb * ca;
    m10 = sc;       m11 = cc * ca;                 m12 = -cc * sa;
    m20 = -sb * cc; m21 = sb * sc * ca + cb * sa;  m22 = cb * ca - sb * sc * sa;
    return this;
  }

  /**
   * Euler angles in radians of the upper 3x3 (scale removed), in the convention of
   * setRotation(float,float,float): x, y and z hold the angles about those axes.
   */
  public Vector3 getRotation( Vector3 out ) {
    float sx = (float)Math.sqrt( m00 * m00 + m10 * m10 + m20 * m20 );
    float sy = (float)Math.sqrt( m01 * m01 + m11 * m11 + m21 * m21 );
    float sz = (float)Math.sqrt( m02 * m02 + m12 * m12 + m22 * m22 );
    if( sx == 0 || sy == 0 || sz == 0 ) {
      return out.set( 0, 0, 0 );
    }
    float r00 = m00 / sx, r10 = m10 / sx, r20 = m20 / sx;
    float r11 = m11 / sy;
    float r02 = m02 / sz, r12 = m12 / sz, r22 = m22 / sz;
    float az = (float)Math.asin( Math.max( -1.0f, Math.min( 1.0f, r10 ) ) );
    if( Math.abs( r10 ) < 0.99999f ) {
      return out.set( (float)Math.atan2( -r12, r11 ), (float)Math.atan2( -r20, r00 ), az );
    }
    // Gimbal lock: the x and y rotations share an axis, so x is taken as 0.
    return out.set( 0, (float)Math.atan2( r02, r22 ), az );
  }

  /**
   * Sets the translation column m03, m13, m23.
   */
  public Matrix4 setTranslation( float x, float y, float z ) {
    m03 = x;
    m13 = y;
    m23 = z;
    return this;
  }

  public Vector3 getTranslation( Vector3 out ) {
    return out.set( m03, m13, m23 );
  }

  /**
   * Gives the first three columns the lengths x, y and z, keeping their directions.
   */
  public Matrix4 setScale( float x, float y, float z ) {
    float s;
    s = length( m00, m10, m20 );
    if( s != 0 ) { s = x / s; m00 *= s; m10 *= s; m20 *= s; } else { m00 = x; }
    s = length( m01, m11, m21 );
    if( s != 0 ) { s = y / s; m01 *= s; m11 *= s; m21 *= s; } else { m11 = y; }
    s = length( m02, m12, m22 );
    if( s != 0 ) { s = z / s; m02 *= s; m12 *= s; m22 *= s; } else { m22 = z; }
    return this;
  }

  /**
   * Lengths of the first three columns.
   */
  public Vector3 getScale( Vector3 out ) {
    return out.set( length( m00, m10, m20 ), length( m01, m11, m21 ), length( m02, m12, m22 ) );
  }

  public Vector3 getScale() {
    return getScale( new Vector3() );
  }

  private static float length( float x, float y, float z ) {
    return (float)Math.sqrt( x * x + y * y + z * z );
  }

  /**
   * Writes column i (m0i, m1i, m2i, m3i): a "row" here is one vec4 of the matrix as the shaders
   * see it, since toFloatArray(..., true) sends the columns as GL's vectors.
   */
  public Matrix4 setRow( int i, float a, float b, float c, float d ) {
    switch( i ) {
      case 0: m00 = a; m10 = b; m20 = c; m30 = d; break;
      case 1: m01 = a; m11 = b; m21 = c; m31 = d; break;
      case 2: m02 = a; m12 = b; m22 = c; m32 = d; break;
      case 3: m03 = a; m13 = b; m23 = c; m33 = d; break;
      default: throw new IndexOutOfBoundsException( "row " + i );
    }
    return this;
  }

  /**
   * Writes the first three entries of column i, as setRow(int,float,float,float,float); the
   * fourth stays.
   */
  public Matrix4 setRow( int i, Vector3 v ) {
    switch( i ) {
      case 0: m00 = v.x; m10 = v.y; m20 = v.z; break;
      case 1: m01 = v.x; m11 = v.y; m21 = v.z; break;
      case 2: m02 = v.x; m12 = v.y; m22 = v.z; break;
      case 3: m03 = v.x; m13 = v.y; m23 = v.z; break;
      default: throw new IndexOutOfBoundsException( "row " + i );
    }
    return this;
  }

  /**
   * Overwrites this with a perspective projection (glFrustum) or, when ortho is set, an
   * orthographic one (glOrtho).
   */
  public Matrix4 fromFrustum( float left, float right, float bottom, float top, float near, float far,
                              boolean ortho ) {
    float w = right - left;
    float h = top - bottom;
    float d = far - near;
    loadIdentity();
    if( ortho ) {
      m00 = 2 / w;
      m03 = -( right + left ) / w;
      m11 = 2 / h;
      m13 = -( top + bottom ) / h;
      m22 = -2 / d;
      m23 = -( far + near ) / d;
    } else {
      m00 = 2 * near / w;
      m02 = ( right + left ) / w;
      m11 = 2 * near / h;
      m12 = ( top + bottom ) / h;
      m22 = -( far + near ) / d;
      m23 = -2 * far * near / d;
      m32 = -1;
      m33 = 0;
    }
    return this;
  }

  /**
   * Overwrites this with the view matrix of an eye looking at a centre point (gluLookAt).
   */
  public Matrix4 lookAt( float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
                         float upX, float upY, float upZ ) {
    float fx = centerX - eyeX, fy = centerY - eyeY, fz = centerZ - eyeZ;
    float len = length( fx, fy, fz );
    if( len != 0 ) { fx /= len; fy /= len; fz /= len; }
    // s = f x up
    float sx = fy * upZ - fz * upY, sy = fz * upX - fx * upZ, sz = fx * upY - fy * upX;
    len = length( sx, sy, sz );
    if( len != 0 ) { sx /= len; sy /= len; sz /= len; }
    // u = s x f
    float ux = sy * fz - sz * fy, uy = sz * fx - sx * fz, uz = sx * fy - sy * fx;
    m00 = sx;  m01 = sy;  m02 = sz;  m03 = -( sx * eyeX + sy * eyeY + sz * eyeZ );
    m10 = ux;  m11 = uy;  m12 = uz;  m13 = -( ux * eyeX + uy * eyeY + uz * eyeZ );
    m20 = -fx; m21 = -fy; m22 = -fz; m23 = fx * eyeX + fy * eyeY + fz * eyeZ;
    m30 = 0;   m31 = 0;   m32 = 0;   m33 = 1;
    return this;
  }

  /**
   * 16 floats from off. transpose gives column-major order (m00, m10, m20, m30, m01, ...), the
   * layout glUniformMatrix4fv takes without its own transpose; otherwise row-major.
   */
  public float[] toFloatArray( float[] out, int off, boolean transpose ) {
    if( transpose ) {
      out[off] = m00;      out[off + 1] = m10;  out[off + 2] = m20;  out[off + 3] = m30;
      out[off + 4] = m01;  out[off + 5] = m11;  out[off + 6] = m21;  out[off + 7] = m31;
      out[off + 8] = m02;  out[off + 9] = m12;  out[off + 10] = m22; out[off + 11] = m32;
      out[off + 12] = m03; out[off + 13] = m13; out[off + 14] = m23; out[off + 15] = m33;
    } else {
      out[off] = m00;      out[off + 1] = m01;  out[off + 2] = m02;  out[off + 3] = m03;
      out[off + 4] = m10;  out[off + 5] = m11;  out[off + 6] = m12;  out[off + 7] = m13;
      out[off + 8] = m20;  out[off + 9] = m21;  out[off + 10] = m22; out[off + 11] = m23;
      out[off + 12] = m30; out[off + 13] = m31; out[off + 14] = m32; out[off + 15] = m33;
    }
    return out;
  }

  /**
   * 12 floats from off for a bone palette: each column of the upper 3x3 followed by one entry of
   * the translation (m00, m10, m20, m03, m01, m11, m21, m13, m02, m12, m22, m23). The bottom row
   * is taken as 0, 0, 0, 1.
   */
  public float[] toGLArray( float[] out, int off ) {
    out[off] = m00;     out[off + 1] = m10; out[off + 2] = m20;   out[off + 3] = m03;
    out[off + 4] = m01; out[off + 5] = m11; out[off + 6] = m21;   out[off + 7] = m13;
    out[off + 8] = m02; out[off + 9] = m12; out[off + 10] = m22;  out[off + 11] = m23;
    return out;
  }
}
