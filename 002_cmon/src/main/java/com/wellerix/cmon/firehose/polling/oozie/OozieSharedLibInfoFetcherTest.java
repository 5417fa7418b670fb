/*
 * Tests the Oozie shared-lib info fetcher through a subclass whose getInputStream returns a stream
 * supplied by the test or throws a preset IOException. getMetrics runs fetch with the latest
 * release into one OozieMetrics that is kept on the instance. Because of that, the fetch status
 * stored in sharedLibInfo can still be read after fetch throws. The parse and extract methods are
 * checked against fixture files. The failure tests check that an IO error, malformed JSON and an
 * empty or null build version each end with fetchStatus at FAIL.
 */
package com.wellerix.cmon.firehose.polling.oozie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.kaiser.oozie.OozieSharedLibFetchStatus;
import com.wellerix.enterprise.JsonUtil2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.junit.Before;
import org.junit.Test;

public class OozieSharedLibInfoFetcherTest extends KaiserTestBase {

  /**
   * Recreated in setUp before each test, so the metrics object and the throw setting start fresh
   * every time.
   */
  private TestOozieSharedLibInfoFetcher fetcher;

  static class TestOozieSharedLibInfoFetcher extends OozieSharedLibInfoFetcher {

    public InputStream is;
    public IOException throwOnInputStream;
    /**
     * Kept as a field rather than created inside getMetrics, so a test can inspect
     * sharedLibInfo.fetchStatus after fetch has thrown. Repeated calls within one test write into
     * this same object.
     */
    public OozieMetricsFetcher.OozieMetrics metrics = new OozieMetricsFetcher.OozieMetrics("serverName");

    public TestOozieSharedLibInfoFetcher() {
      // Passes the parent constructor the configuration property name and the "-mr1-" marker.
      super("oozie.service.HadoopAccessorService.hadoop.configurations", "-mr1-");
    }

    @Override
    protected InputStream getInputStream(String url, Duration timeout,
        HttpConnectionConfigurator httpConnConfigurator,
        boolean requiresAuthentication) throws IOException {
      // When a failure is preset, it is thrown before any stream is returned, and the URL is
      // ignored.
      if (null != throwOnInputStream) {
        throw throwOnInputStream;
      } else {
        return is;
      }
    }

    /**
     * Stores the stream before calling fetch, so the overridden getInputStream returns it.
     * Exceptions from fetch propagate to the caller, and the shared metrics object is returned on
     * success.
     */
    public OozieMetricsFetcher.OozieMetrics getMetrics(InputStream is) throws IOException {
      this.is = is;
      fetch("http://foo_base_url.com", Duration.millis(100), null, false,
          Constants.SERVICE_CDH_LATEST_VERSION, metrics);
      return metrics;
    }
  }

  @Before
  public void setUp() {
    ScmDescriptor descriptor = createScmDescriptor();
    addOozieServiceToDescriptor(descriptor);

    fetcher = new TestOozieSharedLibInfoFetcher();
  }

  @Test
  public void testGoodDeserialization() throws IOException {
    // Calls the parse methods directly on two fixtures: first the build version JSON, then the
    // shared lib list. For the build version it expects the buildVersion string shown.
    InputStream is = null;
    try {
      is = getClass().getClassLoader().getResourceAsStream(
          "oozieFixtures/oozie_build_version.json");

      // Assert that we've successfully parsed out a version number.
      OozieSharedLibInfoFetcher.OozieBuildVersion oozieMetrics = fetcher
          .parseOozieBuildVersionJson(is);
      assertNotNull(oozieMetrics);
      assertEquals(oozieMetrics.buildVersion, "4.0.0-cdh5.2.0-SNAPSHOT");
    } finally {
      IOUtils.closeQuietly(is);
    }

    // Declared outside the try block because the extraction checks after the block need the parsed
    // list.
    OozieSharedLibInfoFetcher.OozieSharedLibList sharedLibs = null;
    try {
      is = getClass().getClassLoader().getResourceAsStream(
          "oozieFixtures/oozie_shared_lib.json");

      sharedLibs = fetcher.parseOozieSharedLibListJson(is);
      assertNotNull(sharedLibs);
      assertNotNull(sharedLibs.sharedLibs);
      // The list fixture holds one shared lib with three files.
      assertEquals(1, sharedLibs.sharedLibs.size());

      List<String> files = sharedLibs.sharedLibs.get(0).files;
      assertNotNull(files);
      assertEquals(3, files.size());
    } finally {
      IOUtils.closeQuietly(is);
    }

    // Check version
    assertEquals("4.0.0-cdh5.2.0-SNAPSHOT",
        fetcher.extractSharedLibVersion(sharedLibs));

    // Check mapreduce version
    assertEquals("YARN", fetcher.extractMapReduceService(sharedLibs));
  }

