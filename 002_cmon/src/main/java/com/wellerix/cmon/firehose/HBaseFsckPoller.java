/*
 * Runs HBase's online hbck consistency check against HBase services and reports the outcome.
 * performPoll creates an hbck instance from the version-specific proxy and the shared executor,
 * and sets its error limit and HDFS checking from service configuration. It then runs hbck as the
 * impersonated user, passes the filled error reporter to generateEvent for publishing, and writes
 * the elapsed time as HBCK_DURATION. isPollerEnabled, serviceIsSecured and isCheckHdfsEnabled read
 * per-service settings. The proxy and executor are fixed at construction and reused for every
 * poll.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseFsck;
import com.wellerix.cmf.cdhclient.common.hbase.KeeperException;
import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.cdh3.HbaseProxyCdh3;
import com.wellerix.cmon.firehose.cdh4.HbaseProxyCdh4;
import com.wellerix.cmon.tstore.TimeSeriesEntityRetriever;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Poll HBase for running hbck and request its table consistency stats.
 */

public class HBaseFsckPoller extends AbstractHBasePoller {

  /**
   * Chosen by CDH version in the constructor; supplies the hbck object factory and the user
   * impersonation for each poll.
   */
  private final HbaseProxy hbaseProxy;
  private final EventStorePublishAPI eventPublisher;
  /**
   * Shared by every hbck instance this poller creates. Its threads are daemons, so they do not
   * keep the JVM alive, and each is named from the class name, the CDH version, secured or simple
   * mode, and a thread index.
   */
  private final ScheduledThreadPoolExecutor executor;

  public HBaseFsckPoller(CMONConfiguration config, TimeSeriesStore tstore,
      PollingScmProxy scmProxy, CdhVersion cdhVersion, boolean pollSecurely,
      EventStorePublishAPI eventPublisher) {
    super(config, config.getHbaseFsckPollerIntervalMs(), tstore, scmProxy, cdhVersion, pollSecurely, HBaseFsckPoller.class.getSimpleName());
    this.eventPublisher = eventPublisher;
    executor = new ScheduledThreadPoolExecutor(config.getHbaseFsckPollerThreadPoolSize(),
        new ThreadFactoryBuilder()
        .setDaemon(true)
        .setNameFormat(HBaseFsckPoller.class.getSimpleName() + "-" + cdhVersion +
        (pollSecurely ? "-secured" : "-simple") + "-%d")
        .build());

    // NOTE: Keep this ordering, it's a clean way to ensure someone adds the hbaseProxy if
    // they add new CdhVersion. It complains if it's initialized in both cases.
    switch (cdhVersion) {
      case CDH3:
        hbaseProxy = new HbaseProxyCdh3();
        break;
      case CDH4:
      case CDH5:
      case CDH6:
      case CDH7:
        // Later clients take the same settings as the CDH4 one.
        hbaseProxy = new HbaseProxyCdh4();
        break;
      default:
        // Any CdhVersion without a case fails construction here, so hbaseProxy is never left
        // unset.
        throw new UnsupportedOperationException("Unsupported CDH version.");
    }
  }

  @Override
  protected HbasePolledStatus createPolledStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {
    // No per-poll state is captured, so a trivial status is enough
    return new TrivialHbasePolledStatus();
  }

  @Override
  protected void startSlowRunTiming(long runId, ReadOnlyScmDescriptorPlus descriptor, ReadOnlyServiceDescriptor service) {
    // The slow-run message gives the poll period in human-readable form together with the config
    // key that sets it.
    scheduleSlowRunEvent(runId, descriptor, service,
        Translator.t("event.hbase.hbck.slowRun",
            new Object[]{MgmtHumanize.prettyDurationMillis(period.getMillis()),
                "smon.hbase.fsckpoller.interval.ms"}),
        EventCode.EV_HBASE_HBCK_SLOW_RUN, eventPublisher);
  }

