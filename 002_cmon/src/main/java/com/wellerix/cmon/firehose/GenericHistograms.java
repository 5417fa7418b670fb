/*
 * Builds one histogram per grouping attribute of a stream of works and turns them into a single
 * histograms response. The constructor checks each HistogramAttributes entry and creates a
 * StringHistogram, BooleanHistogram or NumericHistogram for it, keyed by attribute name. If a
 * prior response holds a histogram with the same name, the new histogram starts from it. update
 * reads each work's values through the AttributeGetter and feeds them to the matching histogram,
 * weighted by the summing attribute when one is set. buildAvroResponse then collects every
 * histogram's output in the order of the attribute list.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramType;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.Units;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A set of histograms over work attributes. There is one histogram for each grouping attribute,
 * built as a string, boolean or numeric histogram depending on the attribute's filter type. If a
 * summing attribute is given, each work contributes the value of that attribute instead of 1.
 */
public class GenericHistograms<T extends Work> {
  /**
   * Pairs a grouping attribute with an optional summing attribute. The enclosing class reads both
   * fields directly.
   */
  public static class HistogramAttributes {
    // The attribute to be used for computing histograms.
    private final AvroFilterMetadata groupingAttribute;

    // When computing histograms we not only count distinct values of the groupingAttribute
    // but also sum up the values of the summingAttribute. If summingAttribute is null,
    // we simply use the increment value of 1 instead. When the summingAttribute is not null
    // but its value is null in some work, that work is skipped for this histogram.
    private final AvroFilterMetadata summingAttribute;

    public HistogramAttributes(AvroFilterMetadata groupingAttribute,
        AvroFilterMetadata summingAttribute) {
      // Only the grouping attribute is required. A null summing attribute means each work counts
      // as 1.
      Preconditions.checkNotNull(groupingAttribute);
      this.groupingAttribute = groupingAttribute;
      this.summingAttribute = summingAttribute;
    }
  }

  /**
   * Returns the appropriate units for the corresponding attribute.
   * Currently only captures the information known in the type space.
   */
  public static Units convertFilterTypeToUnits(AvroFilterType type) {
    Preconditions.checkNotNull(type);

    // BOOLEAN and STRING yield null units. NUMBER yields a Units with empty numerator and
    // denominator lists, which is not the same as null.
    if (type.equals(AvroFilterType.BOOLEAN)) {
      return null;
    } else if (type.equals(AvroFilterType.STRING)) {
      return null;
    } else if (type.equals(AvroFilterType.BYTES)) {
      return Units.newBuilder().setNumerators(ImmutableList.of("bytes"))
          .setDenominators(Collections.<String>emptyList()).build();
    } else if (type.equals(AvroFilterType.BYTES_PER_SECOND)) {
      // A rate is expressed as "bytes" in the numerators over "seconds" in the denominators.
      return Units.newBuilder().setNumerators(ImmutableList.of("bytes"))
          .setDenominators(ImmutableList.of("seconds")).build();
    } else if (type.equals(AvroFilterType.MILLISECONDS)) {
      return Units.newBuilder().setNumerators(ImmutableList.of("ms"))
          .setDenominators(Collections.<String>emptyList()).build();
    } else if (type.equals(AvroFilterType.NUMBER)) {
      return Units.newBuilder().setNumerators(Collections.<String>emptyList())
          .setDenominators(Collections.<String>emptyList()).build();
    } else if (type.equals(AvroFilterType.BYTE_SECONDS)) {
      return Units.newBuilder().setNumerators(ImmutableList.of("byte seconds"))
          .setDenominators(Collections.<String>emptyList()).build();
    } else {
      // This method and getHistogramTypeFromFilter list the same seven filter types. A new type
      // must be added to both, or it throws here.
      throw new UnsupportedOperationException("Unknown filter type: " + type.toString());
    }
  }

  /**
   * Folds the five measured filter types into NUMERIC. STRING and BOOLEAN keep their own histogram
   * kind.
   */
  private static AvroHistogramType getHistogramTypeFromFilter(AvroFilterType type) {
    Preconditions.checkNotNull(type);

    if (type.equals(AvroFilterType.BOOLEAN)) {
      return AvroHistogramType.BOOLEAN;
    } else if (type.equals(AvroFilterType.STRING)) {
      return AvroHistogramType.STRING;
    } else if (type.equals(AvroFilterType.BYTES)) {
      return AvroHistogramType.NUMERIC;
    } else if (type.equals(AvroFilterType.BYTES_PER_SECOND)) {
      return AvroHistogramType.NUMERIC;
    } else if (type.equals(AvroFilterType.MILLISECONDS)) {
      return AvroHistogramType.NUMERIC;
    } else if (type.equals(AvroFilterType.NUMBER)) {
      return AvroHistogramType.NUMERIC;
    } else if (type.equals(AvroFilterType.BYTE_SECONDS)) {
      return AvroHistogramType.NUMERIC;
    } else {
      throw new UnsupportedOperationException("Unknown filter type: " + type.toString());
    }
  }

