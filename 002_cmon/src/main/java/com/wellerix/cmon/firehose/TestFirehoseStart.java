package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;

import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MetricsAndHash;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesRequest;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.dbutil.DbCommonBaseTest;
import com.wellerix.stubs.AgentStandIn;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.commons.io.FileUtils;
import org.hibernate.engine.config.spi.ConfigurationService;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

/**
 * The daemon's start, one test a pipeline type: {@link Firehose#main} runs in a JVM of its own, as
 * README's "Start" runs it, against the management-server stand-in (stubs/scm), with a cmon.conf of
 * the test first on its classpath (storage in a temporary directory, free ports, the activity
 * monitor on the tests' database). The agent stand-in sends stubs/agent's messages to the daemon's
 * agent port, the test reads them back through its nozzle, then stops it with SIGTERM.
 */
public class TestFirehoseStart {
  private static File folder;
  private static Process scm;
  private static String scmUrl;
  private static int smonAgentPort;

  private Process daemon;
  private File log;
  /**
   * Agent, nozzle and debug-servlet ports of the current daemon, in that order; stop checks that
   * all three are released.
   */
  private int[] ports;

  @BeforeClass
  public static void startScmStandIn() throws Exception {
    folder = Files.createTempDir();
    File scmFolder = new File(folder, "scm");
    // Copied so that the descriptor can be edited without touching stubs/scm.
    FileUtils.copyDirectory(new File("stubs/scm"), scmFolder);
    // The service monitor that the host monitor forwards its host records to: a port of this test.
    smonAgentPort = freePort();
    File descriptor = new File(scmFolder, "scmDescriptor.json");
    // Only an exact match of the quoted 9999 entry is replaced; if the stub's spacing differs, the
    // descriptor keeps 9999.
    Files.write(Files.toString(descriptor, Charsets.UTF_8).replace(
        "\"firehose_port\": \"9999\"", "\"firehose_port\": \"" + smonAgentPort + "\""),
        descriptor, Charsets.UTF_8);
    File schema = new File(folder, "metricSchema.json");
    Files.write(JsonUtil2.valueAsString(MetricsAndHash.createMetricsAndHash(
        MetricSchema.createFromSchemaResource("schema.json", true))), schema, Charsets.UTF_8);
    scm = new ProcessBuilder("python3", new File(scmFolder, "scm_server.py").getPath(),
        "--port", "0", "--folder", scmFolder.getPath(), "--schema", schema.getPath()).start();
    String line = new BufferedReader(
        new InputStreamReader(scm.getInputStream(), Charsets.UTF_8)).readLine();
    scmUrl = line.substring(line.indexOf("http://"));
  }

  @AfterClass
  public static void stopScmStandIn() throws Exception {
    scm.destroy();
    FileUtils.deleteQuietly(folder);
  }

  @After
  public void stopDaemon() throws Exception {
    // Acts only when a test failed before calling stop; waiting for exit makes sure the process is
    // gone before the next test starts its own daemon.
    if (daemon != null && daemon.isAlive()) {
      daemon.destroyForcibly().waitFor();
    }
  }

  @Test
  public void testServiceMonitor() throws Exception {
    start(FirehosePipeline.PipelineType.SERVICE_MONITORING, "");
    // Returns once any stream of the query holds a point exactly equal to the value; the match
    // uses double equality.
    waitForPoint("select datanode_namenode_connections_good", 1.0);
    // The debug pages answer on their own port.
    assertTrue(Resources.toString(new URL("http://localhost:" + ports[2] + "/descriptor"),
        Charsets.UTF_8).contains("<h1>Cluster Descriptor</h1>"));
    stop();
  }

  @Test
  @SuppressWarnings("unchecked")
  public void testHostMonitor() throws Exception {
    // The service monitor's agent port, whose subject store is watched.
    LDBSubjectRecordStore smonStore = Mockito.mock(LDBSubjectRecordStore.class);
    // Only getSubjectRecordStore is stubbed; verifying the mock store's write calls shows what
    // reached this side.
    FirehosePipeline smonPipeline = Mockito.mock(FirehosePipeline.class);
    Mockito.doReturn(smonStore).when(smonPipeline).getSubjectRecordStore();
    AgentMessageService smon = new AgentMessageService("localhost", smonAgentPort, smonPipeline);
    smon.start();
    try {
      start(FirehosePipeline.PipelineType.HOST_MONITORING, "");
      waitForPoint("select available_entropy where hostId = host1", 3500.0);
      ArgumentCaptor<Map> written = ArgumentCaptor.forClass(Map.class);
      // The forwarding is not tied to the query answer, so Mockito polls for up to 10 s for at
      // least one write, with any Instant.
      Mockito.verify(smonStore, Mockito.timeout(10000).atLeastOnce())
          .write(written.capture(), any(org.joda.time.Instant.class));
      // getValue returns the map from the last captured write, and that map must contain host1's
      // host subject id.
      assertTrue(written.getValue().containsKey(SubjectRecordId.createForSubjectType(
          "host1", MonitoringTypes.HOST_SUBJECT_TYPE).toString()));
      stop();
    } finally {
      // Runs in finally so that the listener's port is released even when an assertion fails.
      smon.stop();
    }
  }

