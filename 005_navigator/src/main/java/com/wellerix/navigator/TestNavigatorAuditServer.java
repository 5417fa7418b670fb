/*
 * Integration tests against a local PostgreSQL database, in a schema that is dropped and recreated
 * once per class. Setup writes a temporary database properties file pointing at that schema,
 * upgrades the schema, loads the audit models and creates the daily HDFS audit partitions. The
 * tests share the static factory, designator and options. Intake goes through NavigatorIPCImpl,
 * and audit queries go through QueryServlet with mocked request and response streams carrying
 * Avro-encoded bytes. Further tests cover tracker forgetting after a refused insert, per-service
 * filter defaults, regular bin edges, and activity updates with their last poll time.
 */
package com.wellerix.navigator;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionService;
import com.wellerix.nav.analytics.AnalyticsQuery;
import com.wellerix.nav.analytics.DataTable;
import com.wellerix.nav.analytics.groupby.FactorGroupby;
import com.wellerix.nav.analytics.groupby.OtherBinOption;
import com.wellerix.nav.analytics.groupby.RegularBin;
import com.wellerix.nav.analytics.metric.Metric;
import com.wellerix.nav.analytics.metric.MetricOperation;
import com.wellerix.nav.server.NavServerUtil;
import com.wellerix.navigator.analytics.AnalyticsQueryManager;
import com.wellerix.navigator.analytics.load.AnalyticsStagingService;
import com.wellerix.navigator.analytics.query.SqlHandlerFactory;
import com.wellerix.navigator.ipc.Attribute;
import com.wellerix.navigator.ipc.AvroAuditEvent;
import com.wellerix.navigator.ipc.CompareType;
import com.wellerix.navigator.ipc.EofEvent;
import com.wellerix.navigator.ipc.HdfsAuditEvent;
import com.wellerix.navigator.ipc.QAERequest;
import com.wellerix.navigator.ipc.QueryPart;
import com.wellerix.navigator.model.DbHdfsAuditEvent;
import com.wellerix.navigator.tracker.TrackerConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.commons.configuration.MapConfiguration;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * The audit server on the test PostgreSQL database (in a schema of its own): schema upgrade,
 * event intake, an HDFS audit query, an analytics query and the analytics load on what was
 * stored; the activities polled from the activity monitor.
 */
public class TestNavigatorAuditServer {
  private static final String URL = "jdbc:postgresql://localhost:5432/wellerix_test";
  /**
   * Dropped with CASCADE at each class setup, so nothing stored in it survives from one run to the
   * next.
   */
  private static final String SCHEMA = "navigator_test";

  private static NavigatorServerInitContext context;
  private static EntityManagerFactory emf;
  private static PartitionDesignator designator;
  private static NavigatorOptions opts;

  /** A fresh schema, upgraded, with today's HDFS partition. */
  @BeforeClass
  public static void setUpDatabase() throws Exception {
    // Connects directly, outside the server's configuration, to reset the schema before anything
    // else uses it.
    try (Connection conn = DriverManager.getConnection(URL, "wellerix_test", "wellerix_test");
         Statement stmt = conn.createStatement()) {
      stmt.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
      stmt.execute("CREATE SCHEMA " + SCHEMA);
    }
    // The options read database settings from a directory plus a file name, so a temp file carries
    // the connection, with currentSchema pointing the server at the test schema.
    File dbConfig = File.createTempFile("db.navigator", ".properties");
    dbConfig.deleteOnExit();
    try (FileWriter w = new FileWriter(dbConfig)) {
      w.write("navigator.db.type=postgresql\nnavigator.db.host=localhost:5432\n"
          + "navigator.db.name=wellerix_test?currentSchema=" + SCHEMA + "\n"
          + "navigator.db.user=wellerix_test\nnavigator.db.password=wellerix_test\n");
    }
    opts = new NavigatorOptions(new MapConfiguration(ImmutableMap.of(
        "navigator.db.config_dir", dbConfig.getParent(),
        "navigator.db.config_file", dbConfig.getName())));

    context = new NavigatorServerInitContext(opts);
    // The upgrade creates the tables in the empty schema; the entity manager factory is taken from
    // the context only afterwards.
    new UpgradeSchema(context).init();
    NavServerUtil.loadAuditModels();
    emf = context.getEntityManagerFactory();
    // Only HDFS audit events are partitioned, by day; the partition service then creates partition
    // tables keyed on EVENT_TIME.
    designator = new PartitionDesignator(ImmutableMap.<Class<?>,
        PartitionDesignator.PartitionRollup>of(DbHdfsAuditEvent.class,
        PartitionDesignator.PartitionRollup.DAILY));
    new PartitionService(emf, ImmutableMap.<Class<?>, List<String>>of(DbHdfsAuditEvent.class,
        ImmutableList.of("EVENT_TIME")), designator).run();
  }

