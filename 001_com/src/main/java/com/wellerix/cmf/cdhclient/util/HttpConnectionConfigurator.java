package com.wellerix.cmf.cdhclient.util;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Sets up an HTTP(S) connection before it is opened, for example with the trust store of the
 * monitored cluster's web servers.
 */
public interface HttpConnectionConfigurator {
  /**
   * Returns the connection to use. This may be the same object after it is set up.
   */
  HttpURLConnection configure(HttpURLConnection conn) throws IOException;
}
