package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.tsquery.FunctionMetric;
import com.wellerix.cmf.tsquery.InvalidTsqueryFunctionArgument;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.TimeSeriesAttributeName;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesScalarUtilities;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This generator is used to implement getHostFact(factName, defaultValue).
 *
 * If the host cannot be found, or the fact has no numeric value, we log it and return the
 * default value along with a warning.
 */
public class GetHostFactDataGenerator extends AbstractDataGenerator {
  private static Logger LOG = LoggerFactory.getLogger(GetHostFactDataGenerator.class);
  private static ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  private static final String NUM_CORES_FACT_NAME = "numcores";
  private final FunctionMetric.MetricFunction func;
  TimeSeriesWarning warning;

  public GetHostFactDataGenerator(FunctionMetric metric) {
    super(metric, Metric.MetricType.FACT_FUNCTION);
    func = metric.getMetricFunction();
    warning = null;
  }

  /**
   * Get the host that this time series belongs to, look at the factName, and return
   * its value.
   *
   * @param tsid id for the time series.
   * @param data data needed to generate the submetrics.
   * @param recursionLimit recursion limit to generate the data for the submetric.
   * @param scmProxy a read-only view of the CM database.
   */
  @Override
  public TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults generateData(
          TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> tsid, Map<MetricInfo,
          List<TimeSeriesDataStore.DataPoint>> data, int recursionLimit, PollingScmProxy scmProxy) {
    Preconditions.checkNotNull(tsid);
    Preconditions.checkNotNull(data);
    Preconditions.checkNotNull(scmProxy);

    // The function takes exactly two arguments: the fact name and the default value.
    if (2 != metric.getChildMetrics().size()) {
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionArgument(func.toString(), 2,
          metric.getChildMetrics().size());
    }

    // the expression is the fact name because the first child metric is constant
    // function arguments are strings and they are represented as Metric in
    // com.wellerix.cmf.tsquery.FunctionMetric.
    // however, this Metric does not reference a real metric
    String factName = metric.getChildMetrics().get(0).getExpression();
    // Only the second argument's text is parsed; a non-numeric default is an argument error, not a
    // fallback.
    double defaultVal = 0.0;
    try {
      defaultVal = Double.parseDouble(metric.getChildMetrics().get(1).getExpression());
    } catch (NumberFormatException ex) {
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionArgument(func.toString(),
          InvalidTsqueryFunctionArgument.ArgIndex.SECOND, InvalidTsqueryFunctionArgument.ArgType.DOUBLE);
    }

    ReadOnlyScmDescriptorPlus descriptor = scmProxy.getScmDescriptor();
    ReadOnlyHostDescriptor host = getHost(tsid, descriptor);
    // A missing host is not an error; the default is returned with a FACT_FUNCTION_USED_DEFAULT
    // warning naming the fact.
    if (null == host) {
      THROTTLING_LOGGER.warn("Could not find host for tsid: " + tsid.getName());
      // The warning field is overwritten on each call that falls back, so it holds only the last
      // fallback's warning.
      warning = new TimeSeriesWarning();
      warning.setType(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT);
      warning.setMessage(factName);
      TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults ret =
          TimeSeriesScalarUtilities.newScalarResult(defaultVal);
      ret.addWarning(warning);
      return ret;
    }

    // now, the hard work of actually getting the fact's value
    String valString = getFactValue(host, factName);

    // getFactValue returns null both for unknown fact names and for a host with no core count;
    // both yield the default.
    if (null == valString) {
      THROTTLING_LOGGER.info("Could not find value for fact " + factName);
      warning = new TimeSeriesWarning();
      warning.setType(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT);
      warning.setMessage(factName);
      TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults ret =
          TimeSeriesScalarUtilities.newScalarResult(defaultVal);
      ret.addWarning(warning);
      return ret;
    }

    // TODO the fact's type should appear in metadata and then we could infer what it should be
    // (numerical or string).
    // assume it's numerical for now
    try {
      // Double.parseDouble accepts forms such as "NaN" or "1e3", which pass through as values
      // rather than defaults.
      double val = Double.parseDouble(valString);
      return TimeSeriesScalarUtilities.newScalarResult(val);
    } catch (NumberFormatException ex) {
      THROTTLING_LOGGER.info("Fact " + factName + " value is not a number: " + valString);
      warning = new TimeSeriesWarning();
      warning.setType(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT);
      warning.setMessage(factName);
      TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults ret =
          TimeSeriesScalarUtilities.newScalarResult(defaultVal);
      ret.addWarning(warning);
      return ret;
    }
  }

  /**
   * @return the value of factName for host, or null if no such fact exists
   */
  private String getFactValue(ReadOnlyHostDescriptor host, String factName) {
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(factName);

    // The fact name is matched case-insensitively; "numcores" is the only fact recognised here.
    if (NUM_CORES_FACT_NAME.equals(factName.toLowerCase())) {
      if (host.getNumCores() == null) {
        return null;
      } else {
        return host.getNumCores().toString();
      }
    }

    return null;
  }

  /**
   * Returns null when the descriptor is missing, no host id can be derived, or the id is not a
   * known host.
   */
  private ReadOnlyHostDescriptor getHost(
          TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> tsid, ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(tsid);

    if (null == descriptor) {
      return null;
    }

    // use hostId if tsid is a host, or the role's hostId if it's a role
    String hostId = null;
    // A host entity's name is its host id; a role's host id comes from the role descriptor.
    if (TimeSeriesCategories.HOST == tsid.getCategory()) {
      hostId = tsid.getName();
    } else if (TimeSeriesCategories.ROLE == tsid.getCategory()) {
      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(tsid.getName());

      if (null != role) {
        hostId = role.getHostId();
      }
    }

    // Falls back to the HOST_ID attribute for other categories, or for roles absent from the
    // descriptor.
    if (null == hostId) {
      // look for it in attributes
      hostId = tsid.getAttributes().get(TimeSeriesAttributeName.HOST_ID.toString());
    }

    if (null != hostId) {
      return descriptor.getHosts().get(hostId);
    }

    return null;
  }
}
