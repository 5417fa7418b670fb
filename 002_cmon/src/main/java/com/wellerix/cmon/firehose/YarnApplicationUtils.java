/*
 * Turns YarnApplicationManager query results into Avro GetWorkResponse objects. Both public query
 * methods ask the manager for one item more than the request's limit. toGetWorkResponse then trims
 * the items back to the limit and lets WorkItemUtils fill the generic fields from the untrimmed
 * response. Two small helpers rewrite job IDs and copy usage fields.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.WorkResponse;
import com.wellerix.cmon.firehose.nozzle.AvroYarnAppUsage;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.GetWorkRequest;
import com.wellerix.cmon.firehose.nozzle.GetWorkResponse;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Instant;

/**
 * Utility class for common functions that convert YarnApplication
 * objects into AvroYarnApplication based responses.
 */
public class YarnApplicationUtils {

  /**
   * With limit 50 and 51 items returned, 50 are kept; with 20 returned, all 20 are kept. The
   * generic builder still receives the untrimmed response together with the limit.
   */
  private static GetWorkResponse toGetWorkResponse(
      WorkResponse<YarnApplication> response, int limit)
  {
    // Sub list of the response items
    final List<YarnApplication> applications =
      response.getItems().subList(0, Math.min(response.getItems().size(), limit));

    // Guava's Lists.transform returns a lazy view, so getAvro runs on each element when the list
    // is read rather than here.
    final GetWorkResponse avroResponse =
        WorkItemUtils.toGenericWorkResponseBuilder(response, limit)
          .setYarnApplications(Lists.transform(applications,
            new Function<YarnApplication, AvroYarnApplication>() {
              @Override
              public AvroYarnApplication apply(YarnApplication input) {
                return input.getAvro();
              }
            })).build();

    return avroResponse;
  }

  // Public Methods

  public static GetWorkResponse getExecutingApplications(
      YarnApplicationManager yarnApplicationManager,
      GetWorkRequest request ) {

    Preconditions.checkNotNull(yarnApplicationManager);
    Preconditions.checkNotNull(request);

    // The limit is raised by one before querying and the original limit is used for trimming.
    // Iterables.getOnlyElement throws unless the request names exactly one YARN service.
    return toGetWorkResponse(
        yarnApplicationManager.getExecutingApplications(
            new Instant(request.getStartTimeMillis()),
            new Instant(request.getEndTimeMillis()),
            request.getOffset(),
            request.getLimit() + 1,
            request.getFilter(),
            Iterables.getOnlyElement(request.getYarnServices()),
            request.getUser()),
            request.getLimit());
  }

  public static GetWorkResponse getCompletedApplications(
      YarnApplicationManager yarnApplicationManager,
      GetWorkRequest request) {

    Preconditions.checkNotNull(yarnApplicationManager);
    Preconditions.checkNotNull(request);

    // Same pattern as getExecutingApplications, additionally forwarding the histograms request and
    // the encoded continuation info.
    return toGetWorkResponse(
        yarnApplicationManager.getCompletedApplications(
            new Instant(request.getStartTimeMillis()),
            new Instant(request.getEndTimeMillis()),
            request.getOffset(),
            request.getLimit() + 1,
            request.getFilter(),
            Iterables.getOnlyElement(request.getYarnServices()),
            request.getUser(),
            request.getHistogramsRequest(),
            request.getEncodedContinuationInfo()),
            request.getLimit());
  }

  /**
   * Only a leading "job_" is rewritten: "job_123_0004" becomes "application_123_0004", and any
   * other ID is returned unchanged.
   */
  public static String jobToApplicationId(String jobId) {
    Preconditions.checkNotNull(jobId);
    if ( jobId.startsWith("job_"))
      return jobId.replaceFirst("job_", "application_");
    else
      return jobId;
  }

  /**
   * Copies only user, pool, start time and end time from the nested application; other
   * AvroYarnAppUsage fields keep their defaults.
   */
  public static AvroYarnAppUsage createAvroYarnAppUsage(AvroYarnApplicationDetails appDetails) {
    AvroYarnAppUsage appUsage = new AvroYarnAppUsage();
    AvroYarnApplication app = appDetails.getApplication();
    appUsage.setUser(app.getUser());
    appUsage.setPool(app.getPool());
    appUsage.setStartTimeMs(app.getStartTimeMs());
    appUsage.setEndTimeMs(app.getEndTimeMs());
    return appUsage;
  }
}
