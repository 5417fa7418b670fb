package com.wellerix.cmon.firehose;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceHelper {
  final static Logger LOG = LoggerFactory.getLogger(ServiceHelper.class);

  /**
   * Find a random open port
   * @return an open port number (in the range 1025-65535), or -1 if none was found
   */
  public static int getRandomPort() {
    Random random = new Random();
    // Up to 32 random probes; a port taken by another socket costs one attempt, and after all
    // attempts fail the caller gets -1.
    int RETRIES = 32;

    // The port is only free at the moment of the probe, so another process may take it before the
    // caller binds.
    for (int i = 0; i < RETRIES; ++i) {
      // we avoid ports under 1025
      int port = 1025 + random.nextInt(0xffff - 1024);

      try {
        // checking that we can bind on that port
        ServerSocket sk = new ServerSocket(port);
        sk.close();
        return port;
      } catch (IOException e) {
        LOG.debug("(Transcient) error finding a port", e);
      }
    }
    LOG.error("Can't find an open port");
    return -1;
  }
}
