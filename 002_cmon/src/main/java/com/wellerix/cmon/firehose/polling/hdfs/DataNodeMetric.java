package com.wellerix.cmon.firehose.polling.hdfs;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nullable;

/**
 * Stores HDFS Datanode metrics.
 */
public enum DataNodeMetric {
  /**
   * Each constant carries the metric name that getDataNodeMetrics looks up in the schema, so a new
   * constant must name a metric the schema defines or every lookup returns null.
   */
  BLOCKS_TOTAL("blocks_total"), DATANODE_NAMENODE_CONNECTIONS_UNKNOWN("datanode_namenode_connections_unknown"), DATANODE_NAMENODE_CONNECTIONS_GOOD(
      "datanode_namenode_connections_good"), DATANODE_NAMENODE_CONNECTIONS_BAD(
      "datanode_namenode_connections_bad"), XCEIVERS("xceivers"),

  ;

  /**
   * Built once from values() in declaration order, so it holds one entry per constant and cannot
   * be changed later.
   */
  public static final ImmutableMap<DataNodeMetric, String> DATANODE_METRIC_NAMES;
  static {
    ImmutableMap.Builder<DataNodeMetric, String> dnBuilder = ImmutableMap.builder();
    for (DataNodeMetric metric : DataNodeMetric.values()) {
      dnBuilder.put(metric, metric.dataNodeMetricName);
    }
    DATANODE_METRIC_NAMES = dnBuilder.build();
  }

  public final String dataNodeMetricName;

  private DataNodeMetric(String dataNodeMetricName) {
    // A null name would fail here at class initialization rather than later in the schema lookup.
    Preconditions.checkNotNull(dataNodeMetricName);
    this.dataNodeMetricName = dataNodeMetricName;
  }

  /**
   * Get a map (DataNodeMetric -> MetricEnum) of datanode metrics according to the given
   * metadata file
   *
   * @return null if not all the DataNode metrics are defined in schema, otherwise a map
   *     of <code>DataNodeMetric</code> -> <code>MetricEnum</code>
   */
  @Nullable
  public static ImmutableMap<DataNodeMetric, MetricEnum> getDataNodeMetrics(MetricSchema schema) {
    Preconditions.checkNotNull(schema);

    ImmutableMap.Builder<DataNodeMetric, MetricEnum> builder = ImmutableMap.builder();
    for (DataNodeMetric aMetric : DataNodeMetric.values()) {
      MetricEnum metricEnum = schema.getMetricEnumByName(aMetric.dataNodeMetricName);
      // As soon as one wanted metric is not supported, reject the lot
      if (null == metricEnum) {
        return null;
      }
      builder.put(aMetric, metricEnum);
    }
    ImmutableMap<DataNodeMetric, MetricEnum> ret = builder.build();
    // The size check cannot fail after the loop, because any missing metric already returned null
    // and enum constants are unique keys.
    return ret.size() == DataNodeMetric.values().length ? ret : null;
  }
}
