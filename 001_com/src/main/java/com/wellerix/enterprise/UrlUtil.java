/*
 * Opens an HTTP connection with connect and read timeouts, either plainly or through Hadoop's
 * SPNEGO AuthenticatedURL, applies the optional configurator and the request headers, and returns
 * the response body stream.
 */
package com.wellerix.enterprise;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.hadoop.security.authentication.client.AuthenticatedURL;
import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.apache.hadoop.security.authentication.client.ConnectionConfigurator;
import org.joda.time.Duration;

/**
 * Reads URLs of the monitored services' web servers.
 */
public class UrlUtil {
  public static final Map<String, String> EMPTY_REQUEST_PROPERTIES = ImmutableMap.of();

  private UrlUtil() {
  }

  /**
   * Opens the URL and returns the stream of its content; an HTTP error status is an IOException.
   *
   * @param configurator sets up the connection (TLS trust) before it opens; may be null
   * @param requiresAuthentication the web server asks for Kerberos (SPNEGO) authentication
   */
  public static InputStream readUrlWithTimeouts(String url, Duration connectTimeout,
      Duration readTimeout, final HttpConnectionConfigurator configurator,
      Map<String, String> requestProperties, boolean requiresAuthentication) throws IOException {
    Preconditions.checkNotNull(url);
    URL u = new URL(url);
    HttpURLConnection conn;
    if (requiresAuthentication) {
      // With authentication the timeouts and the configurator are applied in this callback, which
      // AuthenticatedURL applies to the connections it opens, so the negotiation honours them too.
      ConnectionConfigurator authConfigurator = new ConnectionConfigurator() {
        @Override
        public HttpURLConnection configure(HttpURLConnection c) throws IOException {
          setTimeouts(c, connectTimeout, readTimeout);
          return configurator == null ? c : configurator.configure(c);
        }
      };
      try {
        // A new empty Token on each call means no earlier authentication is reused; every call
        // negotiates again.
        conn = new AuthenticatedURL(null, authConfigurator)
            .openConnection(u, new AuthenticatedURL.Token());
      } catch (AuthenticationException e) {
        throw new IOException("Authentication failed for " + url, e);
      }
    } else {
      URLConnection c = u.openConnection();
      // A file: or other non-HTTP URL yields another URLConnection type; this turns that case into
      // an IllegalArgumentException instead of a ClassCastException.
      Preconditions.checkArgument(c instanceof HttpURLConnection, "Not an HTTP URL: %s", url);
      conn = (HttpURLConnection) c;
      setTimeouts(conn, connectTimeout, readTimeout);
      if (configurator != null) {
        // The configurator may hand back a different connection object, so its result replaces
        // conn.
        conn = configurator.configure(conn);
      }
    }
    // Request properties must be set before getInputStream, which sends the request.
    for (Map.Entry<String, String> e : requestProperties.entrySet()) {
      conn.setRequestProperty(e.getKey(), e.getValue());
    }
    return conn.getInputStream();
  }

  private static void setTimeouts(HttpURLConnection conn, Duration connectTimeout,
      Duration readTimeout) {
    // HttpURLConnection reads zero as no timeout at all and throws IllegalArgumentException for a
    // negative value.
    conn.setConnectTimeout((int) connectTimeout.getMillis());
    conn.setReadTimeout((int) readTimeout.getMillis());
  }
}