  public static boolean isNumericFilterType(AvroFilterType type) {
    Preconditions.checkNotNull(type);
    // Returns true for BYTES, BYTES_PER_SECOND, MILLISECONDS, NUMBER and BYTE_SECONDS. An unlisted
    // type throws rather than returning false.
    return getHistogramTypeFromFilter(type).equals(AvroHistogramType.NUMERIC);
  }

  /**
   * The constructor puts each grouping attribute's name into exactly one of these three maps,
   * chosen by its filter type. update and buildAvroResponse look the name up in that same map.
   */
  private final Map<String, NumericHistogram> numericHistograms = Maps.newHashMap();
  private final Map<String, StringHistogram> stringHistograms = Maps.newHashMap();
  private final Map<String, BooleanHistogram> booleanHistograms = Maps.newHashMap();
  private final List<HistogramAttributes> attributes;
  /**
   * maxStringBins holds the constructor's maxBins. The string and numeric histograms receive that
   * value directly when they are created.
   */
  protected final int maxPointsBeforeCalculatingBins;
  protected final int maxStringBins;
  private final AttributeGetter<T> getter;

  public GenericHistograms(List<HistogramAttributes> attributes,
      int numTopItems, int numBottomItems, AttributeGetter<T> getter,
      AvroHistogramsResponse oldHistograms,
      int maxPointsBeforeCalculatingBins, int maxBins) {

    Preconditions.checkNotNull(attributes);
    Preconditions.checkArgument(maxPointsBeforeCalculatingBins > 0);
    Preconditions.checkArgument(maxBins > 0);
    Preconditions.checkNotNull(getter);

    this.attributes = attributes;
    this.maxPointsBeforeCalculatingBins = maxPointsBeforeCalculatingBins;
    this.maxStringBins = maxBins;
    this.getter = getter;

    // Old histograms are indexed by attribute name. If two share a name, the later one replaces
    // the earlier.
    Map<String, AvroHistogram> attributeToOldHistogram = Maps.newHashMap();
    // Prepare an attribute name to old histogram map.
    if (oldHistograms != null) {
      for (AvroHistogram histogram : oldHistograms.getHistograms()) {
        attributeToOldHistogram.put(histogram.getAttributeName(), histogram);
      }
    }

    for (HistogramAttributes histoAttributes : attributes) {
      AvroFilterMetadata attribute = histoAttributes.groupingAttribute;

      // An attribute not flagged as supporting histograms aborts construction with a
      // QueryException that carries its name.
      if (!attribute.getSupportsHistograms()) {
        throw new QueryException("common.error.histogram.attribute_not_supported",
             Lists.newArrayList(attribute.getName()));
      }

      AvroFilterMetadata summingAttribute = histoAttributes.summingAttribute;
      // A STRING or BOOLEAN summing attribute is rejected. The error's argument is the grouping
      // attribute's name, not the summing attribute's.
      if (summingAttribute != null && (summingAttribute.getFilterType().equals(AvroFilterType.STRING)
          || summingAttribute.getFilterType().equals(AvroFilterType.BOOLEAN))) {
        throw new QueryException("common.error.histogram.summing_attribute_must_be_numeric",
            Lists.newArrayList(attribute.getName()));
      }

      AvroHistogram oldHistogram = attributeToOldHistogram.get(attribute.getName());

      // A seeded histogram must be the same kind as the new one. For example, an old STRING
      // histogram for an attribute now typed NUMBER raises IllegalArgumentException. A missing old
      // histogram means the new one starts empty.
      if (oldHistogram != null &&
          !oldHistogram.getType().equals(getHistogramTypeFromFilter(attribute.getFilterType()))) {
        throw new IllegalArgumentException(String.format("Histogram type doesn't match: %s, %s",
            oldHistogram.getAttributeName(), attribute.getName()));
      }

      // Every filter type other than STRING and BOOLEAN gets a NumericHistogram. Only numeric
      // histograms receive numTopItems and numBottomItems.
      if (attribute.getFilterType().equals(AvroFilterType.STRING)) {
        stringHistograms.put(
            attribute.getName(),
            new StringHistogram(maxPointsBeforeCalculatingBins, maxBins, attribute, summingAttribute, oldHistogram));
      } else if (attribute.getFilterType().equals(AvroFilterType.BOOLEAN)) {
        booleanHistograms.put(attribute.getName(), new BooleanHistogram(attribute,
            summingAttribute, oldHistogram));
      } else {
        numericHistograms.put(
            attribute.getName(),
            NumericHistogram.createWorkNumericHistogram(numTopItems, numBottomItems,
              maxPointsBeforeCalculatingBins, maxBins, attribute, summingAttribute, oldHistogram));
      }
    }
  }

