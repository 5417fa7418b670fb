package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroHistoStats;
import com.wellerix.cmon.firehose.nozzle.AvroHistoValue;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramBin;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramType;
import com.wellerix.cmon.firehose.nozzle.HistogramRequestBinsPolicy;
import com.wellerix.cmon.firehose.nozzle.RawNumericValue;
import com.wellerix.cmon.firehose.nozzle.Units;
import com.wellerix.ipe.util.HistogramHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.MinMaxPriorityQueue;
import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.List;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Builds a numeric histogram from raw points or merges into an earlier one. Raw points are kept
 * until there are enough of them, then bin cut points are picked once and every later point goes
 * straight into a bin. Top and bottom values and summary statistics are kept either way.
 */
public class NumericHistogram {
  private static final HistogramRequestBinsPolicy NO_BINS_POLICY = null;
  private final List<RawNumericValue> rawValues = Lists.newArrayList();
  private List<Double> cutPoints = null;
  private double[] binValues = null;
  private final int maxBins;
  private final int maxPointsBeforeCalculatingBins;
  private final String attributeName;
  private final String attributeDisplayName;
  private final Units groupingUnits;
  private final String summingAttributeDisplayName;
  private final Units summingUnits;
  private final HistogramRequestBinsPolicy binsPolicy;
  private String binScale = null;
  private Double scaleValue = null;

  private final MinMaxPriorityQueue<TopKValue> topKValues;
  private final MinMaxPriorityQueue<TopKValue> bottomKValues;

  private final SummaryStatistics stats = new SummaryStatistics();

  private AvroHistoStats oldHistogramStats = null;

  /**
   * A comparable values based on double values This is used in the number
   * histograms.
   */
  private static class TopKValue implements Comparable<TopKValue> {

    final AvroHistoValue avroHistoValue;

    public TopKValue(String linkName, String linkCategory, String displayName, double value) {
      Preconditions.checkNotNull(linkName);
      Preconditions.checkNotNull(linkCategory);
      Preconditions.checkNotNull(displayName);
      avroHistoValue = AvroHistoValue.newBuilder().setDisplayName(displayName)
          .setLinkCategory(linkCategory).setLinkName(linkName).setValue(value).build();
    }

    public TopKValue(AvroHistoValue avroHistoValue) {
      Preconditions.checkNotNull(avroHistoValue);
      this.avroHistoValue = avroHistoValue;
    }

    /**
     * Orders by value alone, so entries with the same value compare equal whatever their link
     * names. An int cast of the difference would lose sign for gaps under 1, such as 0.5 versus
     * 0.2.
     */
    @Override
    public int compareTo(TopKValue other) {
      // Compare the doubles explicitly instead of casting their difference
      // to an int.
      if (getValue() == other.getValue()) {
        return 0;
      } else {
        return getValue() - other.getValue() > 0 ? 1 : -1;
      }
    }

    public AvroHistoValue getAvroHistoValue() {
      return avroHistoValue;
    }

    public double getValue() {
      return avroHistoValue.getValue();
    }
  }

  /**
   * A factory method
   */
  public static NumericHistogram createWorkNumericHistogram(
                                                      int numTopItems,
                                                      int numBottomItems,
                                                      int maxPointsBeforeCalculatingBins,
                                                      int maxBins,
                                                      AvroFilterMetadata attribute,
                                                      AvroFilterMetadata summingAttribute,
                                                      AvroHistogram oldHistogram) {
    return new NumericHistogram(numTopItems,
                                numBottomItems,
                                maxPointsBeforeCalculatingBins,
                                maxBins,
                                attribute.getName(),
                                attribute.getDisplayName(),
                                GenericHistograms.convertFilterTypeToUnits(
                                    attribute.getFilterType()),
                                summingAttribute == null ? null :
                                  summingAttribute.getDisplayName(),
                                summingAttribute == null ? null :
                                  GenericHistograms.convertFilterTypeToUnits(
                                      summingAttribute.getFilterType()),
                                NO_BINS_POLICY,
                                oldHistogram);
    }