  /**
   * Builds an informational HBASE event carrying the hbck report. The report text runs in this
   * order: an optional truncation note, the reporter's raw printed output, one ERROR line per
   * retained error, the table summary, and the reporter's summary.
   */
  @VisibleForTesting
  protected static SimpleEvent generateEvent(ReadOnlyScmDescriptorPlus descriptor,
      ReadOnlyServiceDescriptor service, HBaseFsck hbasefsck, Duration pollDuration,
      ErrorReporterMirrorImpl er)
          throws SecurityException, IllegalArgumentException, NoSuchFieldException,
          IllegalAccessException {

    EventAttributeMapBuilder builder = new EventAttributeMapBuilder();

    builder.put(EventAttribute.CATEGORY.name(), EventCategory.HBASE.toString());
    builder.put(EventAttribute.SEVERITY.name(), EventSeverity.INFORMATIONAL.toString());
    builder.put(EventAttribute.EVENTCODE.name(), EventCode.EV_HBASE_HBCK_REPORT.toString());

    // Set the cluster for the event and cluster id
    Long clusterID = service.getClusterId();
    ReadOnlyClusterDescriptor cluster = descriptor.getClusters().get(clusterID);
    // A cluster id missing from the descriptor's clusters only drops the cluster name; the id
    // attribute is still added below.
    if (null == cluster) {
      THROTTLED_LOG.warn("Null descriptor fetched, not annotating event with cluster name");
    } else {
      builder.put(EventAttribute.CLUSTER.name(), cluster.getName());
    }
    builder.put(EventAttribute.CLUSTER_ID.name(), clusterID.toString());

    builder.put(EventAttribute.SERVICE.name(), service.getName());
    // DURATION_MS is the measured hbck run time that performPoll passes in.
    builder.put(EventAttribute.DURATION_MS.name(), Long.toString(pollDuration.getMillis()));
    builder.put(EventAttribute.SERVICE_DISPLAY_NAME.name(), service.getDisplayName());

    String reportContent = "";

    Set<HbckErrorState> currentErrors = er.getCurrentErrors();

    // The reporter keeps only up to its configured number of errors. For example, 12000 reported
    // with 10000 kept adds a note built from 2000 and 10000.
    if (er.getErrorCount() > currentErrors.size()) {
      reportContent += Translator.t("event.hbase.hbck.reportTruncated",
          er.getErrorCount() - currentErrors.size(), currentErrors.size()) + "\n";
    }

    // Dump raw text buffer to log
    reportContent += er.getPrintContent();

    // Sets remove duplicates across errors, so a region or table named by several errors is listed
    // and counted once.
    Set<String> errorCodes = Sets.newHashSet();
    Set<String> regionsInError = Sets.newHashSet();
    Set<String> tablesInError = Sets.newHashSet();

    // Append any annotated errors
    for (HbckErrorState error : currentErrors) {
      reportContent += "ERROR: " + error.getMessage() + "\n";
      regionsInError.addAll(error.getRegionList());
      if (error.getTable() != null) {
        tablesInError.add(error.getTable());
      }
      errorCodes.add(error.getErrorCode().name());
    }

    // insert hbase tool's table summary after errors so it's easier to read.
    reportContent += hbasefsck.generateTableSummary();
    reportContent += er.summarize();

    // ERROR_COUNT counts only retained errors, not the total the reporter saw; REGION_ERROR_COUNT
    // counts distinct regions.
    builder
        .put(EventAttribute.HBASE_HBCK_RESULTS.name(), reportContent)
        .put(EventAttribute.HBASE_HBCK_ERROR_CODES.name(),
            Lists.newArrayList(errorCodes))
        .put(EventAttribute.HBASE_HBCK_ERROR_COUNT.name(),
            Long.toString(currentErrors.size()))
        .put(EventAttribute.HBASE_HBCK_REGION_ERROR_COUNT.name(),
            Long.toString(regionsInError.size()))
        .put(EventAttribute.REGION.name(), Lists.newArrayList(regionsInError))
        .put(EventAttribute.TABLE.name(), Lists.newArrayList(tablesInError));

    return new SimpleEvent(Translator.t("event.hbase.hbck.reportSummary",
        currentErrors.size()), new Date(), builder.build());
  }

