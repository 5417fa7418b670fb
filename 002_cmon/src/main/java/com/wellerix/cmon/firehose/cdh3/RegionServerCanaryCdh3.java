/*
 * Runs the region server canary's probe under a supplied user identity for the CDH3 client. The
 * constructor hands the probe inputs to RegionServerCanary and keeps the identity, and when the
 * base run() calls runAsSuperUser the given Runnable executes inside ugi.doAs.
 */
package com.wellerix.cmon.firehose.cdh3;

import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.ServerName;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.hbase.RegionServerCanary;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * CDH3-specific region server canary
 */
public class RegionServerCanaryCdh3 extends RegionServerCanary {

  /**
   * Identity every probe of this canary runs as, fixed at construction.
   */
  private final UserGroupInformation ugi;

  public RegionServerCanaryCdh3(TimeSeriesHelper tsHelper,
      ReadOnlyRoleDescriptor regionServer, ServerName serverName,
      HConnection connection, UserGroupInformation ugi) {
    super(tsHelper, regionServer, serverName, connection);
    this.ugi = ugi;
  }

  @Override
  protected void runAsSuperUser(final Runnable implementation)
      throws IOException, InterruptedException {
    // The Void action returns null because only the side effects of implementation matter; an
    // IOException or InterruptedException thrown here reaches the base run(), which records
    // failure.
    ugi.doAs(new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run() throws IOException {
        implementation.run();
        return null;
      }
    });
  }
}
