/*
 * Tests the Oozie instrumentation fetcher without any network access. A nested subclass overrides
 * getInputStream so that it records the requested URL and then either throws a preset IOException
 * or returns a stream that the test supplies. getMetrics hands that stream to the inherited fetch,
 * which fills a fresh OozieMetrics. Fixture files on the classpath drive the parsing and
 * extraction checks. The error tests check that failures surface with their cause in the message,
 * and the release tests check which API path is requested.
 */
package com.wellerix.cmon.firehose.polling.oozie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.kaiser.KaiserTestBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.junit.Before;
import org.junit.Test;

public class OozieInstrumentationServiceFetcherTest extends KaiserTestBase {

  /**
   * A new instance is created before every test by setUp, so changes a test makes to
   * throwOnGetInputStream or cdhRelease never carry over into the next test.
   */
  private InstrumentationFetcherWithBehavior fetcher;

  /**
   * Replaces the HTTP read with fields that the test controls, so fetch runs its normal parsing
   * and extraction on whatever stream or failure the test has set up.
   */
  static class InstrumentationFetcherWithBehavior extends
      OozieInstrumentationServiceFetcher {

    /**
     * The stream that getInputStream returns. getMetrics assigns it before calling fetch, so each
     * call parses the stream passed to that call.
     */
    public InputStream is;
    /**
     * When non-null, getInputStream throws this instead of returning the stream, which simulates a
     * failed connection.
     */
    public IOException throwOnGetInputStream;
    /**
     * The last URL passed to getInputStream. It is stored before any throw, so the release tests
     * can read it even though fetch fails.
     */
    public String requestedUrl;
    /**
     * The release handed to fetch, which decides the API path that fetch requests. It defaults to
     * the latest version, and the release tests overwrite it.
     */
    public Release cdhRelease = Constants.SERVICE_CDH_LATEST_VERSION;

    public InstrumentationFetcherWithBehavior() {
    }

    @Override
    protected InputStream getInputStream(String url, Duration timeout,
        HttpConnectionConfigurator httpConnConfigurator,
        boolean requiresAuthentication) throws IOException {
      // Recording the URL comes first on purpose: if it came after the throw, requestedUrl would
      // stay null whenever throwOnGetInputStream is set.
      requestedUrl = url;
      if (null != throwOnGetInputStream) {
        throw throwOnGetInputStream;
      } else {
        return is;
      }
    }

    /**
     * The stream has to be stored before fetch runs, because fetch gets its data only through the
     * overridden getInputStream. Exceptions from fetch propagate unchanged to the caller. On
     * success it returns the OozieMetrics named "serverName" as filled by fetch.
     */
    public OozieMetricsFetcher.OozieMetrics getMetrics(InputStream is) throws IOException {
      this.is = is;
      OozieMetricsFetcher.OozieMetrics ret = new OozieMetricsFetcher.OozieMetrics("serverName");
      // Uses a fixed base URL, a 100 ms timeout, no connection configurator and no authentication.
      // None of these matter here, because getInputStream ignores everything except the URL.
      fetch("http://foo_base_url.com", Duration.millis(100), null, false,
          cdhRelease, ret);
      return ret;
    }
  }

  @Before
  public void setUp() {
    // Builds a descriptor and adds an Oozie service to it through base-class helpers. The
    // descriptor is not kept in a field.
    ScmDescriptor descriptor = createScmDescriptor();
    addOozieServiceToDescriptor(descriptor);

    fetcher = new InstrumentationFetcherWithBehavior();
  }