  @AfterClass
  public static void closeDatabase() {
    emf.close();
  }

  @Test
  public void testIntakeThenAuditAndAnalyticsQueries() throws Exception {
    // Event times now, now-1 and now-2 put all three events in today's partition and fix the
    // newest-first order: /f0, /f1, /f2.
    long now = System.currentTimeMillis();
    List<Object> events = Lists.newArrayList();
    String[] ops = {"open", "open", "create"};
    for (int i = 0; i < ops.length; i++) {
      // Only the third event (i == 2) is by bob and is a create; the first two are Alice's opens.
      events.add(HdfsAuditEvent.newBuilder().setEventTime(now - i).setServiceName("hdfs1")
          .setUsername(i == 2 ? "bob" : "Alice").setOperation(ops[i]).setSrc("/f" + i).build());
    }
    new NavigatorIPCImpl(emf, opts, new NavigatorCounters(), designator).sendEvents(events);

    // Audit query: the user is compared without regard to case, newest first.
    QAERequest request = QAERequest.newBuilder().setOffset(0).setLimit(10)
        .setParts(Lists.newArrayList(QueryPart.newBuilder().setAttribute(Attribute.USERNAME)
            .setCompareType(CompareType.EQ).setValue("alice").build())).build();
    List<Object> found = query(new QueryServlet(emf, designator, new NavigatorCounters(),
        QueryServlet.QueryServletEnum.HDFS, null), request);
    // Alice's two events plus the trailing EofEvent make three entries; bob's create is excluded.
    Assert.assertEquals(3, found.size());
    Assert.assertEquals("/f0", ((HdfsAuditEvent) found.get(0)).getSrc());
    Assert.assertEquals("/f1", ((HdfsAuditEvent) found.get(1)).getSrc());
    Assert.assertTrue(found.get(2) instanceof EofEvent);

    // Analytics: the events counted by operation, the most frequent first, then the cursor.
    AnalyticsQuery analytics = new AnalyticsQuery("HDFS_AUDIT_EVENTS", null,
        ImmutableList.of(new FactorGroupby("OPERATION", "OP")),
        ImmutableList.of(new Metric("N", MetricOperation.COUNT, null)), null, null, null);
    Collection<DataTable> tables = new SqlHandlerFactory(new AnalyticsQueryManager(emf,
        designator, context.getDataSource())).newHandler().executeQuery(analytics);
    DataTable counts = tables.iterator().next();
    // Counts come back as longs, with open (2) before create (1).
    Assert.assertEquals(ImmutableList.of("open", "create"), counts.getColumn("op").getData());
    Assert.assertEquals(ImmutableList.of(2L, 1L), counts.getColumn("n").getData());
    // The second table returned is the cursor table, after the data table.
    Assert.assertTrue(Lists.newArrayList(tables).get(1).isCursorTable());

    // Analytics load: the HDFS reads ("open") of the last day, per file.
    new AnalyticsStagingService(new AnalyticsQueryManager(emf, designator,
        context.getDataSource()), Duration.standardHours(1), 100, Duration.standardDays(1)).run();
    // Only opens count as reads, so /f2 (a create) has no row, and the join yields exactly /f0 and
    // /f1.
    try (Connection conn = context.getDataSource().getConnection();
         Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery("SELECT fi.PATH, r.READ_COUNT FROM NAV_FILE_READS r "
             + "JOIN NAV_FILE_INFO fi ON fi.ID = r.FID ORDER BY fi.PATH")) {
      Assert.assertTrue(rs.next());
      Assert.assertEquals("/f0", rs.getString(1));
      // Each path was opened once.
      Assert.assertEquals(1, rs.getLong(2));
      Assert.assertTrue(rs.next());
      Assert.assertEquals("/f1", rs.getString(1));
      Assert.assertFalse(rs.next());
    }
  }

