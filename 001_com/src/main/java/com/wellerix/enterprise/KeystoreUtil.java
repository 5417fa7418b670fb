package com.wellerix.enterprise;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that turn keystore problems into IllegalArgumentException with a readable
 * message, so callers can surface them directly.
 */
public class KeystoreUtil {

  private static Logger LOG = LoggerFactory.getLogger(KeystoreUtil.class);

  /**
   * Validate the given keystore and its password.
   */
  public static void validateKeyStore(String keystorePath, String keystorePasswd, String keystoreType)
      throws IllegalArgumentException {
    // Passing a null alias skips the key check, so only the file, password and type are validated.
    validateKeyStore(keystorePath, keystorePasswd, null, null, keystoreType);
  }

  /**
   * Validate the given keystore, as well as the keyAlias if given, all with the given password or key password.
   */
  public static void validateKeyStore(String keystorePath, String keystorePasswd, String keyAlias, String keyPasswd, String keystoreType)
      throws IllegalArgumentException {
    // Loading first means a bad path, password, type or empty store fails before any alias is
    // looked at.
    KeyStore store = getKeyStore(keystorePath, keystorePasswd, keystoreType);
    try {
      // A null alias means "don't check a key"; an empty alias is rejected rather than treated the
      // same way.
      if (keyAlias != null) {
        // This means caller wants to check that the alias is there.
        if (StringUtils.isEmpty(keyAlias)) {
          throw new IllegalArgumentException("Key Alias cannot be empty");
        } else if (!store.containsAlias(keyAlias)) {
          throw new IllegalArgumentException(String.format("Keystore does not contain key alias '%s'", keyAlias));
        }

        // getKey throws UnrecoverableKeyException when the key password is wrong.
        // Also, it'll return null instead of throwing an exception for trusted key
        // entries as well as for certificate chains.
        store.getKey(keyAlias, (keyPasswd != null ? keyPasswd : keystorePasswd).toCharArray());
      } // else if null, then only the keystorePath/Password is being checked.
    } catch (KeyStoreException e) {
      // Every checked exception is rethrown as IllegalArgumentException with the cause attached,
      // so callers catch one type.
      throw new IllegalArgumentException(String.format("Failed to read from keystore '%s': %s", keystorePath, e.getMessage()), e);
    } catch (UnrecoverableKeyException e) {
      throw new IllegalArgumentException(String.format("Failed to read key '%s' from keystore: %s", keyAlias, e.getMessage()), e);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(String.format("Key '%s' uses an unsupported encryption algorithm: %s", keyAlias, e.getMessage()), e);
    }
  }

  /**
   * Get (and, if necessary, load) the keystore from the given keystorePath with the given keystorePasswd.
   * @param keystorePath
   * @param keystorePasswd
   * @param keystoreType If null or empty, {@code KeyStore.getDefaultType()} will be used.
   */
  private static KeyStore getKeyStore(String keystorePath, String keystorePasswd, String keystoreType)
      throws IllegalArgumentException {
    // Null path or password is rejected up front; an empty password is passed through to the load.
    if (keystorePath == null || keystorePasswd == null) {
      throw new IllegalArgumentException(
          "Keystore path and password may not be null.");
    }

    // An empty type is treated like null and falls back to the platform default.
    if (StringUtils.isEmpty(keystoreType)) {
      keystoreType = KeyStore.getDefaultType();
    }

    KeyStore keyStore = null;
    FileInputStream fin;

    // The file is opened outside the main try so the finally block always has a stream to close.
    try {
      fin = new FileInputStream(keystorePath);
    } catch (FileNotFoundException e) {
      throw new IllegalArgumentException(String.format("Failed to open keystore file '%s'", keystorePath), e);
    }

    try {
      try {
        keyStore = KeyStore.getInstance(keystoreType);
      } catch (KeyStoreException e) {
        throw new IllegalArgumentException(String.format("Keystore provider '%s' not found.", keystoreType), e);
      }

      try {
        // A wrong store password surfaces from load as an IOException, reported here as a password
        // failure.
        keyStore.load(fin, keystorePasswd.toCharArray());
      } catch (IOException e) {
        throw new IllegalArgumentException(String.format("Failed to load keystore file '%s' with given password: %s", keystorePath, e.getMessage()), e);
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalArgumentException(String.format("Failed to load keystore file '%s': %s", keystorePath, e.getMessage()), e);
      } catch (CertificateException e) {
        throw new IllegalArgumentException(String.format("Failed to validate content of keystore file '%s': %s", keystorePath, e.getMessage()), e);
      }

      try {
        // A store that loads but holds no entries is rejected, so callers never get back an empty
        // keystore.
        if (keyStore.size() == 0) {
          throw new IllegalArgumentException(String.format("Keystore '%s' is empty.", keystorePath));
        }
      } catch (KeyStoreException e) {
        throw new IllegalArgumentException(String.format("Failed to initialize keystore from file '%s'", keystorePath), e);
      }

    } finally {
      // A close failure is only logged, so it never hides the exception or result from the body.
      try {
        fin.close();
      } catch (IOException e) {
        LOG.error("Failed to close " + keystorePath, e);
      }
    }
    return keyStore;
  }

  /**
   * Retrieves the expiration days configured (from now)
   */
  public static long getExpiryDays(String keystorePath, String keystorePassword, String keystoreType) {
    // Days are whole days, truncated toward zero, so 36 hours left gives 1 and 36 hours past
    // expiry gives -1.
    KeyStore store = getKeyStore(keystorePath, keystorePassword, keystoreType);
    LOG.debug("checking keystore: {}", keystorePath);
    try {
      // Stays at Long.MAX_VALUE if the store has no aliases, though getKeyStore already rejects an
      // empty store.
      long minDaysLeft = Long.MAX_VALUE;
      final Enumeration<String> aliases = store.aliases();
      while (aliases.hasMoreElements()) {
        final String alias = aliases.nextElement();
        final Certificate cert = store.getCertificate(alias);
        // The cast assumes every alias holds an X.509 certificate; any other certificate type
        // throws ClassCastException.
        final X509Certificate xcert = (X509Certificate) cert;
        // Divides by 86,400,000 ms per day; the earliest expiry across all aliases wins.
        final long daysLeft = (xcert.getNotAfter().getTime() - System.currentTimeMillis()) / (1000 * 60 * 60 * 24);

        LOG.debug("alias: {}, days left: {}", alias, daysLeft);
        if (daysLeft < minDaysLeft) {
          minDaysLeft = daysLeft;
        }
      }
      return minDaysLeft;
    } catch (KeyStoreException e) {
      throw new IllegalArgumentException(String.format("Failed to read from keystore '%s': %s", keystorePath, e.getMessage()), e);
    }
  }
}