  @Test
  public void testGoodDeserialization() {
    // Calls parseOozieInstrumentationJson directly, so only JSON-to-object mapping is tested here,
    // without metric extraction. The four sections (timers, samplers, counters, variables) are
    // maps keyed by group name.
    InputStream is = null;
    try {
      is = getClass().getClassLoader().getResourceAsStream(
          "oozieFixtures/oozie_instrumentation.txt");

      OozieInstrumentationServiceFetcher.OozieInstrumentation oozieMetrics = fetcher
          .parseOozieInstrumentationJson(is);
      assertNotNull(oozieMetrics.timers);
      assertNotNull(oozieMetrics.samplers);
      assertNotNull(oozieMetrics.counters);
      assertNotNull(oozieMetrics.variables);
      assertNotNull(oozieMetrics.timers);
      assertNotNull(oozieMetrics.samplers);
      assertNotNull(oozieMetrics.counters);
      assertNotNull(oozieMetrics.variables);
      // The fixture yields five timer groups. Each of the five names checked below must be present
      // as a key.
      assertEquals("Expected 5 timers", 5, oozieMetrics.timers.size());
      assertTrue(oozieMetrics.timers.containsKey("commands"));
      assertTrue(oozieMetrics.timers.containsKey("webservices"));
      assertTrue(oozieMetrics.timers.containsKey("jpa"));
      assertTrue(oozieMetrics.timers.containsKey("callablequeue"));
      assertTrue(oozieMetrics.timers.containsKey("db"));

      OozieInstrumentationServiceFetcher.OozieTimersGroup timersGroup = oozieMetrics.timers.get("commands");

      assertTrue(timersGroup.timers.containsKey("purge.call"));

      // A timer group maps timer names to OozieTimer objects, and each timer holds its statistics
      // in a map keyed by statistic name, such as ownTimeStdDev.
      OozieInstrumentationServiceFetcher.OozieTimer timer = timersGroup.timers.get("purge.call");
      // The comparison uses a 0.0001 tolerance because the value is a parsed double.
      assertEquals(136.57598617619425,
          timer.metrics.get("ownTimeStdDev").doubleValue(), 0.0001);

      assertEquals("Expected 2 Samplers", 2, oozieMetrics.samplers.size());
      assertTrue(oozieMetrics.samplers.containsKey("webservices"));
      assertTrue(oozieMetrics.samplers.containsKey("callablequeue"));
      assertNotNull(oozieMetrics.samplers.get("callablequeue").metrics);
      // The callablequeue sampler carries exactly two metrics in this fixture.
      assertEquals(2, oozieMetrics.samplers.get("callablequeue").metrics.size());

      assertEquals("Expected 5 Counters", 5, oozieMetrics.counters.size());
      assertTrue(oozieMetrics.counters.containsKey("commands"));
      assertTrue(oozieMetrics.counters.containsKey("webservices"));
      assertTrue(oozieMetrics.counters.containsKey("jpa"));
      assertTrue(oozieMetrics.counters.containsKey("callablequeue"));

      // Counter groups and variable groups share the OozieMetricsGroup type: a map from metric
      // name to a double value. In this fixture, webservices holds five counters and its requests
      // counter is 8.
      OozieInstrumentationServiceFetcher.OozieMetricsGroup group = oozieMetrics.counters.get("webservices");
      assertEquals(5, group.metrics.size());
      assertTrue(group.metrics.containsKey("requests"));
      assertEquals(8.0, group.metrics.get("requests"), 0.00001);

      assertEquals("Expected 8 Variables", 3, oozieMetrics.variables.size());
      assertTrue(oozieMetrics.variables.containsKey("locks"));
      assertTrue(oozieMetrics.variables.containsKey("jvm"));
      assertTrue(oozieMetrics.variables.containsKey("jobstatus"));

      // The group variable is reused for the jvm variable group, whose free.memory entry is
      // compared with a 0.001 tolerance.
      group = oozieMetrics.variables.get("jvm");
      assertTrue(group.metrics.containsKey("free.memory"));
      assertEquals(102508016, group.metrics.get("free.memory"), 0.001);
    } finally {
      // closeQuietly does nothing on a null stream and suppresses close errors, so this cleanup is
      // harmless even if the resource was not found.
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Asserts that the parser ignores `groups` that it's not interested in.
   */
  @Test
  public void testUnexpectedGroups() throws IOException {
    // Runs the full fetch path on a fixture with extra groups. Extraction must still produce the
    // jvm and callablequeue server metrics and must put nothing into the service metrics.
    InputStream is = null;
    try {
      is = getClass().getClassLoader().getResourceAsStream(
          "oozieFixtures/oozie_instrumentation_groups.txt");
      // Metric names are resolved to MetricEnum keys through the current schema, because the
      // result maps are keyed by enum rather than by name.
      MetricSchema schema = MetricSchema.getCurrentSchema();

      OozieMetricsFetcher.OozieMetrics oozieMetrics = fetcher.getMetrics(is);

      // Server-level and service-level metrics come back in two separate maps, and the assertions
      // check each one.
      Map<MetricEnum, Double> serverMetrics = oozieMetrics.serverMetrics;
      Map<MetricEnum, Double> serviceMetrics = oozieMetrics.serviceMetrics;

      // Check that some GenericMonitor-ish metrics are extracted.
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "jvm_max_memory").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "jvm_total_memory").getMetricEnum()));

