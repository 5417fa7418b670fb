package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmf.cdhclient.common.hdfs.HdfsEcWithTopologyResult;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsStatus;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsVerifyEcWithTopologyResult;
import com.wellerix.cmon.kaiser.hdfs.HdfsCanaryResult;

/**
 * The status of an HDFS service or name service: the result of its canary and of its erasure
 * coding check besides the service status.
 */
public class HdfsStatus extends ServiceStatus {

  /**
   * The record must hold an AvroServiceStatus as well as the canary and erasure coding fields.
   */
  public HdfsStatus(AvroHdfsStatus record) {
    super(record);
  }

  public static byte[] encode(AvroHdfsStatus record) {
    return encodeRecord(record);
  }

  public static HdfsStatus createUnknownHdfsStatus() {
    return new HdfsStatus(newUnknownAvroHdfsStatus());
  }

  static AvroHdfsStatus newUnknownAvroHdfsStatus() {
    // No erasure coding check result: null, as KaiserSubjectRecordFactory sets it.
    AvroHdfsStatus status = new AvroHdfsStatus();
    status.setServiceStatus(newUnknownAvroServiceStatus());
    // The canary is stored by its id, which getHdfsCanaryResult maps back with fromInt.
    status.setCanaryResult(HdfsCanaryResult.UNKNOWN.id);
    status.setEcVerifyResult(null);
    return status;
  }

  private AvroHdfsStatus getAvroHdfsStatus() {
    return getAvroRecord(AvroHdfsStatus.class);
  }

  public HdfsCanaryResult getHdfsCanaryResult() {
    Integer id = getAvroHdfsStatus().getCanaryResult();
    // A missing id, or one that fromInt returns null for, reads as UNKNOWN, so this never returns
    // null.
    HdfsCanaryResult result = id == null ? null : HdfsCanaryResult.fromInt(id);
    return result == null ? HdfsCanaryResult.UNKNOWN : result;
  }

  /**
   * The result of the erasure coding check, or null when there is none.
   */
  public HdfsEcWithTopologyResult getHdfsVerifyEcWithTopologyResult() {
    AvroHdfsVerifyEcWithTopologyResult result = getAvroHdfsStatus().getEcVerifyResult();
    if (result == null) {
      return null;
    }
    // A null isSupported counts as unsupported. The message passes through as it is, null
    // included.
    return new HdfsEcWithTopologyResult(Boolean.TRUE.equals(result.getIsSupported()),
        result.getResultMessage());
  }
}
