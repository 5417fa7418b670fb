package com.wellerix.cmon;

import com.wellerix.cmon.domain.Activity;
import com.wellerix.cmon.domain.Attempt;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.firehose.ActivityStatCache;
import com.wellerix.cmon.firehose.AttemptStatCache;
import com.wellerix.cmon.firehose.CMONSchema;
import com.wellerix.cmon.firehose.ContextReport;
import com.wellerix.cmon.firehose.MetricSchema;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.Sort;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a heatmap for the CMON user interface.
 * 
 * This takes a set of contexts (typically attempts or activities) and creates a
 * heatmap (2D histogram) of these contexts, given a set of metrics to compute
 * the histogram over. The contexts are reduced down to datapoints (given a
 * specific metric value) and these datapoints are binned into multiple buckets
 * along each metric axis and then placed into a 2D histogram matrix. This 
 * matrix is a discrete approximation of a 2D density function over the two
 * metrics' value ranges.
 */
public class HeatMapGenerator {
  final ContextType contextType;
  final Collection<Filter> filters;
  final Sort sortBy;

  final MetricSelector xMetricSelector;
  final MetricSelector yMetricSelector;
  final int numXAxisBuckets;
  final int numYAxisBuckets;
  
  final static Logger LOG = LoggerFactory.getLogger(HeatMapGenerator.class);
  final static MetricSchema CMONSCHEMA = CMONSchema.getSingleton();
  /**
   * Non-final, so another value can be assigned, for example in tests.
   */
  static AttemptStatCache ATTEMPT_CACHE = AttemptStatCache.getSingleton();
  static ActivityStatCache ACTIVITY_CACHE = ActivityStatCache.getSingleton();
  final static Set<MetricSchema.MetricType> SUPPORTED_METRIC_TYPES = new HashSet<MetricSchema.MetricType>(Arrays.asList(
    MetricSchema.MetricType.COUNTER,
    MetricSchema.MetricType.GAUGE,
    MetricSchema.MetricType.LONG));
  
  public HeatMapGenerator(ContextType contextType, Collection<Filter> filters,
      Sort sortBy, MetricSelector xMetric, int numXAxisBuckets,
      MetricSelector yMetric, int numYAxisBuckets) {
    this.contextType = contextType;
    this.filters = filters;
    this.sortBy = sortBy;
    this.numXAxisBuckets = numXAxisBuckets;
    this.numYAxisBuckets = numYAxisBuckets;
    
    this.xMetricSelector = xMetric;
    this.yMetricSelector = yMetric;
  }
  
  /**
   * Generate the heat map from the given settings.
   * 
   * @return The heat map, holding the axis bounds and the density matrix.
   */
  public ContextHeatMap generateHeatMap() {
    // Checked before any query so that bad bucket counts or metric types fail early, before
    // contexts are fetched.
    validateHeatMapConfig();
    List<String> contextIds = DBQuery.getContextIds(contextType, filters, sortBy);
    // Collect the metric values for each context/attempt
    HeatMapValueInfo valueInfo = getMetricValuesForContexts(contextIds);
    
    // Define the axes of the histogram.
    // This partitions along each metric axis into numXAxisBuckets and numYAxisBuckets
    List<Double> xBounds = getAxisBuckets(valueInfo.xMin, valueInfo.xMax, numXAxisBuckets);
    // Each bounds list has exactly numBuckets entries, which fixes the matrix dimensions.
    List<Double> yBounds = getAxisBuckets(valueInfo.yMin, valueInfo.yMax, numYAxisBuckets);
    
    // Build the density matrix (a discrete approximation to a 2d density function)
    int[][] heatMapMatrix = buildDensityMatrix(valueInfo.metricValues, xBounds, yBounds);
    return new ContextHeatMap(contextType, xBounds, yBounds, heatMapMatrix);
  }
  
