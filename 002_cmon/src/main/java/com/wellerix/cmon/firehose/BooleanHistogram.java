/*
 * Keeps two running weighted sums for one attribute, one for true values and one for false. The
 * sums may be seeded from an earlier AvroHistogram built by this class and are then increased by
 * update. buildHistogram turns them into a BOOLEAN AvroHistogram with a true bin followed by a
 * false bin, or no bins when both sums are zero. The optional summing attribute only adds a
 * display name and units to the output.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramBin;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramType;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Boolean histogram accumulates true and false sums.
 */
class BooleanHistogram {

  /**
   * Used as internal bin labels, both when reading an old histogram and when building a new one,
   * so the two stay compatible.
   */
  private static final String TRUE = "true";
  private static final String FALSE = "false";

  private final AvroFilterMetadata attribute;
  // optional; supplies the summing display name and units of the histogram
  private final AvroFilterMetadata summingAttribute;
  private double sumTrue = 0.0;
  private double sumFalse = 0.0;

  BooleanHistogram(AvroFilterMetadata attribute, AvroFilterMetadata summingAttribute,
      AvroHistogram oldHistogram) {
    Preconditions.checkNotNull(attribute);
    this.attribute = attribute;
    this.summingAttribute = summingAttribute;
    // Without an old histogram both sums start at zero.
    if (oldHistogram != null) {
      List<AvroHistogramBin> bins = oldHistogram.getBins();
      // An old histogram without exactly two bins is ignored and both sums restart at zero.
      if (bins.size() != 2) {
        // this just doesn't look like our histogram
        this.sumTrue = 0.0;
        this.sumFalse = 0.0;
      } else {
        for (AvroHistogramBin bin : bins) {
          // With exactly two bins, each must be labelled true or false; any other label throws.
          // Two bins labelled true leave the later value in sumTrue and sumFalse at zero.
          if (StringUtils.equals(bin.getInternalLabel(), TRUE)) {
            this.sumTrue = bin.getValue();
          } else if (StringUtils.equals(bin.getInternalLabel(), FALSE)) {
            this.sumFalse = bin.getValue();
          } else {
            throw new IllegalArgumentException(String.format("Unknown bin, exepecting true or false, %s specified",
                bin.getInternalLabel() == null ? "null" : bin.getInternalLabel()));
          }
        }
      }
    }
  }

  /**
   * The increment is added to the sum for b; an increment of 1.0 counts occurrences, while another
   * value sums that quantity.
   */
  void update(boolean b, double incrementValue) {
    if (b) {
      sumTrue += incrementValue;
    } else {
      sumFalse += incrementValue;
    }
  }

  /**
   * Builds a boolean histogram from the accumulated sums.
   * @param quiesced currently unused
   * @return the boolean histogram, with no bins if both sums are zero
   */
  AvroHistogram buildHistogram(boolean quiesced) {
    AvroHistogram.Builder builder = AvroHistogram.newBuilder();
    builder.setType(AvroHistogramType.BOOLEAN);
    builder.setAttributeName(this.attribute.getName());
    builder.setDisplayName(this.attribute.getDisplayName());
    if (this.summingAttribute != null) {
      builder.setSummingDisplayName(this.summingAttribute.getDisplayName());
      builder.setSummingUnits(GenericHistograms.convertFilterTypeToUnits(this.summingAttribute.getFilterType()));
    }

    // Both sums zero yields an empty bin list, so callers see no bins rather than two zero bins.
    if (this.sumTrue == 0.0 && this.sumFalse == 0.0) {
      // nothing accumulated, so the histogram has no bins
      builder.setBins(Lists.<AvroHistogramBin>newArrayList());
      return builder.build();
    }

    List<AvroHistogramBin> bins = Lists.newArrayList();
    AvroHistogramBin.Builder bin = AvroHistogramBin.newBuilder();
    bin.setValue(this.sumTrue);
    bin.setLabel(Translator.t("impala.histograms.true"));
    bin.setInternalLabel(TRUE);
    // The filter expression lets a bin select its items; for an attribute named x, the true bin
    // gives "x = true".
    bin.setFilterExpression(this.attribute.getName() + " = true");
    bins.add(bin.build());

    bin = AvroHistogramBin.newBuilder();
    bin.setValue(this.sumFalse);
    bin.setLabel(Translator.t("impala.histograms.false"));
    bin.setInternalLabel(FALSE);
    bin.setFilterExpression(this.attribute.getName() + " = false");
    bins.add(bin.build());

    builder.setBins(bins);
    return builder.build();
  }

}
