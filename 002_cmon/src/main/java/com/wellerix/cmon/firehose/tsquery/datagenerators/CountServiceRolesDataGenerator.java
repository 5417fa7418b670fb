/*
 * Computes a scalar count of roles for the service an entity belongs to, using that service's
 * status record read from the context's subject store. With no arguments it counts all roles. With
 * one it counts roles of the given type, and with two it counts roles of that type in a given role
 * state or health summary. A missing service, subject type or status record yields 0.0 with a
 * FACT_FUNCTION_USED_DEFAULT warning instead of an error.
 */
package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.tsquery.FunctionMetric;
import com.wellerix.cmf.tsquery.InvalidTsqueryFunctionArgument;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesScalarUtilities;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesHierarchyEvaluator;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This provides methods on how to generate a time series scalar result of the type
 * count_service_roles(roletype, rolestate/healthstatus)
 * i.e.
 * count_service_roles(datanode, started)
 * count_service_roles(datanode, bad)
 * OR
 * count_service_roles(datanode)
 */
public class CountServiceRolesDataGenerator extends AbstractDataGenerator {
  private static final Logger LOG =
      LoggerFactory.getLogger(CountServiceRolesDataGenerator.class);

  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(
      LOG, Duration.standardMinutes(30));


  /**
   * The base constructor accepts only fact-function metric nodes.
   */
  public CountServiceRolesDataGenerator(FunctionMetric func, TimeSeriesQueryContext context){
    super(func, Metric.MetricType.FACT_FUNCTION, context);
  }

  @SuppressWarnings("unchecked")
  @Override
  public TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults generateData(TimeSeriesMetadataStore.TimeSeriesEntity entity,
      Map<MetricInfo, List<TimeSeriesDataStore.DataPoint>> data, int recursionLimit) {

    Preconditions.checkNotNull(entity);
    validateRecursionLimit(recursionLimit);

    // Zero, one or two arguments pass; more raise an error that reports the accepted range of 0 to
    // 2.
    if (metric.getChildMetrics().size() > 2){
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionVarNumArgument(metric.toString(),0,2,metric.getChildMetrics().size());
    }

    // The service is resolved before any argument is parsed. On an entity with no service, an
    // invalid second argument therefore returns the default 0.0 instead of an error.
    TimeSeriesMetadataStore.TimeSeriesEntity serviceEntity = getService(entity);
    if (null == serviceEntity) {
      THROTTLING_LOGGER.warn("Could not find service entity for: "
          + entity.getName());
      TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults ret =
          TimeSeriesScalarUtilities.newScalarResult(0.0);
      ret.addWarning(getUsingDefaultWarning());
      return ret;
    }

    RoleState roleState = null; //any role state counts
    HealthTestResult.Summary roleHealth = null; //any health status counts
    boolean byRoleState = false;
    Metric childMetric = null;
    String argVal = null;
    int numOfArgs = metric.getChildMetrics().size();
    // The second argument is upper-cased and tried first as a role state, and only then as a
    // health summary, so a word valid as both is always counted by role state.
    if (numOfArgs == 2) {
      childMetric = metric.getChildMetrics().get(1);
      argVal = childMetric.getExpression().toUpperCase();

      roleState = RoleState.fromString(argVal);
      if (roleState != null) {
        byRoleState = true;
      } else {
        roleHealth = HealthTestResult.Summary.fromString(argVal);
      }

      if (roleState == null && roleHealth == null) {
        throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionArgument(
            metric.toString(), InvalidTsqueryFunctionArgument.ArgIndex.SECOND,
            InvalidTsqueryFunctionArgument.ArgType.ROLE_STATE_OR_HEALTH);
      }
    }

    // A service entity type with no subject type mapping gives no subject id to look up, so the
    // default is returned.
    SubjectType serviceSubjectType =
        MonitoringTypes
          .subjectTypeFromEntityType(serviceEntity.getType());

    if (null == serviceSubjectType) {
      TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults ret =
          TimeSeriesScalarUtilities.newScalarResult(0.0);
      ret.addWarning(getUsingDefaultWarning());
      return ret;
    }

    SubjectRecordId subjectId =
        SubjectRecordId.createForSubjectType(serviceEntity.getName(),
            serviceSubjectType);

    // The record is read by the string form of the subject id, bounded by the context's data
    // window end time and duration; a null record gives the default.
    LDBSubjectRecordStore.SubjectRecord record =
        context.getSubjectStore().read(
            subjectId.toString(), context.dataWindowEndTime(),
            context.getDataDurationWindow());
    if (null == record) {
      TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults ret =
          TimeSeriesScalarUtilities.newScalarResult(0.0);
      ret.addWarning(getUsingDefaultWarning());
      return ret;
    }

    // Decoding uses the record's stored version. A null decode result fails with a
    // NullPointerException rather than falling back to the default.
    ServiceStatus serviceStatus =
        StatusUtil.decodeResult(subjectId, record.version, record.record);
    Preconditions.checkNotNull(serviceStatus);

    // count_service_roles() -> # roles of the service
    if (0 == numOfArgs) {
      return TimeSeriesScalarUtilities
          .newScalarResult(serviceStatus.getAllRolesCount());
    }

    // count_service_roles(roletype) or count_service_roles(roletype,
    // rolestate/healthstatus)
    childMetric = metric.getChildMetrics().get(0);
    // The role type is upper-cased before it is passed to the status counters, just like the
    // second argument.
    String roleType = childMetric.getExpression().toUpperCase();
    if (1 == numOfArgs) {
      // count_service_roles(roletype) -> # roles of that roletype
      return TimeSeriesScalarUtilities
          .newScalarResult(serviceStatus.getRoleCountByType(roleType));
    }

    // count_service_roles(roletype, rolestate/healthstatus)
    Preconditions.checkState(2 == numOfArgs);

    // count # roles of that roletype by state or health
    int count =
        byRoleState ? serviceStatus.getRoleCountByTypeAndState(roleType,
            roleState) : serviceStatus.getRoleCountByTypeAndHealthStatus(
            roleType, roleHealth);
    // byRoleState, set while parsing the second argument, picked the state or the health counter.
    // When it is false, roleHealth is non-null, because parsing threw otherwise.
    return TimeSeriesScalarUtilities.newScalarResult(count);
  }

  /**
   * Returns the entity itself when it is of a service type. Otherwise it returns the first
   * service-typed ancestor in the evaluator's iteration order, or null when there is none.
   */
  private TimeSeriesMetadataStore.TimeSeriesEntity getService(
      TimeSeriesMetadataStore.TimeSeriesEntity entity) {
    Preconditions.checkNotNull(entity);

    if (entity.getType().isServiceType()) {
      return entity;
    }

    TimeSeriesHierarchyEvaluator evaluator =
        new TimeSeriesHierarchyEvaluator(context.getMetricStore(),
            context.getScmDescriptor());

    ImmutableSet<TimeSeriesMetadataStore.TimeSeriesEntity> ancestors =
        evaluator.getAncestors(entity);
    for (TimeSeriesMetadataStore.TimeSeriesEntity ancestor: ancestors) {
      if (ancestor.getType().isServiceType()) {
        return ancestor;
      }
    }
    return null;
  }

  /**
   * Builds the warning attached to each default 0.0 result, with the metric's full expression as
   * its message.
   */
  private TimeSeriesWarning getUsingDefaultWarning() {
    TimeSeriesWarning warning = new TimeSeriesWarning();
    warning.setType(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT);
    warning.setMessage(metric.getExpression());
    return warning;
  }


}