  @Test
  public void testActivityMonitor() throws Exception {
    // The tests' database (DbCommonBaseTest's unit), in a schema of its own made empty here.
    EntityManagerFactory emf = Persistence.createEntityManagerFactory(
        DbCommonBaseTest.getDefaultPersistenceUnit("firehose"));
    // Settings are read back from Hibernate after the factory is built, so the daemon gets the
    // same dialect, driver, URL and credentials.
    Map<?, ?> db = emf.unwrap(SessionFactoryImplementor.class).getServiceRegistry()
        .getService(ConfigurationService.class).getSettings();
    EntityManager em = emf.createEntityManager();
    em.getTransaction().begin();
    // CASCADE drops whatever an earlier run left behind, giving the daemon an empty schema to
    // create its tables in.
    em.createNativeQuery("DROP SCHEMA IF EXISTS firehose_start CASCADE").executeUpdate();
    em.createNativeQuery("CREATE SCHEMA firehose_start").executeUpdate();
    em.getTransaction().commit();
    em.close();
    emf.close();
    StringBuilder conf = new StringBuilder();
    for (String key : new String[] {"dialect", "connection.driver_class", "connection.url",
        "connection.username", "connection.password"}) {
      String value = (String) db.get("hibernate." + key);
      if (key.equals("connection.url")) {
        value += (value.contains("?") ? "&" : "?") + "currentSchema=firehose_start";
      }
      // Each setting is passed as db.hibernate.<key> and appended by start after the storage and
      // port properties.
      conf.append(property("db.hibernate." + key, value));
    }
    start(FirehosePipeline.PipelineType.ACTIVITY_MONITORING_TREE, conf.toString());
    // Activities are sent once, unlike metrics; start has already waited for the agent port to be
    // bound.
    AgentStandIn.main(new String[] {agentUrl(), "stubs/agent/activities.json"});
    final GetActivitiesRequest request = new GetActivitiesRequest(false,
        Lists.<Filter>newArrayList(), 10, "mapreduce1", null, 0);
    // Retries until exactly two distinct context keys come back; the TreeSet drops duplicates and
    // sorts, and any other count keeps polling until the 60 s limit.
    Set<String> jobs = waitFor(new Callable<Set<String>>() {
      @Override
      public Set<String> call() throws Exception {
        Set<String> jobs = Sets.newTreeSet();
        for (AvroContextReport job
            : nozzle().getActivities(request).getSummary().getContextReports()) {
          jobs.add(job.getContextKey());
        }
        return jobs.size() == 2 ? jobs : null;
      }
    });
    assertEquals(ImmutableSet.of("job_201512120000_0001", "job_201512120000_0002"), jobs);
    stop();
  }

