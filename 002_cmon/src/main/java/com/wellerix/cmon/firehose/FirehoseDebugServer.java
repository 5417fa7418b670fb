/*
 * Runs the monitoring service's debug HTTP server. The constructor registers a set of diagnostic
 * servlets on the inherited server and records a link label for each path. It also hands the
 * time-series query servlet to the base class as its only logging servlet. Most pages write a
 * hand-built HTML page straight to the response. The descriptor, metric schema, entity summary and
 * workload pages show data only on snapshot builds or when a matching system property is true, and
 * otherwise print the property name to set. The workload page joins the current metric schema with
 * the entity store to estimate the time series each entity type produces, weighting statistical
 * aggregates more heavily.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryMetricsTracker;
import com.wellerix.cmon.tstore.TimeSeriesEntityStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager;
import com.wellerix.enterprise.DebugServer;
import com.wellerix.enterprise.EhCacheDumpServlet;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MgmtHumanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the shared debug server with firehose-specific pages; the fields are set in the
 * constructor, and the overridden hooks only return them or write from them.
 */
public class FirehoseDebugServer extends DebugServer {

  /**
   * Kept so the read-events servlet, an inner class, can pass it to the recording reader.
   */
  private final FirehosePipeline pipeline;
  /**
   * Maps each servlet path, without its leading slash, to the label shown for it; filled once in
   * the constructor.
   */
  private final Map<String, String> debugLinks;
  /**
   * Holds only the time-series query servlet and is returned to the base class through
   * getLoggingServlets.
   */
  private final List<LoggingServlet> loggingServlets;
  /**
   * Debug recording file path from configuration; may be null, in which case /read reports that it
   * is unset instead of reading anything.
   */
  private final String filename;

  /**
   * Production entry point: pulls host, port, logging period, recording file, TLS and SSO settings
   * from the configuration and delegates to the full constructor.
   */
  public FirehoseDebugServer(CMONConfiguration config,
                             EnterpriseService mainService,
                             FirehosePipeline pipeline,
                             PollingScmProxy scmProxy) {
    // JavaMelody stays off unless debug.javamelody.enabled is set in the configuration.
    this(config.getDebugServerHost(),
         config.getDebugServerPort(),
         config.getConfig().getBoolean("debug.javamelody.enabled", false),
         mainService,
         pipeline,
         config.getDebugServletLoggingPeriod(),
         scmProxy,
         config.getDebugRecordingFilename(),
         getTLSConfigFromCMONConfig(config),
         getSSOConfigFromCMONConfig(config));
  }

