package com.wellerix.cmon.kaiser.hdfs.cdh3;

import com.wellerix.cmf.cdhclient.cdh3.CDH3ClientTask;
import com.wellerix.cmf.cdhclient.cdh3.CDH3ObjectFactory;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FsPermission;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.hdfs.HdfsCanary;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * Implementation of the {@link HdfsCanary} class that writes/reads/deletes a
 * file periodically to the HDFS.
 * 
 * This is the version of the specialization specifically for the CDH3 version
 * HDFS.
 */
public class HdfsCanaryCdh3 extends HdfsCanary {

  /**
   * Identity whose doAs runs every canary operation.
   */
  private final UserGroupInformation ugi;

  public HdfsCanaryCdh3(TimeSeriesHelper tsHelper, String serviceName,
      ImmutableMap<String, String> hadoopConf, String fsDefaultName,
      String testpath, String testpathPermissions, UserGroupInformation ugi) {
    super(tsHelper, serviceName, hadoopConf, fsDefaultName, testpath,
        testpathPermissions);
    this.ugi = ugi;
  }

  @Override
  protected void runAsSuperUser(final Runnable implementation)
      throws IOException, InterruptedException {
    // The canary work runs inside doAs so that HDFS calls made by the Runnable use this identity.
    ugi.doAs(new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run() throws IOException {
        // Exceptions thrown by the Runnable propagate out of doAs to the caller.
        implementation.run();
        return null;
      }
    });
  }

  @Override
  protected DistributedFileSystem getDistributedFileSystem(
      ImmutableMap<String, String> hadoopConf) throws IOException {
    // The factory comes from the CDH3 client task, so the file system matches the CDH3 client.
    CDH3ObjectFactory factory = CDH3ClientTask.getFactory();
    return factory.getDistributedFileSystem(hadoopConf);
  }

  @Override protected FsPermission getFsPermission(String permissionString)
      throws IOException {
    CDH3ObjectFactory factory = CDH3ClientTask.getFactory();
    return factory.getFsPermission(permissionString);    
  }

  @Override protected ImmutableMap<String, String> getHadoopConf(
      ImmutableMap<String, String> hadoopConf) {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    // Put first, then putAll without the umask key, so the canary's umask overrides any
    // "dfs.umaskmode" in the supplied config; ImmutableMap.Builder rejects duplicate keys.
    builder.put("dfs.umaskmode", "000");
    builder.putAll(Maps.filterKeys(hadoopConf,
        Predicates.not(Predicates.equalTo("dfs.umaskmode"))));
    return builder.build();    
  }
}
