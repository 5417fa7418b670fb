package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroHealthResults;
import com.wellerix.cmon.firehose.nozzle.AvroNameServiceStatusV2;
import com.wellerix.cmon.kaiser.HealthTestResult;

/**
 * The status of an HDFS name service: its own health and the HDFS status of its service.
 */
public class NameServiceStatus extends AbstractSubjectWithHealthStatus {

  public NameServiceStatus(AvroNameServiceStatusV2 record) {
    super(record);
  }

  public static byte[] encode(AvroNameServiceStatusV2 record) {
    return encodeRecord(record);
  }

  public static NameServiceStatus createUnknownNameServiceStatus() {
    return new NameServiceStatus(newUnknownAvroNameServiceStatus());
  }

  static AvroNameServiceStatusV2 newUnknownAvroNameServiceStatus() {
    // The nested HDFS status is the unknown one that HdfsStatus builds, so its erasure coding
    // result is null.
    return AvroNameServiceStatusV2.newBuilder()
        .setHdfsStatus(HdfsStatus.newUnknownAvroHdfsStatus())
        .setHealthResults(newHealthResults())
        .setNameServiceHealthSummary(HealthTestResult.Summary.NOT_AVAIL.value)
        .build();
  }

  private AvroNameServiceStatusV2 getAvroNameServiceStatus() {
    // The only constructor takes an AvroNameServiceStatusV2, and that is what makes this cast
    // hold.
    return (AvroNameServiceStatusV2) record;
  }

  @Override
  protected AvroHealthResults getHealthResults() {
    return getAvroNameServiceStatus().getHealthResults();
  }

  /**
   * The HDFS status within; changes to it change this status.
   */
  public HdfsStatus getHdfsStatus() {
    // Each call gives a new wrapper over the record nested in this one.
    return new HdfsStatus(getAvroNameServiceStatus().getHdfsStatus());
  }
}
