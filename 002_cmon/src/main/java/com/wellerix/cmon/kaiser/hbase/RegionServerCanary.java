/*
 * Probes one region server by asking it for its online regions and records the outcome as
 * time-series metrics. run() stamps a start time, lets the subclass's runAsSuperUser run the
 * probe, and always stamps an end time. success, startTime and endTime are shared between run()
 * and the later isFinished() and saveResult() calls. saveResult() writes a 1.0 or 0.0 health value
 * and the elapsed milliseconds for the role.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionInterface;
import com.wellerix.cmf.cdhclient.common.hbase.ServerName;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.Canary;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Canary runner for region servers
 */
public abstract class RegionServerCanary implements Canary {

  private static final Logger LOG = LoggerFactory.getLogger(RegionServerCanary.class);

  /**
   * Wraps LOG with a 30-minute duration and is used only for probe failures.
   */
  private static final Logger THROTTLED_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  // cdh3/4-specific connection
  private final ServerName addr;
  /**
   * Connection used to open the region server interface at addr.
   */
  private final HConnection conn;

  private final ReadOnlyRoleDescriptor role;
  private final TimeSeriesHelper tsHelper;

  // Set upon initialization and completion of the canary
  private Instant startTime;
  private Instant endTime;
  /**
   * Null until a probe reports an outcome; volatile because it is written inside the Runnable
   * handed to runAsSuperUser.
   */
  private volatile Boolean success;

  public RegionServerCanary(TimeSeriesHelper tsHelper,
      ReadOnlyRoleDescriptor role, ServerName serverName, HConnection conn) {
    this.tsHelper = tsHelper;
    this.addr = serverName;
    this.conn = conn;
    this.role = role;
  }

  @Override
  public void run() {
    this.startTime = new Instant();
    try {
      runAsSuperUser(new Runnable() {
        @Override
        public void run() {
          try {
            // Any IOException from opening the connection or listing regions is caught here, so it
            // never reaches the outer handlers.
            HRegionInterface hregion = conn.getHRegionConnection(addr);
            // Tries to get a list of regions. If it fails, then the region server is probably dead.
            hregion.getOnlineRegions();
            success = true;
          } catch (IOException e) {
            THROTTLED_LOGGER.error("Could not retrieve online regions state for " + role.getName(), e);
            success = false;
          }
        }
      });
    } catch (IOException e) {
      // The outer catches handle failures of runAsSuperUser itself, for example an interrupt, and
      // mark the probe failed.
      success = false;
      return;
    } catch (InterruptedException e) {
      success = false;
      return;
    } finally {
      // The end time is set on every exit path, including the early returns, so isFinished()
      // becomes true once run() leaves.
      this.endTime = new Instant();
    }
  }

  /**
   * Subclasses decide which identity the probe runs under and must invoke implementation.
   */
  protected abstract void runAsSuperUser(Runnable implementation) throws IOException, InterruptedException;

  @Override
  public boolean isFinished() {
    return this.endTime != null;
  }

  @Override
  public void saveResult() {
    // Without a start time there is no duration to measure, so nothing is recorded.
    if (this.startTime == null) { // Runner never actually started the canary
      return;
    }
    // A still-running canary is measured up to now; for example a start at 1000 ms and a current
    // time of 1250 ms give a duration of 250.
    Instant end = endTime == null ? new Instant() : endTime;
    double duration = end.getMillis() - startTime.getMillis();
    // A canary that has not reported an outcome yet counts as failed
    Map<MetricEnum, Double> values =
        ImmutableMap.of(MetricEnum.CANARY_HEALTH, Boolean.TRUE.equals(success) ? 1.0 : 0.0,
            MetricEnum.CANARY_DURATION, duration);
    // The end instant also serves as the timestamp of both metrics.
    this.tsHelper.insertRoleMetrics(addr.getHostname(), role.getName(), role.getRoleType(), values, end);
  }
}
