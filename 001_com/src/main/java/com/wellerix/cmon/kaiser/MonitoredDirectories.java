/*
 * Maps each monitored role subject type to the configuration parameter names of the directories
 * watched for it. It also defines the fixed per-host agent log and process directory defaults. The
 * map is built once when the class loads and cannot be changed afterwards. Each RoleDirectory
 * pairs a parameter name with a boolean flag. Several subject types list the same parameter name,
 * such as "mgmt_log_dir", but each entry is its own instance.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MonitoringTypes;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

/**
 * Keeps track of the different types of directories and data directories that are monitored in the various kinds
 * of services.
 */
public class MonitoredDirectories {

  /**
   * Guava's builder rejects a repeated key when build() runs, so adding a subject type twice fails
   * class initialization instead of overwriting the earlier entry. A subject type with no entry
   * here yields null from get(). Only dfs_name_dir_list and fs_checkpoint_dir_list are created
   * with singleton false; every other entry passes true.
   */
  public static final ImmutableMap<SubjectType, ImmutableSet<RoleDirectory>>
    roleSubjectType2DirectoryKeys = (new ImmutableMap.Builder<SubjectType,
      ImmutableSet<RoleDirectory>>())
    .put(MonitoringTypes.NAMENODE_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("namenode_log_dir", true),
        new RoleDirectory("dfs_name_dir_list", false)))
    .put(MonitoringTypes.SECONDARYNAMENODE_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("secondarynamenode_log_dir", true),
        new RoleDirectory("fs_checkpoint_dir_list", false)))
    .put(MonitoringTypes.JOURNALNODE_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("journalnode_log_dir", true),
        new RoleDirectory("dfs_journalnode_edits_dir", true)))
    .put(MonitoringTypes.DATANODE_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("datanode_log_dir", true)))
    .put(MonitoringTypes.MASTER_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("hbase_master_log_dir", true)))
    .put(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("hbase_regionserver_log_dir", true)))
    .put(MonitoringTypes.JOBTRACKER_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("jobtracker_log_dir", true)))
    .put(MonitoringTypes.TASKTRACKER_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("tasktracker_log_dir", true)))
    .put(MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("mgmt_log_dir", true)))
    .put(MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("mgmt_log_dir", true)))
    .put(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("mgmt_log_dir", true)))
    .put(MonitoringTypes.EVENTSERVER_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("mgmt_log_dir", true),
        new RoleDirectory("eventserver_index_dir", true)))
    .put(MonitoringTypes.ALERTPUBLISHER_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("mgmt_log_dir", true)))
    .put(MonitoringTypes.REPORTSMANAGER_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("mgmt_log_dir", true),
        new RoleDirectory("headlamp_scratch_dir", true)))
    .put(MonitoringTypes.SERVER_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("zk_server_log_dir", true),
        new RoleDirectory("dataDir", true),
        new RoleDirectory("dataLogDir", true)))
    .put(MonitoringTypes.AGENT_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("flume_agent_log_dir", true)))
    .put(MonitoringTypes.IMPALAD_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("log_dir", true)))
    .put(MonitoringTypes.STATESTORE_SUBJECT_TYPE,
      ImmutableSet.of(new RoleDirectory("log_dir", true)))
    .build();

  /**
   * These are the directories associated with every role. They live in the var distribution and contain the logs
   * and process directories.
   */
  public static enum HostDirectory {
    /**
     * The constructor rejects null, so each constant must supply a path string; both defaults here
     * end with a slash.
     */
    LOG("/var/log/cloudera-scm-agent/"),
    PROCESS("/var/run/cloudera-scm-agent/");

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
     * The role configuration parameter name, stored exactly as passed to the constructor.
     */
    public final String paramName;
    /**
     * Flag stored as given; the constructor applies no check to it.
     */
    public final boolean singleton;

    /**
     * No equals or hashCode is defined, so two instances with the same name and flag are still
     * distinct set members.
     */
    public RoleDirectory(String key, boolean singleton) {
      // A null key fails here with NullPointerException before any field is assigned.
      Preconditions.checkNotNull(key);

      this.paramName = key;
      this.singleton = singleton;
    }
  }

}