  @VisibleForTesting
  protected FirehoseDebugServer(String server,
                                int port,
                                boolean enableJavaMelody,
                                EnterpriseService mainService,
                                FirehosePipeline pipeline,
                                Duration debugServletLoggingPeriod,
                                PollingScmProxy scmProxy,
                                String filename,
                                TLSConfig tlsConfig,
                                SSOConfig ssoConfig) {
    // mainService supplies both the service and its name, so it must be non-null when this call
    // runs, before the argument checks below.
    super(server, port, enableJavaMelody, mainService, mainService.getName(),
        debugServletLoggingPeriod, tlsConfig, ssoConfig);
    // Both are handed to servlets and used at request time, so null is rejected here rather than
    // on a later request.
    Preconditions.checkNotNull(pipeline);
    Preconditions.checkNotNull(scmProxy);
    this.pipeline = pipeline;
    this.filename = filename;
    debugLinks = Maps.newHashMap();
    loggingServlets = Lists.newArrayList();

    // Each registration pairs addServlet with a debugLinks entry whose key equals the path minus
    // its slash; a new page needs both steps to be reachable and listed.
    addServlet(new ReadEventsFromFile(), "/read");
    debugLinks.put("read", "Read Event Log");

    addServlet(new EhCacheDumpServlet(), "/ehcache");
    debugLinks.put("ehcache", "EhCache Dump");

    addServlet(new LDBPartitionsServlet(), "/ldbPartitions");
    debugLinks.put("ldbPartitions", "LDB Partitions");

    // The only servlet also added to loggingServlets, so it alone has its log() method exposed to
    // the base class.
    TimeSeriesQueryServlet tsServlet = new TimeSeriesQueryServlet();
    addServlet(tsServlet, "/tsquery");
    debugLinks.put("tsquery", "Time Series Queries Profiles");
    loggingServlets.add(tsServlet);

    // Both descriptor servlets share the same proxy and ask it for a descriptor-and-hashes
    // snapshot on every request.
    ClusterDescriptorServlet clusterDescriptorServlet = new ClusterDescriptorServlet(scmProxy);
    addServlet(clusterDescriptorServlet, "/descriptor");
    debugLinks.put("descriptor", "Cluster Descriptor");

    DescriptorFragmentHashesServlet fragmentsServlet =
        new DescriptorFragmentHashesServlet(scmProxy);
    addServlet(fragmentsServlet, "/fragmentsHashes");
    debugLinks.put("fragmentsHashes", "Descriptor Fragment Hashes");

    MetricSchemaServlet schemaServlet = new MetricSchemaServlet();
    addServlet(schemaServlet, "/metricSchema");
    debugLinks.put("metricSchema", "Metric Schema");

    // Both time-series servlets take the entity store from the pipeline's time-series store here,
    // once, at construction.
    TimsSeriesEntitySummaryServlet entityServlet = new TimsSeriesEntitySummaryServlet(
        pipeline.getTimeSeriesStore().getTimeSeriesEntityStore());
    addServlet(entityServlet, "/timeSeriesEntitySummary");
    debugLinks.put("timeSeriesEntitySummary", "Time Series Entity Summary");

    TimsSeriesWorkloadEstimateServlet workloadServlet =
        new TimsSeriesWorkloadEstimateServlet(pipeline.getTimeSeriesStore()
            .getTimeSeriesEntityStore());
    addServlet(workloadServlet, "/timeSeriesWorkloadEstimate");
    debugLinks.put("timeSeriesWorkloadEstimate", "Time Series Workload Estimate");
  }

  @Override
  protected Map<String, String> getAdditionalDebugLinks() {
    return debugLinks;
  }

  @Override
  protected Collection<LoggingServlet> getLoggingServlets() {
    return loggingServlets;
  }

  @Override
  protected void printStatus(PrintWriter pw) {
    // Database settings are written first, so they appear above the status written by the base
    // class.
    DBStatusWriter.writeHTML(pw);
    super.printStatus(pw);
  }

  /**
   * Copies the TLS switch, port, keystore path, keystore password, keystore type and allowed
   * versions from configuration into one value object.
   */
  private static TLSConfig getTLSConfigFromCMONConfig(CMONConfiguration config) {
    return new TLSConfig(
        config.isDebugServerTLSEnabled(),
        config.getDebugServerTLSPort(),
        config.getKeystorePath(),
        config.getKeystorePasswd(),
        config.getKeystoreType(),
        config.getTlsVersions());
  }

  /**
   * The SSO settings file name is fixed here; only the on/off switch comes from configuration.
   */
  private static SSOConfig getSSOConfigFromCMONConfig(CMONConfiguration config) {
    return new SSOConfig(
      config.isDebugServerAuthEnabled(),
      "sso-config.json");
  }

  /**
   * Non-static so it can reach the outer pipeline and filename fields; each GET calls the reader
   * again, so repeated requests read the file again.
   */
  class ReadEventsFromFile extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