  @Override
  protected void performPoll(final ReadOnlyScmDescriptorPlus descriptor,
      final ReadOnlyServiceDescriptor service, final HbasePolledStatus serviceStatus,
      final ImmutableMap<String, String> hbaseConf) throws IOException,
      InterruptedException, SecurityException, NoSuchFieldException, IllegalArgumentException,
      IllegalAccessException, ClassNotFoundException {

    // Timing starts before the hbck object is built, so the recorded duration covers setup,
    // connection and the online check.
    Instant pollStart = Instant.now();

    final HBaseFsck hbasefsck = hbaseProxy.getHbaseObjectFactory().getHBaseFsck(hbaseConf, executor);

    // Pull in max error count from service config
    int maxErrorCount = 10000;
    // A missing or non-integer value makes valueOf throw, which leaves the default of 10000 in
    // place and logs a throttled warning.
    String maxErrorCountString = descriptor.getConfigForService(
        service.getName(), service.getServiceType(), service.getServiceVersion(),
        "hbase_hbck_poller_max_error_count");
    try {
      maxErrorCount = Integer.valueOf(maxErrorCountString);
    } catch (NumberFormatException e) {
      THROTTLED_LOG.warn("Invalid configuration for " + service.getName() + ": " +
          "hbase_hbck_poller_max_error_count");
    }

    // This one reporter instance is attached to hbck and later read by generateEvent, so both must
    // see the same object.
    final ErrorReporterMirrorImpl er = new ErrorReporterMirrorImpl(maxErrorCount);

    // Should hbck read data from hdfs
    hbasefsck.setCheckHdfs(isCheckHdfsEnabled(descriptor, service));
    // A failure to attach the reporter is only logged, and the poll continues.
    try {
      hbasefsck.setErrorReporter(er);
    } catch (Exception e) {
      THROTTLED_LOG.error("Error setting ErrorReporter", e);
    }

    String userToImpersonate = descriptor.getConfigForService(service.getName(),
        service.getServiceType(), service.getServiceVersion(),
        "hbase_user_to_impersonate");

    // Send off the request in hbase
    hbaseProxy.impersonateUser(userToImpersonate, pollSecurely)
        .doAs(new PrivilegedExceptionAction<Object>() {
          @Override
          public Object run() throws Exception {
            // connect must come before onlineHbck. A ZooKeeper failure is logged and rethrown as
            // IOException, a checked type that performPoll declares.
            try {
              hbasefsck.connect();
              hbasefsck.onlineHbck();
            } catch (KeeperException e) {
              THROTTLED_LOG.error("Error connecting to ZooKeeper", e);
              throw new IOException(e);
            }
            return null;
          }
        });

    // Compute hbck run stats
    Duration hbckDuration = new Duration(pollStart, null);

    // Generate an event
    eventPublisher.publishEvent(generateEvent(descriptor, service, hbasefsck, hbckDuration, er));

    // Insert the duration attribute into the time series store
    TimeSeriesEntity serviceEntity =
        TimeSeriesEntityRetriever.getService(tsHelper.getTimeSeriesStore(), service.getName());
    // The duration metric is written only when the service entity already exists; the event has
    // been published regardless.
    if (serviceEntity != null) {
      tsHelper.getTimeSeriesStore().write(serviceEntity, Instant.now(),
          ImmutableMap.of(MetricEnum.HBCK_DURATION, (double) hbckDuration.getMillis()));
    }
  }

  @Override
  protected HbaseProxy getHbaseProxy() {
    return hbaseProxy;
  }

  @Override
  protected boolean monitorMetricGap() {
    return false;
  }

  @Override
  protected boolean serviceIsSecured(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service) {

    // The service counts as secured when either HBase or the HDFS service from getHdfsDescriptor
    // uses "kerberos". Any other value, or a missing one, counts as not secured.
    ReadOnlyServiceDescriptor hdfs_descriptor = getHdfsDescriptor(cluster, service);
    boolean hdfs_secured =
        "kerberos".equals(
            cluster.getConfigForService(hdfs_descriptor.getName(),
                hdfs_descriptor.getServiceType(), hdfs_descriptor.getServiceVersion(),
                "hadoop_security_authentication"));
    boolean hbase_secured = "kerberos".equals(
        cluster.getConfigForService(service.getName(),
            service.getServiceType(), service.getServiceVersion(),
            "hbase_security_authentication"));

    return (hbase_secured || hdfs_secured);
  }

  @Override
  protected boolean isPollerEnabled(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service) {

    String enabledString = cluster.getConfigForService(
        service.getName(),
        service.getServiceType(),
        service.getServiceVersion(),
        "hbase_hbck_poller_enabled");

    // A missing setting disables the poller; otherwise only the text "true", in any letter case,
    // enables it.
    if (enabledString == null) {
      THROTTLED_LOG.warn("Invalid configuration for " + service.getName() + ": " +
          "hbase_hbck_poller_enabled");
      return false;
    }

    return Boolean.valueOf(enabledString);
  }

  /**
   * A missing setting keeps the default of true; a present value is true only when it reads
   * "true", ignoring case.
   */
  protected boolean isCheckHdfsEnabled(ReadOnlyScmDescriptorPlus descriptor,
      ReadOnlyServiceDescriptor service) {
    // Initialize this to true so we use the default behavior if we encounter config errors
    boolean checkHdfs = true;

    String checkHdfsString = descriptor.getConfigForService(service.getName(),
        service.getServiceType(), service.getServiceVersion(),
        "hbase_hbck_poller_check_hdfs");

    if (checkHdfsString == null) {
      THROTTLED_LOG.warn("Invalid configuration for " + service.getName() +
          ": " + "hbase_hbck_poller_check_hdfs");
    } else {
      checkHdfs = Boolean.valueOf(checkHdfsString);
    }

    return checkHdfs;
  }
}
