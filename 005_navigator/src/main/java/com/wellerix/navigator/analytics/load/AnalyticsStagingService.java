package com.wellerix.navigator.analytics.load;

import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.navigator.analytics.AnalyticsQueryManager;
import com.wellerix.navigator.utility.DbHandlerFactory;
import com.wellerix.navigator.utility.dbBuilder.NavDatabaseHandler;
import com.google.common.base.Preconditions;

import java.io.PrintWriter;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically runs the HdfsActivityLoader.
 */

public class AnalyticsStagingService extends PeriodicEnterpriseService {
  
  private static final Logger LOG = LoggerFactory.getLogger(AnalyticsStagingService.class);
  private final AnalyticsQueryManager queryManager;
  private final int dataLimit;
  private final Duration dataLoadWindow;
  private AnalyticsDataLoadRunStats lastRunStats;

  /**
   * Creates a new {@link AnalyticsStagingService}.
   *
   * @param queryManager The query handler for interacting with the database.
   * @param period The frequency at which the staging should be run.
   * @param dataLimit the data limit passed to the loader.
   * @param dataLoadWindow the data load window passed to the loader.
   */
  public AnalyticsStagingService(AnalyticsQueryManager queryManager,
      Duration period, int dataLimit, Duration dataLoadWindow) {
    super(period, AnalyticsStagingService.class.getSimpleName());
    Preconditions.checkNotNull(queryManager);
    this.queryManager = queryManager;
    this.dataLimit = dataLimit;
    this.dataLoadWindow = dataLoadWindow;
  }

  /**
   * Periodically run the HdfsActivityLoader. The actual work is implemented in a sub class of these for different
   * data stores.
   */
  public void run() {
    try {
      // Stats are replaced only on success, so after a failure reportState still shows the
      // previous run.
      lastRunStats = computeHdfsActivitySummary();
    } catch (Exception e) {
      LOG.info("Could not load HDFS activity data for analytics", e);
      captureException(e);
    }
  }

  /**
   * Report the state of the periodic service into the given writer.
   * @param writer the {@link PrintWriter} to write the report.
   */
  @Override
  public void reportState(PrintWriter writer) {
    super.reportState(writer);
    // Null until the first successful run.
    if (lastRunStats != null) {
      lastRunStats.report(writer);
    }
  }

  /**
   * Serves as a dispatcher for the different types of rollup that will be performed depending on the data store that is plugged in.
   * @return the run stats for this run of the rollup.
   */
  private AnalyticsDataLoadRunStats computeHdfsActivitySummary() {
    // The database type is fixed when the query manager is built, so every run picks the same
    // loader subclass.
    DbType dbType = queryManager.getDbType();
    // Asked for the handler before the switch, so it is requested even for a type that ends up
    // rejected.
    NavDatabaseHandler dbHandler = DbHandlerFactory.getDbHandler(dbType);
    HdfsActivityLoader loader;
    switch (dbType) {
      case MYSQL:
        loader = new MySqlHdfsActivityLoader(queryManager, dbHandler, dataLimit, dataLoadWindow);
        break;
      case POSTGRESQL:
        loader = new PostgreSqlHdfsActivityLoader(queryManager, dbHandler, dataLimit, dataLoadWindow);
        break;
      case ORACLE:
        loader = new OracleHdfsActivityLoader(queryManager, dbHandler, dataLimit, dataLoadWindow);
        break;
      // Any other database type fails every run, and run() logs and captures the failure.
      default:
        throw new UnsupportedOperationException("Invalid dbtype " + queryManager.getDbType().getDisplayName());
    }
    // A new loader is created on each run, so no state carries over between runs.
    return loader.run();
  }
}