  @Test
  public void testGoodDeserializationMR() throws IOException {
    // Same checks as the previous test, but on the mr fixture. The version comes out unchanged,
    // while the service comes out as MAPREDUCE instead of YARN.
    InputStream is = null;
    OozieSharedLibInfoFetcher.OozieSharedLibList sharedLibs = null;
    try {
      is = getClass().getClassLoader().getResourceAsStream(
          "oozieFixtures/oozie_shared_lib_mr.json");

      sharedLibs = fetcher.parseOozieSharedLibListJson(is);
      assertNotNull(sharedLibs);
      assertNotNull(sharedLibs.sharedLibs);
      assertEquals(1, sharedLibs.sharedLibs.size());

      List<String> files = sharedLibs.sharedLibs.get(0).files;
      assertNotNull(files);
      assertEquals(3, files.size());
    } finally {
      IOUtils.closeQuietly(is);
    }

    // Check version
    assertEquals("4.0.0-cdh5.2.0-SNAPSHOT",
        fetcher.extractSharedLibVersion(sharedLibs));

    // Check mapreduce version
    assertEquals("MAPREDUCE", fetcher.extractMapReduceService(sharedLibs));
  }

  @Test
  public void testOnIOException() {
    // The IOException must reach the caller as an IOException, and the fetch status must already
    // be FAIL. Any other exception type counts as a test failure.
    try {
      fetcher.throwOnInputStream = new IOException("Boom!");
      fetcher.getMetrics(null);
      fail();
    } catch (IOException ex) {
      assertEquals(OozieSharedLibFetchStatus.FAIL.value, fetcher.metrics.sharedLibInfo.fetchStatus.value);
    } catch (Exception ex) {
      // all other exceptions are not correct
      fail();
    }
  }

  @Test
  public void testFailureOnParseError() {
    InputStream is = null;
    try {
      is = new ByteArrayInputStream("{ [foobar}".getBytes());
      fetcher.getMetrics(is);
      fail();
    } catch (JsonUtil2.JsonRuntimeException ex) {
      assertEquals(OozieSharedLibFetchStatus.FAIL.value, fetcher.metrics.sharedLibInfo.fetchStatus.value);
    } catch (Exception ex) {
      // all other exceptions are not correct
      fail();
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  @Test
  public void testFailureOnEmptyBuildVersion() {
    InputStream is = null;
    // Empty and null build-version fixtures are each expected to make fetch throw
    // JsonRuntimeException and leave the status at FAIL. The two cases run in turn on the same
    // fetcher.
    try {
      is = getClass().getClassLoader().getResourceAsStream(
          "oozieFixtures/oozie_build_version_empty.json");

      fetcher.getMetrics(is);
      fail();
    } catch (JsonUtil2.JsonRuntimeException ex) {
      assertEquals(OozieSharedLibFetchStatus.FAIL.value, fetcher.metrics.sharedLibInfo.fetchStatus.value);
    } catch (Exception ex) {
      // all other exceptions are not correct
      fail();
    } finally {
      IOUtils.closeQuietly(is);
    }

    try {
      is = getClass().getClassLoader()
          .getResourceAsStream("oozieFixtures/oozie_build_version_null.json");

      fetcher.getMetrics(is);
      fail();
    } catch (JsonUtil2.JsonRuntimeException ex) {
      assertEquals(OozieSharedLibFetchStatus.FAIL.value, fetcher.metrics.sharedLibInfo.fetchStatus.value);
    } catch (Exception ex) {
      // all other exceptions are not correct
      fail();
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

}
