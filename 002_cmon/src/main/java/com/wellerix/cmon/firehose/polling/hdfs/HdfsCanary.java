package com.wellerix.cmon.firehose.polling.hdfs;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FsPermission;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.polling.AbstractFileSystemClientTask;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.hdfs.HdfsCanaryResult;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates, writes to, reads from, and deletes a temporary file in the FS of an HDFS instance.
 * This only needs to be "up or down" so we don't look for particular states. Any failure is
 * a failure state.
 *
 */
public class HdfsCanary extends AbstractFileSystemClientTask<Void> {

  /**
   * Class used just to store the result and start/end times of the canary for one
   * name service.
   */
  @VisibleForTesting
  static class CanaryResultForPath {
    /**
     * Starts as UNKNOWN so that a name service the canary never reached still reports a result.
     */
    HdfsCanaryResult result = HdfsCanaryResult.UNKNOWN;
    Instant startTime;
    Instant endTime;
  }
  private static final Logger LOG = LoggerFactory.getLogger(HdfsCanary.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));

  @VisibleForTesting
  static final String TEST_STRING = "Test file created by the Service Monitor for HDFS health monitoring";
  private final Map<String, String> testPathByNameService;
  private final String testPathPermission;
  /**
   * Holds one entry per name service that has a test path. Entries are reused across runs and
   * never cleared, so times from an earlier run stay until they are overwritten.
   */
  protected Map<String, CanaryResultForPath> hdfsCanaryResultMap = new HashMap<>();

  public HdfsCanary(ReadOnlyServiceDescriptor hdfsService, ReadOnlyScmDescriptorPlus descriptor,
      TimeSeriesStore tstore) {
    super(hdfsService, descriptor, tstore);

    testPathByNameService = descriptor.getCanaryTestPathByNameService(hdfsService);
    Preconditions.checkNotNull(testPathByNameService);
    for (String nameService : testPathByNameService.keySet()) {
      hdfsCanaryResultMap.put(nameService, new CanaryResultForPath());
    }
    testPathPermission = descriptor.getCanaryTestPathPermissions(hdfsService);
    Preconditions.checkNotNull(testPathPermission);
  }

  @Override
  public Void doWork(FileSystem fs) throws Exception {
    Preconditions.checkNotNull(fs);

    for (Map.Entry<String, String> testPath : testPathByNameService.entrySet()) {
      // startTime is set and endTime is cleared here, so each run is timed on its own.
      hdfsCanaryResultMap.get(testPath.getKey()).startTime = Instant.now();
      hdfsCanaryResultMap.get(testPath.getKey()).endTime = null;
      /**
       * Depending on the way we do bookkeeping of canary result, there's a chance
       * of not capturing create, read, delete failure scenarios. So, putting a canary
       * fail result here and overwriting it if the flow does pass the respective
       * points.
       */
      hdfsCanaryResultMap.get(testPath.getKey()).result = HdfsCanaryResult.FAIL_SLOW;

      // Each step runs only if the previous one succeeded; a failing step records its own result.
      if (createAndWrite(fs, testPath.getKey(), testPath.getValue(), testPathPermission) &&
      (readFile(fs, testPath.getKey(), testPath.getValue()) &&
          deleteFile(fs, testPath.getKey(), testPath.getValue()))) {
          // The OK result and endTime are set only when all three steps succeed.
          hdfsCanaryResultMap.get(testPath.getKey()).result = HdfsCanaryResult.OK;
          hdfsCanaryResultMap.get(testPath.getKey()).endTime = Instant.now();
      }
    }
    return null;
  }

  private FsPermission getFsPermission(String permissionString) {
    return CdhContext.getCurrentContext().getHadoopFactory().getFsPermission(permissionString);
  }

  /**
   * Create test file at the given path and write test string in it.
   *
   * @return true if operation succeeded, false otherwise.
   */
  protected boolean createAndWrite(FileSystem fs, String nameService, String testPath, String testPathPermissions) {
    // Uses java.io.File only to split the path string. A path with no parent, such as a bare name,
    // is rejected.
    File parent = new File(testPath).getParentFile();
    if (parent == null) {
      THROTTLED_LOG.error("{} for " + this.fsDefaultName + ": Invalid path information {}  Details: {}",
          new Object[]{this, testPath});
      hdfsCanaryResultMap.get(nameService).result = HdfsCanaryResult.FAIL_INVALID_PATH;
      return false;
    }

    try {
      // The parsed permission is discarded; this call only checks that the string is valid, and
      // mkdirs takes the raw string.
      getFsPermission(testPathPermissions);
    } catch (Exception ex) {
      THROTTLED_LOG.error("{} for " + this.fsDefaultName + ": Invalid permission string {}  Details: {}",
          new Object[]{this, testPathPermissions, ex});
      hdfsCanaryResultMap.get(nameService).result = HdfsCanaryResult.FAIL_INVALID_PERMISSIONS;
      return false;
    }

    // getAbsolutePath resolves against the local working directory when the path is relative.
    String parentPath = parent.getAbsolutePath();
    try {
      boolean exists = fs.exists(parentPath);
      if (!exists) {
        // If /tmp doesn't exist, we won't be able to create directories under /tmp.
        if (parentPath.startsWith("/tmp/") && !fs.exists("/tmp")) {
          THROTTLED_LOG.error("Failed to create canary directory because /tmp does not exist.");
          hdfsCanaryResultMap.get(nameService).result = HdfsCanaryResult.FAIL_MKDIR;
          return false;
        }
        fs.mkdirs(parentPath, testPathPermissions);
      }
    } catch (IOException ex) {
      THROTTLED_LOG.error("{} for " + this.fsDefaultName + ": Failed to make parent directory {}  Details: {}",
          new Object[]{this, parentPath, ex});
      hdfsCanaryResultMap.get(nameService).result = HdfsCanaryResult.FAIL_MKDIR;
      return false;
    }

    OutputStream out;
    try {
      // Overwrite is true, so a file left behind by an earlier failed run does not block creation.
      out = fs.create(testPath, true);
    } catch (IOException ex) {
      THROTTLED_LOG.error("{} for " + this.fsDefaultName + ": Failed to create {}  Details: {}",
          new Object[]{this, testPath, ex});
      hdfsCanaryResultMap.get(nameService).result = HdfsCanaryResult.FAIL_CREATE;
      return false;
    }

    try {
      // If write throws, the stream is not closed.
      out.write(TEST_STRING.getBytes("UTF-8"));
      out.flush();
      out.close();
    } catch (IOException ex) {
      THROTTLED_LOG.error("{} for " + this.fsDefaultName + ": Failed to write to {}. Error: {}",
          new Object[]{this, testPath, ex});
      hdfsCanaryResultMap.get(nameService).result = HdfsCanaryResult.FAIL_WRITE;
      return false;
    }

    return true;
  }

  /**
   * Try to open a DFSInputStream to the file, and read its contents verifying the data. Will
   * log a message on unsuccessful reads.
   *
   * @return True if successful, false otherwise.
   */
  protected boolean readFile(FileSystem fs, String nameService, String testPath) {
    // The buffer length counts chars, which equals the UTF-8 byte count only because the test
    // string is ASCII.
    byte[] buf = new byte[TEST_STRING.length()];

    FSDataInputStream in = null;
    try {
      in = fs.open(testPath);
      // Reads exactly the expected length from offset 0. A shorter file throws and is reported as
      // FAIL_READ; extra trailing bytes are not checked.
      in.readFully(0, buf);
    } catch (IOException ex) {
      THROTTLED_LOG.error("{} for " + this.fsDefaultName + ": Failed to read {}. Error: {} ",
          new Object[]{this, testPath, ex});
      hdfsCanaryResultMap.get(nameService).result = HdfsCanaryResult.FAIL_READ;
      return false;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ex) {
          THROTTLED_LOG.warn("Could not close DFSInputStream for " + this.fsDefaultName, ex);
        }
      }
    }

    String actual = null;
    try {
      // If decoding fails, actual stays null and the comparison below reports FAIL_VERIFY.
      actual = new String(buf, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      THROTTLED_LOG.warn("Could not reconstruct string for canary file from byte buffer", e);
    }

    if (!TEST_STRING.equals(actual)) {
      THROTTLED_LOG.error("{} for " + this.fsDefaultName + ": Data mismatch. Expect '" + TEST_STRING + "' got '" + actual
          + "'", this);
      hdfsCanaryResultMap.get(nameService).result = HdfsCanaryResult.FAIL_VERIFY;
      return false;
    }

    return true;
  }

  /**
   * Delete test file.
   *
   * @return true if successful, false otherwise.
   */
  protected boolean deleteFile(FileSystem fs, String nameService, String testPath) {
    try {
      // Non-recursive delete. A false return value is not treated as a failure.
      fs.delete(testPath, false);
    } catch (IOException ex) {
      THROTTLED_LOG.error("{} for " + this.fsDefaultName + ": Failed to delete {}. Error: {}",
          new Object[]{this, testPath, ex});
      hdfsCanaryResultMap.get(nameService).result = HdfsCanaryResult.FAIL_DELETE;
      return false;
    }

    return true;
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConfig) {
    // Iterate over the name services and record the canary result and duration for each.
    for (Map.Entry<String, Set<ReadOnlyRoleDescriptor>> entry : descriptor.getNameNodesByNameService(service)
        .entrySet()) {
      String nameService = entry.getKey();
      String nameServiceID =
          ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(this.service.getName(), nameService);
      // Skips name services that have no configured test path.
      if (!hdfsCanaryResultMap.containsKey(nameService)) {
        continue;
      }
      CanaryResultForPath hdfsCanaryResult = hdfsCanaryResultMap.get(nameService);
      //The end time is only set on success, so fill in missing times here.
      if (null == hdfsCanaryResult.startTime) {
        // A name service the canary never started gets a zero duration.
        hdfsCanaryResult.startTime = hdfsCanaryResult.endTime = Instant.now();
      } else if (null == hdfsCanaryResult.endTime) {
        hdfsCanaryResult.endTime = Instant.now();
      }
      KaiserSubjectRecordFactory.setHdfsCanaryResult(nameServiceID, hdfsCanaryResult.result);
      // Write the canary duration for the name service entity.
      TimeSeriesMetadataStore.TimeSeriesEntity serviceEntity =
          TimeSeriesEntityBuilder.getOrCreateService(tsHelper.getTimeSeriesStore(),
              nameServiceID, service.getDisplayName(),
              service.getServiceType(), service.getClusterId());
      // The duration is written at endTime; a failed run measures from its start to the time of
      // this call.
      tsHelper.getTimeSeriesStore().write(serviceEntity, hdfsCanaryResult.endTime, ImmutableMap.of(
          MetricEnum.CANARY_DURATION,
          Double.valueOf(new Duration(hdfsCanaryResult.startTime, hdfsCanaryResult.endTime).getMillis())));
    }
  }

  @VisibleForTesting
  Map<String, CanaryResultForPath> getHdfsCanaryResult() {
    return hdfsCanaryResultMap;
  }
}
