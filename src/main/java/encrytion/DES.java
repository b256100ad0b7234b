/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, using a fixed eight-byte
 * IV and a key built from the key string's bytes. encryptDES passes the ciphertext through
 * Base64.encode, and decryptDES expects that Base64 text back; both return null on any failure.
 */
package encrytion;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DES {

    //向量
    private final static byte[] iv = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08 };

    /**
     * 加密
     */
    public static String encryptDES(String data, String key) {
        // getBytes uses the platform default charset, so both sides must share it for a non-ASCII
        // key; DESKeySpec reads only the first eight bytes and rejects a key shorter than that.
        byte[] bt = key.getBytes();
        IvParameterSpec ips = new IvParameterSpec(iv);
        try {
            DESKeySpec dks = new DESKeySpec(bt);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = skf.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, securekey, ips);
            return Base64.encode(cipher.doFinal(data.getBytes()));
        } catch (Exception e) {
            // A failure is printed here and reported to the caller as null rather than thrown.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解密
     */
    public static String decryptDES(String data, String key) {
        String value = null;
        try {
            IvParameterSpec ips = new IvParameterSpec(iv);
            new SecureRandom();
            byte[] bt = key.getBytes();

            DESKeySpec dks = new DESKeySpec(bt);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = skf.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, securekey, ips);
            value = new String(cipher.doFinal(Base64.decode(data)));
        } catch (Exception err) {
            value = null;
        }
        return value;

    }
}
