/*
 * Checks Quaternion against Matrix4 rotations. fromAngles must equal rotations about y, then z,
 * then x, whether applied with rotate or set with setRotation. nlerp must move from this
 * quaternion toward its argument, including a negated target. assertSameMatrix compares all 16
 * entries within EPS.
 */
package core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuaternionTest
{
  private static final float EPS = 1e-4f;

  private static void assertSameMatrix( Matrix4 expected, Matrix4 actual ) {
    float[] e = expected.toFloatArray( new float[16], 0, false );
    float[] a = actual.toFloatArray( new float[16], 0, false );
    for( int i = 0 ; i < 16 ; i++ ) {
      assertEquals( "m" + ( i / 4 ) + ( i % 4 ), e[i], a[i], EPS );
    }
  }

  @Test
  public void fromAnglesEqualsRotationsAboutYThenZThenX() {
    // By the expected matrix, the arguments are the x, y and z angles in degrees: 20 about x, -75
    // about y, 130 about z.
    Quaternion q = new Quaternion().fromAngles( 20, -75, 130 );
    Matrix4 expected = new Matrix4().translate( 1, 2, 3 ).rotate( -75, 0, 1, 0 ).rotate( 130, 0, 0, 1 )
        .rotate( 20, 1, 0, 0 );
    // Both paths start from translation (1,2,3), so the quaternion must leave the translation
    // untouched.
    assertSameMatrix( expected, new Matrix4().translate( 1, 2, 3 ).rotate( q ) );
    assertSameMatrix( expected, new Matrix4().setTranslation( 1, 2, 3 ).setRotation( q ) );
  }

  @Test
  public void nlerpBlendsFromThisTowardTheArgument() {
    Quaternion a = new Quaternion().fromAngles( 0, 0, 0 );
    Quaternion b = new Quaternion().fromAngles( 0, 90, 0 );
    // A weight of 0 must give a, the identity here, and a weight of 1 must give b.
    assertSameMatrix( new Matrix4(), new Matrix4().setRotation( new Quaternion().set( a ).nlerp( b, 0 ) ) );
    assertSameMatrix( new Matrix4().rotate( 90, 0, 1, 0 ),
        new Matrix4().setRotation( new Quaternion().set( a ).nlerp( b, 1 ) ) );
    // Halfway between two rotations about one axis is the rotation by the mean angle.
    assertSameMatrix( new Matrix4().rotate( 45, 0, 1, 0 ),
        new Matrix4().setRotation( new Quaternion().set( a ).nlerp( b, 0.5f ) ) );
    // -b is the same rotation as b; the blend takes the short way and still ends at 45 degrees.
    Quaternion negB = new Quaternion().set( -b.x, -b.y, -b.z, -b.w );
    assertSameMatrix( new Matrix4().rotate( 45, 0, 1, 0 ),
        new Matrix4().setRotation( new Quaternion().set( a ).nlerp( negB, 0.5f ) ) );
  }
}
