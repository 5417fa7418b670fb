/*
 * Wraps one Avro YARN application record as a Work item, passing most getters straight through to
 * the record and deriving duration, completion, a single state string and unused resources from
 * its fields. Completion is defined only by the presence of an end time, and getState, the getIs*
 * flags and setSyntheticAttributes all depend on it. The synthetic attribute map lives in the
 * record and is only replaced through the setter, while application and external link lists are
 * held beside the record and start empty. Getters with JSON property names carry both the codehaus
 * and fasterxml Jackson annotations so either mapper uses the same names.
 */
package com.wellerix.cmon.firehose;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.model.RelatedWorkLink;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.Duration;
import org.joda.time.Instant;

public class YarnApplication implements Work {
  /**
   * A start time of -1 ms marks an application that has not started; getDuration then returns
   * zero.
   */
  private static final long APP_NOT_STARTED = -1;
  /**
   * Shared with anyone who calls getAvro, so changes made through the record or through
   * setSyntheticAttributes are seen by both.
   */
  private final AvroYarnApplication avroYarnApplication;
  /**
   * Kept outside the Avro record, so these links are not part of what getAvro returns.
   */
  private List<RelatedWorkLink> externalLinks = Lists.newArrayList();
  private List<RelatedWorkLink> appLinks = Lists.newArrayList();

  public YarnApplication(AvroYarnApplication avroYarnApplication) {
    checkNotNull(avroYarnApplication);
    this.avroYarnApplication = avroYarnApplication;
  }

  public YarnApplication(YarnApplication wrapper) {
    // Wraps the same record object as the source wrapper; the link lists are not carried over and
    // start empty.
    this(wrapper.avroYarnApplication);
  }

  /**
   * Excluded from JSON under both Jackson libraries so the raw record is not serialized next to
   * the derived getters.
   */
  @JsonIgnore
  @com.fasterxml.jackson.annotation.JsonIgnore
  public AvroYarnApplication getAvro() {
    return avroYarnApplication;
  }

  public Instant getStartTime() {
    return new Instant(avroYarnApplication.getStartTimeMs());
  }

  public Instant getEndTime() {
    // A null end time means the application is still running, which isCompleted relies on.
    return (avroYarnApplication.getEndTimeMs() == null) ? null : new Instant(
        avroYarnApplication.getEndTimeMs());
  }

  public String getApplicationType() {
    return avroYarnApplication.getApplicationType();
  }

  public Duration getDuration() {
    // For a running application the end is null, which Joda reads as now, so the duration keeps
    // growing until an end time is recorded.
    return (getStartTime() == null || getStartTime().getMillis() == APP_NOT_STARTED) ?
        Duration.ZERO : new Duration(getStartTime(), getEndTime());
  }

  public String getName() {
    return avroYarnApplication.getName();
  }

  public String getUser() {
    return avroYarnApplication.getUser();
  }

  public ImmutableMap<String, String> getSyntheticAttributes() {
    // Returns an immutable copy, so callers cannot change the record's attributes through it and
    // must use setSyntheticAttributes.
    return ImmutableMap.copyOf(avroYarnApplication.getSyntheticAttributes());
  }

  public void setSyntheticAttributes(ImmutableMap<String, String> attributes) {
    checkNotNull(attributes);
    // Once an application has completed and already has synthetic attributes, they can no longer
    // be replaced; an empty map can still be filled after completion.
    if (isCompleted() && avroYarnApplication.getSyntheticAttributes().size() > 0) {
      throw new UnsupportedOperationException();
    }
    avroYarnApplication.setSyntheticAttributes(attributes);
  }

  public String getServiceName() {
    return avroYarnApplication.getServiceName();
  }

  public String getId() {
    return avroYarnApplication.getId();
  }

  @Override
  public boolean haveDetails() {
    return true;
  }

  public boolean isCompleted() {
    return getEndTime() != null;
  }

  public boolean isExecuting() {
    return !isCompleted();
  }

  public String getPool() {
    return avroYarnApplication.getPool();
  }

  public String getFinalApplicationStatus() {
    return avroYarnApplication.getFinalApplicationStatus();
  }

  public String getRmAppState() {
    return avroYarnApplication.getRmAppState();
  }

  public String getJobState() {
    return avroYarnApplication.getJobState();
  }

  public Double getProgress() {
    return avroYarnApplication.getProgress();
  }

  public String getAmHostHttpAddress() {
    return avroYarnApplication.getAmHostHttpAddress();
  }

  public String getRmHttpAddress() {
    return avroYarnApplication.getRmHttpAddress();
  }

  /**
   * Resource-manager states before an application runs, matched exactly and case-sensitively
   * against getState.
   */
  private final static ImmutableSet<String> PENDING_APPLICATION_STATES =
      ImmutableSet.of("NEW", "NEW_SAVING", "SUBMITTED", "ACCEPTED");

