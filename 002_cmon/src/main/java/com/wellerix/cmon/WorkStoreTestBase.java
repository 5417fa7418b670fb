/*
 * Extends the time-series test base with four LDB work stores: Impala query summaries and
 * profiles, and YARN application summaries and details. Before each test they are built under a
 * fresh temp directory and then closed afterwards. Setup also turns off acceptance-window
 * enforcement in both managers and prepares a maintenance-mode status plus a health-result map
 * with one RED result. Cleanup asserts that the available file-descriptor count is back to its
 * value before setup. Metrics added through buildWorkMetric go into the current MetricSchema and
 * are removed after each test.
 */
package com.wellerix.cmon;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.LDBWorkDetailsStore;
import com.wellerix.cmon.firehose.LDBWorkStoreFactory;
import com.wellerix.cmon.firehose.YarnApplication;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.nozzle.AvroHealthResults;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.AvroMaintenanceModeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroStatusHealthTestResult;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

public class WorkStoreTestBase extends TimeSeriesStoreTestBase {

  /**
   * The stores are static, so each test's setup reassigns them for all instances.
   */
  protected static LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery> impalaStore;
  protected static LDBWorkDetailsStore<AvroImpalaRuntimeProfile> profilesStore;

  protected static LDBWorkSummaryStore<YarnApplication, AvroYarnApplication> applicationsStore;
  protected static LDBWorkDetailsStore<AvroYarnApplicationDetails> appDetailsStore;
  /**
   * Static and separate from the superclass's baseLdbDirectory; each test deletes it after closing
   * the stores.
   */
  private static File baseTestDirectory;

  protected static final String GOOD_AVRO_HEALTH_TEST_NAME = HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT.getUniqueName();
  protected AvroMaintenanceModeStatus GOOD_MAINTENANCE_MODE_STATUS;
  protected AvroHealthResults GOOD_HEALTH_RESULTS;
  private long startingFds;
  private Set<MetricInfo> builtMetrics = Sets.newHashSet();
  
  /** Construct an aggregate work metric, adding it to the current schema so that it's recognized by 
   * metric lookups. Will only include service versions >= CDH5
   */
  public MetricInfo buildWorkMetric(String metricName, List<TimeSeriesEntityType> sources, long id){
    // Each source is registered for service versions since CDH5 with the aggregate-work prefix.
    // new Duration(1) is a collection frequency of one millisecond.
    MetricInfo.Builder builder = new MetricInfo.Builder(metricName, id);
    for (TimeSeriesEntityType source : sources) {
      builder.addMetricSource(source, Constants.SERVICE_VERSIONS_SINCE_CDH5, MetricInfo.SourceType.WORK_METRIC_AGGREGATE.sourcePrefix);
    }
    builder.setCollectionFrequency(new Duration(1));
    builder.setNumerator("bytes");
    builder.setType(MetricInfo.MetricType.COUNTER);
    builder.setAttributes(Lists.newArrayList("counter"));
    builder.setTestValue(0D);
    builder.setSourceType(MetricInfo.SourceType.WORK_METRIC);
    MetricInfo metric = builder.build();
    // An existing entry under the same name or id is replaced, and the @After hook removes it
    // rather than restoring it.
    MetricSchema.getCurrentSchema().metricByName.put(metricName, metric);
    MetricSchema.getCurrentSchema().metricsById.put(metric.getId(), metric);
      
    builtMetrics.add(metric);
    return metric;
  }

  /** Remove all work metrics added via buildWorkMetric().*/
  @After
  public void afterWorkStoreTestBase(){
    // Removes entries by name and by id, even when another metric has since been stored under the
    // same key.
    MetricSchema schema = MetricSchema.getCurrentSchema();
    for (MetricInfo metric : builtMetrics) {
      schema.metricByName.remove(metric.getName());
      schema.metricsById.remove(metric.getId());
    }
  }

  @Before
  public void initializeStores() throws IOException {
    // JUnit runs the superclass @Before first, so resourceManager is already the fresh instance
    // created for this test.
    startingFds = LDBPartitionManager.resourceManager.fileDescriptorsAvailable;
    baseTestDirectory = getTempLDBDirectory();
    // The Impala summary and profile stores get the same impala-store path; the YARN stores
    // likewise share applications-store.
    impalaStore = LDBWorkStoreFactory.createImpalaWorkSummaryStore(
        new File(baseTestDirectory, "impala-store").getAbsolutePath());
    // Partition management is forced at the epoch, matching the global start time set in the
    // superclass.
    impalaStore.forcePartitionManagement(new Instant(0L));

    profilesStore = LDBWorkStoreFactory.createImpalaWorkDetailsStore(
        new File(baseTestDirectory, "impala-store").getAbsolutePath());
    profilesStore.forcePartitionManagement(new Instant(0L));

    // This is a static flag; cleanup does not set it back, so it stays false for later tests too.
    ImpalaQueryManager.ENFORCE_ACCEPTANCE_WINDOW = false;

    applicationsStore = LDBWorkStoreFactory.createYarnWorkSummaryStore(
        new File(baseTestDirectory, "applications-store").getAbsolutePath(),
        YarnCounterDescription.getDefaultCounterDescriptions());
    applicationsStore.forcePartitionManagement(new Instant(0L));

    appDetailsStore = LDBWorkStoreFactory.createYarnWorkDetailsStore(
        new File(baseTestDirectory, "applications-store").getAbsolutePath());
    appDetailsStore.forcePartitionManagement(new Instant(0L));

    YarnApplicationManager.ENFORCE_ACCEPTANCE_WINDOW = false;

    GOOD_MAINTENANCE_MODE_STATUS = new AvroMaintenanceModeStatus();
    GOOD_MAINTENANCE_MODE_STATUS.setInActualMaintenanceMode(true);
    GOOD_MAINTENANCE_MODE_STATUS.setInEffectiveMaintenanceMode(true);
    
    GOOD_HEALTH_RESULTS = new AvroHealthResults();
    GOOD_HEALTH_RESULTS.setResults(Maps.newHashMap());
    // The map holds a single entry, keyed by the DATA_NODE_BLOCK_COUNT test name, with the RED
    // summary value.
    GOOD_HEALTH_RESULTS.getResults().put(
        GOOD_AVRO_HEALTH_TEST_NAME,
        generateHealthTestResult(HealthTestResult.Summary.RED.value));
  }
  
  /**
   * Sets only the summary; every other field keeps its Avro default.
   */
  private static AvroStatusHealthTestResult generateHealthTestResult(Integer summary) {
    AvroStatusHealthTestResult ret = new AvroStatusHealthTestResult();
    ret.setSummary(summary);
    return ret;
  }

  @After
  public void cleanupStores() throws IOException {
    // Each store stops partition management before it is closed.
    if (impalaStore != null) {
      impalaStore.stopPartitionManagement();
      impalaStore.close();
    }
    if (profilesStore != null) {
      profilesStore.stopPartitionManagement();
      profilesStore.close();
    }
    if (applicationsStore != null) {
      applicationsStore.stopPartitionManagement();
      applicationsStore.close();
    }
    if (appDetailsStore != null) {
      appDetailsStore.stopPartitionManagement();
      appDetailsStore.close();
    }

    // An unequal count means some descriptors were not released; the assertion then throws before
    // the directory is deleted.
    Assert.assertEquals(startingFds,
        LDBPartitionManager.resourceManager.fileDescriptorsAvailable);
    FileUtils.deleteDirectory(baseTestDirectory);
  }
}