  /**
   * Given datapoints and a boundary partition on each axis, add them to a 2D
   * histogram matrix, where the matrix is of size (xBounds.size(),
   * yBounds.size()).
   * 
   * @param metricValues The contexts and corresponding datapoints
   * @param xBounds The boundary partition along the x axis
   * @param yBounds The boundary partition along the y axis
   * @return The 2D histogram matrix
   */
  private int[][] buildDensityMatrix(Map<String, List<Double>> metricValues, List<Double> xBounds, List<Double> yBounds) {
    // Indexed [x bin][y bin]; each context with a datapoint adds exactly one count, so the cells
    // sum to metricValues.size().
    int[][] densityMatrix = new int[xBounds.size()][yBounds.size()];

    for (Map.Entry<String, List<Double>> metricValue : metricValues.entrySet()) {
      // Index 0 is the x value and index 1 the y value, as built by getDataPoint.
      double xValue = metricValue.getValue().get(0).doubleValue();
      double yValue = metricValue.getValue().get(1).doubleValue();
      
      // Linear search for our (x,y) bins
      int xPos = 0;
      int yPos = 0;
      
      // Bins are closed on the right: a value equal to a bound lands in that bin. Since the last
      // bound is the axis max, every collected point stops within the list, so xPos never reaches
      // xBounds.size().
      for (Double xBound : xBounds ) {
        if (xValue <= xBound) {
          break;
        }
        xPos++;
      }
      for (Double yBound : yBounds) {
        if (yValue <= yBound) {
          break;
        }
        yPos++;
      }
      
      densityMatrix[xPos][yPos]++;
    }
    
    return densityMatrix;
  }
  
  private class HeatMapValueInfo {
    private final double xMin;
    private final double xMax;
    private final double yMin;
    private final double yMax;
    private final Map<String, List<Double>> metricValues;
    
    private HeatMapValueInfo(double xMin, double xMax, double yMin, double yMax, Map<String, List<Double>> metricValues) {
      this.xMin = xMin;
      this.xMax = xMax;
      this.yMin = yMin;
      this.yMax = yMax;
      this.metricValues = metricValues;
    }
  }
  
  /**
   * Get datapoints given a context report and a set of metric functions on which to measure.
   * 
   * @param report The context report to reduce to a datapoint
   * @return The datapoint corresponding to the context report and the set of stats that
   *         the API is configured to get.
   */
  private List<Double> getDataPoint(ContextReport<?, ?> report) {
    double xValue = 0;
    double yValue = 0;        
    FhMetric xMetric = report.getMetricId(xMetricSelector.getMetricID());
    FhMetric yMetric = report.getMetricId(yMetricSelector.getMetricID());
    
    // A context missing either metric yields no point at all, rather than a point with a zero
    // coordinate.
    if (xMetric == null || yMetric == null) {
      // skip datapoints that have undefined values for the x or y metric
      return null;
    }
    
    xValue = xMetric.getValAsDouble(xMetricSelector.getSelector());
    yValue = yMetric.getValAsDouble(yMetricSelector.getSelector());
    return new ArrayList<Double>(Arrays.asList(xValue, yValue));
  }
  