  public boolean getIsPending() {
    return PENDING_APPLICATION_STATES.contains(getState());
  }

  public boolean getIsRunning() {
    return ("RUNNING".equals(getState()));
  }

  public boolean getIsKilled() {
    return ("KILLED".equals(getState()));
  }

  /**
   * A running application reports its resource-manager state; a finished one prefers the job
   * state, so FINISHED with job state SUCCEEDED yields SUCCEEDED, and falls back to the
   * resource-manager state when there is no job state.
   */
  public String getState() {
    String rmAppState = getRmAppState();
    String jobState = getJobState();
    if (isExecuting()) {
      return rmAppState;
    } else {
      return jobState != null ? jobState : rmAppState;
    }
  }

  public List<RelatedWorkLink> getAppLinks() {
    return appLinks;
  }

  public void setAppLinks(List<RelatedWorkLink> appLinks) {
    checkNotNull(appLinks);
    this.appLinks = appLinks;
  }

  public List<RelatedWorkLink> getExternalLinks() {
    return externalLinks;
  }

  public void setExternalLinks(List<RelatedWorkLink> externalLinks) {
    checkNotNull(externalLinks);
    this.externalLinks = externalLinks;
  }

  public boolean getIsFailed() {
    return ("FAILED".equals(getState()));
  }

  @Override
  public WorkType getWorkType() {
    return WorkType.YARN_APPLICATION;
  }

  @JsonProperty("application_tags")
  @com.fasterxml.jackson.annotation.JsonProperty("application_tags")
  public List<String> getApplicationTags() {
    return avroYarnApplication.getApplicationTags();
  }

  @JsonProperty("allocated_memory_seconds")
  @com.fasterxml.jackson.annotation.JsonProperty("allocated_memory_seconds")
  public Long getAllocatedMemorySeconds() {
    return avroYarnApplication.getAllocatedMemorySeconds();
  }

  @JsonProperty("allocated_vcore_seconds")
  @com.fasterxml.jackson.annotation.JsonProperty("allocated_vcore_seconds")
  public Long getAllocatedVcoreSeconds() {
    return avroYarnApplication.getAllocatedVcoreSeconds();
  }

  @JsonProperty("allocated_mb")
  @com.fasterxml.jackson.annotation.JsonProperty("allocated_mb")
  public Integer getAllocatedMB() {
    return avroYarnApplication.getAllocatedMB();
  }

  @JsonProperty("allocated_vcores")
  @com.fasterxml.jackson.annotation.JsonProperty("allocated_vcores")
  public Integer getAllocatedVCores() {
    return avroYarnApplication.getAllocatedVCores();
  }

  @JsonProperty("running_containers")
  @com.fasterxml.jackson.annotation.JsonProperty("running_containers")
  public Integer getRunningContainers() {
    return avroYarnApplication.getRunningContainers();
  }

  public Double getContainerUsedMemorySeconds() {
    return avroYarnApplication.getContainerUsedMemorySeconds();
  }

  @JsonProperty("used_memory_max")
  @com.fasterxml.jackson.annotation.JsonProperty("used_memory_max")
  public Double getContainerUsedMemoryMax() {
    return avroYarnApplication.getContainerUsedMemoryMax();
  }

  public Double getContainerUsedCpuSeconds() {
    return avroYarnApplication.getContainerUsedCpuSeconds();
  }

  public Double getContainerUsedVcoreSeconds() {
    return avroYarnApplication.getContainerUsedVcoreSeconds();
  }

  public Double getContainerAllocatedMemorySeconds() {
    return avroYarnApplication.getContainerAllocatedMemorySeconds();
  }

  public Double getContainerAllocatedVcoreSeconds() {
    return avroYarnApplication.getContainerAllocatedVcoreSeconds();
  }

  @JsonProperty("unused_memory_seconds")
  @com.fasterxml.jackson.annotation.JsonProperty("unused_memory_seconds")
  public Double getUnusedMemorySeconds() {
    // Null when either input is missing, rather than treating a missing value as zero.
    if ((getContainerAllocatedMemorySeconds() == null) || (getContainerUsedMemorySeconds() ==
        null)) {
      return null;
    } else {
      // For example 100.0 allocated and 40.0 used memory-seconds give 60.0 unused.
      return getContainerAllocatedMemorySeconds() - getContainerUsedMemorySeconds();
    }
  }

  @JsonProperty("unused_vcore_seconds")
  @com.fasterxml.jackson.annotation.JsonProperty("unused_vcore_seconds")
  public Double getUnusedVcoreSeconds() {
    if ((getContainerAllocatedVcoreSeconds() == null) || (getContainerUsedVcoreSeconds() ==
        null)) {
      return null;
    } else {
      // Same rule as for memory: allocated minus used vcore-seconds, or null if either is missing.
      return getContainerAllocatedVcoreSeconds() - getContainerUsedVcoreSeconds();
    }
  }

}
