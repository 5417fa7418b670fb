package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramBin;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramType;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * The goal of this class is to construct a histogram for a string attribute.
 * StringHistograms are cumulative in nature. When a StringHistogram is
 * constructed we can pass in the previous histogram to update.
 *
 * This class guarantees that a histogram has at most 'maxBins' buckets.
 * However, depending on the number of elements used to build the histogram we
 * may return less than maxBins.
 *
 * The maxPointsBeforeCalculatingBins is a heuristic in order to reduce the
 * number of bins when we have more data. Below this number of points the raw
 * string values are returned; once it is reached we use the top bins plus an
 * "Other" bin.
 */
class StringHistogram {
  /**
   * Internal label that marks the "Other" bin, so it can be told apart from a real string when an
   * old histogram is reloaded.
   */
  private static final String OTHER = "__other__";

  private final int maxPointsBeforeCalculatingBins;
  private final int maxBins;
  private final AvroFilterMetadata attribute;
  private final AvroFilterMetadata summingAttribute;

  /**
   * This map holds the raw counts of the strings, which we use to find the most
   * common values. Once the total reaches maxPointsBeforeCalculatingBins, new
   * strings are no longer added; only the counts of known strings are updated.
   */
  private final Map<String, Double> stringValues;

  /**
   * This is a double, so fractional increments are kept on each addition.
   */
  private double totalValue;

  /**
   * @param maxPointsBeforeCalculatingBins The number of observed points that we
   *   should observe before we start using bins.
   * @param maxBins The maximum bins we want to create.
   * @param attribute The attribute we are constructing the histogram for.
   * @param summingAttribute An optional summing attribute, used for the
   *   summing display name and units of the histogram.
   * @param oldHistogram The old histogram which we will try to update.
   */
  StringHistogram(
      int maxPointsBeforeCalculatingBins,
      int maxBins,
      AvroFilterMetadata attribute,
      AvroFilterMetadata summingAttribute,
      AvroHistogram oldHistogram) {
    Preconditions.checkNotNull(attribute);

    stringValues = Maps.newHashMap();
    totalValue = 0;
    this.maxPointsBeforeCalculatingBins = maxPointsBeforeCalculatingBins;
    this.maxBins = maxBins;
    this.attribute = attribute;
    this.summingAttribute = summingAttribute;

    // A binned old histogram seeds the counts from its bins. The "Other" bin adds to the total but
    // not to the tracked strings, so those values cannot be split back out.
    if (oldHistogram != null && oldHistogram.getBins().size() > 0) {

      for(AvroHistogramBin bin : oldHistogram.getBins()) {
        totalValue += bin.getValue();

        // We will ignore the "Other" bin.
        if (!StringUtils.equals(bin.getInternalLabel(), OTHER)) {
          stringValues.put(bin.getLabel(), bin.getValue());
        }
      }
    } else if (oldHistogram != null) {
      // An old histogram without bins is read from its raw string values.
      for(Map.Entry<String, Double> entry :
        oldHistogram.getRawStringValues().entrySet()) {
        totalValue += entry.getValue();
        stringValues.put(entry.getKey(), entry.getValue());
      }
    }

  }

  /**
   * Update the histogram with a new value. A string we already track gets its
   * count increased. A new string is only tracked while the total is still
   * below maxPointsBeforeCalculatingBins.
   * @param strValue The value we are adding to the histogram.
   * @param incrementValue The amount we are adding for this value.
   */
  void update(String strValue, double incrementValue) {
    Preconditions.checkNotNull(strValue);

    totalValue += incrementValue;

    Double oldValue = stringValues.get(strValue);
    // The total is bumped first, so the new value counts toward the threshold. For example, with a
    // limit of 10 and a total of 9, adding 1 makes the total 10 and the new string is dropped; its
    // amount lives on only in totalValue.
    if (oldValue == null && totalValue < maxPointsBeforeCalculatingBins) {
      oldValue = incrementValue;
      stringValues.put(strValue, oldValue);
    } else if (oldValue != null) {
      oldValue = oldValue + incrementValue;
      stringValues.put(strValue, oldValue);
    }
  }