  /**
   * The filter name is stored as the attribute name and the name as the display name.
   */
  public static NumericHistogram createTsqueryHistogram(
                                         int numTopItems,
                                         int numBottomItems,
                                         int maxPointsBeforeCalculatingBins,
                                         int maxBins,
                                         String name,
                                         String filterName,
                                         Units units,
                                         HistogramRequestBinsPolicy binsPolicy) {
    return new NumericHistogram(numTopItems,
                                numBottomItems,
                                maxPointsBeforeCalculatingBins,
                                maxBins,
                                filterName,
                                name,
                                units,
                                null,         // summing attribute
                                null,        // summing attribute units
                                binsPolicy,
                                null);
    }

  /**
   * A histogram builder simply creates a histogram to be calculated either from
   * AvroHistogram objects or individual data points.
   */
  private NumericHistogram(int numTopItems,
                           int numBottomItems,
                           int maxPointsBeforeCalculatingBins,
                           int maxBins,
                           String attributeName,
                           String attributeDisplayName,
                           Units groupingUnits,
                           String summingAttributeDisplayName,
                           Units summingUnits,
                           HistogramRequestBinsPolicy binsPolicy,
                           AvroHistogram oldHistogram) {
    Preconditions.checkNotNull(attributeName);
    Preconditions.checkNotNull(attributeDisplayName);
    Preconditions.checkNotNull(groupingUnits);
    Preconditions.checkArgument(numTopItems > 0);
    Preconditions.checkArgument(numBottomItems > 0);
    // A policy with no cut points could never fill the bins, so it is rejected up front.
    Preconditions.checkArgument(binsPolicy == null || !binsPolicy.getCutPoints().isEmpty());
    this.maxPointsBeforeCalculatingBins = maxPointsBeforeCalculatingBins;
    this.maxBins = maxBins;
    this.attributeName = attributeName;
    this.attributeDisplayName = attributeDisplayName;
    this.groupingUnits = groupingUnits;
    this.summingAttributeDisplayName = summingAttributeDisplayName;
    this.summingUnits = summingUnits;
    this.binsPolicy = binsPolicy;

    // The reversed order keeps the largest values when the queue is trimmed. bottomKValues uses
    // natural order and keeps the smallest.
    topKValues = MinMaxPriorityQueue.orderedBy(Ordering.natural().reverse())
        .maximumSize(numTopItems).create();
    bottomKValues = MinMaxPriorityQueue.maximumSize(numBottomItems).create();

    // n bins are rebuilt from n-1 cut points, which are the exclusive ends of every bin but the
    // last. For example, bins ending at 10, 20 and open give cut points [10, 20].
    if (oldHistogram!=null && oldHistogram.getBins().size() > 0) {
      // If the past histogram contains bins, then that overrides any past raw values
      binScale = oldHistogram.getBinScale();
      scaleValue = oldHistogram.getScaleValue();
      cutPoints = Lists.newArrayList();
      binValues = new double[oldHistogram.getBins().size()];

      for (int i = 0; i < oldHistogram.getBins().size(); i++) {
        AvroHistogramBin bin = oldHistogram.getBins().get(i);
        if (i < oldHistogram.getBins().size() - 1) {
          if (bin.getEndPointExclusive() == null) {
            throw new IllegalArgumentException("Unexpected null end point");
          }
          cutPoints.add(bin.getEndPointExclusive());
        }
        binValues[i] = bin.getValue();
      }

      // Initialize the top K and bottom K, trusting that they are correct
      for (AvroHistoValue workItem : oldHistogram.getTopValues()) {
        topKValues.offer(new TopKValue(workItem));
      }
      for (AvroHistoValue workItem : oldHistogram.getBottomValues()) {
        bottomKValues.offer(new TopKValue(workItem));
      }

      // The old statistics are merged only when the histogram is built; stats covers just the new
      // points.
      oldHistogramStats = oldHistogram.getStatistics();
    } else if (oldHistogram != null) {
      // Add all the values already in the histogram
      for (RawNumericValue value : oldHistogram.getRawNumericValues()) {
        update(value.getLinkName(),
               value.getLinkCategory(),
               value.getDisplayName(),
               value.getGroupingValue(),
               value.getSummingValue());
      }
    }
  }

