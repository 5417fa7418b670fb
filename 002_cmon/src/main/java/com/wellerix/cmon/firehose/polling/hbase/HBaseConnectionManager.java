/*
 * Keeps a single HBase connection per manager and reopens it only when a caller flags new client
 * state whose string map differs from the config that opened the current connection. Every method
 * is synchronized on the instance, so conn and clientConf are read and replaced together.
 */
package com.wellerix.cmon.firehose.polling.hbase;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseConnectionManager {
  private static final Logger LOG =
      LoggerFactory.getLogger(HBaseConnectionManager.class);
  private HConnection conn;
  private FirehoseClientConfiguration clientConf;

  public synchronized HConnection getConnection(
      FirehoseClientConfiguration hbaseClientConf, boolean isNewClientState)
      throws IOException {
    Preconditions.checkNotNull(hbaseClientConf);
    // With no open connection the given config is used whatever isNewClientState says.
    if (conn == null) {
      updateConnection(hbaseClientConf);
    } else if (isNewClientState && !isSameAsExisting(hbaseClientConf)) {
      // If the client state has changed, create a new connection and delete the
      // previous one
      if (conn != null) {
        LOG.info("Closing existing connection due to new client configs");
        closeConnection();
      }
      updateConnection(hbaseClientConf);
    }
    return conn;
  }

  public synchronized void closeConnection() throws IOException {
    if (conn != null) {
      try {
        conn.close();
      } finally {
        // Cleared in finally so that a failing close still lets the next getConnection open a
        // fresh connection; clientConf is left as it was.
        conn = null;
      }
    }
  }

  private synchronized boolean isSameAsExisting(
      FirehoseClientConfiguration newConf) {
    if (clientConf == null) {
      return false;
    }
    // Configs are compared by their key/value maps, so two distinct objects with identical entries
    // count as the same and cause no reconnect.
    return Objects.equal(newConf.asStringMap(), clientConf.asStringMap());
  }

  private synchronized void updateConnection(FirehoseClientConfiguration newConf)
      throws IOException {
    conn = CdhContext.getCurrentContext().getHbaseFactory()
        .getConnection(newConf.asStringMap());
    // Recorded only after the factory returns; if it throws, clientConf keeps the older config.
    clientConf = newConf;
  }
}
