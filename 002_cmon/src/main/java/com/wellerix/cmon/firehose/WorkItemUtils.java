/*
 * Groups static helpers for work-item queries and attribute rules. It builds the paging part of a
 * GetWorkResponse from a WorkResponse and computes rounded percentages with null for undefined
 * inputs. It also converts between AttributeDataType and AvroFilterType. Finally, it assembles the
 * fixed, ordered rule lists that WorkDetailsManager runs over YARN application details and Impala
 * runtime profiles.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.WorkResponse;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.GetWorkResponse;
import com.wellerix.cmon.firehose.work.yarn.MR2ProgressAnalysisRule;
import com.wellerix.cmon.firehose.work.yarn.MR2ResourceMetricsConverterAnalysisRule;
import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.AnalysisRule;
import com.wellerix.ipe.rules.ImpalaAdmissionResultAnalysisRule;
import com.wellerix.ipe.rules.ImpalaDDLInformationAnalysisRule;
import com.wellerix.ipe.rules.ImpalaDataStreamerAnalysisRule;
import com.wellerix.ipe.rules.ImpalaFileFormatAnalysisRule;
import com.wellerix.ipe.rules.ImpalaHBaseIOAnalysisRule;
import com.wellerix.ipe.rules.ImpalaHDFSIOAnalysisRule;
import com.wellerix.ipe.rules.ImpalaInsertAnalysisRule;
import com.wellerix.ipe.rules.ImpalaMemorySpilledAnalysisRule;
import com.wellerix.ipe.rules.ImpalaMemoryUsageAnalysisRule;
import com.wellerix.ipe.rules.ImpalaQueryNumberOfFragmentsAnalysisRule;
import com.wellerix.ipe.rules.ImpalaQueryPlanAnalysisRule;
import com.wellerix.ipe.rules.ImpalaQueryStatusAnalysisRule;
import com.wellerix.ipe.rules.ImpalaQueryTimelineAnalysisRule;
import com.wellerix.ipe.rules.ImpalaResourceMetricsConverterAnalysisRule;
import com.wellerix.ipe.rules.ImpalaResourceReservationAnalysisRule;
import com.wellerix.ipe.rules.ImpalaSessionDetailsAnalysisRule;
import com.wellerix.ipe.rules.ImpalaThreadTimeAnalysisRule;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public class WorkItemUtils {

  /**
   * haveNext is true only when the response holds more items than limit: with a limit of 50, 51
   * items gives true and 50 gives false. The builder copies errors, warnings, counters, histograms
   * and continuation data, but items are not set here. A null next end time is passed on as null
   * millis.
   */
  public static GetWorkResponse.Builder toGenericWorkResponseBuilder(WorkResponse<?> response, int limit) {
    Preconditions.checkNotNull(response);

    boolean haveNext = response.getItems().size() > limit;

    return GetWorkResponse.newBuilder()
        .setErrors(response.getErrors())
        .setWarnings(response.getWarnings())
        .setHaveNext(haveNext)
        .setSkipped(response.getSkipped())
        .setHistograms(response.getHistograms())
        .setScanned(response.getTotalScanned())
        .setScanTimeMs(response.getTotalScanTimeMs())
        .setNextEndTimeMs(response.getNextEndTime() == null ? null : response.getNextEndTime().getMillis())
        .setEncodedContinuationInfo(response.getEncodedContinuationInfo());
  }

  /**
   * Returns null instead of throwing when either input is null or the denominator is zero. The
   * multiplication is done in double, so 100 times a large numerator cannot overflow a long.
   */
  public static Long computePercentage(Long numerator, Long denominator) {
    if (numerator == null || denominator == null) {
      return null;
    }
    if (denominator == 0) {
      return null;
    }
    // Math.round rounds half up: 1 of 3 gives 33.33 and so 33, 2 of 3 gives 66.67 and so 67, and 1
    // of 200 gives 0.5 and so 1.
    return Math.round((100.0 * numerator) / denominator);
  }


  /**
   * Maps each of the seven matched constants to the Avro constant of the same name, and any other
   * constant falls back to STRING. WorkDetailsManager types each rule filter predicate through
   * this method.
   */
  public static AvroFilterType getAvroFilterType(AttributeDataType dt) {
    Preconditions.checkNotNull(dt);
    switch (dt) {
      case STRING:
        return AvroFilterType.STRING;
      case NUMBER:
        return AvroFilterType.NUMBER;
      case BOOLEAN:
        return AvroFilterType.BOOLEAN;
      case BYTES:
        return AvroFilterType.BYTES;
      case MILLISECONDS:
        return AvroFilterType.MILLISECONDS;
      case BYTES_PER_SECOND:
        return AvroFilterType.BYTES_PER_SECOND;
      case BYTE_SECONDS:
        return AvroFilterType.BYTE_SECONDS;
      default:
        return AvroFilterType.STRING;
    }
  }

  /**
   * This is the inverse of getAvroFilterType for the seven named constants, so a round trip
   * returns the input. Any other constant on either side becomes STRING, so such round trips are
   * not exact.
   */
  public static AttributeDataType getFilterDataType(AvroFilterType dt) {
    Preconditions.checkNotNull(dt);
    switch (dt) {
      case STRING:
        return AttributeDataType.STRING;
      case NUMBER:
        return AttributeDataType.NUMBER;
      case BOOLEAN:
        return AttributeDataType.BOOLEAN;
      case BYTES:
        return AttributeDataType.BYTES;
      case MILLISECONDS:
        return AttributeDataType.MILLISECONDS;
      case BYTES_PER_SECOND:
        return AttributeDataType.BYTES_PER_SECOND;
      case BYTE_SECONDS:
        return AttributeDataType.BYTE_SECONDS;
      default:
        return AttributeDataType.STRING;
    }
  }

  /**
   * All rules for parsing YARN applications
   */
  public static <T> ImmutableList<AnalysisRule<AvroYarnApplicationDetails>> generateAnalysisRulesForYARN() {
    // Each call builds a new list of eight new rule instances in a fixed order. The order matters
    // in WorkDetailsManager.process: rules run in list order, and a rule that emits a key already
    // produced by an earlier rule has all of its results dropped. Earlier rules therefore win key
    // conflicts.
    ImmutableList.Builder<AnalysisRule<AvroYarnApplicationDetails>>
        builder = new ImmutableList.Builder<AnalysisRule<AvroYarnApplicationDetails>>();
    builder.add(new YarnMR2AnalysisRule());
    builder.add(new MR2HiveAnalysisRule());
    builder.add(new MR2OozieAnalysisRule());
    builder.add(new MR2PigAnalysisRule());
    builder.add(new MR2CountersAnalysisRule());
    builder.add(new YarnDiagnosticsStringAnalysisRule());
    builder.add(new MR2ResourceMetricsConverterAnalysisRule());
    builder.add(new MR2ProgressAnalysisRule());
    return builder.build();
  }

  /**
   * All rules for parsing IMPALA Queries
   */
  public static <T> ImmutableList<AnalysisRule<ImpalaRuntimeProfileTree>> generateAnalysisRulesForIMPALA() {
    // Each call builds seventeen new rule instances, and the same earlier-rule-wins handling of
    // duplicate keys applies to this order.
    ImmutableList.Builder<AnalysisRule<ImpalaRuntimeProfileTree>>
        builder = new ImmutableList.Builder<AnalysisRule<ImpalaRuntimeProfileTree>>();

    builder.add(new ImpalaHDFSIOAnalysisRule());
    builder.add(new ImpalaDataStreamerAnalysisRule());
    builder.add(new ImpalaFileFormatAnalysisRule());
    builder.add(new ImpalaQueryStatusAnalysisRule());
    builder.add(new ImpalaAdmissionResultAnalysisRule());
    builder.add(new ImpalaQueryTimelineAnalysisRule());
    builder.add(new ImpalaMemorySpilledAnalysisRule());
    builder.add(new ImpalaHBaseIOAnalysisRule());
    // The session types and time formatters are read from the configuration singleton when this
    // list is built and are passed to the rule constructors.
    builder.add(new ImpalaSessionDetailsAnalysisRule(CMONConfiguration.getSingleton().getImpalaSessionTypes()));
    builder.add(new ImpalaMemoryUsageAnalysisRule(CMONConfiguration.getSingleton().getImpalaRuntimeProfileTimeFormatters()));
    builder.add(new ImpalaQueryNumberOfFragmentsAnalysisRule());
    builder.add(new ImpalaDDLInformationAnalysisRule());
    builder.add(new ImpalaThreadTimeAnalysisRule(CMONConfiguration.getSingleton().getImpalaRuntimeProfileTimeFormatters()));
    builder.add(new ImpalaResourceReservationAnalysisRule(CMONConfiguration.getSingleton().getImpalaRuntimeProfileTimeFormatters()));
    builder.add(new ImpalaInsertAnalysisRule());
    builder.add(new ImpalaQueryPlanAnalysisRule());
    builder.add(new ImpalaResourceMetricsConverterAnalysisRule());
    return builder.build();
  }
}
