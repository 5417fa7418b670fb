/*
 * Each run reads the cluster descriptor, maps JobTracker host names and IPs to MapReduce service
 * names, and then asks every OOZIE_SERVER role of the Oozie services chosen by
 * getActiveOozieServices for up to 500 workflow summaries over HTTP. Summaries with no id, created
 * before the activity purge cut-off, or held as finished by the subclass are skipped. The rest are
 * fetched again in detail, tied to a MapReduce service through the job-tracker named in an
 * action's conf, and sent to the pipeline as one workflow update plus one update per MapReduce job
 * action. Subclasses share the config and pipeline and supply isActivityFinished.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.domain.FhStateChange;
import com.wellerix.cmon.firehose.OozieWorkflow.OozieAction;
import com.wellerix.cmon.firehose.OozieWorkflow.OozieActionType;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.enterprise.AbstractCDHVersionAwarePeriodicService;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the Oozie servers of the MapReduce services for their workflows and
 * sends them down the activity monitor's pipeline: each workflow as an oozie
 * activity, and each MapReduce job an action of it started as bound to it.
 * Finished workflows that the monitor already has are not fetched again.
 */
public abstract class OoziePoller extends AbstractCDHVersionAwarePeriodicService {
  private static final Logger LOG = LoggerFactory.getLogger(OoziePoller.class);

  /** The most workflows asked of one Oozie server per poll. */
  protected static final int MAX_OOZIE_WORKFLOWS = 500;

  /**
   * Captures the run of non-space characters inside a job-tracker element, allowing whitespace
   * around it: "<job-tracker> jt1:8021 </job-tracker>" gives "jt1:8021".
   */
  private static final Pattern JOB_TRACKER = Pattern.compile("<job-tracker>\\s*([^<\\s]+)\\s*</job-tracker>");

  protected final CMONConfiguration config;
  protected final FirehosePipeline pipeline;
  private final PollingScmProxy scmProxy;
  private final HttpConnectionConfigurator connectionConfigurator;
  private final ObjectMapper mapper;