  /**
   * Points go to raw storage before binning and to their bin afterwards. The top/bottom queues and
   * stats are updated in both cases. The increment is the amount added to the bin, such as a
   * summing value.
   */
  public void update(String linkName, String linkCategory, String displayName,
      double value, double incrementValue) {
    Preconditions.checkNotNull(linkName);
    Preconditions.checkNotNull(linkCategory);
    Preconditions.checkNotNull(displayName);

    // If bins have already been pre-established (i.e., we don't need to
    // determine them automatically), then update them directly.  Otherwise
    // we need to trigger the binning calculation at some point if the number
    // of raw values is large enough.
    if (cutPoints == null) {
      rawValues.add(RawNumericValue.newBuilder().setLinkName(linkName)
          .setLinkCategory(linkCategory).setDisplayName(displayName)
          .setGroupingValue(value).setSummingValue(incrementValue).build());

      // If we are over the number of points that warrant binning, then do that
      // binning here.
      if (rawValues.size() >= maxPointsBeforeCalculatingBins) {
        doBinning();
      }
    } else {
      updateNumericAttributeCount(value, incrementValue);
    }

    updateTopBottomK(linkName, linkCategory, displayName, value);
    stats.addValue(value);
  }

  private void updateTopBottomK(String linkName, String linkCategory, String displayName, double value) {
    Preconditions.checkNotNull(linkName);
    Preconditions.checkNotNull(linkCategory);
    Preconditions.checkNotNull(displayName);

    TopKValue idValue = new TopKValue(linkName, linkCategory, displayName, value);
    topKValues.offer(idValue);
    bottomKValues.offer(idValue);
  }

  /**
   * Perform binning on the raw data points. This is called when we either have
   * enough data to warrant binning or when the user has asked us to build the
   * histogram and we have not already done the binning.
   */
  private void doBinning() {
    // Fetch the suggested cut points for the number of bins we want. The
    // cut points do not need to include the minimum or maximum value as
    // these can be inferred.
    List<Double> rawDoubles = Lists.newArrayList();
    for (RawNumericValue oldValue : rawValues) {
      rawDoubles.add(oldValue.getGroupingValue());
    }

    // A user policy wins. Otherwise cut points come from the data seen so far, so later points may
    // fall outside the chosen range and land in the end bins.
    final HistogramHelper.CutPointsInfo cutPointsInfo;
    if (binsPolicy != null) {
      // check first if we have user-specified bins.
      cutPointsInfo = new HistogramHelper.CutPointsInfo(binsPolicy.getCutPoints(),
          HistogramHelper.BinScale.CUSTOM, null);
    } else {
      // either unspecified by the user, or unspecifiable because we don't have the
      // values in the histogram yet.
      cutPointsInfo = HistogramHelper.getSuggestedCutPoints(rawDoubles, maxBins, attributeName);
    }

    cutPoints = cutPointsInfo.getCutPoints();
    binScale = cutPointsInfo.getBinScale().toString();
    scaleValue = cutPointsInfo.getScaleValue();
    // k cut points give k+1 bins: one below the first cut point, one per gap between cut points,
    // and one at or above the last.
    binValues = new double[cutPoints.size() + 1];
    for (int i = 0; i < binValues.length; i++) {
      binValues[i] = 0;
    }

    for (RawNumericValue oldValue : rawValues) {
      updateNumericAttributeCount(oldValue.getGroupingValue(), oldValue.getSummingValue());
    }
  }