  /**
   * Extracts and sorts the string values by count.
   */
  private TreeMap<Double, List<String>> getTopBins() {
    TreeMap<Double, List<String>> sortedValues = Maps.newTreeMap();

    for(Map.Entry<String, Double> entry : stringValues.entrySet()) {
      // Strings with equal counts share one key, so ties stay grouped in a single list.
      List<String> matches = sortedValues.get(entry.getValue());
      if (matches == null) {
        matches = Lists.newArrayList();
        sortedValues.put(entry.getValue(), matches);
      }

      matches.add(entry.getKey());
    }
    return sortedValues;
  }

  /**
   * Construct the histogram.
   * @param forceBinning If true then we will use the bin distribution instead
   *   of a strict values count regardless of how many elements we have
   *   collected in this histogram so far.
   * @return The new histogram.
   */
  AvroHistogram buildHistogram(boolean forceBinning) {
    AvroHistogram.Builder histogramBuilder = AvroHistogram.newBuilder();

    histogramBuilder.setType(AvroHistogramType.STRING);
    histogramBuilder.setAttributeName(attribute.getName());
    histogramBuilder.setDisplayName(attribute.getDisplayName());
    if (summingAttribute != null) {
      histogramBuilder.setSummingDisplayName(summingAttribute.getDisplayName());
      histogramBuilder.setSummingUnits(
          GenericHistograms.convertFilterTypeToUnits(
          summingAttribute.getFilterType()));
    }
    List<AvroHistogramBin> bins = Lists.newArrayList();

    // If we haven't reached the minimum elements required for binning then just
    // return the raw string values.
    if (forceBinning ||
      totalValue >= maxPointsBeforeCalculatingBins) {

      // sortedValues has a key which is the count and then the value is the
      // list of strings with that count. The sort of the map makes it easy to
      // choose the top maxBins -1.
      TreeMap<Double, List<String>> sortedValues = getTopBins();

      int numBins = 0;
      double totalValueInBins = 0; // this is only used if we are creating an
                                // "other" bin.
      List<String> expressionsToSkip = Lists.newArrayList();
      for(Map.Entry<Double, List<String>> entry :
          sortedValues.descendingMap().entrySet()) {
        // One slot is kept free for the "Other" bin. For example, maxBins of 5 gives at most 4
        // named bins. With maxBins of 1 or less, no named bins are made.
        if (numBins >= maxBins -1) {
          break;
        }

        // Ties are cut off mid-list in HashMap order, so which tied strings get a bin is not
        // fixed.
        for(String match : entry.getValue()) {
          if (numBins >= maxBins -1) {
            break;
          }

          AvroHistogramBin.Builder bin = AvroHistogramBin.newBuilder();
          bin.setValue(entry.getKey());
          totalValueInBins += entry.getKey();
          bin.setLabel(match);
          bin.setInternalLabel(match);

          // expression is e.g. user = "root"
          bin.setFilterExpression(
            attribute.getName() + " = \"" + match + "\"");
          // Each named bin adds a negated clause, so the "Other" filter excludes exactly the named
          // strings.
          expressionsToSkip.add(attribute.getName() +" != \"" + match + "\"");

          bins.add(bin.build());
          numBins++;
        }
      }

      // If there is still stuff we need to add, then create the "other" bin.
      if (totalValue > totalValueInBins) {
        AvroHistogramBin.Builder bin = AvroHistogramBin.newBuilder();
        bin.setValue(totalValue - totalValueInBins);
        bin.setLabel(Translator.t("impala.histograms.other"));
        bin.setInternalLabel(OTHER);
        bin.setFilterExpression(StringUtils.join(expressionsToSkip, " AND "));
        bins.add(bin.build());
      }
    } else {
      // In the raw path the bins list is left empty, which is what the constructor's else branch
      // relies on to read raw values back.
      histogramBuilder.setRawStringValues(stringValues);
    }

    histogramBuilder.setBins(bins);
    return histogramBuilder.build();
  }
}
