package com.wellerix.cmon.tstore.leveldb;

import org.joda.time.Instant;

/**
 * RawGaugeDataPointResult is an implementation for the raw
 * gauge data points. This is the trivial case, the value itself
 * is what is needed due to the fact that it represent the instant,
 * snapshot of reality
*/

public class RawGaugeDataPointResult extends RawDataPointResult {
  /**
   * Unlike a counter, the stored value is returned as is, with no rate derived from it.
   */
  private double gaugeValue;

  public RawGaugeDataPointResult(Instant timestamp, double gaugeValue) {
    super(timestamp);
    this.gaugeValue = gaugeValue;
  }

  /**
   * Returns the value of the gauge
   */
	@Override
	public double getValue() {
    return gaugeValue;
	}
}