  /**
   * Collects the datapoints of the given contexts along with the value ranges
   * on both axes.
   * 
   * @param contextIds The list of context IDs
   * @return The datapoints per context and the min/max values along each axis.
   */
  private HeatMapValueInfo getMetricValuesForContexts(List<String> contextIds) {
    // Start the running min above and the running max below any expected value so the first
    // datapoint replaces both. These are Long bounds held as doubles, not the double extremes.
    double minX = Long.MAX_VALUE;
    double maxX = Long.MIN_VALUE;

    double minY = Long.MAX_VALUE;
    double maxY = Long.MIN_VALUE;

    Map<String, List<Double>> metricValues = new HashMap<String, List<Double>>();
    
    // Any other context type would otherwise fall into the ACTIVITY branch below.
    Preconditions.checkState(contextType == ContextType.ATTEMPT || contextType == ContextType.ACTIVITY,
        "The heatmap context type must be ATTEMPT or ACTIVITY.");
    
    // With no contexts the range spans the whole Long span, so getAxisBuckets still gets min <=
    // max and produces evenly spaced bounds over an empty matrix.
    if (contextIds.size() == 0) {
      // no datapoints means there's a hole in the ranges
      minX = Long.MIN_VALUE;
      minY = Long.MIN_VALUE;
      maxX = Long.MAX_VALUE;
      maxY = Long.MAX_VALUE;
    } else {
      // Iterate over each context, get its metrics, and use those to build a 
      // a datapoint (x,y) to stick into the density matrix
      for (String contextId : contextIds) {
        List<Double> dataPoint;        
  
        if (contextType == ContextType.ATTEMPT) {
          ContextReport<Attempt, Attempt.AttemptStat> report = ATTEMPT_CACHE.getMetricContext(contextId);
          dataPoint = getDataPoint(report);
        } else {
          ContextReport<Activity, Activity.ActivityStat> report = ACTIVITY_CACHE.getMetricContext(contextId);
          dataPoint = getDataPoint(report);
        }
        
        if (dataPoint == null) {
          continue;  // ignore missing datapoints 
        }
        
        metricValues.put(contextId, dataPoint);
        
        double xValue = dataPoint.get(0).doubleValue();
        if (xValue < minX) {
          minX = xValue;
        }
        if (xValue > maxX) {
          maxX = xValue;
        }
        
        double yValue = dataPoint.get(1).doubleValue();
        if (yValue < minY) {
          minY = yValue;
        }
        if (yValue > maxY) {
          maxY = yValue;
        }
      }

      // Without this reset minX would stay Long.MAX_VALUE and maxX Long.MIN_VALUE, and
      // getAxisBuckets would reject min > max.
      if (metricValues.isEmpty()) {
        // every datapoint was missing, so use the same full ranges as for no contexts
        minX = Long.MIN_VALUE;
        minY = Long.MIN_VALUE;
        maxX = Long.MAX_VALUE;
        maxY = Long.MAX_VALUE;
      }
    }
    
    return new HeatMapValueInfo(minX, maxX, minY, maxY, metricValues);
  }

  /**
   * Divide the range (min, max) into numBuckets intervals, and return a list of the
   * right-hand interval boundaries
   * 
   * Suppose min = -5, max = 5, and numBuckets = 2. Then the result is a list (0, 5).
   * The bins are (-5, 0) and (0, 5).
   * 
   * @param min The lower end of the range
   * @param max The upper end of the range
   * @param numBuckets The number of intervals to create
   * @return The list of bucket bounds
   */
  @VisibleForTesting
  static List<Double> getAxisBuckets(double min, double max, int numBuckets) {
    Preconditions.checkArgument(numBuckets > 0, "numBuckets must be positive integer");
    Preconditions.checkArgument(min <= max, "Bucket range min must be less than or equal to max");
    List<Double> bounds = new ArrayList<Double>();
    
    // When min == max the width is 0 and every bound equals max, so all points fall in the first
    // bin. For example, min 0, max 10 and 3 buckets give bounds 3.33, 6.67, 10.
    double range = (max - min) / numBuckets;
    double bucketBound = min + range;
    for (int i = 0; i < numBuckets - 1; i++) {
      // Clamped to max because repeated addition of the width can drift past max through rounding.
      bounds.add(Math.min(bucketBound, max));
      bucketBound += range;
    }
    // The last bound is exactly max rather than an accumulated sum, so the maximum datapoint
    // always falls inside a bin.
    bounds.add(max);
    
    Preconditions.checkState(bounds.size() == numBuckets, "Generated wrong number of buckets, wanted " +
                             numBuckets + ", got " + bounds.size());
    return bounds;
  }

  /**
   * Validates that we're picking the correct metric types
   */
  private void validateHeatMapConfig() {
    MetricSchema.MetricInfo xMetricInfo = xMetricSelector.getMetricInfo();
    MetricSchema.MetricInfo yMetricInfo = yMetricSelector.getMetricInfo();
    Preconditions.checkState(SUPPORTED_METRIC_TYPES.contains(xMetricInfo.getType()),
        "Unsupported metric " + xMetricInfo.getName() + " chosen as X metric" +
        "Currently, counters, gauges, and longs are supported.");
    Preconditions.checkState(SUPPORTED_METRIC_TYPES.contains(yMetricInfo.getType()),
        "Unsupported metric " + yMetricInfo.getName() + " chosen as Y metric" +
        "Currently, counters, gauges, and longs are supported.");
    Preconditions.checkState(numXAxisBuckets > 0, "The number of buckets along the X axis " +
        "must be greater than zero.");
    Preconditions.checkState(numYAxisBuckets > 0, "The number of buckets along the Y axis " +
        "must be greater than zero.");
  }
}
