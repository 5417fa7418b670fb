/*
 * Table handler for YARN applications in the time-series query layer. It binds
 * WorkItemsTableHandler to the YARN application entity type and table. It also overrides metric
 * lookup so that a name the superclass does not know still resolves to a synthesized work metric.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.tsquery.QuerySpec;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.google.common.base.Preconditions;

import org.joda.time.Duration;

public class YarnApplicationsTableHandler extends WorkItemsTableHandler<YarnApplication> {

  public YarnApplicationsTableHandler( AbstractWorkManager<YarnApplication, ?> workManager,
    TimeSeriesQueryContext context, AttributeGetter<YarnApplication> getter) {
    super(workManager, context, MonitoringTypes.YARN_APPLICATION_ENTITY_TYPE,
        QuerySpec.TsqueryTable.YARN_APPLICATIONS, getter);
  }

  /**
   * Unknown names get a DOUBLE work metric counted in "items" with no denominator and zero
   * collection frequency. Each such call draws a new id from the context, so repeated lookups of
   * the same unknown name receive different ids.
   */
  @Override
  public MetricInfo getMetricInfoByName( final String name) {
    Preconditions.checkNotNull(name);

    final MetricInfo result = super.getMetricInfoByName(name);
    if (result != null) {
      return result;
    }
    return new MetricInfo.Builder(name, context.getNextWorkStreamMetricId())
      .setType(MetricInfo.MetricType.DOUBLE)
      .setNumerator("items")
      .setDenominator(null)  // null indicates no denominator
      .addMetricSource(
          MonitoringTypes.YARN_APPLICATION_ENTITY_TYPE,
          com.wellerix.cmf.Constants.SERVICE_VERSION_ENTERPRISE,
          MetricInfo.SourceType.WORK_METRIC.sourcePrefix)
      .setTestValue(0.0)
      .setCollectionFrequency(Duration.ZERO)
      .setSourceType(MetricInfo.SourceType.WORK_METRIC)
      .build();
  }
}