      // With no recording file configured, the response is still 200 and carries a plain-text hint
      // instead of an error status.
      if (filename == null) {
        response.setContentType("text/plain");
        response.setStatus(HttpServletResponse.SC_OK);
        PrintWriter writer = response.getWriter();
        writer.println("Debug recording filename is not specified." +
            "Please set 'firehose.debug.recording.filename' in the safety valve");
        return;
      }
      // The reader takes the pipeline and file and returns an event count, which is echoed back as
      // plain text.
      int count = DebugRecordingReceiver.readEventsFromFile(pipeline, filename);
      response.setContentType("text/plain");
      response.setStatus(HttpServletResponse.SC_OK);
      PrintWriter writer = response.getWriter();
      writer.println("Read " + count + " events");
    }
  }

  /**
   * Renders the Hibernate settings of the global configuration singleton as HTML for the status
   * page.
   */
  static class DBStatusWriter {
    private static void writeDatabaseConfig(PrintWriter writer) {
      // Read from the singleton, not from the configuration object passed to the server's
      // constructor.
      Map<String, String> config = CMONConfiguration.getSingleton().getHibernateConfig();
      writer.println("<b>Database settings</b>: <br />");

      // An empty settings map is flagged in red instead of printing an empty table.
      if (config.isEmpty()) {
        writer.println("<font color=\"red\">No configuration!</font><br />");
      } else {
        writer.println("<table>");
        for (Map.Entry<String, String> tuple : config.entrySet()) {
          String key = tuple.getKey();
          String val = tuple.getValue();
          // Any key containing the lowercase substring password has its value replaced with
          // asterisks; the match is case-sensitive.
          if (key.contains("password")) {
            val = "********";
          }
          writer.println("<tr><td align=\"left\">");
          writer.println("<pre>" + key + "</pre></td>");
          writer.println("<td align=\"left\">" + val + "</td></tr>");
        }
        writer.println("</table>");
      }
    }

    /**
     * Entry point used by printStatus: the settings block followed by a horizontal rule.
     */
    protected static void writeHTML(PrintWriter writer) {
      writeDatabaseConfig(writer);
      writer.println("<hr size=\"1\" />");
    }
  }

  /**
   * Lists every LDB partition manager in the static registry, one section per table name.
   */
  static class LDBPartitionsServlet extends HttpServlet {
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
      response.setContentType("text/html");
      response.setStatus(HttpServletResponse.SC_OK);
      PrintWriter writer = response.getWriter();
      writer.println("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n" +
          "<html><head><title>LDB Partition Stats</title></head>\n" +
          "<body><h1>LDB Partitions Stats</h1>");

      // The first pass writes a link per table name and the second writes the matching anchors;
      // both loops call getAllPartitionManagers, so links and anchors line up as long as the
      // registry is unchanged between the two calls.
      for (LDBPartitionManager<?> manager : LDBPartitionManager.getAllPartitionManagers()) {
        writer.println("<a href=\"#" + manager.getTableName() + "\"/a>");
      }

      for (LDBPartitionManager<?> manager : LDBPartitionManager.getAllPartitionManagers()) {
        writer.println("<a name=\""+manager.getTableName()+"\"></a>");
        // Each manager writes its own state straight into the response writer.
        manager.reportState(writer);
      }

      writer.println("</body></html>");
    }
  }

  /**
   * Shows and logs the longest-running and most memory-hungry time-series queries held by the
   * tracker singleton.
   */
  static class TimeSeriesQueryServlet extends HttpServlet implements LoggingServlet {

    private static final Logger LOG = LoggerFactory.getLogger(TimeSeriesQueryServlet.class);

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
      response.setContentType("text/html");
      response.setStatus(HttpServletResponse.SC_OK);
      PrintWriter writer = response.getWriter();
      writer.println("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n" +
          "<html><head><title>Time Series Queries Profiles</title></head>\n" +
          "<body><h1>Time Series Queries Profiles</h1>");

      // Both lists are fetched from the tracker on each request; the servlet keeps no copy of its
      // own.
      List<TimeSeriesQueryMetricsTracker.TsqueryCountersJson> queriesCounters =
          TimeSeriesQueryMetricsTracker.getSingleton().getLongestRunningTsqueriesCounters();

      printQueriesTable(writer, queriesCounters, "Longest Running Queries");


      queriesCounters =
          TimeSeriesQueryMetricsTracker.getSingleton().getMostMemoryUsedTsqueriesCounters();

      printQueriesTable(writer, queriesCounters, "Most Memory Used Queries");

    }

    private void printQueriesTable(PrintWriter writer,
        List<TimeSeriesQueryMetricsTracker.TsqueryCountersJson> queriesCounters, String title) {
      writer.println("<h2>" + title + "</h2>");
      writer.println("<table><tr><th>No.</th><th>Tsquery</th><th>Total Duration</th>" +
          "<th>Estimated memory used</th><th>Query Counters</th></tr>");

      // ii is the 1-based row number shown in the first column.
      int ii = 1;
      for (TimeSeriesQueryMetricsTracker.TsqueryCountersJson counters : queriesCounters) {
        // Query text and the counters' toString are HTML-escaped before output; duration is
        // humanized from milliseconds and memory from bytes.
        writer.println("<tr><td>" + Integer.toString(ii) + "</td><td>"
            + StringEscapeUtils.escapeHtml(counters.tsquery) + "</td><td>"
            + MgmtHumanize.prettyDurationMillis(counters.counters.getTotalDuration().getMillis())
            + "</td><td>"
            + MgmtHumanize.humanizeBytes(counters.counters.getEstimatedMemoryCostBytes())
            + "</td><td>" + StringEscapeUtils.escapeHtml(counters.counters.toString())
            + "</td></tr>");
        ii++;
      }
      writer.println("</table>");
      writer.println("</body></html>");
    }

    /**
     * Writes both lists as JSON at INFO level; does nothing unless tsquery servlet logging is
     * enabled in the global configuration, which is checked on every call.
     */
    public void log() {
      if (!CMONConfiguration.getSingleton().getEnableTsqueryServletLogging()) {
        return;
      }
      List<TimeSeriesQueryMetricsTracker.TsqueryCountersJson> queriesCounters =
          TimeSeriesQueryMetricsTracker.getSingleton().getLongestRunningTsqueriesCounters();
      LOG.info(String.format("Longest running queries (ASC): %s",
          JsonUtil2.valueAsString(queriesCounters)));

      queriesCounters =
          TimeSeriesQueryMetricsTracker.getSingleton().getMostMemoryUsedTsqueriesCounters();

      LOG.info(String.format("Most memory used queries (ASC): %s",
          JsonUtil2.valueAsString(queriesCounters)));
    }
  }

  /**
   * Pretty-prints the cluster descriptor fetched through the SCM proxy.
   */
  static class ClusterDescriptorServlet extends HttpServlet {
    private final PollingScmProxy scmProxy;

    ClusterDescriptorServlet(PollingScmProxy scmProxy) {
      Preconditions.checkNotNull(scmProxy);
      this.scmProxy = scmProxy;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
      response.setContentType("text/html");
      response.setStatus(HttpServletResponse.SC_OK);
      PrintWriter writer = response.getWriter();
      writer.println("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n" +
          "<html><head><title>Cluster Descriptor</title></head>\n" +
          "<body><h1>Cluster Descriptor</h1>");

      // The snapshot is fetched before the enable check, so the proxy is called even when the page
      // only shows the hint.
      PollingScmProxy.DescriptorAndFragmentHashes descriptorAndFragmentHashes =
          scmProxy.getDescriptorAndFragmentHashes();

      // Enabled on snapshot builds, or when the named system property parses as true;
      // Boolean.parseBoolean ignores case and treats an unset property as false.
      boolean enabled = VersionData.isSnapshot()
          || Boolean.parseBoolean(
          System.getProperty("com.wellerix.cmon.firehose.FirehoseDebugServer.enable_descriptor_servlet"));

      if (enabled) {
        writer.print("<pre>");
        // Only the descriptorPlus part of the snapshot is shown here; the fragment hashes have
        // their own page.
        writer.print(JsonUtil.valueAsString(descriptorAndFragmentHashes.descriptorPlus, true));
        writer.print("</pre>");
      } else {
        writer.println("<p>The metric schema servlet is not enabled. " +
            "Enable it by setting the following property to true: </p>");
        writer.println("<pre>");
        writer.println(
            "com.wellerix.cmon.firehose.FirehoseDebugServer.enable_descriptor_servlet");
        writer.println("</pre>");
      }
      writer.println();
      writer.println("</body></html>");
    }
  }

  /**
   * Shows the cached hash of each descriptor fragment; unlike the descriptor page, it needs no
   * enabling property.
   */
  static class DescriptorFragmentHashesServlet extends HttpServlet {
    private final PollingScmProxy scmProxy;

    DescriptorFragmentHashesServlet(PollingScmProxy scmProxy) {
      Preconditions.checkNotNull(scmProxy);
      this.scmProxy = scmProxy;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
      response.setContentType("text/html");
      response.setStatus(HttpServletResponse.SC_OK);
      PrintWriter writer = response.getWriter();
      writer.println("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n" +
          "<html><head><title>Descriptor Fragment Hashes</title></head>\n" +
          "<body><h1>Descriptor Fragment Hashes</h1>");

      PollingScmProxy.DescriptorAndFragmentHashes descriptorAndFragmentHashes =
          scmProxy.getDescriptorAndFragmentHashes();

      writer.println("<table><tr><th>Fragment Name</th><th>Cached Fragment Hash</th></tr>");

      // Rows follow the iteration order of the fragmentHashes map, and both fragment names and
      // hashes are HTML-escaped.
      for (Map.Entry<AbstractDescriptorFragment.FragmentName, String> entry :
          descriptorAndFragmentHashes.fragmentHashes.entrySet()) {
        writer.println("<tr><td>" + StringEscapeUtils.escapeHtml(entry.getKey().fragmentName)
            + "</td><td>" + StringEscapeUtils.escapeHtml(entry.getValue())
            + "</td></tr>");
      }
      writer.println("</table>");
      writer.println();
      writer.println("</body></html>");
    }
  }

  /**
   * Dumps every metric definition in the current schema as pretty-printed JSON.
   */
  static class MetricSchemaServlet extends HttpServlet {
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
      response.setContentType("text/html");
      response.setStatus(HttpServletResponse.SC_OK);
      PrintWriter writer = response.getWriter();
      writer.println("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n" +
          "<html><head><title>Metric Schema</title></head>\n" +
          "<body><h1>Metric Schema</h1>");

      // Same gate as the other gated pages, using its own property name.
      boolean enabled = VersionData.isSnapshot()
              || Boolean.parseBoolean(
                      System.getProperty("com.wellerix.cmon.firehose.FirehoseDebugServer.enable_metricSchema_servlet"));

      if (enabled) {
        writer.print("<pre>");
        writer.print(JsonUtil2.valueAsString(MetricSchema.getCurrentSchema().getAllMetricInfo(), true));
        writer.print("</pre>");
      } else {
        writer.println("<p>The metric schema servlet is not enabled. Enable it by setting the following property to true: </p>");
        writer.println("<pre>");
        writer.println("com.wellerix.cmon.firehose.FirehoseDebugServer.enable_metricSchema_servlet");
        writer.println("</pre>");
      }
      writer.println();
      writer.println("</body></html>");
    }
  }

  /**
   * Counts stored time-series entities per entity type.
   */
  static class TimsSeriesEntitySummaryServlet extends HttpServlet {
    final TimeSeriesEntityStore entityStore;

    TimsSeriesEntitySummaryServlet(
        TimeSeriesEntityStore entityStore) {
      Preconditions.checkNotNull(entityStore);
      this.entityStore = entityStore;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
      response.setContentType("text/html");
      response.setStatus(HttpServletResponse.SC_OK);
      PrintWriter writer = response.getWriter();
      writer.println("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n" +
          "<html><head><title>Time Series Entity Summary</title></head>\n" +
          "<body><h1>Time Series Entity Summary</h1>");

      boolean enabled = VersionData.isSnapshot()
          || Boolean.parseBoolean(System
          .getProperty("com.wellerix.cmon.firehose.FirehoseDebugServer." + "enable_timeSeriesEntitySummary_servlet"));


      if (enabled) {
        // Starts at zero and is handed to the helper, which fills it with the total that is
        // printed before the per-type lines.
        MutableInt totalEntities = new MutableInt(0);
        List<FirehoseDebugUtils.EntityTypeCount> counts =
            FirehoseDebugUtils.calculateEntityTypeCounts(entityStore, totalEntities);
        writer.print("<pre>");
        writer.print(totalEntities + " Total Entities");
        writer.print("</pre>");
        writer.print("<pre>");
        // One line per type, as count then type name, in the order the helper returns them.
        for (FirehoseDebugUtils.EntityTypeCount count : counts) {
          writer.print(count.entities + " " + count.entityType + "\n");
        }
        writer.print("</pre>");
      } else {
        writer.println("<p>The timeseries entity summary servlet is not enabled. " +
            "Enable it by setting the following property to true: </p>");
        writer.println("<pre>");
        writer.println(
            "com.wellerix.cmon.firehose.FirehoseDebugServer." +
                "enable_timeSeriesEntitySummary_servlet");
        writer.println("</pre>");
      }
      writer.println();
      writer.println("</body></html>");
    }
  }

  /**
   * Per-entity-type tally of non-deprecated metrics, split into basic, cross-entity total and
   * cross-entity statistical kinds; mutated in place while the estimate is built.
   */
  static class TimeSeriesWorkload {
    int basicMetrics = 0;
    int totalAggregateMetrics = 0;
    int statisticalAggregateMetrics = 0;
  }

  /**
   * One output row of the workload estimate: metric counts, entity count and the stream counts
   * derived by multiplying the two.
   */
  static class TimeSeriesWorkloadReport implements Comparable<TimeSeriesWorkloadReport> {
    String entityType;
    int entities;
    int basicMetrics;
    int basicStreams;
    int totalAggregateMetrics;
    int totalAggregateStreams;
    int statisticalAggregateMetrics;
    int statisticalAggregateStreams;
    int totalWeightedStreams;

    @Override
    public int compareTo(TimeSeriesWorkloadReport o) {
      // Orders by weighted streams, then by type name; the servlet reverses the sorted list so the
      // heaviest type comes first and, among ties, the larger name comes first.
      return ComparisonChain.start()
          .compare(this.totalWeightedStreams, o.totalWeightedStreams)
          .compare(this.entityType, o.entityType)
          .result();
    }
  }

  /**
   * Estimates the time series each entity type produces by multiplying its metric count by the
   * number of stored entities of that type.
   */
  static class TimsSeriesWorkloadEstimateServlet extends HttpServlet {
    final TimeSeriesEntityStore entityStore;

    TimsSeriesWorkloadEstimateServlet(
        TimeSeriesEntityStore entityStore) {
      Preconditions.checkNotNull(entityStore);
      this.entityStore = entityStore;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
      response.setContentType("text/html");
      response.setStatus(HttpServletResponse.SC_OK);
      PrintWriter writer = response.getWriter();
      writer.println("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n" +
          "<html><head><title>Time Series Workload Estimate</title></head>\n" +
          "<body><h1>Time Series Workload Estimate</h1>");

      boolean enabled = VersionData.isSnapshot()
          || Boolean.parseBoolean(System
          .getProperty("com.wellerix.cmon.firehose.FirehoseDebugServer." + "enable_timeSeriesWorkloadEstimate_servlet"));

      if (enabled) {
        // Each statistical aggregate stream counts as 15 in the weighted totals, while basic and
        // total aggregate streams count as 1.
        final int statisticalPointWeight = 15;

        // Every known entity type starts with an empty tally, so types without metrics still get a
        // report row.
        Map<TimeSeriesEntityType, TimeSeriesWorkload> typeToWorkload = Maps.newHashMap();
        for (TimeSeriesEntityType entityType : TimeSeriesEntityType.getAllTypes()) {
          typeToWorkload.put(entityType, new TimeSeriesWorkload());
        }

        MetricSchema schema = MetricSchema.getCurrentSchema();

        int totalBasicMetrics = 0;
        int totalTotalAggregateMetrics = 0;
        int totalStatisticalAggregateMetrics = 0;
        // A metric is counted once per entity type in its versioned sources, so a metric with
        // sources for three types adds three to the totals; deprecated metrics are skipped for
        // every type.
        for (MetricInfo metricInfo : schema.getAllMetricInfo()) {
          for (TimeSeriesEntityType entityType : metricInfo.getVersionedMetricSources().keySet()) {
            if (metricInfo.getDeprecated())
              continue;

            // The kind test runs twice, once for the schema-wide totals and once for this type's
            // tally; total-aggregate wins over statistical, and anything else counts as basic.
            if (metricInfo.isCrossEntityTotalMetric()) {
              totalTotalAggregateMetrics++;
            } else if (metricInfo.isCrossEntityStatsMetric()) {
              totalStatisticalAggregateMetrics++;
            } else {
              totalBasicMetrics++;
            }

            TimeSeriesWorkload workload = typeToWorkload.get(entityType);
            if (metricInfo.isCrossEntityTotalMetric()) {
              workload.totalAggregateMetrics++;
            } else if (metricInfo.isCrossEntityStatsMetric()) {
              workload.statisticalAggregateMetrics++;
            } else {
              workload.basicMetrics++;
            }
          }
        }

        // Remove role and service type as they are an union of more specific types
        TimeSeriesWorkload roleWorkload = typeToWorkload.remove(MonitoringTypes.ROLE_ENTITY_TYPE);
        // These two tallies hold metrics declared on the generic role and service types and are
        // folded into the specific types below.
        TimeSeriesWorkload serviceWorkload = typeToWorkload.remove(MonitoringTypes.SERVICE_ENTITY_TYPE);

        // Add the metrics common to these types to the more specific types
        Map<String, TimeSeriesWorkload> sorted = Maps.newTreeMap();
        // The workload objects are shared between typeToWorkload and sorted, so the additions here
        // also change what the stream count below reads.
        for (Map.Entry<TimeSeriesEntityType, TimeSeriesWorkload> entry : typeToWorkload.entrySet()) {
          TimeSeriesEntityType entityType = entry.getKey();
          TimeSeriesWorkload workload = entry.getValue();

          // For example, if the generic role type has 5 basic metrics and a specific role type has
          // 20, that specific type ends with 25.
          if (entityType.isRoleType()) {
            workload.basicMetrics += roleWorkload.basicMetrics;
            workload.totalAggregateMetrics += roleWorkload.totalAggregateMetrics;
            workload.statisticalAggregateMetrics += roleWorkload.statisticalAggregateMetrics;
          } else if (entityType.isServiceType()) {
            workload.basicMetrics += serviceWorkload.basicMetrics;
            workload.totalAggregateMetrics += serviceWorkload.totalAggregateMetrics;
            workload.statisticalAggregateMetrics += serviceWorkload.statisticalAggregateMetrics;
          }

          // Keyed by the type's string form in a TreeMap, so report rows are built in name order
          // before they are sorted by weight.
          sorted.put(entityType.toString(), workload);
        }

        // Calculate the total seen at each type
        int totalEntities = 0;
        Map<TimeSeriesEntityType, Integer> typeToCount = Maps.newHashMap();
        // Walks every stored entity once, counting per type; types with no stored entities never
        // appear in typeToCount.
        for (Iterator<TimeSeriesMetadataStore.TimeSeriesEntity> iterator = entityStore.getAllEntities();
             iterator.hasNext();) {
          TimeSeriesMetadataStore.TimeSeriesEntity entity = iterator.next();
          TimeSeriesEntityType entityType = entity.getType();
          Integer count = typeToCount.get(entityType);
          if (count == null) {
            typeToCount.put(entityType, 1);
          } else {
            typeToCount.put(entityType, count + 1);
          }
          totalEntities++;
        }

        // Call out the total streams based on entity count * metrics at each entity
        int totalBasicStreams = 0;
        int totalTotalAggregateStreams = 0;
        int totalStatisticalAggregateStreams = 0;
        // Streams per type are entity count times metric count, summed over the types actually
        // seen in the store and using the merged tallies.
        for (Map.Entry<TimeSeriesEntityType, Integer> entry : typeToCount.entrySet()) {
          TimeSeriesEntityType entityType = entry.getKey();
          Integer count = entry.getValue();

          TimeSeriesWorkload workload = typeToWorkload.get(entityType);
          totalBasicStreams += count * workload.basicMetrics;
          totalTotalAggregateStreams += count * workload.totalAggregateMetrics;
          totalStatisticalAggregateStreams += count *
              workload.statisticalAggregateMetrics;
        }

        // Add everything together with weights
        int weightedTotalStreams = totalBasicStreams +
            totalTotalAggregateStreams +
            (totalStatisticalAggregateStreams * statisticalPointWeight);

        // Rows come from the sorted map, so every known type except generic role and service gets
        // a row, even with no entities.
        List<TimeSeriesWorkloadReport> reports = Lists.newArrayList();
        for (Map.Entry<String, TimeSeriesWorkload> entry : sorted.entrySet()) {
          String entityTypeString = entry.getKey();
          TimeSeriesWorkload workload = entry.getValue();
          // Turns the string key back into a type to look up its entity count; this relies on
          // fromString accepting what toString produced.
          TimeSeriesEntityType entityType = TimeSeriesEntityType.fromString(entityTypeString);

          TimeSeriesWorkloadReport report = new TimeSeriesWorkloadReport();
          reports.add(report);

          // Types without stored entities report 0 entities and 0 streams.
          Integer count = typeToCount.get(entityType);
          if (count == null) {
            count = 0;
          }

          report.entityType = entityTypeString;
          report.entities = count;
          report.basicMetrics = workload.basicMetrics;
          report.basicStreams = workload.basicMetrics * count;
          report.totalAggregateMetrics = workload.totalAggregateMetrics;
          report.totalAggregateStreams = workload.totalAggregateMetrics * count;
          report.statisticalAggregateMetrics = workload.statisticalAggregateMetrics;
          report.statisticalAggregateStreams = workload.statisticalAggregateMetrics * count;
          // For example, 3 entities with 10 basic, 2 total and 4 statistical metrics give 30 + 6 +
          // 12 × 15 = 216 weighted streams.
          report.totalWeightedStreams =
              report.basicStreams + report.totalAggregateStreams
                  + (report.statisticalAggregateStreams * statisticalPointWeight);
        }

        // Sorting and then reversing yields descending weighted streams.
        Collections.sort(reports);
        Collections.reverse(reports);

        writer.print("<pre>");
        writer.print(totalEntities + " Total Entities\n");
        writer.print(totalBasicMetrics + " Total Basic Metrics\n");
        writer.print(totalTotalAggregateMetrics + " Total Total Aggregates\n");
        writer.print(totalStatisticalAggregateMetrics + " Total Statistical Aggregates\n");
        writer.print("\n");
        writer.print(totalBasicStreams + " Total Basic Streams\n");
        writer.print(totalTotalAggregateStreams + " Total Total Aggregate Streams\n");
        writer.print(totalStatisticalAggregateStreams + " Total Statistical Aggregate Streams\n");
        writer.print(weightedTotalStreams + " Total Weighted Streams\n");
        writer.print(statisticalPointWeight + " Statistical Point Weight\n");
        writer.print("\n");
        writer.print("</pre>");

        writer.print("<pre>");
        for (TimeSeriesWorkloadReport report : reports) {
          // Percentages use double division; with no entities or no weighted streams the divisor
          // is 0 and the value prints as NaN or Infinity.
          double entityPercentage = (100.0 * report.entities) / totalEntities;
          double basicPercentage = (100.0 * report.basicStreams) / weightedTotalStreams;
          double totalPercentage = (100.0 * report.totalAggregateStreams) / weightedTotalStreams;
          // The statistical share is weighted the same way as weightedTotalStreams, so a row's
          // basic, total and statistical percentages add up to its weighted percentage.
          double statisticalPercentage = (100.0 * report.statisticalAggregateStreams * statisticalPointWeight) / weightedTotalStreams;
          double entityStreamPercentage = (100.0 * report.totalWeightedStreams) / weightedTotalStreams;

          writer.print(report.entityType + "\n");
          writer.print(String.format("%d Entities (%.1f)\n", report.entities, entityPercentage));
          writer.print(report.basicMetrics + " Basic Metrics\n");
          writer.print(String.format("%d Basic Streams (%.1f)\n", report.basicStreams, basicPercentage));
          writer.print(report.totalAggregateMetrics + " Total Aggregate Metrics\n");
          writer.print(String.format("%d Total Aggregate Streams (%.1f)\n", report.totalAggregateStreams, totalPercentage));
          writer.print(report.statisticalAggregateMetrics + " Statistical Aggregate Metrics\n");
          writer.print(String.format("%d Statistical Aggregate Streams (%.1f)\n", report.statisticalAggregateStreams, statisticalPercentage));
          writer.print(String.format("%d Weighted Streams (%.1f)\n", report.totalWeightedStreams, entityStreamPercentage));
          writer.print("\n");
        }
        writer.print("</pre>");
      } else {
        // Without the property, the page names it and skips the schema walk and the entity store
        // scan.
        writer.println("<p>The timeseries workload summary servlet is not enabled. " +
            "Enable it by setting the following property to true: </p>");
        writer.println("<pre>");
        writer.println(
                "com.wellerix.cmon.firehose.FirehoseDebugServer." +
                        "enable_timeSeriesWorkloadEstimate_servlet");
        writer.println("</pre>");
      }
      writer.println();
      writer.println("</body></html>");
    }
  }
}
