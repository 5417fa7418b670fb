package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobCounterGroup;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobInProgress;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobProfile;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.domain.FhStateChange;
import com.wellerix.enterprise.AbstractCDHVersionAwarePeriodicService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Polls the JobTrackers of the running MapReduce (MR1) services through their job-tracker
 * plug-in and sends each job they list down the activity monitor's pipeline: its profile,
 * status, progress and times, its configuration (once) and its counters. Jobs the database
 * holds as running that no JobTracker lists any more are handed to {@link #checkMissing}.
 */
public abstract class JobTrackerPoller extends AbstractCDHVersionAwarePeriodicService {
  private static final Logger LOG = LoggerFactory.getLogger(JobTrackerPoller.class);
  /**
   * Logs through this one at most once per 30-minute window, so a JobTracker that stays down does
   * not flood the log.
   */
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /** The job configuration key of the user a Hive job runs for. */
  private static final String HIVE_SUBJECT = "hive.access.subject.name";

  /** What a poll found, for the debug page and the tests. */
  static class ReportData {
    /** The JobTrackers (one per service, HA pairs count once) whose jobs were read. */
    int mostRecentJobTrackerPolledCount;
    /** Jobs the database held as running that no JobTracker listed. */
    int mostRecentMissingJobCount;
  }

  protected final CMONConfiguration config;
  protected final FirehosePipeline pipeline;
  private final PollingScmProxy scmProxy;
  private final HttpConnectionConfigurator connectionConfigurator;
  private final HuePluginProxy huePluginProxy = new HuePluginProxy();
  private final boolean useHiveAuthSubmittingUser;
  private final String hiveAuthPrincipalUser;
  private final ObjectMapper mapper = new ObjectMapper();

  /** The plug-in clients of the last poll, by service and JobTracker addresses. */
  @VisibleForTesting
  final Map<String, HueJobClient> activeHueJobClients = Maps.newHashMap();
  @VisibleForTesting
  volatile ReportData mostRecentReportData = new ReportData();

  public JobTrackerPoller(CMONConfiguration config, FirehosePipeline pipeline,
      PollingScmProxy scmProxy, HttpConnectionConfigurator connectionConfigurator,
      CdhVersion cdhVersion, boolean pollSecurely) {
    super(config.getJobTrackerPollerInterval(), PollerUtils.JOBTRACKER_POLLER_NAME, cdhVersion,
        pollSecurely, config);
    this.config = config;
    this.pipeline = pipeline;
    this.scmProxy = scmProxy;
    this.connectionConfigurator = connectionConfigurator;
    this.useHiveAuthSubmittingUser = config.useHiveAuthSubmittingUser();
    this.hiveAuthPrincipalUser = config.getHiveAuthKerberosPrincipalUser();
  }

  /** Whether the monitor already holds the job as finished. */
  protected abstract boolean isAlreadyMarkedAsCompleted(String jobid);

  /** Whether the job's configuration was already sent (and stored). */
  protected abstract boolean jobHasAlreadyHadXmlSaved(String jobid);

  /** Called after each poll, for activities that completed meanwhile. */
  protected abstract void kickCompletedActivities();

  /**
   * Closes out the service's jobs that the monitor holds as running but that are not among the
   * jobs found: those its JobTracker listed as running, and the finished ones whose final state
   * this poll sent; returns how many it closed.
   */
  protected abstract int checkMissing(Set<String> jobsFound, String serviceName);

  @Override
  public void run() {
    // The report is filled locally and published only at the end, so a reader never sees partial
    // counts.
    ReportData report = new ReportData();
    Set<String> clientsInUse = Sets.newHashSet();
    ReadOnlyScmDescriptorPlus cluster = scmProxy.getScmDescriptor();
    // With no descriptor, nothing is polled, but every client is still dropped by retainAll below
    // and completed activities are still kicked.
    if (cluster != null) {
      for (ReadOnlyServiceDescriptor service : PollerUtils.getRunningServicesForPoller(cluster,
          PollerUtils.JOBTRACKER_POLLER_NAME, version)) {
        if (PollerUtils.skipService(service, config)
            || !securityMatching(cluster.isServiceRequiresKerberosAuthentication(service))) {
          continue;
        }
        List<AmonJobTrackerInfo> jobTrackers = getJobTrackerInfos(cluster, service);
        if (jobTrackers.isEmpty()) {
          continue;
        }
        // The key holds every JobTracker's host and plug-in port, in role order, so any change in
        // them yields a new client. The old client is dropped by retainAll.
        String key = clientKey(service, jobTrackers);
        clientsInUse.add(key);
        try {
          HueJobClient client = getClient(key, jobTrackers);
          // This counts once a client is obtained, so a poll that then fails still counts.
          report.mostRecentJobTrackerPolledCount++;
          report.mostRecentMissingJobCount +=
              pollJobTracker(client, service.getName(), jobTrackers);
        } catch (InterruptedException e) {
          // Restores the flag and leaves at once: clients are not pruned, completed activities are
          // not kicked, and the previous report stays.
          Thread.currentThread().interrupt();
          return;
        } catch (Exception e) {
          // A client that failed is made anew on the next poll.
          activeHueJobClients.remove(key);
          THROTTLED_LOG.warn("Could not poll the JobTracker of {}: {}", service.getName(),
              e.toString());
          captureException(e);
        }
      }
    }
    // Drops clients of services that were not polled this round, or that have no usable JobTracker
    // left.
    activeHueJobClients.keySet().retainAll(clientsInUse);
    kickCompletedActivities();
    mostRecentReportData = report;
  }

  /** The running JobTrackers of the service that have the plug-in configured. */
  private List<AmonJobTrackerInfo> getJobTrackerInfos(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service) {
    List<AmonJobTrackerInfo> ret = Lists.newArrayList();
    for (ReadOnlyRoleDescriptor jt : ReadOnlyScmDescriptorPlus.getRolesByType(service,
        "JOBTRACKER")) {
      if (!jt.getConfiguredStatus().generatesMetrics()) {
        continue;
      }
      try {
        // One JobTracker lacking information is skipped; the service's other JobTrackers are still
        // used.
        ret.add(new AmonJobTrackerInfo(cluster, service, jt, pollSecurely));
      } catch (IllegalArgumentException e) {
        // AmonJobTrackerInfo logged what is missing.
      }
    }
    return ret;
  }

  private static String clientKey(ReadOnlyServiceDescriptor service,
      Collection<AmonJobTrackerInfo> jobTrackers) {
    // For service "mr" with JobTrackers a:1 and b:2 the key is "mr a:1 b:2".
    StringBuilder key = new StringBuilder(service.getName());
    for (AmonJobTrackerInfo jt : jobTrackers) {
      key.append(' ').append(jt.getJobtrackerHostname()).append(':')
          .append(jt.getJobtrackerHuePluginPort());
    }
    return key.toString();
  }

  /**
   * The client of the last poll while it stays connected, else a new one: of the JobTracker, or
   * of the active one of several (HA).
   */
  private HueJobClient getClient(String key, List<AmonJobTrackerInfo> jobTrackers)
      throws IOException, InterruptedException {
    HueJobClient client = activeHueJobClients.get(key);
    if (client != null && client.isConnected()) {
      return client;
    }
    activeHueJobClients.remove(key);
    client = jobTrackers.size() == 1
        ? huePluginProxy.getJobClient(jobTrackers.get(0), config)
        : huePluginProxy.getHAJobClient(jobTrackers, config, pollSecurely);
    // The client is stored before use; if the poll then fails, run removes it again.
    activeHueJobClients.put(key, client);
    return client;
  }

  /**
   * Sends the jobs the JobTracker lists, then closes out the ones it no longer runs. Jobs
   * submitted before the activity purge cut-off, and finished jobs the monitor holds as
   * finished, are not sent.
   */
  private int pollJobTracker(HueJobClient client, String serviceName,
      List<AmonJobTrackerInfo> jobTrackers) throws IOException {
    List<HueJobInProgress> jobs = client.getJobs();
    Map<String, String> pools = getFairSchedulerPools(jobTrackers);
    Instant now = new Instant();
    // For a purge duration of 7 days, jobs submitted more than 7 days ago are not sent.
    Instant cutOff = now.minus(config.getActivityPurgeDuration());
    // A finished job whose state is sent now is found too: closing it as missing would overwrite
    // that state, as its update may not have reached the database yet.
    Set<String> found = Sets.newHashSet();
    for (HueJobInProgress job : jobs) {
      String jobId = job.getJobId().getAsString();
      ActivityStatus status = ActivityStatus.fromThrift(job.getJobStatus().getJobState());
      // Running jobs are always found, even when they are skipped below, so checkMissing does not
      // close old or skipped running jobs.
      if (!status.isCompleted()) {
        found.add(jobId);
      }
      if (new Instant(job.getStartTime()).isBefore(cutOff)
          || (status.isCompleted() && isAlreadyMarkedAsCompleted(jobId))) {
        continue;
      }
      found.add(jobId);
      pipeline.receiveEvent(new FhMessage(
          makeUpdate(client, serviceName, job, status, pools.get(jobId), now.toDate())));
    }
    // Runs only after every update of this poll is queued.
    return checkMissing(found, serviceName);
  }

  private ActivityUpdate makeUpdate(HueJobClient client, String serviceName,
      HueJobInProgress job, ActivityStatus status, String pool, Date now) {
    String jobId = job.getJobId().getAsString();
    HueJobProfile profile = job.getProfile();
    // All metrics of one update share the poll time as their timestamp.
    MetricGenerator gen = new MetricGenerator(jobId, now);
    ActivityUpdate update = new ActivityUpdate(serviceName, jobId, new Instant(now));
    update.add(gen.gen(MetricEnum.ACTIVITY_NAME.getUniqueMetricId(), profile.getJobName()));
    update.add(gen.gen(MetricEnum.QUEUE_NAME.getUniqueMetricId(),
        pool != null ? pool : profile.getQueueName()));
    update.add(gen.gen(MetricEnum.ACTIVITY_STATUS.getUniqueMetricId(),
        new FhStateChange(status.ordinal(), now)));
    update.add(gen.gen(MetricEnum.PRIORITY.getUniqueMetricId(), job.getPriority().toString()));
    update.add(gen.gen(MetricEnum.NUM_DESIRED_MAPS.getUniqueMetricId(),
        (long) job.getDesiredMaps()));
    update.add(gen.gen(MetricEnum.NUM_DESIRED_REDUCES.getUniqueMetricId(),
        (long) job.getDesiredReduces()));
    // The plug-in reports progress as a fraction; the monitor keeps percentages.
    update.add(gen.gen(MetricEnum.MAP_PROGRESS.getUniqueMetricId(),
        job.getJobStatus().getMapProgress() * 100.0));
    update.add(gen.gen(MetricEnum.REDUCE_PROGRESS.getUniqueMetricId(),
        job.getJobStatus().getReduceProgress() * 100.0));
    update.add(gen.gen(MetricEnum.SUBMIT_TIME.getUniqueMetricId(), job.getStartTime()));
    // A time of zero or less means the job has not launched or finished yet; the metric is left
    // out rather than sent as 0.
    if (job.getLaunchTime() > 0) {
      update.add(gen.gen(MetricEnum.START_TIME.getUniqueMetricId(), job.getLaunchTime()));
    }
    if (job.getFinishTime() > 0) {
      update.add(gen.gen(MetricEnum.FINISH_TIME.getUniqueMetricId(), job.getFinishTime()));
    }
    update.add(gen.gen(MetricEnum.PROCESS_USER.getUniqueMetricId(), profile.getUsername()));

    // A job that Hive runs as its own principal runs for the user its configuration names.
    boolean userFromConf = useHiveAuthSubmittingUser
        && profile.getUsername() != null && profile.getUsername().equals(hiveAuthPrincipalUser);
    Map<String, String> conf = null;
    // The configuration is read only until it has been saved once; after that, conf stays null.
    if (!jobHasAlreadyHadXmlSaved(jobId)) {
      try {
        conf = parseConf(client.getJobConfXML(job.getJobId()));
        addConfMetrics(gen, update, conf);
      } catch (Exception e) {
        LOG.debug("Could not read the configuration of job {}: {}", jobId, e.toString());
      }
    }
    // Hive principal job with a subject in the conf: the subject is the user. Hive principal job
    // without a conf: no USER is sent, so a user saved earlier is not overwritten by the
    // principal. Any other job, or a conf without a subject: the profile user.
    if (userFromConf && conf != null && conf.get(HIVE_SUBJECT) != null) {
      update.add(gen.gen(MetricEnum.USER.getUniqueMetricId(), conf.get(HIVE_SUBJECT)));
    } else if (!userFromConf || conf != null) {
      update.add(gen.gen(MetricEnum.USER.getUniqueMetricId(), profile.getUsername()));
    }

    try {
      addCounterMetrics(gen, update, client.getJobCounters(job.getJobId()));
    } catch (Exception e) {
      LOG.debug("Could not read the counters of job {}: {}", jobId, e.toString());
    }
    return update;
  }

  /** The properties of a Hadoop configuration XML. */
  private static Map<String, String> parseConf(String xml) throws Exception {
    Map<String, String> conf = Maps.newHashMap();
    NodeList props = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
        .getElementsByTagName("property");
    for (int i = 0; i < props.getLength(); i++) {
      Element prop = (Element) props.item(i);
      NodeList name = prop.getElementsByTagName("name");
      NodeList value = prop.getElementsByTagName("value");
      // Properties lacking a name or a value are skipped. Names are trimmed, values are not, and a
      // later duplicate name overwrites an earlier one.
      if (name.getLength() > 0 && value.getLength() > 0) {
        conf.put(name.item(0).getTextContent().trim(), value.item(0).getTextContent());
      }
    }
    return conf;
  }

  /**
   * The job's mapper (the marker that its configuration was saved), combiner, the Pig script or
   * Oozie workflow that started it, and whether it is a streaming job.
   */
  private static void addConfMetrics(MetricGenerator gen, ActivityUpdate update,
      Map<String, String> conf) {
    String mapper = first(conf, "mapred.mapper.class", "mapreduce.map.class");
    // With no mapper key, parseBoolean(null) is false, so the old-API IdentityMapper is assumed. A
    // MAPPER metric is thus always sent once a configuration is read.
    if (mapper == null) {
      mapper = Boolean.parseBoolean(conf.get("mapred.mapper.new-api"))
          ? "org.apache.hadoop.mapreduce.Mapper" : "org.apache.hadoop.mapred.lib.IdentityMapper";
    }
    update.add(gen.gen(MetricEnum.MAPPER.getUniqueMetricId(), mapper));
    String combiner = first(conf, "mapred.combiner.class", "mapreduce.combine.class");
    if (combiner != null) {
      update.add(gen.gen(MetricEnum.COMBINER.getUniqueMetricId(), combiner));
    }
    if (conf.get("pig.script.id") != null) {
      update.add(gen.gen(MetricEnum.PIG_JOB_ID.getUniqueMetricId(), conf.get("pig.script.id")));
    }
    if (conf.get("oozie.job.id") != null) {
      update.add(gen.gen(MetricEnum.OOZIE_JOB_ID.getUniqueMetricId(), conf.get("oozie.job.id")));
    }
    if (conf.get("stream.map.streamprocessor") != null) {
      update.add(gen.gen(MetricEnum.ACTIVITY_TYPE.getUniqueMetricId(),
          new FhStateChange(MetricSchema.ActivityType.STREAMING.ordinal(), gen.timestamp)));
    }
  }

  private static String first(Map<String, String> conf, String... keys) {
    for (String key : keys) {
      if (conf.get(key) != null) {
        return conf.get(key);
      }
    }
    return null;
  }

  /**
   * The job counters that are activity metrics of the same name (DATA_LOCAL_MAPS is
   * data_local_maps).
   */
  private static void addCounterMetrics(MetricGenerator gen, ActivityUpdate update,
      List<HueJobCounterGroup> groups) {
    MetricSchema schema = MetricSchema.getCurrentSchema();
    for (HueJobCounterGroup group : groups) {
      for (Map.Entry<String, Long> counter : group.getCounters().entrySet()) {
        // Counter names are matched in lower case: DATA_LOCAL_MAPS looks up data_local_maps.
        // Counters with no matching activity metric are dropped.
        MetricInfo info = schema.getMetricInfoByName(counter.getKey().toLowerCase());
        if (info != null && counter.getValue() != null
            && info.isApplicableToAnyVersionOfEntity("ACTIVITY")) {
          update.add(gen.genSchemaAware(info.getUniqueMetricId(), counter.getValue()));
        }
      }
    }
  }

  /**
   * The pool of each job, by job id, that the fair scheduler of the JobTrackers reports in their
   * metrics page; empty when they use another scheduler or do not answer.
   */
  private Map<String, String> getFairSchedulerPools(List<AmonJobTrackerInfo> jobTrackers) {
    Map<String, String> pools = Maps.newHashMap();
    for (AmonJobTrackerInfo jt : jobTrackers) {
      if (!jt.isUsingFairScheduler()) {
        continue;
      }
      try {
        HttpURLConnection conn = (HttpURLConnection) new URL(jt.getMetricsUrl()).openConnection();
        // The same timeout applies to connecting and to reading, each on its own.
        int timeout = (int) config.getJobTrackerPollerTimeout().getMillis();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn = connectionConfigurator.configure(conn);
        try (InputStream in = conn.getInputStream()) {
          // {"fairscheduler": {"jobs": [[{"name": <job id>, "pool": <pool>}, {<metrics>}], ...]}}
          for (JsonNode record : mapper.readTree(in).path("fairscheduler").path("jobs")) {
            // path never returns null; malformed entries yield missing nodes that fail the
            // hasNonNull check and are skipped.
            JsonNode tags = record.path(0);
            if (tags.hasNonNull("name") && tags.hasNonNull("pool")) {
              // If two JobTrackers report the same job id, the later one's pool wins.
              pools.put(tags.get("name").asText(), tags.get("pool").asText());
            }
          }
        } finally {
          conn.disconnect();
        }
      } catch (IOException e) {
        THROTTLED_LOG.warn("Could not read the fair scheduler pools at {}: {}",
            jt.getMetricsUrl(), e.toString());
      }
    }
    return pools;
  }

  @Override
  public void reportState(PrintWriter writer) {
    super.reportState(writer);
    // Read once, so both figures come from the same poll.
    ReportData report = mostRecentReportData;
    writer.println("<br>JobTrackers polled last: " + report.mostRecentJobTrackerPolledCount
        + ", missing jobs closed: " + report.mostRecentMissingJobCount);
  }
}