  /** A batch that could not be stored is kept when it is sent again, not dropped as repeats. */
  @Test
  public void testResendAfterFailedInsert() throws Exception {
    // A fresh instance, so its tracker holds only this test's configuration.
    NavigatorIPCImpl ipc = new NavigatorIPCImpl(emf, opts, new NavigatorCounters(), designator);
    // The hdfs1 tracker keys events on src with a time to live of 60000, so a second send inside
    // that window is dropped as a repeat unless it was forgotten.
    ipc.getAuditEventTracker().setTrackers(ImmutableMap.of("hdfs1", new ObjectMapper().readValue(
        "{\"timeToLive\": 60000, \"fields\": [{\"type\": \"value\", \"name\": \"src\"}]}",
        TrackerConfig.class)));
    long now = System.currentTimeMillis();
    List<Object> events = ImmutableList.<Object>of(HdfsAuditEvent.newBuilder().setEventTime(now)
        .setServiceName("hdfs1").setUsername("carol").setOperation("mkdir").setSrc("/resent").build());
    // The designator names the physical table for this event time, so the constraint goes on the
    // table the insert will reach.
    String partition = designator.getPartition(DbHdfsAuditEvent.class, new Instant(now));
    try (Connection conn = context.getDataSource().getConnection();
         Statement stmt = conn.createStatement()) {
      // The database refuses the first insert.
      stmt.execute("ALTER TABLE " + partition + " ADD CONSTRAINT REFUSE CHECK (SRC <> '/resent')");
      try {
        // The first send passes the tracker, which records the event; then the insert fails, and
        // sendEvents forgets the event before rethrowing.
        ipc.sendEvents(events);
        Assert.fail("stored against the constraint");
      } catch (RuntimeException expected) {
        // the client sends the batch again
      }
      // Dropped before the connection closes, so the resend can be stored.
      stmt.execute("ALTER TABLE " + partition + " DROP CONSTRAINT REFUSE");
    }
    // Same list again: without the forget this record would be dropped as a repeat, and the count
    // below would be 0.
    ipc.sendEvents(events);
    try (Connection conn = context.getDataSource().getConnection();
         Statement stmt = conn.createStatement()) {
      ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + partition + " WHERE SRC = '/resent'");
      rs.next();
      // Exactly one row: the resend was kept and stored once.
      Assert.assertEquals(1, rs.getLong(1));
      // Removed so that the intake test's operation counts and read counts don't depend on the
      // order the tests run in.
      stmt.execute("DELETE FROM " + partition + " WHERE SRC = '/resent'");
    }
  }

  /** A query that fails ends in an error, not in the end marker of a complete answer. */
  @Test(expected = RuntimeException.class)
  public void testFailedAuditQuery() throws Exception {
    // An EVENT_TIME value of "yesterday" makes the query fail; the test expects that failure to
    // reach the caller as a RuntimeException, not as a stream ending in EofEvent.
    QAERequest request = QAERequest.newBuilder().setOffset(0).setLimit(10)
        .setParts(Lists.newArrayList(QueryPart.newBuilder().setAttribute(Attribute.EVENT_TIME)
            .setCompareType(CompareType.GTE).setValue("yesterday").build())).build();
    query(new QueryServlet(emf, designator, new NavigatorCounters(),
        QueryServlet.QueryServletEnum.HDFS, null), request);
  }

  /** A service without a filter leaves the filters of the other services in force. */
  @Test
  public void testAuditEventFilters() {
    AuditEventFilter filter = new AuditEventFilter();
    // impala1 gets an empty filter text, and impala2 a filter whose default action discards;
    // impala1 still accepts while impala2's filter stays in force.
    filter.setFilters(ImmutableMap.of(
        new NavigatorScmProxy.ServiceInfo("IMPALA", "impala1"), "",
        new NavigatorScmProxy.ServiceInfo("IMPALA", "impala2"), "{\"defaultAction\": \"discard\"}"));
    Assert.assertTrue(filter.accept("impala1", new Object()));
    Assert.assertFalse(filter.accept("impala2", new Object()));
  }

  /** A regular bin given by its number of bins and no step: bins of equal size from start to stop. */
  @Test
  public void testRegularBinEdgesFromNumBins() {
    // The range 0 to 10 in 5 bins gives a step of 2 and six edges, both ends included.
    Assert.assertEquals(ImmutableList.of(0L, 2L, 4L, 6L, 8L, 10L),
        new RegularBin("SIZE", "Size", 0, 10, null, OtherBinOption.ALL, 5).getEdges());
  }

  @Test
  public void testActivityUpdates() {
    // No poll has been recorded for mr1 yet, so the last poll time starts at epoch 0.
    ActivityUpdateHandler handler = ActivityUpdateHandler.of("mr1", emf);
    Assert.assertEquals(0L, handler.getLastPollTime().getMillis());
    AvroContextReport report = new AvroContextReport();
    report.setContext(ContextType.ACTIVITY);
    report.setContextKey("job_1");
    // job_1 starts at 1000, is modified at 5000, and has parent wf_1.
    report.setMetrics(Lists.newArrayList(metric(MetricEnum.START_TIME, "1000"),
        metric(MetricEnum.MOD_TIME, "5000"), metric(MetricEnum.PARENT_ID, "wf_1")));
    handler.handleActivityUpdates(ImmutableList.of(report));
    // The same report is handled twice; the lookups below still find job_1 with begin 1000.
    handler.handleActivityUpdates(ImmutableList.of(report));

    NavigatorEntityManager nem = new NavigatorEntityManager(emf);
    try {
      nem.beginForRollbackAndReadonly();
      Assert.assertEquals(1000L, nem.findActivityByName("job_1", null).getBegin().getMillis());
      Assert.assertNotNull(nem.findNonLeafActivityByName("wf_1"));
      // The poll time stored for mr1 is the report's mod time, 5000.
      Assert.assertEquals(5000L, nem.findLastPollTime("mr1").getPollTime().getMillis());
    } finally {
      nem.close();
    }
    // A new handler for mr1 reads the stored poll time, so it resumes at 5000 rather than 0.
    Assert.assertEquals(5000L, ActivityUpdateHandler.of("mr1", emf).getLastPollTime().getMillis());
  }

  /**
   * Timestamp 0 for every metric; the values travel as strings keyed by the metric's unique id.
   */
  private static AvroMetric metric(MetricEnum metric, String value) {
    AvroMetric m = new AvroMetric();
    m.setKey(metric.getUniqueMetricId());
    m.setTimestampMs(0L);
    m.setValue(value);
    return m;
  }

  /** The events the servlet streams for the request, keep-alives left out. */
  private static List<Object> query(QueryServlet servlet, QAERequest request) throws Exception {
    // Named "in" because these bytes become the servlet's request body.
    ByteArrayOutputStream in = new ByteArrayOutputStream();
    BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(in, null);
    new SpecificDatumWriter<QAERequest>(QAERequest.class).write(request, encoder);
    encoder.flush();
    final ByteArrayInputStream body = new ByteArrayInputStream(in.toByteArray());
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    HttpServletRequest req = Mockito.mock(HttpServletRequest.class);
    HttpServletResponse resp = Mockito.mock(HttpServletResponse.class);
    // isFinished turns true once the buffer is drained; the listener setters do nothing, and reads
    // and writes go straight to the byte buffers.
    Mockito.when(req.getInputStream()).thenReturn(new ServletInputStream() {
      @Override
      public int read() {
        return body.read();
      }

      @Override
      public boolean isFinished() {
        return body.available() == 0;
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setReadListener(ReadListener listener) {
      }
    });
    Mockito.when(resp.getOutputStream()).thenReturn(new ServletOutputStream() {
      @Override
      public void write(int b) throws IOException {
        out.write(b);
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setWriteListener(WriteListener listener) {
      }
    });
    servlet.doPost(req, resp);

    // Once doPost returns, the bytes collected in out are decoded as a sequence of AvroAuditEvent
    // wrappers.
    BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(out.toByteArray(), null);
    SpecificDatumReader<AvroAuditEvent> reader =
        new SpecificDatumReader<AvroAuditEvent>(AvroAuditEvent.class);
    List<Object> events = Lists.newArrayList();
    // Reading stops when the decoder reaches the end of the written bytes; wrappers with a null
    // payload are dropped.
    while (!decoder.isEnd()) {
      Object event = reader.read(null, decoder).getEvent();
      if (event != null) {
        events.add(event);
      }
    }
    return events;
  }
}
