package com.wellerix.cmon.firehose;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.DatabaseManager;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.nozzle.CompareType;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesRequest;
import com.wellerix.cmon.tree.ActivityMonitoringTree;
import com.wellerix.cmon.tree.TreeNozzleImpl;
import com.wellerix.cmon.tree.db.ActivityAndAttemptStore;
import com.google.common.collect.ImmutableList;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times the activity monitor's query of the root activities of a MapReduce service, on the
 * database of cmon.conf. Usage: Diagnostics MAPREDUCE_SERVICE_NAME
 */
public class Diagnostics {
  protected static final Logger LOG = LoggerFactory.getLogger(Diagnostics.class);

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: Diagnostics MAPREDUCE_SERVICE_NAME");
      System.exit(1);
    }
    // The nozzle reads the metrics by the shipped schema.
    MetricSchema.updateSchema(CMONSchema.getSingleton());
    // The database must be initialized before the nozzle implementation is built.
    DatabaseManager.getSingleton().initialize();

    LOG.info("Finished generating activities");

    LOG.info("Sleeping for 10s");
    Thread.sleep(10 * 1000);

    EntityManagerFactory emf = DatabaseManager.getSingleton().getEntityManagerFactory();
    ActivityAndAttemptStore store = new ActivityAndAttemptStore(emf, CMONConfiguration.getSingleton());
    // The store learns its partitions here.
    store.createPartitionService();
    TreeNozzleImpl nozzle =
        new TreeNozzleImpl(new ActivityMonitoringTree(), emf, null, null, store);
    // An empty parent id selects the activities that have no parent.
    GetActivitiesRequest request = new GetActivitiesRequest();
    request.setFilters(ImmutableList.of(Filter.newBuilder()
        .setAttribute(MetricEnum.PARENT_ID.getUniqueMetricId()).setCompareType(CompareType.EQ)
        .setValue("").build()));
    request.setServiceName(args[0]);
    request.setStartEntry(0);
    request.setLimit(100);
    for (int i = 0; i < 5; i++) {
      long start = System.currentTimeMillis();
      int found = nozzle.getActivities(request).getSummary().getContextReports().size();
      long end = System.currentTimeMillis();
      LOG.info("Executed getRootActivities query in " + (end - start) + "ms (" + found
          + " activities)");
    }
  }
}
