/*
 * Wraps an Oozie server's Avro status record and tracks its share-lib state.
 * newUnknownAvroOozieServerStatus builds a placeholder, and updateSharedLibInfo overwrites the
 * share-lib fields from a fetched OozieSharedLibInfo.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroOozieServerStatus;
import com.wellerix.cmon.kaiser.oozie.OozieSharedLibFetchStatus;
import com.wellerix.cmon.kaiser.oozie.OozieSharedLibInfo;

/**
 * The status of an Oozie server: the share lib it expects and the one installed.
 */
public class OozieServerStatus extends RoleStatus {

  public OozieServerStatus(AvroOozieServerStatus record) {
    super(record);
  }

  /**
   * Placeholder record: the unknown role status from RoleStatus, empty strings for the versions
   * and MapReduce services, and fetch status UNKNOWN.
   */
  static AvroOozieServerStatus newUnknownAvroOozieServerStatus() {
    return AvroOozieServerStatus.newBuilder()
        .setRoleStatus(newUnknownAvroRoleStatus())
        .setEffectiveMapReduceService("")
        .setSharedLibExpectedVersion("")
        .setSharedLibFetchStatus(OozieSharedLibFetchStatus.UNKNOWN.value)
        .setSharedLibInstalledMapReduceService("")
        .setSharedLibInstalledVersion("")
        .build();
  }

  /**
   * Overwrites all five share-lib fields in one call, so none keeps a value from an earlier
   * update. Both info and info.fetchStatus must be non-null, because fields of each are read.
   */
  public void updateSharedLibInfo(OozieSharedLibInfo info) {
    AvroOozieServerStatus status = getAvroRecord(AvroOozieServerStatus.class);
    status.setSharedLibExpectedVersion(info.buildVersion);
    status.setSharedLibInstalledVersion(info.installedVersion);
    status.setSharedLibInstalledMapReduceService(info.installedSharedLibMrJarType);
    status.setEffectiveMapReduceService(info.effectiveMapReduceService);
    status.setSharedLibFetchStatus(info.fetchStatus.value);
  }
}
