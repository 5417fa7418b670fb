package com.wellerix.nav.security;

import com.wellerix.enterprise.crypto.EncryptUtil;

import java.security.GeneralSecurityException;

/**
 * Reads secrets of the server's configuration, which the management server may have encrypted.
 */
public class CryptoUtil {
  /** The environment variable that holds the key of encrypted values. */
  static final String PASSWORD_ENV = "MGMT_DAEMON_CREDENTIAL_PASSWORD";

  /**
   * Static helpers only.
   */
  private CryptoUtil() {
  }

  /** The clear text of a value: decrypted when the key is set, else the value itself. */
  public static String getClearText(String value) {
    try {
      // The key is read from the environment variable named by PASSWORD_ENV.
      return EncryptUtil.decryptUsingEnvironment(value, PASSWORD_ENV);
    } catch (GeneralSecurityException e) {
      // Rethrown unchecked, so callers need not declare GeneralSecurityException.
      throw new RuntimeException("Problem decrypting a configuration value", e);
    }
  }
}