  /**
   * Generate an AvroHistogram object from the current state of the data seen by
   * the histogram. This assumes that the topKValues has already been computed.
   *
   * @param forceBinning
   *          Whether to force calculating bins
   * @return The AvroHistogram object.
   */
  public AvroHistogram buildHistogram(boolean forceBinning) {
    AvroHistogram.Builder histogramBuilder = AvroHistogram.newBuilder();
    histogramBuilder.setType(AvroHistogramType.NUMERIC);
    histogramBuilder.setAttributeName(attributeName);
    histogramBuilder.setDisplayName(attributeDisplayName);
    histogramBuilder.setGroupingUnits(groupingUnits);
    if (summingAttributeDisplayName != null) {
      histogramBuilder.setSummingDisplayName(summingAttributeDisplayName);
      histogramBuilder.setSummingUnits(summingUnits);
    }

    // If we have a bins policy or the user asked us to compute bins and we
    // haven't done so yet, then do that now.
    if ((binsPolicy != null || forceBinning) && cutPoints == null) {
      doBinning();
    }

    if (cutPoints == null) {
      // We do not have bins, so we must have some unbinned raw values. In this
      // case we'll leave bins for the empty list.
      histogramBuilder.setRawNumericValues(rawValues);
      histogramBuilder.setBins(ImmutableList.<AvroHistogramBin> of());
      return histogramBuilder.build();
    }

    List<AvroHistogramBin> bins = generateBins();
    histogramBuilder.setBins(bins);
    histogramBuilder.setBinScale(binScale);
    histogramBuilder.setScaleValue(scaleValue);

    histogramBuilder.setTopValues(getExtremeValues(true));
    histogramBuilder.setBottomValues(getExtremeValues(false));

    // Set a statistics field
    double sum = stats.getSum();
    long count = stats.getN();
    double mean = stats.getMean();
    double secondMoment = stats.getSecondMoment();
    // Merges two groups with the parallel variance formula: M2 = M2a + M2b + d²·na·nb/n, where d
    // is the difference of the means. For example, groups {1,3} and {5} have means 2 and 5, M2 4
    // and 0, so d=3 gives 4+0+9·2·1/3 = 10, matching {1,3,5}. An empty current group has NaN sum,
    // mean and M2, so then the old statistics are taken as they are.
    if (oldHistogramStats != null && count == 0) {
      sum = oldHistogramStats.getSum();
      count = oldHistogramStats.getCount();
      mean = oldHistogramStats.getMean();
      secondMoment = oldHistogramStats.getSecondMoment();
    } else if (oldHistogramStats != null) {
      sum += oldHistogramStats.getSum();
      count += oldHistogramStats.getCount();
      mean = sum / count;

      // Combine the second moments of the current and the old values.
      double meanDiff = stats.getMean() - oldHistogramStats.getMean();
      double factor = meanDiff * meanDiff * oldHistogramStats.getCount()
          * stats.getN() / count;
      secondMoment = stats.getSecondMoment() + oldHistogramStats.getSecondMoment() + factor;
    }
    histogramBuilder.setStatistics(AvroHistoStats.newBuilder().setCount(count)
        .setSum(sum).setMean(mean).setSecondMoment(secondMoment).build());

    return histogramBuilder.build();
  }

  private List<AvroHistoValue> getExtremeValues(boolean topValues) {
    List<AvroHistoValue> extremeItems = Lists.newArrayList();
    List<TopKValue> sortedItems;
    if (topValues) {
      sortedItems = Lists.newArrayList(topKValues.iterator());
      Collections.sort(sortedItems, Ordering.natural().reverse());
    } else {
      sortedItems = Lists.newArrayList(bottomKValues.iterator());
      Collections.sort(sortedItems);
    }

    for (TopKValue idValue : sortedItems) {
      extremeItems.add(idValue.getAvroHistoValue());
    }

    return extremeItems;
  }

