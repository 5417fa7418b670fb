/*
 * Polls an activity-monitor nozzle for MapReduce activities, once per period given to the base
 * class. Each run gets an API client from the SCM proxy, finds the activity monitor role and opens
 * an Avro HTTP nozzle client to it. It then walks every cluster's MAPREDUCE services, paging
 * through activities modified since each handler's last poll time. Progress is recorded in a
 * Monitor, which is published under this object's lock so reportState can show its last message.
 * The API client is closed in all cases.
 */
package com.wellerix.navigator;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.protocol.firehose.nozzle.TimeoutNozzleIPC;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.CompareType;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesRequest;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesResponse;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.enterprise.Monitor;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.nav.cm.CmApiClient;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls activity monitor for MapReduce activities.
 */
public class ActivityPollingService extends PeriodicEnterpriseService {
  private static final Logger LOG = LoggerFactory.getLogger(ActivityPollingService.class);
  private static final ThrottlingLogger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  // Default to poll every 30s
  private static final long POLL_PERIOD_MS =
      Long.getLong("com.wellerix.navigator.ActivityPoller.POLL_PERIOD_MS", 30 * 1000);

  /**
   * Page size for each getActivities request; a page shorter than this ends paging, so 200
   * matching activities take three requests, the last returning none.
   */
  protected static final int AMON_QUERY_PAGINATION = 100;

  private final EntityManagerFactory emf;
  private final NavigatorScmProxy scmProxy;

  /**
   * Written at the end of run and read by reportState, both holding this object's lock; null until
   * a run reaches that point.
   */
  private Monitor mostRecentMonitor;

  public ActivityPollingService(EntityManagerFactory emf,
                                NavigatorScmProxy scmProxy) {
    super(Duration.millis(POLL_PERIOD_MS), ActivityPollingService.class.getSimpleName());

    Preconditions.checkNotNull(emf);
    Preconditions.checkNotNull(scmProxy);

    this.emf = emf;
    this.scmProxy = scmProxy;
  }

  public void run() {

    Monitor monitor = new Monitor();
    CmApiClient apiClient = null;
    try {
      monitor.open("Connecting to SCM");
      apiClient = scmProxy.getCmApiClient();
      monitor.close();

      monitor.open("Connecting to nozzle");
      TimeoutNozzleIPC amon = getAmonNozzle(apiClient);
      monitor.close();
      // A null nozzle (no activity monitor role, bad URL or failed connect) ends the run here: the
      // finally still closes the client, but the monitor is not published for this run.
      if (amon == null) return;

      Collection<ApiCluster> clusters = apiClient.getClusters();

      for (ApiCluster cluster : clusters) {
        Collection<ApiService> services = apiClient.getServices(cluster);
        for (ApiService service : services) {
          // Only services whose type is exactly MAPREDUCE are polled.
          if (!"MAPREDUCE".equals(service.getType())) {
            continue;
          }
          String mrServiceName = service.getName();
          monitor.open("Polling " + mrServiceName);
          try {
            // A new handler per service per run; its last poll time sets the lower bound of the
            // query filter.
            ActivityUpdateHandler handler = ActivityUpdateHandler.of(mrServiceName, emf);
            pollOneMapReduce(amon, mrServiceName, handler);

          } catch (AvroRemoteException ex) {
            captureException(ex);
            THROTTLING_LOGGER.error("RPC error while querying activity monitor", ex);

          } catch (Exception ex) {
            captureException(ex);

          } finally {
            monitor.close();
          }
        }
      }
    } catch (IOException ioe) {
      captureException(ioe);
      THROTTLING_LOGGER.error("Failed to connect to cloudera manager, will try again.", ioe);
    } finally {
      if (apiClient != null) {
        apiClient.close();
      }
    }

    // Holds the same lock as reportState, so a report sees either the previous monitor or this
    // one.
    synchronized (this) {
      mostRecentMonitor = monitor;
    }
  }

  @VisibleForTesting
  protected int pollOneMapReduce(NozzleIPC amon, String mrService,
                                 ActivityUpdateHandler handler) throws Exception {
    // Matches activities whose modification time, in epoch milliseconds sent as a string, is at or
    // after the last poll time; GTE is inclusive, so one modified exactly at that instant is
    // returned again.
    Filter filter = Filter.newBuilder()
                          .setAttribute(MetricEnum.MOD_TIME.getUniqueMetricId())
                          .setCompareType(CompareType.GTE)
                          .setValue(String.valueOf(handler.getLastPollTime().getMillis()))
                          .build();

    GetActivitiesRequest req = new GetActivitiesRequest();
    req.setFilters(Arrays.asList(filter));
    req.setServiceName(mrService);
    req.setLimit(AMON_QUERY_PAGINATION);
    int nPolled = 0;
    int startOffset = 0;
    // We fetch the hierarchies in a page by page manner
    while (true) {
      req.setStartEntry(startOffset);
      GetActivitiesResponse resp = amon.getActivities(req);
      List<AvroContextReport> reports = resp.getSummary().getContextReports();
      handler.handleActivityUpdates(reports);
      nPolled += reports.size();
      // A short page is the last one; otherwise the start entry advances by one page, e.g. 0, 100,
      // 200.
      if (reports.size() < AMON_QUERY_PAGINATION) {
        LOG.debug("{}: Finish polling. Got {} activities.", mrService, nPolled);
        return nPolled;
      } else {
        startOffset += AMON_QUERY_PAGINATION;
      }
    }
  }

  private TimeoutNozzleIPC getAmonNozzle(CmApiClient apiClient) {
    ApiRole amonRole = apiClient.getMgmtRoleByType("ACTIVITYMONITOR");
    if (amonRole == null) {
      return null;
    }

    // Fails with NullPointerException if the role's host id does not resolve to a host.
    ApiHost host = apiClient.getHostById(amonRole.getHostRef().getHostId());
    Preconditions.checkNotNull(host);

    String hostname = host.getHostname();
    String port = apiClient.getRoleConfig(amonRole, "firehose_nozzle_port");

    URL nozzleURL;
    try {
      nozzleURL = new URL(String.format("http://%s:%s/", hostname, port));
    } catch (MalformedURLException e) {
      captureException(e);
      THROTTLING_LOGGER.error("Activity monitor nozzle URL is invalid. Host '{}', port '{}'.", hostname, port);
      return null;
    }

    NozzleType nozzleType = NozzleType.ACTIVITY_MONITORING; // same time settings as AMON.
    try {
      HttpTransceiver transceiver = new HttpTransceiver(nozzleURL);
      SpecificRequestor requestor = new SpecificRequestor(NozzleIPC.class, transceiver);
      NozzleIPC nozzleClient = SpecificRequestor.getClient(NozzleIPC.class, requestor);
      LOG.debug("Opened Nozzle channel to {}", nozzleURL);

      // All four timeouts come from the ACTIVITY_MONITORING nozzle type.
      return new TimeoutNozzleIPC(transceiver, nozzleClient, nozzleType.getDefaultTimeout(),
              nozzleType.getTsTimeout(), nozzleType.getReportsTimeout(), nozzleType.getShortTimeout());
    } catch (IOException ioe) {
      captureException(ioe);
      THROTTLING_LOGGER.error("Failed to connect to activity monitor at {}: {}", nozzleURL, ioe);
    }

    // Reached only when opening the transceiver threw an IOException.
    return null;
  }

  @Override
  synchronized public void reportState(PrintWriter writer) {
    super.reportState(writer);

    if (mostRecentMonitor != null) {
      writer.println("<br>Most recent monitor:" + mostRecentMonitor.message());
    }
  }
}
