/*
 * Fills a time series table with synthetic data to measure insert speed. It first creates 1000
 * time series entities through the store and 20 metric descriptions. Then, for each of 43200
 * one-minute steps (30 days), it starts 20 threads that each insert their own slice of series
 * times metrics over a plain JDBC connection, waits for all of them, and logs the running rows per
 * second. The threads only read the shared ids and metrics lists, which are filled before any
 * thread starts.
 */
package com.wellerix.cmon.tstore.db;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A quick program to generate data for the time series store to see performance.
 * TODO: Eventually, we should formalize this into some sort of performance test.
 */
public class TimeSeriesStoreDataGenerator {
  private static Logger LOG = LoggerFactory.getLogger(TimeSeriesStoreDataGenerator.class);

  private final int NUM_THREADS = 20;
  private final int NUM_METRICS = 20;
  private final int NUM_TIME_SERIES = 1000;
  private final int BATCH_SIZE = 500;
  /**
   * 1000 / 20 = 50 series per thread; this is integer division, and the values here divide evenly.
   */
  private final int NUM_IDS_PER_THREAD = NUM_TIME_SERIES / NUM_THREADS;

  final EntityManagerFactory emf =
    Persistence.createEntityManagerFactory("TestingMySQLDB.firehose");
  /**
   * Only entity creation goes through this store; data rows are written by the threads with raw
   * JDBC.
   */
  final TimeSeriesStore store =
    new DbTimeSeriesStore(emf, null, null, null);

  final List<DbLongLivedTimeSeriesId> ids =
      Lists.newArrayListWithExpectedSize(NUM_TIME_SERIES);
  final List<MetricDescription> metrics = Lists.newArrayListWithExpectedSize(NUM_METRICS);

  public void generateData() throws InterruptedException {
    for (int i = 0; i < NUM_TIME_SERIES; i++) {
      TimeSeriesMetadataStore.TimeSeriesEntity id = store.createTimeSeriesEntity(
          MonitoringTypes.NAMENODE_ENTITY_TYPE,
          "role" + i,
          // A role entity's type comes from its service and role type attributes.
          ImmutableMap.of(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString(), "HDFS",
              MonitoringTypes.ROLE_TYPE_ATTRIBUTE.toString(), "NAMENODE"));
      // The cast assumes the store returns DbLongLivedTimeSeriesId entities; any other type throws
      // ClassCastException here.
      ids.add((DbLongLivedTimeSeriesId) id);
    }

    for (int i = 0; i < NUM_METRICS; i++) {
      final int j = i;
      // Each metric's unique ID is its index, 0 to 19, which becomes the METRIC_ID column.
      metrics.add(new MetricDescription() {
        @Override
        public int getUniqueMetricId() {
          return j;
        }
      });
    }

    Instant timestamp = new Instant();
    // 30 days divided by one minute gives 43200 iterations. The largest startId is about 43199 *
    // 20000 = 863,980,000, which still fits in an int.
    long iterations = Duration.standardDays(30).getMillis() /
        Duration.standardMinutes(1).getMillis();

    double totalRows = 0;
    double totalTime = 0;

    for (int i = 0; i < iterations; i++) {
      timestamp = timestamp.plus(Duration.standardMinutes(1));
      final Instant useTimestamp = timestamp;
      long startTime = System.currentTimeMillis();

      // Throughput is computed from this planned count, not from rows the threads report as
      // inserted.
      int rows = NUM_TIME_SERIES * NUM_METRICS;

      List<JdbcGeneratorThread> threads = Lists.newArrayList();
      for (int j = 0; j < NUM_THREADS; j++) {
        // Row IDs are laid out without overlap. Each iteration reserves rows = 20000 IDs, and
        // thread j starts at 1 + j * 50 * 20 = 1 + j * 1000 inside that block. For example,
        // iteration 2 with thread 3 starts at 43001. IDs start at 1: MySQL gives an
        // AUTO_INCREMENT column that is set to 0 the next free ID, which another thread's row holds.
        int startId = 1 + i * rows + j * NUM_IDS_PER_THREAD * NUM_METRICS;
        // Thread j gets series j*50 up to, but not including, j*50+50 as a subList view of the
        // shared list. The list is not changed while the threads run.
        int start = j * NUM_IDS_PER_THREAD;
        int end = start + NUM_IDS_PER_THREAD;
        threads.add(new JdbcGeneratorThread(startId, useTimestamp, ids.subList(start,
            end)));
      }

      for (JdbcGeneratorThread thread : threads) {
        thread.start();
      }
      // All threads start before any join, so the elapsed time covers one parallel round of
      // inserts.
      for (JdbcGeneratorThread thread : threads) {
        thread.join();
      }

      double elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0;
      totalRows += rows;
      totalTime += elapsedTime;

      LOG.info("Total time: {} .... Total rows: {}", totalTime, totalRows);
      LOG.info("Average rows/second: {}", totalRows / totalTime);
    }
  }

  /**
   * Uses the outer instance's metrics and BATCH_SIZE; each thread opens and closes its own
   * connection.
   */
  private class JdbcGeneratorThread extends Thread {
    private final Instant timestamp;
    private final List<DbLongLivedTimeSeriesId> ids;
    private int startId;

    public JdbcGeneratorThread(int startId, Instant timestamp, List<DbLongLivedTimeSeriesId> ids) {
      this.timestamp = timestamp;
      this.ids = ids;
      this.startId = startId;
    }

    @Override
    public void run() {
      String url = "jdbc:mysql://localhost/cmon_test_db";
      String user = "tsdb_user";
      String password = "";

      try {
        Class.forName("org.gjt.mm.mysql.Driver");
        Connection conn = DriverManager.getConnection(url, user, password);
        PreparedStatement pStmt = conn.prepareStatement("INSERT INTO CMON_LL_DP" +
            "(ID, SERIES_ID, METRIC_ID, TS, VALUE) VALUES (?, ?, ?, ?, ?)");
        // With auto-commit off, all batches of this thread form one transaction, committed below.
        conn.setAutoCommit(false);

        int rows = 0;
        for (DbLongLivedTimeSeriesId id : ids) {
          for (MetricDescription m : metrics) {
            rows++;
            pStmt.setInt(1, startId++);
            pStmt.setLong(2, id.getId());
            pStmt.setInt(3, m.getUniqueMetricId());
            pStmt.setLong(4, timestamp.getMillis());
            pStmt.setDouble(5, Math.random());
            pStmt.addBatch();

            // With 50 series times 20 metrics = 1000 rows per thread, batches are sent at row 500
            // and row 1000.
            if (rows  % BATCH_SIZE == 0) {
              pStmt.executeBatch();
            }
          }
        }

        conn.commit();
        conn.close();
      } catch (SQLException e) {
        LOG.warn("Caught exception: ", e);
      } catch (ClassNotFoundException e) {
        LOG.warn("Caught exception: ", e);
      }
    }
  }

  public static void main(String[] args) {
    TimeSeriesStoreDataGenerator gen = new TimeSeriesStoreDataGenerator();
    try {
      gen.generateData();
    } catch (InterruptedException e) {
      LOG.warn("Caught exception: ", e);
    }
  }
}
