package com.wellerix.cmf.model;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * An interface implemented by work items. This includes Impala queries and Yarn applications.
 */
public interface Work {
  public static enum WorkType {
    /**
     * Impala queries.
     */
    IMPALA_QUERY(
        "IMPALA",
        MonitoringTypes.IMPALA_POOL_ENTITY_TYPE,
        MonitoringTypes.IMPALA_POOL_USER_ENTITY_TYPE,
        "query_id",
        MetricEnum.QUERIES_INGESTED,
        "admin_query_list_settings",
        "user_query_list_settings"),
    /**
     * YARN applications.
     */
    YARN_APPLICATION(
        "YARN",
        MonitoringTypes.YARN_POOL_ENTITY_TYPE,
        MonitoringTypes.YARN_POOL_USER_ENTITY_TYPE,
        "application_id",
        MetricEnum.APPS_INGESTED,
        "admin_application_list_settings",
        "user_application_list_settings");

    /**
     * The service type where this work comes from.
     */
    private final String serviceType;
    /**
     * Entity type for pools.
     */
    private final TimeSeriesEntityType poolType;
    /**
     * Entity type for pool users.
     */
    private final TimeSeriesEntityType poolUserType;
    /**
     * The identifier attribute.
     */
    private final String identifierPredicate;
    /**
     * The counter metric for total work.
     */
    private final MetricEnum counterMetric;
    /**
     * The visibility settings key for the admin.
     */
    private final String adminVisibilitySettingsKey;
    /**
     * The visibility settings key for non-admin users.
     */
    private final String nonAdminVisibilitySettingsKey;


    private WorkType(
        final String serviceType,
        final TimeSeriesEntityType poolType,
        final TimeSeriesEntityType poolUserType,
        final String identifierPredicate,
        final MetricEnum counterMetric,
        final String adminVisibilitySettingsKey,
        final String nonAdminVisibilitySettingsKey) {

      // poolType and poolUserType are not checked here, so they may be null and callers must allow
      // for that.
      Preconditions.checkNotNull(serviceType);
      Preconditions.checkNotNull(identifierPredicate);
      Preconditions.checkNotNull(counterMetric);
      Preconditions.checkNotNull(adminVisibilitySettingsKey);
      Preconditions.checkNotNull(nonAdminVisibilitySettingsKey);

      this.serviceType = serviceType;
      this.poolType = poolType;
      this.poolUserType = poolUserType;
      this.identifierPredicate = identifierPredicate;
      this.counterMetric = counterMetric;
      this.adminVisibilitySettingsKey = adminVisibilitySettingsKey;
      this.nonAdminVisibilitySettingsKey = nonAdminVisibilitySettingsKey;
    }

    public String getServiceType() {
      return serviceType;
    }

    public TimeSeriesEntityType getPoolType() {
      return poolType;
    }

    public TimeSeriesEntityType getPoolUserType() {
      return poolUserType;
    }

    public String getIdentifierPredicate() {
      return identifierPredicate;
    }

    public MetricEnum getCounterMetric() {
      return counterMetric;
    }

    public String getAdminVisibilitySettingsKey() {
      return adminVisibilitySettingsKey;
    }

    public String getNonAdminVisibilitySettingsKey() {
      return nonAdminVisibilitySettingsKey;
    }

    /**
     * The choice between settings keys depends solely on the admin flag, with no other input.
     */
    public String getVisibilitySettingsKey(final boolean isAdmin) {
      if (isAdmin) {
        return getAdminVisibilitySettingsKey();
      } else {
        return getNonAdminVisibilitySettingsKey();
      }
    }
  }

  /**
   * Controls what work is visible.
   *
   * ALL indicates that all work visible to the requesting user should be displayed. USER_ONLY
   * indicates that work visible to the requesting user owned by the requesting user should
   * be displayed. NONE indicates that no work should be displayed.
   */
  public static enum WorkListSetting {
    ALL,
    USER_ONLY,
    NONE
  }

  /**
   * Returns the start time for when this item started executing.
   */
  public Instant getStartTime();

  /**
   * Returns the end time of this item.
   */
  public Instant getEndTime();

  /**
   * Returns the ID for this work entry.
   */
  public String getId();

  /**
   * Returns the user that owns this work entry.
   */
  public String getUser();

  /**
   * Returns the pool this work entry was in, if any.
   */
  public String getPool();

  /**
   * Returns the service name for this work item.
   */
  public String getServiceName();

  /**
   * Returns whether or not this work is completed.
   */
  public boolean isCompleted();

  /**
   * Returns whether or not this work is executing.
   */
  public boolean isExecuting();

  /**
   * Returns whether or not this work has any details outside of the basic required ones.
   */
  public boolean haveDetails();

  /**
   * Returns whether this work is failed.
   */
  public boolean getIsFailed();

  /**
   * Returns the application links for this work item.
   */
  public List<RelatedWorkLink> getAppLinks();

  /**
   * Returns the external links for this work item.
   */
  public List<RelatedWorkLink> getExternalLinks();

  /**
   * Returns the synthetic attributes as a map.
   */
  public Map<String, String> getSyntheticAttributes();
  /**
   * Sets the synthetic attributes as a map.
   */
  public void setSyntheticAttributes(ImmutableMap<String, String> combinedAttrs);

  /**
   * Returns the type of work this item represents.
   */
  public WorkType getWorkType();
}
