package com.wellerix.cmon.kaiser.hdfs.cdh4;

import com.wellerix.cmf.cdhclient.cdh4.CDH4ClientTask;
import com.wellerix.cmf.cdhclient.cdh4.CDH4ObjectFactory;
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
 * This is the version of the specialization specifically for the CDH4 version
 * HDFS.
 */
public class HdfsCanaryCdh4 extends HdfsCanary {

  private final UserGroupInformation ugi;

  public HdfsCanaryCdh4(TimeSeriesHelper tsHelper, String serviceName,
      ImmutableMap<String, String> hadoopConfig, String fsDefaultName,
      String testpath, String testpathPermissions, UserGroupInformation ugi) {
    super(tsHelper, serviceName, hadoopConfig, fsDefaultName, testpath,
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
        implementation.run();
        return null;
      }
    });
  }

  @Override
  protected DistributedFileSystem getDistributedFileSystem(
      ImmutableMap<String, String> hadoopConf) throws IOException {
    // The factory comes from the CDH4 client task, so the file system matches the CDH4 client.
    CDH4ObjectFactory factory = CDH4ClientTask.getFactory();
    return factory.getDistributedFileSystem(hadoopConf);
  }

  @Override protected FsPermission getFsPermission(String permissionString)
      throws IOException {
    CDH4ObjectFactory factory = CDH4ClientTask.getFactory();
    return factory.getFsPermission(permissionString);    
  }

  @Override protected ImmutableMap<String, String> getHadoopConf(
      ImmutableMap<String, String> hadoopConf) {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    // The umask key here is "fs.permissions.umask-mode"; any value for that key in the
    // supplied config is skipped so that the umask here takes effect.
    builder.put("fs.permissions.umask-mode", "000");
    builder.putAll(Maps.filterKeys(hadoopConf,
        Predicates.not(Predicates.equalTo("fs.permissions.umask-mode"))));
    return builder.build();
  }
}
