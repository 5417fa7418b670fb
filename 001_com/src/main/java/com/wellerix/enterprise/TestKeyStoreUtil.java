package com.wellerix.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.UnrecoverableKeyException;

import org.junit.Test;

/**
 * Relies on test.keystore and test.keystore.p12 being on the test classpath, both with the same
 * store and key password and holding the alias foobar.
 */
public class TestKeyStoreUtil {
  private static String TEST_KEYSTORE_PATH = "test.keystore";
  private static String TEST_KEYSTORE_PATH_PKCS12 = "test.keystore.p12";
  private static String TEST_KEYSTORE_PASSWD = "cloudera";
  private static String TEST_KEY_ALIAS = "foobar";

  private String getKeystorePath() {
    // getResource returns null when the file is missing, so a missing fixture shows up as a
    // NullPointerException rather than a validation failure.
    return this.getClass().getClassLoader().getResource(TEST_KEYSTORE_PATH)
        .getPath();
  }

  private String getKeystorePKCS12Path() {
    return this.getClass().getClassLoader()
        .getResource(TEST_KEYSTORE_PATH_PKCS12).getPath();
  }

  @Test
  public void testGoodKeystore() {

    // Good keystore and keystore password (JKS type).
    KeystoreUtil.validateKeyStore(getKeystorePath(), TEST_KEYSTORE_PASSWD, "JKS");

    // Good keystore, keystore password, key alias and key password (JKS
    // type).
    KeystoreUtil.validateKeyStore(getKeystorePath(), TEST_KEYSTORE_PASSWD,
        TEST_KEY_ALIAS, TEST_KEYSTORE_PASSWD, "JKS");
  }

  @Test
  public void testBadConfig() {

    // Wrong path.
    try {
      KeystoreUtil.validateKeyStore("whatever", TEST_KEYSTORE_PASSWD, "JKS");
      fail("Should've failed the validation for invalid path");
    } catch (IllegalArgumentException e) { // expected
      // Every validation failure is wrapped in IllegalArgumentException, and the cause tells which
      // check failed: a missing file gives FileNotFoundException.
      assertEquals(FileNotFoundException.class, e.getCause().getClass());
    }

    // Wrong keystore password.
    try {
      KeystoreUtil.validateKeyStore(getKeystorePath(), "foo", "JKS");
      fail("Should've failed the validation for invalid password");
    } catch (IllegalArgumentException e) { // expected
      // A wrong store password surfaces as a plain IOException from loading the store, so the
      // exact cause class is asserted.
      assertEquals(IOException.class, e.getCause().getClass());
    }

    // Null keystore location.
    try {
      // A null path must also be rejected with IllegalArgumentException; its cause is not checked.
      KeystoreUtil.validateKeyStore(null, "foo", "JKS");
      fail("Should've failed the validation for nullness");
    } catch (IllegalArgumentException e) { // expected
    }

    // Empty keystore password.

    try {
      // An empty store password is handled like a wrong one, as an IOException on load.
      KeystoreUtil.validateKeyStore(getKeystorePath(), "", "JKS");
      fail("Should've failed the validation for empty password");
    } catch (IllegalArgumentException e) { // expected
      assertEquals(IOException.class, e.getCause().getClass());
    }

    // Empty key alias.

    try {
      KeystoreUtil.validateKeyStore(getKeystorePath(), TEST_KEYSTORE_PASSWD,
          "", "bob", "JKS");
      fail("Should've failed the validation for empty key alias");
    } catch (IllegalArgumentException e) { // expected
      // An empty alias is rejected by a message check alone, with no cause asserted.
      assertTrue(e.getMessage().contains("cannot be empty"));
    }

    // Wrong key alias.
    try {
      KeystoreUtil.validateKeyStore(getKeystorePath(), TEST_KEYSTORE_PASSWD,
          "bob", "bob", "JKS");
      fail("Should've failed the validation for wrong key alias");
    } catch (IllegalArgumentException e) { // expected
      assertTrue(e.getMessage().contains("contain key alias"));
    }

    // Wrong key password.
    try {
      // The alias exists but the key password is empty, so recovering the key fails with
      // UnrecoverableKeyException.
      KeystoreUtil.validateKeyStore(getKeystorePath(), TEST_KEYSTORE_PASSWD,
          TEST_KEY_ALIAS, "", "JKS");
      fail("Should've failed the validation for empty password");
    } catch (IllegalArgumentException e) { // expected
      assertEquals(UnrecoverableKeyException.class, e.getCause().getClass());
    }
  }

  @Test
  public void testPKCS12Keystore() {

    // PKCS12: Good keystore and keystore password.
    KeystoreUtil.validateKeyStore(getKeystorePKCS12Path(), TEST_KEYSTORE_PASSWD, "PKCS12");

    // PKCS12: Good keystore, keystore password, key alias and key password.
    KeystoreUtil.validateKeyStore(getKeystorePKCS12Path(), TEST_KEYSTORE_PASSWD,
        TEST_KEY_ALIAS, TEST_KEYSTORE_PASSWD, "PKCS12");

    // Good keystore and keystore password (JKS type).
    KeystoreUtil.validateKeyStore(getKeystorePKCS12Path(), TEST_KEYSTORE_PASSWD,"JKS");

    // Good keystore, keystore password, key alias and key password(JKS type).
    KeystoreUtil.validateKeyStore(getKeystorePKCS12Path(), TEST_KEYSTORE_PASSWD,
        TEST_KEY_ALIAS, TEST_KEYSTORE_PASSWD, "JKS");

    // Unable to read JKS file as PKCS12 keystore
    try {
      // The reverse does not hold: a JKS file must fail to load as PKCS12.
      KeystoreUtil.validateKeyStore(getKeystorePath(), TEST_KEYSTORE_PASSWD, "PKCS12");
      fail("Should've failed reading a JKS file as PKCS12");
    } catch (IllegalArgumentException e) { // expected
      assertTrue(e.getMessage().contains("Failed to load keystore file"));
    }
  }
}
