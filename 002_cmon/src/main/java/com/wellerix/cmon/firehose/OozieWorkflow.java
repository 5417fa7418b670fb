package com.wellerix.cmon.firehose;

import com.wellerix.cmon.domain.ActivityStatus;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Collection;
import java.util.Date;

/**
 * A workflow job as the Oozie REST API ({@code /v1/job/<id>}) describes it.
 * The workflow status is mapped onto the activity statuses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OozieWorkflow {
  public String id;
  public String appName;
  public String appPath;
  public String user;
  public String group;
  public ActivityStatus status;
  public Date createdTime;
  public Date startTime;
  public Date endTime;
  public Date lastModTime;
  public int run;
  public String parentId;
  public String conf;
  public String externalId;
  public String consoleUrl;
  /**
   * Null when Oozie lists no actions. The poller then finds no MapReduce service for the workflow
   * and binds no jobs.
   */
  public Collection<OozieAction> actions;

  /** Oozie's workflow status: PREP, RUNNING, SUSPENDED, SUCCEEDED, KILLED or FAILED. */
  @JsonSetter("status")
  void setOozieStatus(String oozieStatus) {
    // A null status stays null, and sendWorkflow then sends no status metric.
    if (oozieStatus == null) {
      status = null;
    } else if (oozieStatus.equals("PREP")) {
      status = ActivityStatus.SUBMITTED;
    } else if (oozieStatus.equals("RUNNING")) {
      status = ActivityStatus.STARTED;
    } else {
      // Other names must match an ActivityStatus constant exactly, or valueOf throws
      // IllegalArgumentException.
      status = ActivityStatus.valueOf(oozieStatus);
    }
  }

  /** The kinds of workflow actions; the kinds the monitor does not follow are OTHER. */
  public enum OozieActionType {
    MAP_REDUCE("map-reduce"),
    PIG("pig"),
    HIVE("hive"),
    SQOOP("sqoop"),
    JAVA("java"),
    SUB_WORKFLOW("sub-workflow"),
    OTHER("");

    private final String oozieName;

    OozieActionType(String oozieName) {
      this.oozieName = oozieName;
    }

    /**
     * Jackson builds the type from Oozie's lower-case name through this. Names not listed give
     * OTHER rather than null.
     */
    @JsonCreator
    public static OozieActionType fromOozieName(String name) {
      for (OozieActionType t : values()) {
        if (t.oozieName.equals(name)) {
          return t;
        }
      }
      return OTHER;
    }
  }

  /** One action (node) of a workflow. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class OozieAction {
    public String id;
    public String name;
    public OozieActionType type;
    /** Oozie's action status, e.g. OK, RUNNING, ERROR. */
    public String status;
    public String externalId;
    public String externalStatus;
    public Date startTime;
    public Date endTime;
    public String conf;
    public String trackerUri;
    public int retries;
    public String errorCode;
    public String errorMessage;
    public String transition;
    public String consoleUrl;
  }
}