  /**
   * Starts Firehose.main for the type with a cmon.conf and cmon-cm-auth.conf of the test, and
   * waits until its agent and nozzle ports answer.
   */
  private void start(FirehosePipeline.PipelineType type, String conf) throws Exception {
    // Three fresh ports per start; an event server port is picked as well but not kept, so stop
    // does not check it.
    ports = new int[] {freePort(), freePort(), freePort()};
    // One directory per pipeline type keeps each test's data and config files apart inside the
    // shared folder.
    File dir = new File(folder, type.name());
    dir.mkdirs();
    Files.write("<configuration>"
        + property("firehose.storage.base.directory", new File(dir, "data").getPath())
        + property("firehose.server.port", Integer.toString(ports[0]))
        + property("nozzle.server.port", Integer.toString(ports[1]))
        + property("debug.servlet.port", Integer.toString(ports[2]))
        + property("firehose.event.server.port", Integer.toString(freePort()))
        + property("firehose_impala_storage_bytes", "1073741824")
        + property("firehose_yarn_storage_bytes", "1073741824")
        + property("firehose_reports_storage_bytes", "1073741824")
        + conf + "</configuration>", new File(dir, CMONConfiguration.CONF_FILE), Charsets.UTF_8);
    Files.write("<configuration>" + property("scm.server.url", scmUrl)
        + property("scm.server.user", "admin") + property("scm.server.password", "admin")
        + "</configuration>", new File(dir, CMONConfiguration.CM_AUTH_CONF_FILE), Charsets.UTF_8);
    log = new File(dir, "firehose.log");
    // Uses the same Java as the test, with the type's directory first on the classpath so its
    // cmon.conf and cmon-cm-auth.conf are found before later entries; stdout and stderr both go to
    // the log.
    daemon = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Xmx512m", "-Djava.locale.providers=COMPAT,CLDR",
        "-Dlog4j.configuration=file:stubs/firehose/log4j.properties",
        "-cp", dir.getPath() + File.pathSeparator + System.getProperty("java.class.path"),
        Firehose.class.getName(), type.name())
        .redirectErrorStream(true).redirectOutput(log).start();
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        // A daemon that exits during startup fails the test at once with the log tail; an
        // AssertionError is not an IOException, so waitFor lets it through instead of retrying.
        assertTrue("the daemon ended:\n" + tail(), daemon.isAlive());
        // Ready only when the test can bind none of the three ports, that is, when the daemon
        // holds all of them.
        return !isFree(ports[0]) && !isFree(ports[1]) && !isFree(ports[2]) ? true : null;
      }
    });
  }

  /** Stops the daemon as the system does (SIGTERM) and checks that it ended and freed its ports. */
  private void stop() throws Exception {
    // Plain destroy, unlike destroyForcibly in stopDaemon, so the daemon's shutdown path gets to
    // run.
    daemon.destroy();
    assertTrue("the daemon did not stop:\n" + tail(), daemon.waitFor(60, TimeUnit.SECONDS));
    // A timely exit is not enough: the shutdown must also not have logged this failure message.
    assertFalse(tail(), Files.toString(log, Charsets.UTF_8).contains("Failed to stop the firehose"));
    for (int port : ports) {
      assertTrue("port " + port + " still taken", isFree(port));
    }
  }

  /**
   * Sends the agent's metrics and waits until the tsquery answers a point of the value (the daemon
   * may write other points). Like an agent, it sends them again every two seconds: a message that
   * comes while the daemon is still starting may be dropped.
   */
  private void waitForPoint(String tsquery, final double value) throws Exception {
    // A one-element array, because the anonymous Callable can capture only final locals but must
    // count its calls.
    final int[] calls = {0};
    final TimeSeriesQueryRequest request = new TimeSeriesQueryRequest();
    request.setQuery(tsquery);
    // The query window runs from ten minutes before now to ten minutes after.
    request.setDefaultStartTime(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10));
    request.setDefaultEndTime(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10));
    request.setIsAdmin(true);
    request.setUser("admin");
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        // Calls 0, 20, 40 and so on resend the metrics; with waitFor's 100 ms sleep, that is about
        // every two seconds.
        if (calls[0]++ % 20 == 0) {
          AgentStandIn.main(new String[] {agentUrl(), "stubs/agent/metrics.json"});
        }
        TimeSeriesQueryResponse response = nozzle().queryTimeSeries(request);
        // Query errors fail the test at once instead of being retried.
        assertTrue(response.getErrors().toString(), response.getErrors().isEmpty());
        for (TimeSeriesSingleQueryResponse single : response.getResponses()) {
          for (TimeSeriesStream stream : single.getTimeSeries()) {
            for (TimeSeriesDataPoint point : stream.getData()) {
              if (point.getValue() == value) {
                return true;
              }
            }
          }
        }
        // Returning null tells waitFor to try again.
        return null;
      }
    });
  }

  /**
   * Builds a new Avro IPC client over HTTP on ports[1] for each call.
   */
  private NozzleIPC nozzle() throws Exception {
    return SpecificRequestor.getClient(NozzleIPC.class,
        new HttpTransceiver(new URL("http://localhost:" + ports[1] + "/")));
  }

  private String agentUrl() {
    return "http://localhost:" + ports[0] + "/";
  }

  /** Calls until the answer is not null, up to 60 seconds. */
  private <T> T waitFor(Callable<T> call) throws Exception {
    // 600 tries with a 100 ms sleep after each unanswered one: at least 60 s, and more when the
    // calls themselves take time.
    for (int i = 0; i < 600; i++) {
      T answer = null;
      try {
        // Only IOException is swallowed; assertion errors and other exceptions end the wait at
        // once.
        answer = call.call();
      } catch (java.io.IOException e) {
        // not listening yet
      }
      if (answer != null) {
        return answer;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no answer in 60 seconds:\n" + tail());
  }

  private String tail() {
    try {
      String text = Files.toString(log, Charsets.UTF_8);
      // Returns the last 5000 characters, or the whole log when it is shorter.
      return text.substring(Math.max(0, text.length() - 5000));
    } catch (java.io.IOException e) {
      // Failure messages still get some text when the log cannot be read.
      return e.toString();
    }
  }

  private static String property(String name, String value) {
    return "<property><name>" + name + "</name><value>" + value + "</value></property>";
  }

  /**
   * Port 0 makes the OS pick an unused port; the socket is closed so the daemon can bind that port
   * later.
   */
  private static int freePort() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  private static boolean isFree(int port) {
    try {
      // Binding succeeds only when nothing holds the port; start and stop rely on this in opposite
      // directions.
      new ServerSocket(port).close();
      return true;
    } catch (java.io.IOException e) {
      return false;
    }
  }
}
