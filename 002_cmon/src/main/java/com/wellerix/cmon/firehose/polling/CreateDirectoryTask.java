/*
 * Ensures a directory exists on the service's file system and, when this task creates it, sets its
 * owner and group. createDir does the check-then-create work and can be called on its own; doWork
 * runs it for the configured path and keeps the outcome for getPathCreationResult.
 */
package com.wellerix.cmon.firehose.polling;

import com.wellerix.cmf.cdhclient.common.hdfs.FileAlreadyExistsException;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a directory on HDFS if it has not been created before.
 *
 * Sets the owner and group (in hdfs) of a newly created directory.
 */
public class CreateDirectoryTask extends AbstractFileSystemClientTask<Boolean> {

  private static final Logger LOG = LoggerFactory.getLogger(CreateDirectoryTask.class);
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration
      .standardMinutes(15));

  private final String pathToCreate;
  private final String user;
  private final String group;
  private final String permissions;
  /**
   * Null until the first run; afterwards the latest outcome, forced to false when a run throws an
   * IOException.
   */
  private Boolean pathCreationResult;

  public CreateDirectoryTask(
    ReadOnlyServiceDescriptor hdfsService,
    ReadOnlyScmDescriptorPlus descriptor,
    TimeSeriesStore tstore,
    String pathToCreate,
    String user,
    String group,
    String permissions) {
    super(hdfsService, descriptor, tstore);
    Preconditions.checkNotNull(pathToCreate);
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(group);
    this.pathToCreate = pathToCreate;
    this.user = user;
    this.group = group;
    // permissions is not null-checked here; createDir checks it each time the task runs.
    this.permissions = permissions;
  }

  @Override
  @VisibleForTesting
  public Boolean doWork(FileSystem fs) throws Exception {
    try {
      pathCreationResult = createDir(fs, pathToCreate, user, group, permissions, service.getName());
      return pathCreationResult;
    } catch (IOException ex) {
      pathCreationResult = false;
      // Nothing else can be done here
      throw ex;
    }
  }


  /**
   * Creates the specified directory on hdfs.
   */
  public static Boolean createDir(FileSystem fs, String pathToCreate, String user, String group,
      String permissions, String serviceName) throws Exception {
    Preconditions.checkNotNull(fs);
    Preconditions.checkNotNull(pathToCreate);
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(group);
    Preconditions.checkNotNull(permissions);
    Preconditions.checkNotNull(serviceName);
    // Create the directory only if it is missing. If it gets created
    // concurrently and mkdirs throws FileAlreadyExistsException, that is
    // treated as success.
    Boolean pathCreationResult;
    try {
      pathCreationResult = fs.exists(pathToCreate);
      // An existing path returns true at once without calling setOwner, so an existing directory
      // keeps its current owner and group.
      if (pathCreationResult) {
        return pathCreationResult;
      }
      pathCreationResult = fs.mkdirs(pathToCreate, permissions);
      // If mkdirs returns false, ownership is left alone and false is returned.
      if (pathCreationResult) {
        fs.setOwner(pathToCreate, user, group);
      }
    } catch (FileAlreadyExistsException ex) {
      THROTTLING_LOGGER.info("Directory " + pathToCreate + " already exists for " + serviceName);
      return true;
    } catch (IOException ex) {
      // Logged and rethrown, so doWork also receives it and records false.
      THROTTLING_LOGGER.warn(String.format(
          "Exception while creating directory '%s', for '%s:%s', with permission: %s",
          pathToCreate, user, group, permissions), ex);
      throw ex;
    }
    return pathCreationResult;
  }

  public Boolean getPathCreationResult() {
    return pathCreationResult;
  }
}
