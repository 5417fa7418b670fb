package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the base class for representing the health status (e.g. health check summaries) for
 * a particular {@link com.wellerix.cmf.model.Subject} (e.g. Host, Service) and a particular
 * version of its config. The status (specifically, the health check summaries and a few
 * other status flags) are stored in a bitstring. Implementations may provide
 * extra summaries or status flags.
 *
 * This class provides the logic to be able to extract the desired information from the
 * bitstring and to provide convenience methods for consuming subclasses.
 */
public abstract class AbstractSubjectStatus implements SubjectStatus {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractSubjectStatus.class);
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Status bits packed into each long. Each long is published as a double metric, and a double
   * holds integers exactly only up to 2^53, so values much above the default of 49 risk losing
   * bits.
   */
  public static final int USABLE_BITS = 49;

  static {
    // A long has 64 bits, so no chunk can be wider than that.
    Preconditions.checkState(USABLE_BITS <= 64);
  }

  /**
   * These are the reserved names used for the base status flags.
   */
  protected static final StatusFlag CONFIG_STALE = new StatusFlag(
      "__CONFIG_STALE_STATUS_BIT__");
  protected static final StatusFlag IN_ACTUAL_MAINTENANCE_MODE = new StatusFlag(
      "__ACTUAL_MAINTENANCE_MODE_STATUS_BIT__");
  protected static final StatusFlag IN_EFFECTIVE_MAINTENANCE_MODE = new StatusFlag(
      "__EFFECTIVE_MAINTENANCE_MODE_STATUS_BIT__");

  /**
   * Here are the reserved names used for commission state
   */
  protected static final CommissionStateReservation COMMISSION_STATE =
      new CommissionStateReservation();

  /**
   * A map from valid bit combinations (0-4) to Summary values
   */
  private static final ImmutableBiMap<Integer, Summary> bits2summary;

  static {
    // Codes 0-4 fit in HEALTH_SUMMARY_BITS (3) bits. Codes 5-7 have no entry and are read back as
    // NOT_AVAIL.
    ImmutableBiMap.Builder<Integer, Summary> b = ImmutableBiMap.builder();
    b.put(0, Summary.NOT_AVAIL);
    b.put(1, Summary.DISABLED);
    b.put(2, Summary.RED);
    b.put(3, Summary.YELLOW);
    b.put(4, Summary.GREEN);
    bits2summary = b.build();
  }

  /**
   * A static class representing a "reservation" for bits in the underlying bitset -
   * the number of bits starting at a particular bit index representing some feature.
   */
  protected abstract static class Reservation {
    public final String name;
    public final int size;

    public Reservation(String name, int size) {
      // Zero-width reservations are rejected, so every name maps to at least one bit.
      Preconditions.checkState(size > 0);
      this.name = name;
      this.size = size;
    }
  }

  /**
   * A reservation for a single boolean status flag.
   */
  protected static class StatusFlag extends Reservation {
    public StatusFlag(String name) {
      super(name, 1);
    }
  }

  /**
   * Keeps the 3-bit width of a health check, so layouts that still list it keep the same offsets
   * after it.
   */
  protected static class DeprectedHealthCheck extends Reservation {
    public DeprectedHealthCheck(String name) {
      super(name, 3);
    }
  }

  /**
   * The reservations for a {@link HealthTestResult.Summary} (which can take 5
   * values).
   */
  protected static class HealthCheck extends Reservation {
    /**
     * Three bits are needed for the five Summary codes (0-4).
     */
    public final static int HEALTH_SUMMARY_BITS = 3;

    public final HealthTestDescriptor descriptor;

    public HealthCheck(HealthTestDescriptor descriptor) {
      super(descriptor.getUniqueName(), HEALTH_SUMMARY_BITS);
      this.descriptor = descriptor;
    }
  }

  /**
   * Two bits encode the four commission states. See setCommissionState and getCommissionState.
   */
  protected static class CommissionStateReservation extends Reservation {
    public CommissionStateReservation() {
      super("__COMMISSION_STATE__", 2);
    }
  }


  /**
   * Representation of a layout for a particular version of this class. The layout
   * contains all the reservations in the form of a mapping from reservation name
   * to first bit index for that reservation as well as the total number of bits
   * needed to represent an instance of this class for the given layout.
   */
  protected static class Layout {

    public final int size;
    public final ImmutableMap<String, Integer> indices;
    public final ImmutableSet<HealthTestDescriptor> descriptors;

    private Layout(int size, ImmutableMap<String, Integer> indices,
        ImmutableSet<HealthTestDescriptor> descriptors) {
      Preconditions.checkState(size > 0);
      Preconditions.checkNotNull(indices);
      Preconditions.checkNotNull(descriptors);
      this.size = size;
      this.indices = indices;
      this.descriptors = descriptors;
    }
  }


  /**
   * Computes a {@link Layout} on top of the provided list of {@link Reservation}s.
   */
  protected static Layout computeLayout(ImmutableList<Reservation> reservations) {
    // Offsets are assigned in list order. Reordering, inserting or removing a reservation moves
    // every later offset and changes how already stored bits are read. Duplicate names fail
    // checkState.
    Set<String> seen = Sets.newHashSet();
    ImmutableMap.Builder<String, Integer> indicesBuilder = ImmutableMap.builder();
    ImmutableSet.Builder<HealthTestDescriptor> descriptorsBuilder = ImmutableSet.builder();
    int size = 0;
    for (Reservation reservation : reservations) {
      Preconditions.checkState(!seen.contains(reservation.name));
      seen.add(reservation.name);
      indicesBuilder.put(reservation.name, size);
      size += reservation.size;
      if (reservation instanceof HealthCheck) {
        descriptorsBuilder.add(((HealthCheck) reservation).descriptor);
      }
    }
    // Layout requires size > 0, so an empty reservation list fails here.
    return new Layout(size, indicesBuilder.build(), descriptorsBuilder.build());
  }

  /**
   * Stores an instance of the underlying bitset.
   */
  protected static class Bits {
    public final int size;
    public final int usableBits;
    public final MetricEnum baseStatusMetric;

    /* sequence of {@code usableBits}-bit longs representing the underlying
     * status bits - first bit                is stored in bit-0 of long-0
     *              {@code usableBits}-th bit is stored in bit-0 of long-1
     * ...
     */
    private final long[] longs;

    public final ImmutableMap<MetricEnum, Double> metrics;

    private Bits(int size, int usableBits, MetricEnum baseStatusMetric, long[] longs,
        ImmutableMap<MetricEnum, Double> metrics) {
      this.size = size;
      this.usableBits = usableBits;
      this.baseStatusMetric = baseStatusMetric;
      this.longs = longs;
      this.metrics = metrics;
    }

    public boolean same(Bits bits) {
      // Compares only size and the packed longs; usableBits, base metric and metrics map are
      // ignored.
      if (size != bits.size) {
        return false;
      }
      for (int i = 0; i < this.longs.length; i++) {
        if (this.longs[i] != bits.longs[i]) {
          return false;
        }
      }
      return true;
    }

    public static Bits fromMetrics(int size, int usableBits, MetricEnum baseStatusMetric,
        Map<MetricEnum, Double> metrics) {
      Preconditions.checkNotNull(baseStatusMetric);
      if (metrics == null) {
        return null;
      }

      // find the metric (0, 1, 2, ...) which has the 1st usableBits bits of the status
      // bits, then the next ones, etc.
      Builder b = new Builder(size, usableBits).setBaseStatusMetric(baseStatusMetric);
      // One metric per usableBits-wide chunk, with consecutive ids from baseStatusMetric. For
      // example, size 60 with 49 usable bits reads 2 metrics. A missing one makes the whole result
      // null.
      for (int i = 0; i * usableBits < size; i++) {
        MetricEnum m = MetricEnum.fromId(baseStatusMetric.id + i);
        Preconditions.checkNotNull(m);
        Double d = metrics.get(m);
        if (d == null) {
          THROTTLED_LOG.info("Missing status metric value " + m);
          return null;
        }
        // The double is truncated to a long; bits at or above usableBits are ignored by the inner
        // loop.
        long value = d.longValue();

        int base = i * usableBits;
        for (int j = 0; j < usableBits && (base + j) < size; j++) {
          if ((value & (1L << j)) != 0) {
            b.set(base + j, true);
          }
        }
      }
      return b.build();
    }

    public static Bits fromMetrics(int size, int usableBits,
        Map<MetricEnum, Double> metrics) {
      return fromMetrics(size, usableBits, MetricEnum.SUBJECT_STATUS_1,
          metrics);
    }

    public boolean get(int bit) {
      Preconditions.checkState(bit >= 0);
      Preconditions.checkState(bit < this.size);
      // For example, with 49 usable bits, bit 50 is bit 1 of long 1.
      return (longs[bit / usableBits] & (1L << (bit % usableBits))) != 0;
    }

    /**
     * A class to build an instance of {@link Bits}.
     */
    public static class Builder {
      final int size;
      final int usableBits;

      private final long[] longs;
      private MetricEnum baseStatusMetric = MetricEnum.SUBJECT_STATUS_1;

      public Builder(int size, int usableBits) {
        Preconditions.checkState(size > 0);
        Preconditions.checkState(usableBits > 0);
        this.size = size;
        this.usableBits = usableBits;
        // Ceiling division, for example 60 bits / 49 gives 2 longs.
        int count = size / usableBits;
        if (size % usableBits != 0) {
          count++;
        }
        longs = new long[count];
      }

      public void set(int bit, boolean value) {
        Preconditions.checkState(bit >= 0);
        Preconditions.checkState(bit < this.size);
        if (value) {
          longs[bit / usableBits] |= 1L << (bit % usableBits);
        } else {
          longs[bit / usableBits] &= ~(1L << (bit % usableBits));
        }
      }

      public Builder setBaseStatusMetric(MetricEnum baseStatusMetric) {
        this.baseStatusMetric = baseStatusMetric;
        return this;
      }

      public Bits build() {
        ImmutableMap.Builder<MetricEnum, Double> b = ImmutableMap.builder();
        for (int i = 0; i < longs.length; i++) {
          // Each long becomes the value of the metric whose id is the base id plus its index.
          MetricEnum m = MetricEnum.fromId(baseStatusMetric.id + i);
          Preconditions.checkNotNull(m);
          b.put(m, (double) longs[i]);
        }
        return new Bits(size, usableBits, baseStatusMetric, longs, b.build());
      }
    }
  }

  @VisibleForTesting
  protected final Bits bits;

  protected final long version;
  protected final Layout layout;

  protected AbstractSubjectStatus(Bits bits, long version, Layout layout) {
    Preconditions.checkNotNull(bits);
    Preconditions.checkNotNull(layout);
    this.bits = bits;
    this.version = version;
    this.layout = layout;
  }

  public abstract static class Builder<S extends AbstractSubjectStatus> {

    protected final Bits.Builder bits;
    protected final Layout layout;

    protected Builder(Layout layout, int usableBits) {
      Preconditions.checkNotNull(layout);
      this.layout = layout;
      this.bits = new Bits.Builder(layout.size, usableBits);
    }

    protected Builder<S> setStatusBit(String statusBitName, boolean value) {
      Integer bitIndex = layout.indices.get(statusBitName);
      Preconditions.checkNotNull(bitIndex);
      bits.set(bitIndex, value);
      return this;
    }

    public Builder<S> setHealthResult(HealthTestDescriptor descriptor, Summary summary) {
      Integer firstBitIndex = layout.indices.get(descriptor.getUniqueName());
      Preconditions.checkNotNull(firstBitIndex);
      // Summaries are stored as their 0-4 code, least significant bit first at firstBitIndex. For
      // example, GREEN (4) sets bits 0,0,1.
      Integer summaryInteger = bits2summary.inverse().get(summary);
      Preconditions.checkNotNull(summaryInteger);
      for (int i = 0; i < HealthCheck.HEALTH_SUMMARY_BITS; i++) {
        bits.set(firstBitIndex + i, (summaryInteger & (1L << i)) != 0);
      }
      return this;
    }

    public Builder<S> setAllHealthResultsUnknown() {
      for (HealthTestDescriptor d : this.layout.descriptors) {
        setHealthResult(d, Summary.NOT_AVAIL);
      }
      return this;
    }

    public Builder<S> setConfigStale(boolean value) {
      return setStatusBit(CONFIG_STALE.name, value);
    }

    public Builder<S> setInActualMaintenanceMode(boolean value) {
      return setStatusBit(IN_ACTUAL_MAINTENANCE_MODE.name, value);
    }

    public Builder<S> setInEffectiveMaintenanceMode(boolean value) {
      return setStatusBit(IN_EFFECTIVE_MAINTENANCE_MODE.name, value);
    }

    public Builder<S> setCommissionState(CommissionState commissionState) {
      Integer baseIndex = layout.indices.get(COMMISSION_STATE.name);
      Preconditions.checkNotNull(baseIndex);

      // Low bit at baseIndex, high bit at baseIndex+1. This must match the decoding in
      // getCommissionState. Unlisted values leave the bits unchanged.
      switch (commissionState) {
        case UNKNOWN:
          bits.set(baseIndex, false);
          bits.set(baseIndex + 1, false);
          break;
        case COMMISSIONED:
          bits.set(baseIndex, true);
          bits.set(baseIndex + 1, false);
          break;
        case DECOMMISSIONING:
          bits.set(baseIndex, false);
          bits.set(baseIndex + 1, true);
          break;
        case DECOMMISSIONED:
          bits.set(baseIndex, true);
          bits.set(baseIndex + 1, true);
          break;
        default:
      }

      return this;
    }

    public Builder<S> setBaseStatusMetric(MetricEnum baseStatusMetric) {
      bits.setBaseStatusMetric(baseStatusMetric);
      return this;
    }

    public abstract S build();
  }

  public ImmutableMap<MetricEnum, Double> getMetrics() {
    return this.bits.metrics;
  }

  /**
   * Returns the status metrics keyed by metrics starting at a different base metric.
   *
   * @param baseStatusMetric the base metric to start from, which will correspond to the
   * first status metric
   * @return a map from the re-based {@link MetricEnum}s to the status values
   */
  public ImmutableMap<MetricEnum, Double> getMetricsAtDifferentBaseMetric(
      MetricEnum baseStatusMetric) {
    Preconditions.checkNotNull(baseStatusMetric);
    if (baseStatusMetric == this.bits.baseStatusMetric) {
      return this.bits.metrics;
    }
    ImmutableMap.Builder<MetricEnum, Double> b = ImmutableMap.builder();
    // Values keep their order; only the metric ids are shifted to start at the new base.
    for (int i = 0; i < this.bits.metrics.size(); i++) {
      MetricEnum bitsMetric = MetricEnum.fromId(this.bits.baseStatusMetric.id + i);
      Preconditions.checkNotNull(bitsMetric);
      MetricEnum newMetric = MetricEnum.fromId(baseStatusMetric.id + i);
      Preconditions.checkNotNull(newMetric);
      b.put(newMetric, this.bits.metrics.get(bitsMetric));
    }
    return b.build();
  }

  protected boolean hasStatus(String statusBitName) {
    Integer bitIndex = layout.indices.get(statusBitName);
    Preconditions.checkNotNull(bitIndex);
    return bits.get(bitIndex);
  }

  @Override
  public boolean isConfigStale() {
    return hasStatus(CONFIG_STALE.name);
  }

  @Override
  public boolean inActualMaintenanceMode() {
    return hasStatus(IN_ACTUAL_MAINTENANCE_MODE.name);
  }

  @Override
  public boolean inEffectiveMaintenanceMode() {
    // Old versions of the status will not contain the status flag representing
    // EffectiveMaintenanceMode, so in those cases we revert to the ActualMaintenanceMode
    // information.
    if(layout.indices.containsKey(IN_EFFECTIVE_MAINTENANCE_MODE.name)) {
      return hasStatus(IN_EFFECTIVE_MAINTENANCE_MODE.name);
    } else {
      return inActualMaintenanceMode();
    }
  }

  @Override
  public CommissionState getCommissionState() {
    Integer baseIndex = layout.indices.get(COMMISSION_STATE.name);
    Preconditions.checkNotNull(baseIndex);
    // Decodes low bit plus twice the high bit, the reverse of setCommissionState.
    int stateCode = (bits.get(baseIndex) ? 1 : 0) + 2 * (bits.get(baseIndex + 1) ? 1 : 0);

    switch (stateCode) {
      case 1:
        return CommissionState.COMMISSIONED;
      case 2:
        return CommissionState.DECOMMISSIONING;
      case 3:
        return CommissionState.DECOMMISSIONED;
      default:
        return CommissionState.UNKNOWN;
    }
  }

  @Override
  public HealthTestSummary getHealthCheckSummary(HealthTestDescriptor descriptor) {
    // Unlike the other accessors, an unknown name yields NOT_AVAIL instead of failing, so statuses
    // built with an older layout can still be read.
    Integer firstBitIndex = layout.indices.get(descriptor.getUniqueName());
    // first check if the layout even has a descriptor with the same name
    if (firstBitIndex == null) {
      THROTTLED_LOG.error("Descriptor " + descriptor.getUniqueName() + " not " +
          "in position map.");
      return new HealthTestSummaryImpl(descriptor, Summary.NOT_AVAIL, false);
    }
    int summaryInteger = 0;
    for (int i = 0; i < HealthCheck.HEALTH_SUMMARY_BITS; i++) {
      if (bits.get(firstBitIndex + i)) {
        summaryInteger |= (1 << i);
      }
    }
    Summary summary = bits2summary.get(summaryInteger);
    if (summary == null) {
      THROTTLED_LOG.error("Unrecognized summary bits " + summaryInteger +
          " for descriptor " + descriptor);
      summary = Summary.NOT_AVAIL;
    }
    return new HealthTestSummaryImpl(descriptor, summary, false);
  }

  @Override
  public List<HealthTestSummary> getHealthCheckSummaries() {
    List<HealthTestSummary> summaries = Lists.newArrayList();
    for (HealthTestDescriptor descriptor : layout.descriptors) {
      summaries.add(getHealthCheckSummary(descriptor));
    }
    return summaries;
  }

  /**
   * Returns the largest layout size, or 0 for an empty collection.
   */
  protected static int getRequiredBits(Collection<Layout> layouts) {
    int bits = 0;
    for (Layout layout : layouts) {
      bits = Math.max(bits, layout.size);
    }
    return bits;
  }
}
