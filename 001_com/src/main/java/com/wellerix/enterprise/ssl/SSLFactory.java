/*
 * Builds a TLS context from the stores named in configuration and installs its socket factory on
 * HTTPS connections. The mode picks the client or server key set. init reads the trust store and,
 * if a location is set, the key store, then builds the context. Until init has run, configure and
 * getKeystoresFactory fail with IllegalStateException.
 */
package com.wellerix.enterprise.ssl;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;

/**
 * TLS set up from configuration: the trust store (and, for a server, the key store) named by the
 * keys {@code com.wellerix.enterprise.ssl.<client|server>.<truststore|keystore>.<location|password|type>}.
 * Without a trust store location the JVM's default trust applies. Call {@link #init} before use.
 */
public class SSLFactory implements HttpConnectionConfigurator {
  /**
   * A full key is this prefix, the lower-case mode, the store and the part, e.g.
   * com.wellerix.enterprise.ssl.client.truststore.location.
   */
  public static final String PREFIX = "com.wellerix.enterprise.ssl.";

  public enum Mode {
    CLIENT, SERVER
  }

  /** The key and trust managers read from the stores. */
  public static class KeystoresFactory {
    private final TrustManager[] trustManagers;
    private final KeyManager[] keyManagers;

    KeystoresFactory(TrustManager[] trustManagers, KeyManager[] keyManagers) {
      this.trustManagers = trustManagers;
      this.keyManagers = keyManagers;
    }

    public TrustManager[] getTrustManagers() {
      return trustManagers;
    }
  }

  private final Mode mode;
  private final Configuration conf;
  /**
   * Set by init; null until then.
   */
  private KeystoresFactory keystoresFactory;
  private SSLContext context;

  public SSLFactory(Mode mode, Configuration conf) {
    this.mode = Preconditions.checkNotNull(mode);
    this.conf = Preconditions.checkNotNull(conf);
  }

  /** The TLS keys ({@link #PREFIX}) of a configuration. */
  public static MapConfiguration getSSLFactoryConfiguration(Configuration conf) {
    Map<String, Object> map = Maps.newHashMap();
    // getKeys is given the prefix without its trailing dot, so it returns
    // com.wellerix.enterprise.ssl itself and every key below it.
    Iterator<String> keys = conf.getKeys(PREFIX.substring(0, PREFIX.length() - 1));
    while (keys.hasNext()) {
      String key = keys.next();
      map.put(key, conf.getString(key));
    }
    MapConfiguration result = new MapConfiguration(map);
    // Keeps values with commas, such as passwords, from being split into lists when read back.
    result.setDelimiterParsingDisabled(true);
    return result;
  }

  private String get(String store, String what) {
    // A missing key reads as the empty string, which the callers treat as not set.
    return conf.getString(PREFIX + mode.name().toLowerCase() + "." + store + "." + what, "");
  }

  public void init() throws GeneralSecurityException, IOException {
    TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // With no trust store location, load returns null, and a null store makes the factory use the
    // JVM default trust.
    tmf.init(load("truststore"));
    KeyManager[] keyManagers = null;
    KeyStore keyStore = load("keystore");
    if (keyStore != null) {
      KeyManagerFactory kmf =
          KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The store password is also used as the key password; an empty one gives an empty char
      // array.
      kmf.init(keyStore, get("keystore", "password").toCharArray());
      keyManagers = kmf.getKeyManagers();
    }
    keystoresFactory = new KeystoresFactory(tmf.getTrustManagers(), keyManagers);
    context = SSLContext.getInstance("TLS");
    // Null key managers, the case with no key store location, leave key selection to the provider
    // default.
    context.init(keyManagers, keystoresFactory.getTrustManagers(), null);
  }

  /** The store, or null when no location is configured. */
  private KeyStore load(String store) throws GeneralSecurityException, IOException {
    String location = get(store, "location");
    if (Strings.isNullOrEmpty(location)) {
      return null;
    }
    String type = get(store, "type");
    // An empty type falls back to the JVM default keystore type.
    KeyStore ks = KeyStore.getInstance(type.isEmpty() ? KeyStore.getDefaultType() : type);
    String password = get(store, "password");
    try (InputStream in = new FileInputStream(location)) {
      // An empty password loads the store with null, which skips the store's integrity check.
      ks.load(in, password.isEmpty() ? null : password.toCharArray());
    }
    return ks;
  }

  public KeystoresFactory getKeystoresFactory() {
    Preconditions.checkState(keystoresFactory != null, "init() was not called");
    return keystoresFactory;
  }

  @Override
  public HttpURLConnection configure(HttpURLConnection conn) throws IOException {
    // Fails fast if init has not built the context; a connection that is not HTTPS passes through
    // unchanged.
    Preconditions.checkState(context != null, "init() was not called");
    if (conn instanceof HttpsURLConnection) {
      ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
    }
    return conn;
  }
}