  /**
   * Each work is offered to every histogram in attribute-list order. A missing value skips only
   * that histogram for this work.
   */
  public void update(T object) {
    Preconditions.checkNotNull(object);

    for (HistogramAttributes histoAttributes : attributes) {
      // We would increment the relevant attribute name by -
      // -- if summingAttribute is not specified, simply increment by 1.
      // -- if summingAttribute is specified, increment by its value, or skip this
      //    histogram in case its value in some work is null.
      AvroFilterMetadata attribute = histoAttributes.groupingAttribute;
      AvroFilterMetadata summingAttribute = histoAttributes.summingAttribute;

      // With no summing attribute, each work adds 1, so the histogram counts works. With one, a
      // work whose summing value is 2048 adds 2048 to its bin.
      double incrementValue = 1;
      if (summingAttribute != null) {
        // The summing value is read before the grouping value. A null summing value therefore
        // skips the work without reading the grouping attribute.
        Double value = getter.getNumericAttribute(object, summingAttribute.getName());
        if (value == null) {
          // If value is null, we just consider it having zero contribution to the current work.
          continue;
        }
        incrementValue = value;
      }

      if (attribute.getFilterType().equals(AvroFilterType.STRING)) {
        String value = getter.getStringAttribute(object, attribute.getName());
        // A work without a string value is left out of this histogram only. It still reaches the
        // other histograms.
        if (value == null) {
          continue;
        }

        StringHistogram histo = stringHistograms.get(attribute.getName());
        histo.update(value, incrementValue);

      } else if (attribute.getFilterType().equals(AvroFilterType.BOOLEAN)) {
        Boolean value = getter.getBooleanAttribute(object, attribute.getName());
        if (value == null) {
          continue;
        }

        BooleanHistogram histo = booleanHistograms.get(attribute.getName());
        histo.update(value, incrementValue);

      } else {
        Double value = getter.getNumericAttribute(object, attribute.getName());
        if (value == null) {
          continue;
        }
        NumericHistogram histo = numericHistograms.get(attribute.getName());
        // Passes the work id in two argument positions and the work type as a string, together
        // with the grouping value and the weight.
        histo.update(object.getId(), object.getWorkType().toString(), object.getId(), value,
                     incrementValue);
      }
    }
  }

  /**
   * forceBinning is passed unchanged to every histogram. The response lists histograms in the same
   * order as the attributes given to the constructor.
   */
  public AvroHistogramsResponse buildAvroResponse(boolean forceBinning) {
    AvroHistogramsResponse.Builder builder = AvroHistogramsResponse.newBuilder();
    // The list is set empty first and then filled through the builder's getter. An empty attribute
    // list therefore yields an empty histogram list.
    builder.setHistograms(Lists.<AvroHistogram>newArrayList());

    for (HistogramAttributes histoAttributes : attributes) {
      AvroFilterMetadata attribute = histoAttributes.groupingAttribute;
      // Dispatches through getHistogramTypeFromFilter, while update dispatches on the filter type
      // directly. Both choose the same map for the seven known types.
      AvroHistogramType histoType = getHistogramTypeFromFilter(attribute.getFilterType());

      if (histoType.equals(AvroHistogramType.STRING)) {
        StringHistogram histo = stringHistograms.get(attribute.getName());
        builder.getHistograms().add(histo.buildHistogram(forceBinning));
      } else if (histoType.equals(AvroHistogramType.BOOLEAN)) {
        BooleanHistogram histo = booleanHistograms.get(attribute.getName());
        builder.getHistograms().add(histo.buildHistogram(forceBinning));
      } else {
        NumericHistogram histo = numericHistograms.get(attribute.getName());
        builder.getHistograms().add(histo.buildHistogram(forceBinning));
      }
    }

    return builder.build();
  }
}