      // Check for some special customized metrics.
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_items_queued").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_items_executed").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_items_failed").getMetricEnum()));

      // Check that we didn't grab any unexpected stuff.
      assertEquals(0, serviceMetrics.size());
    }

    finally {
      IOUtils.closeQuietly(is);
    }

  }

  /**
   * Asserts that missing metrics in variable groups don't cause the metric
   * extraction to fail.
   */
  @Test
  public void testBadGroup() throws IOException {
    // Uses a fixture where some expected entries are missing. Only the metrics built from those
    // entries should be absent; extraction of everything else must go on without throwing.
    InputStream is = null;

    try {
      is = getClass().getClassLoader().getResourceAsStream(
          "oozieFixtures/oozie_instrumentation_bad.txt");
      MetricSchema schema = MetricSchema.getCurrentSchema();

      // If a missing entry made fetch throw, the test would fail here with an IOException rather
      // than at an assertion.
      OozieMetricsFetcher.OozieMetrics oozieMetrics = fetcher.getMetrics(is);

      Map<MetricEnum, Double> serverMetrics = oozieMetrics.serverMetrics;
      Map<MetricEnum, Double> serviceMetrics = oozieMetrics.serviceMetrics;

      // one of the sampler metrics is missing (min)
      assertFalse(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_time_in_queue_histogram_min").getMetricEnum()));
      // the other sampler metrics are there
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_time_in_queue_histogram_max").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_time_in_queue_histogram_avg").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_time_in_queue_histogram_stddev").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_time_in_queue_histogram_count").getMetricEnum()));

      // another sampler metric is there
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_active_threads_histogram_avg").getMetricEnum()));

      // one of the sampler metrics is missing (avg)
      assertFalse(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_queue_size_histogram_avg").getMetricEnum()));

      // Check for some special customized metrics.
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_items_queued").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_items_executed").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_items_failed").getMetricEnum()));

      // Check that all expected metrics are there
      assertTrue(serviceMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_succeeded").getMetricEnum()));
      assertTrue(serviceMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_failed").getMetricEnum()));
      assertTrue(serviceMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_killed").getMetricEnum()));
      assertFalse(serviceMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_preparing").getMetricEnum()));
      assertTrue(serviceMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_suspended").getMetricEnum()));
      assertTrue(serviceMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_running").getMetricEnum()));
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Tests that metrics can be extracted for a file produced by a Oozie server.
   */
  @Test
  public void testMetricExtraction() throws IOException {
    // Runs the full extraction on the main fixture. It checks the split between the two maps: JVM
    // and callablequeue metrics go into the server map, and every jobs_* metric appears only in
    // the service map.
    InputStream is = null;

    try {
      // Load fixture.
      is = getClass().getClassLoader().getResourceAsStream(
          "oozieFixtures/oozie_instrumentation.txt");
      MetricSchema schema = MetricSchema.getCurrentSchema();

      // Fetch the metrics.
      OozieMetricsFetcher.OozieMetrics oozieMetrics = fetcher.getMetrics(is);

      Map<MetricEnum, Double> serverMetrics = oozieMetrics.serverMetrics;
      Map<MetricEnum, Double> serviceMetrics = oozieMetrics.serviceMetrics;

      // Check that some GenericMonitor-ish metrics are extracted.
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "jvm_max_memory").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "jvm_total_memory").getMetricEnum()));

      // Check for some special customized metrics.
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_time_in_queue_histogram_min").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_time_in_queue_histogram_max").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_time_in_queue_histogram_avg").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_time_in_queue_histogram_stddev").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_time_in_queue_histogram_count").getMetricEnum()));

      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_active_threads_histogram_avg").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_queue_size_histogram_avg").getMetricEnum()));

      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_items_queued").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_items_executed").getMetricEnum()));
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "callablequeue_items_failed").getMetricEnum()));

      // Check that we didn't grab any unexpected stuff.
      assertFalse(serverMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_succeeded").getMetricEnum()));
      // Each jobs_* metric is checked in pairs: it must be absent from the server map and present
      // in the service map.
      assertTrue(serviceMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_succeeded").getMetricEnum()));
      assertFalse(serverMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_failed").getMetricEnum()));
      assertTrue(serviceMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_failed").getMetricEnum()));
      assertFalse(serverMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_killed").getMetricEnum()));
      assertTrue(serviceMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_killed").getMetricEnum()));
      assertFalse(serverMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_preparing").getMetricEnum()));
      assertTrue(serviceMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_preparing").getMetricEnum()));
      assertFalse(serverMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_suspended").getMetricEnum()));
      assertTrue(serviceMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_suspended").getMetricEnum()));
      assertFalse(serverMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_running").getMetricEnum()));
      assertTrue(serviceMetrics.containsKey(schema.getMetricInfoByName(
          "jobs_running").getMetricEnum()));

      // Check the pause metrics and their values.
      assertTrue(serverMetrics.containsKey(schema
          .getMetricInfoByName("pauses").getMetricEnum()));
      assertEquals(17.0, serverMetrics.get(
          schema.getMetricInfoByName("pauses").getMetricEnum()).doubleValue(),
          0.0001);
      assertTrue(serverMetrics.containsKey(schema.getMetricInfoByName(
          "pause_time").getMetricEnum()));
      assertEquals(42.0, serverMetrics.get(
          schema.getMetricInfoByName("pause_time").getMetricEnum())
          .doubleValue(), 0.0001);

    } finally {
      IOUtils.closeQuietly(is);
    }

  }

  /**
   * Makes getInputStream throw. The test catches any Exception and checks only that the message
   * contains the original "Boom!" text, so the failure may surface wrapped or as is.
   */
  @Test
  public void testOnIOException() {
    try {
      fetcher.throwOnGetInputStream = new IOException("Boom!");
      fetcher.getMetrics(null);
      fail("We should not get here");
    } catch (Exception ex) {
      assertTrue(ex.getMessage().contains("Boom!"));
    }
  }

  @Test
  public void testFailureOnParseError() {
    InputStream is = null;
    try {
      is = new ByteArrayInputStream("{ [foobar}".getBytes());
      fetcher.getMetrics(is);
      fail("We should not get here");
    } catch (Exception ex) {
      assertTrue(ex.getMessage().contains("JsonParseException"));
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * The simulated failure happens after the URL is recorded, so the exception is ignored and only
   * the path matters. With the CDH5_0_0 release, the path must contain /v2/admin/instrumentation.
   */
  @Test
  public void testV2OnCdh5Clusters() {
    try {
      fetcher.cdhRelease = CdhReleases.CDH5_0_0;
      fetcher.throwOnGetInputStream = new IOException("Boom!");
      fetcher.getMetrics(null);
      fail("We should not get here");
    } catch (Exception e) {
      // We expect this to throw and ignore.
    }
    // The requested URL also serves as the assertion message, so a failure shows which path was
    // actually built.
    assertTrue(fetcher.requestedUrl,
        fetcher.requestedUrl.contains("/v2/admin/instrumentation"));
  }

  /**
   * Same setup as the v2 test, but with the CDH4_0_0 release, for which the requested path must
   * contain /v0/admin/instrumentation.
   */
  @Test
  public void testV2OnCdh4Clusters() {
    try {
      fetcher.cdhRelease = CdhReleases.CDH4_0_0;
      fetcher.throwOnGetInputStream = new IOException("Boom!");
      fetcher.getMetrics(null);
      fail("We should not get here");
    } catch (Exception e) {
      // We expect this to throw and ignore.
    }
    assertTrue(fetcher.requestedUrl,
        fetcher.requestedUrl.contains("/v0/admin/instrumentation"));
  }

}
