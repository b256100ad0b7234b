/*
 * Checks Matrix4 against hand-worked results: product order and aliasing, inverses of affine and
 * projective matrices, point versus direction transforms, perspective and orthographic
 * projections, lookAt, Euler read-back and GL array layout. assertMatrix compares row-major arrays
 * within EPS. sample gives a translated, rotated and scaled matrix that two tests share.
 */
package core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Matrix4Test
{
  private static final float EPS = 1e-4f;

  private static void assertMatrix( float[] rowMajor, Matrix4 m ) {
    // The false flag yields row-major order; glArraysAreColumnMajor shows true yields
    // column-major.
    float[] actual = m.toFloatArray( new float[16], 0, false );
    for( int i = 0 ; i < 16 ; i++ ) {
      assertEquals( "m" + ( i / 4 ) + ( i % 4 ), rowMajor[i], actual[i], EPS );
    }
  }

  private static void assertVector( float x, float y, float z, Vector3 v ) {
    assertEquals( x, v.x, EPS );
    assertEquals( y, v.y, EPS );
    assertEquals( z, v.z, EPS );
  }

  private static Matrix4 sample() {
    return new Matrix4().translate( 1, -2, 3 ).rotate( 30, 1, 2, 3 ).scale( 2, 0.5f, 1.5f );
  }

  @Test
  public void mulIsThisTimesArgumentAndMayWriteIntoTheArgument() {
    Matrix4 a = new Matrix4();
    a.setRow( 0, 1, 5, 9, 13 ).setRow( 1, 2, 6, 10, 14 ).setRow( 2, 3, 7, 11, 15 ).setRow( 3, 4, 8, 12, 16 );
    Matrix4 b = new Matrix4().setRow( 0, 2, 0, 1, 0 ).setRow( 1, 0, 1, 0, 3 ).setRow( 2, 1, 0, 0, 0 )
        .setRow( 3, 0, 2, 0, 1 );
    // setRow writes columns, so a is rows (1 2 3 4), (5 6 7 8), ... and b rows (2 0 1 0), (0 1 0 2), ...
    assertEquals( 2, a.m01, 0 );
    // Example, entry (0,0): row (1,2,3,4) of a times column (2,0,1,0) of b is 2 + 0 + 3 + 0 = 5.
    // Entry (0,1) with column (0,1,0,2) is 0 + 2 + 0 + 8 = 14.
    float[] expected = { 5, 14, 1, 8, 17, 30, 5, 20, 29, 46, 9, 32, 41, 62, 13, 44 };
    assertMatrix( expected, a.mul( b, new Matrix4() ) );
    // Skeleton calls local.mul(world, world): the result must not depend on the aliasing.
    a.mul( b, b );
    assertMatrix( expected, b );
  }

  @Test
  public void inverseTimesMatrixIsIdentity() {
    Matrix4 m = sample();
    Matrix4 inv = m.invert( new Matrix4() );
    // m times its inverse must give the identity a fresh Matrix4 holds.
    assertMatrix( new Matrix4().toFloatArray( new float[16], 0, false ), m.mul( inv, new Matrix4() ) );
    // A projection is not affine; it inverts too (Ray unprojects with it).
    Matrix4 p = new Matrix4().fromFrustum( -1, 2, -1, 1, 1, 50, false ).mul( m );
    Matrix4 pi = new Matrix4().fromMatrix( p ).invert();
    assertMatrix( new Matrix4().toFloatArray( new float[16], 0, false ), pi.mul( p ) );
  }

  @Test
  public void transformAppliesTranslationButMulOfVector3DoesNot() {
    Matrix4 m = new Matrix4().translate( 10, 0, 0 ).rotate( 90, 0, 0, 1 );
    // Rotating 90 degrees about z takes (1,0,0) to (0,1,0). transform then adds the (10,0,0)
    // translation; mul of a Vector3 leaves it out.
    assertVector( 10, 1, 0, m.transform( new Vector3( 1, 0, 0 ) ) );
    assertVector( 0, 1, 0, m.mul( new Vector3( 1, 0, 0 ) ) );
  }

  @Test
  public void frustumMapsNearAndFarPlanesToClipRange() {
    Matrix4 p = new Matrix4().fromFrustum( -1, 1, -1, 1, 1, 10, false );
    // With near 1 and far 10: -(10+1)/9 = -11/9, and -2·10·1/9 = -20/9.
    assertMatrix( new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -11f / 9, -20f / 9, 0, 0, -1, 0 }, p );
    Vector4 v = p.mul( new Vector4().set( 1, -1, -1, 1 ) ).scalar();
    assertEquals( 1, v.x, EPS );
    assertEquals( -1, v.y, EPS );
    assertEquals( -1, v.z, EPS );
    // For (5,0,-10): w = 10 and x = 5/10 = 0.5. z = (-11/9 · -10 - 20/9)/10 = 1, the far plane.
    v = p.mul( new Vector4().set( 5, 0, -10, 1 ) ).scalar();
    assertEquals( 0.5f, v.x, EPS );
    assertEquals( 1, v.z, EPS );
  }

  @Test
  public void orthoMapsBoxToClipCube() {
    // The true flag gives orthographic. Here near -1 and far 1 give z_clip = -z, so z -1 maps to 1
    // and z 1 to -1, while x and y span 0..800 and 0..600.
    Matrix4 p = new Matrix4().fromFrustum( 0, 800, 0, 600, -1, 1, true );
    Vector4 v = p.mul( new Vector4().set( 800, 600, -1, 1 ) );
    assertEquals( 1, v.x, EPS );
    assertEquals( 1, v.y, EPS );
    assertEquals( 1, v.z, EPS );
    assertEquals( 1, v.w, EPS );
    v = p.mul( new Vector4().set( 0, 0, 1, 1 ) );
    assertEquals( -1, v.x, EPS );
    assertEquals( -1, v.y, EPS );
    assertEquals( -1, v.z, EPS );
  }

  @Test
  public void lookAtMatchesGluLookAt() {
    Matrix4 view = new Matrix4().lookAt( 0, 0, 5, 0, 0, 0, 0, 1, 0 );
    // An eye at z 5 looking at the origin only shifts by -5 along z.
    assertMatrix( new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, -5, 0, 0, 0, 1 }, view );
    // Looking down +x: the target lies ahead on -z, and +z is to the right.
    view.lookAt( 0, 0, 0, 1, 0, 0, 0, 1, 0 );
    assertVector( 0, 0, -1, view.transform( new Vector3( 1, 0, 0 ) ) );
    assertVector( 1, 0, 0, view.transform( new Vector3( 0, 0, 1 ) ) );
  }

  @Test
  public void eulerRotationAndScaleReadBack() {
    // Angles, scale and translation set in turn must each read back unchanged.
    Matrix4 m = new Matrix4().setRotation( 0.3f, -1.1f, 0.7f ).setScale( 2, 3, 4 ).setTranslation( 5, 6, 7 );
    assertVector( 0.3f, -1.1f, 0.7f, m.getRotation( new Vector3() ) );
    assertVector( 2, 3, 4, m.getScale( new Vector3() ) );
    assertVector( 5, 6, 7, m.getTranslation( new Vector3() ) );
    // setRotation(x,y,z) is Ry * Rz * Rx, as the degree-based rotate calls would build it.
    Matrix4 r = new Matrix4().rotate( (float)Math.toDegrees( -1.1f ), 0, 1, 0 )
        .rotate( (float)Math.toDegrees( 0.7f ), 0, 0, 1 ).rotate( (float)Math.toDegrees( 0.3f ), 1, 0, 0 );
    assertMatrix( r.toFloatArray( new float[16], 0, false ),
        new Matrix4().setRotation( 0.3f, -1.1f, 0.7f ) );
  }

  @Test
  public void glArraysAreColumnMajor() {
    Matrix4 m = sample();
    // A 17-float array with offset 1 is used, so gl[2] and gl[13] are column-major indices 1 and
    // 12.
    float[] gl = m.toFloatArray( new float[17], 1, true );
    assertEquals( m.m10, gl[2], 0 );
    assertEquals( m.m03, gl[13], 0 );
    // Checks three entries of the 12-float layout from toGLArray.
    float[] bone = m.toGLArray( new float[12], 0 );
    assertEquals( m.m10, bone[1], 0 );
    assertEquals( m.m03, bone[3], 0 );
    assertEquals( m.m23, bone[11], 0 );
  }
}
