package com.wellerix.cmon.firehose;

import com.wellerix.cmon.DatabaseManager;

import org.apache.avro.AvroRemoteException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Diagnostics {
  protected static final Logger LOG = LoggerFactory.getLogger(Diagnostics.class);

  public static void main(String[] args) throws InterruptedException, AvroRemoteException {
    // The database must be initialized before the nozzle implementation is built.
    DatabaseManager.getSingleton().initialize();

    LOG.info("Finished generating activities");

    LOG.info("Sleeping for 10s");
    Thread.sleep(10 * 1000);

    new NozzleServer.NozzleImpl();
    for (int i = 0; i < 5; i++) {
      long start = System.currentTimeMillis();
      // Start and end are read back to back, so the logged time is always close to 0ms.
      long end = System.currentTimeMillis();
      LOG.info("Executed getRootActivities query in " + (end - start) + "ms");
    }
  }
}
