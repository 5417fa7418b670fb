/*
 * Static helpers that turn polled YARN data into the Avro application records sent onward.
 * appToAvroYarnApplicationDetails maps a ResourceManager application.
 * jobToAvroYarnApplicationDetails maps a JobHistory job, together with its counters and
 * configuration, into MapReduce-specific data. isUsageAggregationEnabledForService decides from
 * the service version and a service setting whether usage aggregation applies. The length limit
 * for configuration values is read from the configuration singleton when the class loads and is
 * used by every job conversion.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobConfigurationProperty;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobCounter;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobCounterGroup;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobDetails;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobInfo;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfo.Application;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.MR2ApplicationData;
import com.wellerix.cmon.firehose.nozzle.MR2Counter;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class to handle YARN usage polling.
 */
public class YarnPollingUtilities {
  // Max size to hold YARN configuration values in
  // YARN MR2 application details from the JobHistory server rest API
  public static int YARN_MR2_CONF_FIELD_MAX_LENGTH;

  static {
    // Runs at class load, so the configuration singleton must be usable before any method here is
    // first called; the limit is not re-read afterwards.
    CMONConfiguration config = CMONConfiguration.getSingleton();
    YARN_MR2_CONF_FIELD_MAX_LENGTH = config.getYarnMR2ConfFieldMaxLength();
  }

  public static AvroYarnApplicationDetails appToAvroYarnApplicationDetails(
      final Application app, final String serviceName,
      final String resourceManagerUrl) {
    Preconditions.checkNotNull(app);
    Preconditions.checkNotNull(serviceName);
    AvroYarnApplication application = new AvroYarnApplication();

    application.setId(app.id);
    Long endTimeMs = app.finishedTime;
    // A finish time of 0 is stored as null rather than as the epoch, e.g. 0 becomes null while
    // 1500 is kept; a null finish time stays null.
    if (endTimeMs != null && endTimeMs == 0) {
      endTimeMs = null;
    }
    application.setEndTimeMs(endTimeMs);
    application.setApplicationType(app.applicationType);
    application.setFinalApplicationStatus(app.finalStatus);
    application.setName(app.name);
    application.setPool(app.queue);
    application.setProgress(app.progress);
    application.setServiceName(serviceName);
    application.setStartTimeMs(app.startedTime);
    application.setRmAppState(app.state);
    application.setUser(app.user);
    application.setAmHostHttpAddress(app.amHostHttpAddress);
    // The ResourceManager URL is recorded as passed in and is not checked, so it may be null.
    application.setRmHttpAddress(resourceManagerUrl);

    // For YARN application tags, the REST API returns a single field which is
    // a comma separated string array. We convert that back to list of string to
    // more accurately reflect the property.
    if (app.applicationTags != null) {
      // The split does not trim, so "a, b" gives "a" and " b", and an empty string gives a list
      // holding one empty string.
      application.setApplicationTags(Arrays.asList(app.applicationTags.split(",")));
    }

    // The application's memory and vcore seconds are recorded as its allocated usage, alongside
    // its current allocation and running containers.
    application.setAllocatedMemorySeconds(app.memorySeconds);
    application.setAllocatedVcoreSeconds(app.vcoreSeconds);
    application.setAllocatedMB(app.allocatedMB);
    application.setAllocatedVCores(app.allocatedVCores);
    application.setRunningContainers(app.runningContainers);

    AvroYarnApplicationDetails details = new AvroYarnApplicationDetails();
    details.setApplication(application);
    details.setDiagnostics(app.diagnostics);
    return details;
  }

