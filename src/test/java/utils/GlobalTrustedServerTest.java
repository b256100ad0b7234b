/*
 * Checks the GlobalTrustedServer singleton: only the exact host name passes, not a subdomain or a
 * loopback IP, and a certificate passes once addNew has been given its SHA-1 fingerprint.
 */
package utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalTrustedServerTest {

  @Test
  public void listedHostsAndCertificatesPassOthersDoNot() throws Exception {
    GlobalTrustedServer trusted = GlobalTrustedServer.getInstance();
    assertTrue(trusted.HostNameVerifyier("api.other-host.example"));
    assertFalse(trusted.HostNameVerifyier("sub.api.other-host.example"));
    assertFalse(trusted.HostNameVerifyier("127.0.0.1"));

    byte[] cert = "test certificate".getBytes(StandardCharsets.UTF_8);
    assertFalse(trusted.verifyServerSign(cert));
    StringBuilder hex = new StringBuilder();
    // The fingerprint is written as two uppercase hex digits per digest byte with no separators,
    // which is the form passed to addNew here.
    for (byte b : MessageDigest.getInstance("SHA1").digest(cert))
      hex.append(String.format("%02X", b));
    trusted.addNew(hex.toString());
    assertTrue(trusted.verifyServerSign(cert));
    // A different certificate still fails, so the check matches the digest rather than passing any
    // certificate once an entry exists.
    assertFalse(trusted.verifyServerSign("another certificate".getBytes(StandardCharsets.UTF_8)));
  }
}
