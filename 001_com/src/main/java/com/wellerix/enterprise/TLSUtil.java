/*
 * Configures a Jetty server for HTTPS by giving the caller's plain connector an HTTP configuration
 * that names the secure port, building a TLS connector on that port, and wrapping the application
 * handler so that every path demands a confidential transport. The TLS connector's context factory
 * is tuned in a fixed order: renegotiation is allowed only if the default JDK context offers the
 * signalling suite, the cipher list is replaced, and protocols are narrowed only when versions are
 * given. The server's handler is replaced by the constraint handler, which wraps the one passed
 * in.
 */
package com.wellerix.enterprise;

import com.wellerix.cmf.Environment;
import com.google.common.base.Preconditions;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TLS/SSL settings for Jetty servers.
 *
 */
public class TLSUtil {
  /**
   * Colon-separated so that it matches the format of the environment override parsed in
   * disableInsecureCiphers; it names eight suites.
   */
  public static final String JAVA_MODERN2018 = "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384:"
      + "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384:"
      + "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256:"
      + "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256:"
      + "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384:"
      + "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384:"
      + "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256:"
      + "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256";

  /**
   * Split once at class load, so the default path reuses this eight-element array on every call.
   */
  private static final String[] JAVA_MODERN2018_ARRAY = JAVA_MODERN2018.split(":");

  private static Logger LOG = LoggerFactory.getLogger(TLSUtil.class);

  /**
   * This method can be used to setup HTTPS based connections to servers
   * and also support legacy HTTP connections on different port.
   * The HTTPS connection setup allow server to only talk
   * on strong secure cipher suites.
   */
  public static void setupTLSConnection(int httpsPort, String keystorePath, String keystorePasswd,
                                        String keystoreType, Server server,
                                        ServerConnector httpConnector,
                                        ServletContextHandler handler, String tlsVersions, int httpsRequestHeaderSize) {
    boolean sniHostCheck = false;

    // Setup legacy HTTP connector
    HttpConfiguration httpConfig = new HttpConfiguration();
    // False passed here means the Host header is not required to match the SNI name.
    httpConfig.addCustomizer(new SecureRequestCustomizer(sniHostCheck ));
    // The secure port and scheme are what Jetty uses to redirect plain requests that fall under
    // the confidential constraint set up below.
    httpConfig.setSecurePort(httpsPort);
    httpConfig.setSecureScheme("https");
    httpConfig.setSendXPoweredBy(false);
    httpConfig.setSendServerVersion(false);
    httpConnector.addConnectionFactory(new HttpConnectionFactory(httpConfig));

    // Setup HTTPS connector
    HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
    // Only the HTTPS copy gets this header size, so the plain connector keeps the default.
    httpsConfig.setRequestHeaderSize(httpsRequestHeaderSize);
    httpsConfig.addCustomizer(new SecureRequestCustomizer(sniHostCheck));

    if (StringUtils.isBlank(keystoreType)) {
      keystoreType = KeyStore.getDefaultType();
    }

    SslContextFactory sslContextFactory = new SslContextFactory();
    sslContextFactory.setKeyStorePath(keystorePath);
    sslContextFactory.setKeyStorePassword(keystorePasswd);
    sslContextFactory.setKeyStoreType(keystoreType);
    SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.toString());
    ServerConnector sslConnector = new ServerConnector(server, new ConnectionFactory[]{sslConnectionFactory, new HttpConnectionFactory(httpsConfig)});
    sslConnector.setPort(httpsPort);
    // Copies the plain connector's timeout, so that connector must already be configured when this
    // runs.
    sslConnector.setIdleTimeout(httpConnector.getIdleTimeout());

