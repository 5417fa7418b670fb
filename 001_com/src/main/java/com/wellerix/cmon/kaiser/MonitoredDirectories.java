package com.wellerix.cmon.kaiser;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

/**
 * Keeps track of the different types of directories and data directories that are monitored in the various kinds
 * of services.
 */
public class MonitoredDirectories {

  /**
   * Maps each role subject type to the role configuration parameters that name its monitored
   * directories. Types absent from the map have no role directories here. Several management roles
   * share the "mgmt_log_dir" parameter, and "log_dir" is shared by IMPALAD and STATESTORE, so a
   * parameter name alone does not identify the role. ImmutableMap.Builder.build rejects a
   * duplicate key, so each subject type may appear only once.
   */
  public static final ImmutableMap<HealthTestSubject.SubjectType, ImmutableSet<RoleDirectory>>
    roleSubjectType2DirectoryKeys = (new ImmutableMap.Builder<HealthTestSubject.SubjectType,
      ImmutableSet<RoleDirectory>>())
    .put(HealthTestSubject.SubjectType.NAMENODE,
      ImmutableSet.of(new RoleDirectory("namenode_log_dir", true),
        new RoleDirectory("dfs_name_dir_list", false)))
    .put(HealthTestSubject.SubjectType.SECONDARYNAMENODE,
      ImmutableSet.of(new RoleDirectory("secondarynamenode_log_dir", true),
        new RoleDirectory("fs_checkpoint_dir_list", false)))
    .put(HealthTestSubject.SubjectType.JOURNALNODE,
      ImmutableSet.of(new RoleDirectory("journalnode_log_dir", true),
        new RoleDirectory("dfs_journalnode_edits_dir", true)))
    .put(HealthTestSubject.SubjectType.DATANODE,
      ImmutableSet.of(new RoleDirectory("datanode_log_dir", true)))
    .put(HealthTestSubject.SubjectType.MASTER,
      ImmutableSet.of(new RoleDirectory("hbase_master_log_dir", true)))
    .put(HealthTestSubject.SubjectType.REGIONSERVER,
      ImmutableSet.of(new RoleDirectory("hbase_regionserver_log_dir", true)))
    .put(HealthTestSubject.SubjectType.JOBTRACKER,
      ImmutableSet.of(new RoleDirectory("jobtracker_log_dir", true)))
    .put(HealthTestSubject.SubjectType.TASKTRACKER,
      ImmutableSet.of(new RoleDirectory("tasktracker_log_dir", true)))
    .put(HealthTestSubject.SubjectType.ACTIVITYMONITOR,
      ImmutableSet.of(new RoleDirectory("mgmt_log_dir", true)))
    .put(HealthTestSubject.SubjectType.HOSTMONITOR,
      ImmutableSet.of(new RoleDirectory("mgmt_log_dir", true)))
    .put(HealthTestSubject.SubjectType.SERVICEMONITOR,
      ImmutableSet.of(new RoleDirectory("mgmt_log_dir", true)))
    .put(HealthTestSubject.SubjectType.EVENTSERVER,
      ImmutableSet.of(new RoleDirectory("mgmt_log_dir", true),
        new RoleDirectory("eventserver_index_dir", true)))
    .put(HealthTestSubject.SubjectType.ALERTPUBLISHER,
      ImmutableSet.of(new RoleDirectory("mgmt_log_dir", true)))
    .put(HealthTestSubject.SubjectType.REPORTSMANAGER,
      ImmutableSet.of(new RoleDirectory("mgmt_log_dir", true),
        new RoleDirectory("headlamp_scratch_dir", true)))
    .put(HealthTestSubject.SubjectType.SERVER,
      ImmutableSet.of(new RoleDirectory("zk_server_log_dir", true),
        new RoleDirectory("dataDir", true),
        new RoleDirectory("dataLogDir", true)))
    .put(HealthTestSubject.SubjectType.AGENT,
      ImmutableSet.of(new RoleDirectory("flume_agent_log_dir", true)))
    .put(HealthTestSubject.SubjectType.IMPALAD,
      ImmutableSet.of(new RoleDirectory("log_dir", true)))
    .put(HealthTestSubject.SubjectType.STATESTORE,
      ImmutableSet.of(new RoleDirectory("log_dir", true)))
    .build();

  /**
   * These are the directories associated with every role. They live in the var distribution and contain the logs
   * and process directories.
   */
  public static enum HostDirectory {
    /**
     * Defaults end with a slash, so callers appending a name to them need no separator.
     */
    LOG("/var/log/cloudera-scm-agent/"),
    PROCESS("/var/run/cloudera-scm-agent/");

    /**
     * Never null; the constructor checks this when the enum constants are created.
     */
    public final String defaultValue;

    private HostDirectory(String defaultValue) {
      Preconditions.checkNotNull(defaultValue);

      this.defaultValue = defaultValue;
    }
  }

  /**
   * These are directories specified on a per-role basis which contain data based on the parameters set
   * on a role configuration.
   */
  public static class RoleDirectory {
    /**
     * Name of the role configuration parameter holding the directory, not the directory path
     * itself.
     */
    public final String paramName;
    /**
     * When false the parameter can hold more than one directory, as with the "_list" parameters
     * above; when true it names a single directory.
     */
    public final boolean singleton;

    public RoleDirectory(String key, boolean singleton) {
      // Rejects a null key at construction, so paramName is never null.
      Preconditions.checkNotNull(key);

      this.paramName = key;
      this.singleton = singleton;
    }
  }

}