  public static AvroYarnApplicationDetails jobToAvroYarnApplicationDetails(final JobInfo jobInfo,
                                                                           final String serviceName) {
    Preconditions.checkNotNull(jobInfo);
    Preconditions.checkNotNull(serviceName);
    // details is dereferenced without a check, so callers must pass a JobInfo whose details are
    // set; the fetcher keeps only such jobs.
    JobDetails details = jobInfo.details;
    AvroYarnApplication application = new AvroYarnApplication();
    application.setApplicationType("MAPREDUCE"); // JobHistory server only reports MapReduce jobs
    application.setStartTimeMs(details.startTime);
    application.setEndTimeMs(details.finishTime);
    application.setServiceName(serviceName);
    application.setName(details.name);
    application.setPool(details.queue);
    application.setUser(details.user);
    application.setId(details.id);

    application.setJobState(details.state);
    // A JobHistory job carries no ApplicationMaster or ResourceManager address, so both are set to
    // null explicitly, as are the diagnostics below.
    application.setAmHostHttpAddress(null);
    application.setRmHttpAddress(null);

    AvroYarnApplicationDetails avroDetails = new AvroYarnApplicationDetails();
    avroDetails.setApplication(application);
    avroDetails.setDiagnostics(null);

    MR2ApplicationData mr2 = new MR2ApplicationData();
    mr2.setMapsTotal(details.mapsTotal);
    mr2.setMapsCompleted(details.mapsCompleted);
    mr2.setReducesTotal(details.reducesTotal);
    mr2.setReducesCompleted(details.reducesCompleted);
    mr2.setAvgMapTime(details.avgMapTime);
    mr2.setAvgMergeTime(details.avgMergeTime);
    mr2.setAvgReduceTime(details.avgReduceTime);
    mr2.setAvgShuffleTime(details.avgShuffleTime);
    mr2.setFailedMapAttempts(details.failedMapAttempts);
    mr2.setFailedReduceAttempts(details.failedReduceAttempts);
    mr2.setKilledMapAttempts(details.killedMapAttempts);
    mr2.setKilledReduceAttempts(details.killedReduceAttempts);
    mr2.setSuccessfulMapAttempts(details.successfulMapAttempts);
    mr2.setSuccessfulReduceAttempts(details.successfulReduceAttempts);

    // Insertion order keeps the server's property order; a repeated property name keeps only its
    // last value.
    final Map<String, String> config = Maps.newLinkedHashMap();
    if (jobInfo.configuration != null && jobInfo.configuration.property != null) {
      for (JobConfigurationProperty prop : jobInfo.configuration.property) {
        // Truncate long values to the configured maximum length
        final String value = StringUtils.abbreviate(prop.value, YARN_MR2_CONF_FIELD_MAX_LENGTH);
        config.put(prop.name, value);
      }
    }
    // Set even when no configuration was fetched, giving an empty map rather than null.
    mr2.setConfiguration(config);
    final List<MR2Counter> counters = Lists.newArrayList();
    if (jobInfo.counters != null && jobInfo.counters.counterGroup != null) {
      for (JobCounterGroup group : jobInfo.counters.counterGroup) {
        // Groups are flattened into one list in which each counter carries its group's name
        // alongside its total, map and reduce values.
        for (JobCounter counter : group.counter) {
          MR2Counter c = new MR2Counter();
          c.setGroup(group.counterGroupName);
          c.setName(counter.name);
          c.setTotalValue(counter.totalCounterValue);
          c.setMapValue(counter.mapCounterValue);
          c.setReduceValue(counter.reduceCounterValue);
          counters.add(c);
        }
      }
    }
    // Like the configuration, this is an empty list rather than null when no counters were
    // fetched.
    mr2.setCounters(counters);
    avroDetails.setMr2Data(mr2);
    return avroDetails;
  }

  public static boolean isUsageAggregationEnabledForService(
      final ReadOnlyScmDescriptorPlus descriptor, final ReadOnlyServiceDescriptor yarnService) {
    // Usage aggregation is never enabled for services older than CDH 5.7.0.
    if (yarnService.getServiceVersion().lessThan(CdhReleases.CDH5_7_0)) {
      return false;
    } else {
      // Boolean.valueOf yields true only for "true" in any letter case; a null or any other value
      // gives false.
      return Boolean.valueOf(descriptor.getConfigForService(
          yarnService.getName(),
          yarnService.getServiceType(),
          yarnService.getServiceVersion(),
          "cm_yarn_enable_container_usage_aggregation"));
    }
  }
}