  private List<AvroHistogramBin> generateBins() {
    Preconditions.checkState(cutPoints != null);
    Preconditions.checkState(binValues != null);

    List<AvroHistogramBin> bins = Lists.newArrayList();
    // The bottom queue holds the smallest value first, and the reversed top queue holds the
    // largest first. Both are null when no values were seen.
    TopKValue smallestValue = bottomKValues.peekFirst();
    TopKValue largestValue = topKValues.peekFirst();
    if (cutPoints.isEmpty()) {
      AvroHistogramBin.Builder bin = AvroHistogramBin.newBuilder();
      bin.setValue(binValues[0]);
      // With no cut points, one bin spans the smallest to the largest value seen, or 0 to 0 when
      // nothing was seen.
      bin.setStartPointInclusive(smallestValue == null ? 0D : smallestValue.getValue());
      bin.setEndPointExclusive(largestValue == null ? 0D : largestValue.getValue());
      bin.setFilterExpression("");
      bins.add(bin.build());
      return bins;
    }

    Preconditions.checkState(binValues.length > 1);

    // Set the less than bin
    if (binValues[0] > 0.0) {
      Double endPoint = cutPoints.get(0);
      AvroHistogramBin.Builder bin = AvroHistogramBin.newBuilder();
      bin.setValue(binValues[0]);
      Preconditions.checkState(smallestValue.getValue() < endPoint);
      bin.setStartPointInclusive(smallestValue.getValue());
      bin.setEndPointExclusive(endPoint);
      bin.setFilterExpression(attributeName + " < " + endPoint);
      bins.add(bin.build());
    }

    // Set any middle bins
    for (int i = 1; i < binValues.length - 1; i++) {
      AvroHistogramBin.Builder bin = AvroHistogramBin.newBuilder();
      bin.setValue(binValues[i]);
      Double startPoint = cutPoints.get(i - 1);
      String startExpression = null;
      // Bounds that do not cut into the observed range are left out of the filter expression,
      // since they would select nothing extra.
      if (smallestValue != null && startPoint > smallestValue.getValue()) {
        startExpression = attributeName + " >= " + startPoint;
      }

      Double endPoint = cutPoints.get(i);
      String endExpression = null;
      if (largestValue != null && endPoint < largestValue.getValue()) {
        endExpression = attributeName + " < " + endPoint;
      }

      if (startExpression == null && endExpression == null) {
        bin.setFilterExpression("");
      } else if (startExpression == null) {
        bin.setFilterExpression(endExpression);
      } else if (endExpression == null) {
        bin.setFilterExpression(startExpression);
      } else {
        bin.setFilterExpression(startExpression + " AND " + endExpression);
      }
      bin.setStartPointInclusive(startPoint);
      bin.setEndPointExclusive(endPoint);
      bins.add(bin.build());
    }

    // Set the greater than or equal bin
    if (binValues[binValues.length - 1] > 0.0) {
      Double startPoint = cutPoints.get(cutPoints.size() - 1);
      AvroHistogramBin.Builder bin = AvroHistogramBin.newBuilder();
      bin.setValue(binValues[binValues.length - 1]);
      bin.setStartPointInclusive(startPoint);
      double endPoint = largestValue.getValue();
      // When the largest value equals the last cut point, the end is nudged up by 1 so the bin
      // does not have a zero width.
      if (largestValue.getValue() == startPoint) {
        endPoint = startPoint + 1;
      }
      bin.setEndPointExclusive(endPoint);
      bin.setFilterExpression(attributeName + " >= " + startPoint);
      bins.add(bin.build());
    }
    return bins;
  }


  /**
   * Linear scan over the cut points. A value equal to a cut point goes to the bin above it, and
   * NaN matches no cut point, so it lands in the last bin.
   */
  private void updateNumericAttributeCount(double value, double incrementValue) {
    // Values range from (-infinity, c0), [c0, c1), [c1, c2), ... [cn, +infinity)
    // Loop to the correct bin if we haven't already
    Preconditions.checkNotNull(cutPoints);
    Preconditions.checkNotNull(binValues);

    for (int i = 0; i < cutPoints.size(); i++) {
      double cutPoint = cutPoints.get(i);
      if (value < cutPoint) {
        binValues[i] += incrementValue;
        return;
      }
    }

    // We have not fit it in to any of the bins starting with cut points, so it
    // must belong in the greater than or equal to bin.
    binValues[binValues.length - 1] += incrementValue;
  }
}
