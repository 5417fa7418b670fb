/*
 * Configures an HTTP connection so that, if it is HTTPS, its handshake accepts every server
 * certificate chain and every host name, and returns any other connection unchanged. Each
 * configure call builds a fresh TLS context from one shared trust manager whose checks never
 * throw.
 */
package com.wellerix.enterprise.ssl;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Lets HTTPS connections accept any server certificate and host name: for tests, and for
 * clusters whose web servers are known to have no verifiable certificate.
 */
public class AcceptAllCertificates implements HttpConnectionConfigurator {
  /**
   * Shared by every configured connection; the manager has no fields, so one instance serves all.
   */
  private static final TrustManager[] TRUST_ALL = new TrustManager[] {
    new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        // An empty array, so no issuer is named as accepted, while the two checks above still pass
        // any chain.
        return new X509Certificate[0];
      }
    }
  };

  @Override
  public HttpURLConnection configure(HttpURLConnection conn) throws IOException {
    if (conn instanceof HttpsURLConnection) {
      try {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null random source let the context fall back to the provider
        // defaults, so only trust is replaced.
        context.init(null, TRUST_ALL, null);
        HttpsURLConnection https = (HttpsURLConnection) conn;
        https.setSSLSocketFactory(context.getSocketFactory());
        https.setHostnameVerifier((host, session) -> true);
      } catch (GeneralSecurityException e) {
        // Wrapped because configure may throw only IOException.
        throw new IOException(e);
      }
    }
    return conn;
  }
}
