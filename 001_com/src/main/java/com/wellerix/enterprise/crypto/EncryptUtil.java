package com.wellerix.enterprise.crypto;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Decrypts credentials that the management server wrote into configuration files.
 *
 * <p>When the environment variable that holds the password is not set, values are plain text and
 * are returned unchanged. Otherwise a value is the Base64 form of: a 16-byte salt, a 12-byte IV,
 * then the AES-128/GCM cipher text of the UTF-8 value, under the key derived from the password
 * and salt with PBKDF2WithHmacSHA256 (10000 iterations).
 */
public class EncryptUtil {
  /**
   * These sizes must match the layout the values were written with; changing any of them breaks
   * decryption of values already stored.
   */
  static final int SALT_BYTES = 16;
  static final int IV_BYTES = 12;
  static final int ITERATIONS = 10000;
  static final int KEY_BITS = 128;
  static final int TAG_BITS = 128;

  private EncryptUtil() {
  }

  public static String decryptUsingEnvironment(String value, String passwordEnvVariable)
      throws GeneralSecurityException {
    Preconditions.checkNotNull(passwordEnvVariable);
    String password = System.getenv(passwordEnvVariable);
    // An unset or empty password means values are plain text; null and empty values are returned
    // as they are in either case.
    if (password == null || password.isEmpty() || value == null || value.isEmpty()) {
      return value;
    }
    return decrypt(value, password);
  }

  static String decrypt(String value, String password) throws GeneralSecurityException {
    byte[] data = Base64.decodeBase64(value);
    // A value of 28 bytes or fewer holds no cipher text after salt and IV.
    if (data.length <= SALT_BYTES + IV_BYTES) {
      throw new GeneralSecurityException("Encrypted value is too short");
    }
    ByteBuffer buf = ByteBuffer.wrap(data);
    byte[] salt = new byte[SALT_BYTES];
    byte[] iv = new byte[IV_BYTES];
    buf.get(salt);
    buf.get(iv);
    // The rest ends with the 16-byte GCM tag; doFinal throws AEADBadTagException, a
    // GeneralSecurityException, when the password is wrong or the data was altered.
    byte[] cipherText = Arrays.copyOfRange(data, SALT_BYTES + IV_BYTES, data.length);

    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
    byte[] key = factory.generateSecret(
        new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS)).getEncoded();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
        new GCMParameterSpec(TAG_BITS, iv));
    return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
  }
}
