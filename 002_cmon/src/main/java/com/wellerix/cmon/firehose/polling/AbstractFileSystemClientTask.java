/*
 * Runs subclass work against a file system client that is opened fresh for each run and closed
 * after it. The client config arrives through doWorkWithClientConfig, which records fs.defaultFS,
 * builds the file system from the current CdhContext's Hadoop factory, hands it to
 * doWork(FileSystem) and then closes it, even when that work throws.
 */
package com.wellerix.cmon.firehose.polling;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.base.Preconditions;

import org.apache.commons.io.IOUtils;

/**
 * The abstract class for all tasks that work on the file system client
 *
 * @param <T> - the type of data the task returns
 */
public abstract class AbstractFileSystemClientTask<T>
  extends AbstractCdhWorkUsingClientConfigs<T> {

  protected final ReadOnlyServiceDescriptor service;
  protected final ReadOnlyScmDescriptorPlus descriptor;
  protected final TimeSeriesHelper tsHelper;
  /**
   * Starts as "unknown" and is replaced by the fs.defaultFS value at the start of every run,
   * before the file system is opened, so it is updated even when opening fails.
   */
  protected String fsDefaultName;

  protected AbstractFileSystemClientTask(
    ReadOnlyServiceDescriptor hdfsService,
    ReadOnlyScmDescriptorPlus descriptor,
    TimeSeriesStore tstore) {

    super(hdfsService);
    Preconditions.checkNotNull(hdfsService);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(tstore);
    this.service = hdfsService;
    this.descriptor = descriptor;
    this.tsHelper = new TimeSeriesHelper(tstore);
    this.fsDefaultName = "unknown";
  }

  @Override
  public T doWorkWithClientConfig(
    FirehoseClientConfiguration hadoopConfig,
    boolean isNewClientState)
    throws Exception {

    Preconditions.checkNotNull(hadoopConfig);
    fsDefaultName = hadoopConfig.getString("fs.defaultFS");
    FileSystem fs = null;
    try {
      fs = CdhContext.getCurrentContext().getHadoopFactory().getFileSystem(
        hadoopConfig.asStringMap());
      Preconditions.checkNotNull(fs);
      return doWork(fs);
    } finally {
      // closeQuietly ignores a null fs and swallows close errors, so the exception that propagates
      // is always the one from the factory or from doWork.
      IOUtils.closeQuietly(fs);
    }
  }

  protected abstract T doWork(FileSystem fs) throws Exception;

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConfig) {

  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConfig) {

  }

  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    return descriptor.getUserToImpersonateForService(service.getName());
  }

}