  public OoziePoller(CMONConfiguration config, FirehosePipeline pipeline, PollingScmProxy scmProxy,
      HttpConnectionConfigurator connectionConfigurator, CdhVersion cdhVersion,
      boolean pollSecurely) {
    super(config.getOoziePollerInterval(), PollerUtils.OOZIE_POLLER_NAME, cdhVersion, pollSecurely,
        config);
    this.config = config;
    this.pipeline = pipeline;
    this.scmProxy = scmProxy;
    this.connectionConfigurator = connectionConfigurator;
    // Unknown properties in Oozie's answers are ignored instead of failing the read, and Locale.US
    // keeps English day and month names parseable whatever the JVM's default locale is.
    this.mapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setDateFormat(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US));
  }

  /** Whether the monitor already holds the activity as finished. */
  protected abstract boolean isActivityFinished(String activityId);

  @Override
  public void run() {
    // Without a descriptor nothing is polled this run.
    ReadOnlyScmDescriptorPlus descriptor = scmProxy.getScmDescriptor();
    if (descriptor == null) {
      return;
    }
    // Built once per run, before the loops, so every server of every Oozie service resolves
    // against the same snapshot of the JobTrackers.
    IpAndHostnameKeyedStore<String> jobTracker2ServiceName =
        getJobTracker2ServiceNameStore(descriptor);
    for (ReadOnlyServiceDescriptor oozie : getActiveOozieServices(descriptor)) {
      for (ReadOnlyRoleDescriptor server : oozie.getRoles().values()) {
        if (!"OOZIE_SERVER".equals(server.getRoleType())) {
          continue;
        }
        // Null when no base URL can be derived for the server, which is then skipped.
        String baseUrl = descriptor.getOozieServerBaseUrlWithOverrides(server,
            "smon_derived_configs_safety_valve");
        if (baseUrl == null) {
          continue;
        }
        // Only IOException is caught here, so a failing server is logged and the loop moves on to
        // the next one; any other exception leaves run.
        try {
          pollOozieServer(baseUrl, jobTracker2ServiceName);
        } catch (IOException e) {
          LOG.warn("Could not poll Oozie server {} at {}: {}", server.getName(), baseUrl,
              e.toString());
        }
      }
    }
  }

  private void pollOozieServer(String baseUrl,
      IpAndHostnameKeyedStore<String> jobTracker2ServiceName) throws IOException {
    // With the constant above, the request is baseUrl + "/v1/jobs?jobtype=wf&len=500"; fetch
    // returns null on any answer but 200.
    OozieWorkflowList list = (OozieWorkflowList) fetch(
        baseUrl + "/v1/jobs?jobtype=wf&len=" + MAX_OOZIE_WORKFLOWS, OozieWorkflowList.class);
    if (list == null || list.workflows == null) {
      return;
    }
    for (OozieWorkflow summary : list.workflows) {
      // The cheap checks come first, so the subclass lookup and the second request happen only for
      // workflows with an id inside the retention window.
      if (summary.id == null || !isWorkflowInRetentionPeriod(summary)
          || isActivityFinished(summary.id)) {
        continue;
      }
      // A second request per workflow, for the detail whose actions resolve the service below; the
      // id is URL-encoded because it is put into the path.
      OozieWorkflow wf = (OozieWorkflow) fetch(
          baseUrl + "/v1/job/" + URLEncoder.encode(summary.id, "UTF-8") + "?show=info",
          OozieWorkflow.class);
      if (wf == null) {
        continue;
      }
      // Without a resolved service neither the workflow nor any of its job actions is sent.
      String serviceName = resolveMrServiceFromWorkflow(wf, jobTracker2ServiceName);
      if (serviceName == null) {
        LOG.debug("No MapReduce service found for workflow {}", wf.id);
        continue;
      }
      sendWorkflow(wf, serviceName);
    }
  }

  /**
   * Sends the workflow as an oozie activity, and binds each job that one of
   * its actions started to it.
   */
  private void sendWorkflow(OozieWorkflow wf, String serviceName) {
    // One timestamp is used for every metric and update of this workflow and its job actions.
    Date now = new Date();
    MetricGenerator gen = new MetricGenerator(wf.id, now);
    ActivityUpdate update = new ActivityUpdate(serviceName, wf.id, new Instant(now.getTime()));
    update.add(gen.gen(MetricEnum.ACTIVITY_TYPE.getUniqueMetricId(),
        new FhStateChange(MetricSchema.ActivityType.OOZIE.ordinal(), now)));
    if (wf.status != null) {
      // The ordinal of wf.status is stored, so the declaration order of that enum's constants
      // decides the value sent.
      update.add(gen.gen(MetricEnum.ACTIVITY_STATUS.getUniqueMetricId(),
          new FhStateChange(wf.status.ordinal(), now)));
    }
    if (wf.appName != null) {
      update.add(gen.gen(MetricEnum.ACTIVITY_NAME.getUniqueMetricId(), wf.appName));
    }
    if (wf.user != null) {
      update.add(gen.gen(MetricEnum.USER.getUniqueMetricId(), wf.user));
    }
    if (wf.group != null) {
      update.add(gen.gen(MetricEnum.GROUP.getUniqueMetricId(), wf.group));
    }
    // The same created-then-started fallback as isWorkflowInRetentionPeriod, so the submit time
    // sent is the time the retention check used.
    Date submitted = wf.createdTime != null ? wf.createdTime : wf.startTime;
    if (submitted != null) {
      update.add(gen.gen(MetricEnum.SUBMIT_TIME.getUniqueMetricId(), submitted.getTime()));
    }
    if (wf.endTime != null) {
      update.add(gen.gen(MetricEnum.FINISH_TIME.getUniqueMetricId(), wf.endTime.getTime()));
    }
    // The workflow's own update goes down the pipeline before any of its job updates.
    pipeline.receiveEvent(new FhMessage(update));

    if (wf.actions == null) {
      return;
    }
    for (OozieAction action : wf.actions) {
      // Only actions that have a type other than OTHER and SUB_WORKFLOW, and whose external id
      // starts with "job_", are bound to the workflow.
      if (action.type == null || action.type == OozieActionType.OTHER
          || action.type == OozieActionType.SUB_WORKFLOW
          || action.externalId == null || !action.externalId.startsWith("job_")) {
        continue;
      }
      // Each job update holds a single metric, the workflow id, under the same service, with a
      // generator keyed by the job id rather than the workflow id.
      ActivityUpdate job =
          new ActivityUpdate(serviceName, action.externalId, new Instant(now.getTime()));
      job.add(new MetricGenerator(action.externalId, now)
          .gen(MetricEnum.OOZIE_JOB_ID.getUniqueMetricId(), wf.id));
      pipeline.receiveEvent(new FhMessage(job));
    }
  }

  private Object fetch(String url, Class<?> type) throws IOException {
    // Both time-outs come from the Oozie poller time-out in config; configure returns the
    // connection to use, so its result replaces conn.
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    int timeout = (int) config.getOoziePollerTimeout().getMillis();
    conn.setConnectTimeout(timeout);
    conn.setReadTimeout(timeout);
    conn = connectionConfigurator.configure(conn);
    try {
      // On a status other than 200 the caller gets null and skips this list or workflow.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        LOG.warn("Oozie answered {} for {}", conn.getResponseCode(), url);
        return null;
      }
      // The stream is closed by try-with-resources and the connection disconnected in the finally
      // block, whether reading succeeds or throws.
      try (InputStream in = conn.getInputStream()) {
        return mapJsonResponse(in, type);
      }
    } finally {
      conn.disconnect();
    }
  }

  /** Reads an Oozie REST answer (JSON, dates like "Fri, 03 Sep 2010 22:16:52 GMT"). */
  Object mapJsonResponse(InputStream in, Class<?> type) throws IOException {
    return mapper.readValue(in, type);
  }

  /**
   * The running Oozie services of this poller's CDH version and security mode
   * whose workflows run on a MapReduce (not a YARN) service.
   */
  Set<ReadOnlyServiceDescriptor> getActiveOozieServices(ReadOnlyScmDescriptorPlus descriptor) {
    Set<ReadOnlyServiceDescriptor> ret = Sets.newHashSet();
    for (ReadOnlyServiceDescriptor oozie : PollerUtils.getRunningServicesForPoller(descriptor,
        PollerUtils.OOZIE_POLLER_NAME, version)) {
      // Boolean.parseBoolean treats null and any value but "true" (ignoring case) as unsecured;
      // securityMatching then keeps only services whose mode matches this poller's.
      boolean secured = Boolean.parseBoolean(descriptor.getConfigForService(oozie.getName(),
          "OOZIE", oozie.getServiceVersion(), "requires_authentication"));
      if (!securityMatching(secured)) {
        continue;
      }
      String dependency = descriptor.getConfigForService(oozie.getName(), "OOZIE",
          oozie.getServiceVersion(), "mapreduce_yarn_service");
      // A missing dependency, a name not among the services, or a service that isn't MAPREDUCE (a
      // YARN one, say) leaves the Oozie service out.
      ReadOnlyServiceDescriptor mr =
          dependency == null ? null : descriptor.getServices().get(dependency);
      if (mr != null && "MAPREDUCE".equals(mr.getServiceType())) {
        ret.add(oozie);
      }
    }
    return ret;
  }

  /** The MapReduce service names, keyed by the hostname and the IP of their job trackers. */
  IpAndHostnameKeyedStore<String> getJobTracker2ServiceNameStore(
      ReadOnlyScmDescriptorPlus descriptor) {
    IpAndHostnameKeyedStore<String> store = new IpAndHostnameKeyedStore<String>();
    for (ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
      if (!"MAPREDUCE".equals(service.getServiceType())) {
        continue;
      }
      for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
        if (!"JOBTRACKER".equals(role.getRoleType())) {
          continue;
        }
        ReadOnlyHostDescriptor host = descriptor.getHost(role);
        // JobTrackers whose host lacks an IP or a name are left out; several JobTrackers of one
        // service all map to its name.
        if (host != null && host.getIpAddress() != null && host.getName() != null) {
          store.put(host.getIpAddress(), host.getName(), service.getName());
        }
      }
    }
    return store;
  }

  /**
   * The MapReduce service whose job tracker the first action that names one
   * (in its conf's job-tracker, as host:port or a URL) runs on, or null.
   */
  String resolveMrServiceFromWorkflow(OozieWorkflow wf,
      IpAndHostnameKeyedStore<String> jobTracker2ServiceName) {
    // Without actions there is no job-tracker to match, so the workflow's service stays
    // unresolved.
    if (wf.actions == null) {
      return null;
    }
    for (OozieAction action : wf.actions) {
      if (action.conf == null) {
        continue;
      }
      Matcher m = JOB_TRACKER.matcher(action.conf);
      if (!m.find()) {
        continue;
      }
      String host = m.group(1).replaceFirst("^[a-zA-Z]+://", "");
      int end = host.indexOf(':') >= 0 ? host.indexOf(':') : host.indexOf('/');
      if (end >= 0) {
        host = host.substring(0, end);
      }
      // Looked up as host name or IP; an unknown host doesn't end the search, so a later action
      // can still resolve the service.
      String serviceName = jobTracker2ServiceName.get(host);
      if (serviceName != null) {
        return serviceName;
      }
    }
    return null;
  }

  /** Whether the workflow was created within the activity retention. */
  boolean isWorkflowInRetentionPeriod(OozieWorkflow wf) {
    Date created = wf.createdTime != null ? wf.createdTime : wf.startTime;
    // False when both times are null; otherwise the time must be strictly after now minus the
    // purge duration.
    return created != null
        && new Instant(created.getTime()).isAfter(new Instant().minus(config.getActivityPurgeDuration()));
  }
}