    // Only allow renegotiation if the JDK supports secure renegotiation.
    if (canPerformSecureRenegotiations()) {
      LOG.info("Cipher suite TLS_EMPTY_RENEGOTIATION_INFO_SCSV found. Allowing SSL/TLS renegotiations.");
      // Set on the same factory the connector uses, before the server starts.
      sslConnectionFactory.getSslContextFactory().setRenegotiationAllowed(true);
    } else {
      LOG.info("Cipher suite TLS_EMPTY_RENEGOTIATION_INFO_SCSV not found and " +
          "SSL renegotiate denied warnings may occur in the logs");
    }

    disableInsecureCiphers(sslConnectionFactory.getSslContextFactory());

    if (tlsVersions != null && !tlsVersions.isEmpty()) {
      TLSUtil.setSupportedTlsVersions(sslConnectionFactory.getSslContextFactory(), tlsVersions);
    }

    server.addConnector(sslConnector);

    // Setup confidentiality for traffic in the application
    Constraint constraint = new Constraint("NONE", "*");
    constraint.setDataConstraint(Constraint.DC_CONFIDENTIAL);
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setConstraint(constraint);
    mapping.setPathSpec("/*");
    ConstraintSecurityHandler sh = new ConstraintSecurityHandler();
    sh.setConstraintMappings(new ConstraintMapping[]{mapping});
    sh.setHandler(handler);
    // Replaces any handler set on the server earlier, leaving the passed handler reachable only
    // through the constraint handler.
    server.setHandler(sh);
  }

  /**
   * Check if the JDK support renegotiations, by checking the cipher suite
   * supported.
   */
  private static boolean canPerformSecureRenegotiations() {
    try {
      SSLContext context = SSLContext.getDefault();
      SSLSocketFactory sf = context.getSocketFactory();
      String[] cipherSuites = sf.getSupportedCipherSuites();
      // A linear scan over the supported suites returns true at the first exact match and false if
      // none match.
      for (int i =0; i < cipherSuites.length; i++) {
        // If the JDK has the RFC5746 cipher support, this is used.
        if ("TLS_EMPTY_RENEGOTIATION_INFO_SCSV".equals(cipherSuites[i])) {
          return true;
        }
      }
      return false;
    } catch (NoSuchAlgorithmException e) {
      LOG.error("Could not determine if current JDK can perform secure SSL/TLS " +
          "renegotiation. Defaulting to no-renegotiations.", e);
      // Any failure to get the default context counts as unsupported, so renegotiation stays off.
      return false;
    }
  }

  /**
   * Apply cipher suites.
   * Uses a strict list. If the jdk doesn't support (or disables/removes) these ciphers, the client will get handshakes errors.
   * @param sslContextFactory
   */
  public static void disableInsecureCiphers(SslContextFactory sslContextFactory) {
    // Clearing the exclude list leaves the include list below as the only filter, so Jetty's own
    // default exclusions cannot remove a listed suite.
    sslContextFactory.setExcludeCipherSuites(new String[0]);
    String overrideCiphers = Environment.getOverrideTlsCiphers();

    // Only null selects the built-in list, and an override string is split on colons with no
    // trimming.
    if (overrideCiphers != null) {
      LOG.info("Set TLS ciphers to: " + overrideCiphers);
      sslContextFactory.setIncludeCipherSuites(overrideCiphers.split(":"));
    } else {
      sslContextFactory.setIncludeCipherSuites(JAVA_MODERN2018_ARRAY);
    }
  }

  /**
   * Restricts the enabled protocols to the given comma-separated TLS versions.
   */
  public static void setSupportedTlsVersions(SslContextFactory sslContextFactory, String tlsVersions) {
    Preconditions.checkNotNull(sslContextFactory);
    // No trimming is done: "TLSv1.2,TLSv1.3" gives two protocols, while a space after the comma
    // stays in the second name.
    final String[] protocols = tlsVersions.split(",");
    // A string of only commas splits to an empty array and fails here; the caller already skips
    // null and empty strings.
    Preconditions.checkState(protocols.length > 0);
    sslContextFactory.setIncludeProtocols(protocols);
  }
}
