package com.wellerix.nav.ssl;

import javax.net.ssl.TrustManager;

/**
 * The trust managers HTTPS connections of the server use to check server certificates.
 */
public class TrustManagerProvider {
  private final TrustManager[] trustManagers;

  public TrustManagerProvider(TrustManager[] trustManagers) {
    // The array is kept as given, not copied.
    this.trustManagers = trustManagers;
  }

  public TrustManager[] getTrustManagers() {
    return trustManagers;
  }
}
