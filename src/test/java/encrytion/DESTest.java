/*
 * Round-trips a string through DES.encryptDES and DES.decryptDES: the ciphertext differs from the
 * text, the same key restores it, and a different key does not.
 */
package encrytion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class DESTest {

  @Test
  public void decryptWithTheSameKeyGivesTheTextBackAndAnotherKeyDoesNot() {
    String secret = DES.encryptDES("player=7;gold=1200", "k3y-0001");
    assertNotNull(secret);
    assertNotEquals("player=7;gold=1200", secret);
    assertEquals("player=7;gold=1200", DES.decryptDES(secret, "k3y-0001"));
    assertNotEquals("player=7;gold=1200", DES.decryptDES(secret, "k3y-0002"));
  }
}
