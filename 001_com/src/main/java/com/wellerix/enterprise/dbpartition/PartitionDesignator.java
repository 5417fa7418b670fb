package com.wellerix.enterprise.dbpartition;

import com.wellerix.enterprise.JodaUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Hours;
import org.joda.time.Instant;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadablePeriod;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for calculating partition names from POJO classes
 * and timestamps.
 */
public class PartitionDesignator implements PartitionLookup<Class<?>, String> {
  /**
   * Possible partition types.
   */
  public static enum PartitionType {
    /*
     * PERIODIC is the normal partition type.
     * 
     * EXPLICIT_TIMERANGE is used for partitions with an explicit
     * start and end time.
     */
    PERIODIC, EXPLICIT_TIMERANGE;
    
    /**
     * Built once from all constants; an index outside the enum maps to null.
     */
    protected static final HashMap<Integer, PartitionType> ORDINAL_MAP;
    static {
      ORDINAL_MAP = new HashMap<Integer, PartitionType>();
      for (PartitionType val : EnumSet.allOf(PartitionType.class)) {
        ORDINAL_MAP.put(val.ordinal(), val);
      }
    }
    
    public static PartitionType getByOrdinal(int idx) {
      return ORDINAL_MAP.get(idx);
    }
  };
  
  /**
   * Defines a partition rollup period.
   */
  public static enum PartitionRollup {
    MINUTELY("yyyy_MM_dd_HH_mm", Minutes.ONE, Duration.standardMinutes(1)),
    HOURLY("yyyy_MM_dd_HH", Hours.ONE, Duration.standardHours(1)),
    DAILY("yyyy_MM_dd", Days.ONE, Duration.standardDays(1)),
    /**
     * Months differ in length, so the 30-day duration is only an approximation, used when
     * comparing rollups.
     */
    MONTHLY("yyyy_MM", Months.ONE, Duration.standardDays(30)),
    /**
     * NONE has no formatter; its partition name is the base table name itself.
     */
    NONE("", Minutes.ZERO, Duration.ZERO);

    String format;
    ReadablePeriod interval;
    DateTimeFormatter partitionTimeFormatter;
    Duration durationApproximation;

    PartitionRollup(String format, ReadablePeriod interval, Duration durationApproximation) {
      this.format = format;
      this.interval = interval;
      this.durationApproximation = durationApproximation;
      if (format.isEmpty()) {
        partitionTimeFormatter = null;
      } else {
        partitionTimeFormatter = DateTimeFormat.forPattern(this.format)
            .withZone(JodaUtil.TZ_DEFAULT);
      }
    }

    public String createPartitionName(String baseTableName, ReadableInstant when) {
      if (this == NONE) {
        return baseTableName;
      } else {
        // For example, base "abc" with DAILY at 2000-01-02 03:04 gives "abc_2000_01_02", formatted
        // in the default zone.
        return String.format("%s_%s", baseTableName, partitionTimeFormatter.print(when));
      }
    }

    public ReadablePeriod getInterval() {
      return interval;
    }
    
    public Duration getApproximateDuration() {
      return durationApproximation;
    }

    @VisibleForTesting
    public DateTimeFormatter updateDateTimeFormatter(DateTimeFormatter formatter) {
      DateTimeFormatter current = partitionTimeFormatter;
      // Replaces the formatter shared by every user of this constant and returns the previous one
      // so the caller can restore it.
      partitionTimeFormatter = formatter;
      
      return current;
    }
  }
  
  @VisibleForTesting
  static protected class InitialPartition {
    public final DbPartitionInfo info;
    public final DateTime start;

    // Note that this rollup is used for generating missing initial partitions and
    // is not used for explicit time range partitions.
    public final PartitionRollup rollup;
    public final PartitionType type;

    private InitialPartition(DbPartitionInfo info, DateTime start, PartitionRollup rollup, 
        PartitionType type) {
      Preconditions.checkNotNull(info);
      Preconditions.checkNotNull(start);
      Preconditions.checkNotNull(rollup);
      Preconditions.checkNotNull(type);
      this.info = info;
      this.start = start;
      this.rollup = rollup;
      this.type = type;
    }

    /**
     * Creates an InitialPartition for the passed in DbPartitionInfo according
     * to its type. For periodic partitions, the name must match the name one
     * of the partition rollups would have produced for the partition's end time.
     *   e.g. a partition named 'abc_2000_01_02_03_04' with base table 'abc'
     *   matches PartitionRollup.MINUTELY if its end time is 2000-01-02 03:05:00,
     *   and then covers 2000-01-02 03:04:00 up to 2000-01-02 03:05:00.
     * 
     * @param info DbPartitionInfo to evaluate
     * @return An InitialPartition object tracking the partition information,
     * or null if it could not be determined.
     */
    static InitialPartition create(DbPartitionInfo info) {
      Preconditions.checkNotNull(info);
      // Unknown ordinals give null here, so they are rejected below rather than treated as a
      // default type.
      final PartitionType type = PartitionType.getByOrdinal(info.getType());
      if (null == type) {
        throw new IllegalArgumentException("Unknown initial partition type: " 
            + info.getType());
      }
      
      switch (type) {
      case PERIODIC: 
        return createPeriodicInitialPartition(info);
      case EXPLICIT_TIMERANGE:
        return createExplicitTimeRangeInitialPartition(info);
      default:
        throw new IllegalArgumentException("Unsupported initial partition type: " 
            + type.toString());
      }
    }

    private static InitialPartition createExplicitTimeRangeInitialPartition(
        DbPartitionInfo info) {
      Preconditions.checkNotNull(info);
      // An explicit range with no start cannot be placed in time, so it is skipped with null
      // rather than rejected.
      if (null == info.getStartTimestamp()) {
        LOG.error("Explicit time range partition {} does not have a start time.", 
            info.getName());
        return null;
      }
      return new InitialPartition(info, new DateTime(info.getStartTimestamp()),
          PartitionRollup.NONE, PartitionType.EXPLICIT_TIMERANGE);
    }

    private static InitialPartition createPeriodicInitialPartition(DbPartitionInfo info) {
      Preconditions.checkNotNull(info);
      DateTime start = null;
      PartitionRollup rollup = null;
      for (PartitionRollup r : PartitionRollup.values()) {
        if (r != PartitionRollup.NONE) {
          // One millisecond is subtracted because the end timestamp is exclusive; the name is
          // formatted from the last instant inside the partition.
          final String name = r.createPartitionName(info.getBaseTable(), info.getEndTimestamp().minus(1));
          if (info.getName().equals(name)) {
            final DateTime dateTime = new DateTime(info.getEndTimestamp());
            // Note that if we ever change the definitions of
            // PartitionRollup to be non-integral (like a 30.3 minute interval
            // or a non-integral multiple of days; DST time changes), this logic
            // would need to change.
            start = dateTime.minus(r.getInterval());
            rollup = r;
            break;
          }
        }
      }
      // No rollup produced this name, so the partition is not tracked.
      if (start == null) {
        return null;
      }
      return new InitialPartition(info, start, rollup, PartitionType.PERIODIC);
    }
  };

  private static Logger LOG = LoggerFactory.getLogger(PartitionDesignator.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
                                                             Duration.standardMinutes(30));

  /**
   * Track partition information for a given base table.
   */
  @VisibleForTesting
  protected static class TablePartitionInfo {
    final String baseTableName;
    final List<InitialPartition> initialPartitions;
    final PartitionRollup rollup;
    /**
     * Stays true only while every initial partition is PERIODIC with this table's own rollup.
     */
    boolean allInitialPartitionsMatchCurrent;
    
    public TablePartitionInfo(String baseTableName, PartitionRollup rollup) {
      Preconditions.checkNotNull(baseTableName);
      Preconditions.checkNotNull(rollup);
      this.baseTableName = baseTableName;
      this.initialPartitions = Lists.newArrayList();
      this.rollup = rollup;
      this.allInitialPartitionsMatchCurrent = true;
    }
    
    public InitialPartition getInitialPartition(Instant when) {
      return getInitialPartition(new DateTime(when));
    }

    /**
     * Gets the InitialPartition that contains the given time. If multiple ones apply,
     * EXPLICIT_TIMERANGE partitions take precedence over PERIODIC ones. For PERIODIC
     * ones, shorter interval ones will take precedence (e.g. DAILY over MONTHLY, HOURLY
     * over DAILY).
     * 
     * @param when Instant to find InitialPartition for
     * @return InitialPartition containing when, or null if there is none.
     */
    public InitialPartition getInitialPartition(ReadableInstant when) {
      Preconditions.checkNotNull(when);
      final List<InitialPartition> possibleInitialPartitions = Lists.newArrayList();
      for (InitialPartition partition: initialPartitions) {
        // A partition covers the half-open interval from start, inclusive, to end timestamp,
        // exclusive.
        if (when.getMillis() >= partition.start.getMillis() &&
            when.isBefore(partition.info.getEndTimestamp())) {
          possibleInitialPartitions.add(partition);
        }
      }
      if (0 == possibleInitialPartitions.size()) {
        return null;
      }
      if (1 == possibleInitialPartitions.size()) {
        return possibleInitialPartitions.get(0);
      }
      Collections.sort(possibleInitialPartitions, 
          new Comparator<PartitionDesignator.InitialPartition>() {
        @Override
        public int compare(InitialPartition ip1, InitialPartition ip2) {
          // EXPLICIT_TIMERANGE trumps periodic partitions
          final Integer ip1Ordinal = ip1.type == PartitionType.EXPLICIT_TIMERANGE ? 
              -1 : ip1.rollup.ordinal();
          final Integer ip2Ordinal = ip2.type == PartitionType.EXPLICIT_TIMERANGE ?
              -1 : ip2.rollup.ordinal();
          return ip1Ordinal.compareTo(ip2Ordinal);
        }
      });
      return possibleInitialPartitions.get(0);
    }

    public String getPartitionName(Instant when) {
      return getPartitionName(new DateTime(when));
    }
    
    public String getPartitionName(DateTime when) {
      final InitialPartition initialPartition = getInitialPartition(when);
      if (initialPartition != null) {
        return initialPartition.info.getName();
      } else {
        // Outside every initial partition, the name comes only from the table's current rollup.
        return rollup.createPartitionName(baseTableName, when);
      }
    }

    public List<String> getPartitionsInRange(Instant start, Instant end) {
      Preconditions.checkNotNull(start);
      Preconditions.checkNotNull(end);
      if (start.isAfter(end)) {
        return ImmutableList.of();
      }

      final Set<String> range = Sets.newHashSet();
      
      for (InitialPartition initial : initialPartitions) {
        final DateTime partitionStartTime = initial.start;
        // The stored end timestamp is used, since an explicit-range partition has rollup NONE with
        // a zero interval.
        final DateTime partitionEndTime = new DateTime(initial.info.getEndTimestamp());
        if (partitionStartTime.isBefore(end) && partitionEndTime.isAfter(start)) {
          range.add(initial.info.getName());
        }
      }
      
      // With NONE every time maps to the base table, so stepping by the zero interval below would
      // never end.
      if (rollup.equals(PartitionRollup.NONE)) {
        range.add(baseTableName);
        return Lists.newArrayList(range);
      }
      
      for (DateTime current = new DateTime(start); current.isBefore(end); current = current.plus(rollup.interval)) {
        range.add(getPartitionName(current));
      }
      // The end instant is added separately because the loop stops before reaching it, while end
      // is treated as inclusive.
      range.add(getPartitionName(end));

      return Lists.newArrayList(range);
    }

    /**
     * Identifies partitions for non-covered ranges in the initial partitions.
     * The start time range must be less than or equal to the end time range.  Does not
     * account for partitions already added to the database.
     *
     * @param startTimeRange The beginning of the time range that needs to be covered
     * @param endTimeRange The end of the time range that needs to be covered
     * @return Set of AddPartitionInfo for any partitions that need to be created
     */
    public ImmutableSet<AddPartitionInfo> getAddPartitionInfoForMissingInitialPartitions(DateTime startTimeRange,
                                                                                                 DateTime endTimeRange) {
      Preconditions.checkNotNull(startTimeRange);
      Preconditions.checkNotNull(endTimeRange);
      if (startTimeRange.isAfter(endTimeRange)) {
        return ImmutableSet.of();
      }
      DateTime current = new DateTime(startTimeRange);

      final ImmutableSet.Builder<AddPartitionInfo> builder = ImmutableSet.builder();
      while (current.isBefore(endTimeRange)) {
        final InitialPartition initialPartition = getInitialPartition(current);
        if (null != initialPartition) {
          // We still need to check for overlapping partitions.  Go to the end of the current partition 
          // and evaluate whether the next initial or current is appropriate from there.
          current = new DateTime(initialPartition.info.getEndTimestamp(), current.getZone());
          continue;
        }
        // With NONE every uncovered time maps to the base table, so there is nothing to add.
        if (rollup == PartitionRollup.NONE) {
          break;
        }
        // The recorded end time is the end of the rollup period containing current.
        final Instant partitionEnd = getPartitionEndTimestamp(rollup, current);
        builder.add(new AddPartitionInfo(this.getPartitionName(current), partitionEnd));
        current = new DateTime(partitionEnd, current.getZone());
      }
      return builder.build();
    }
  };
  
  @VisibleForTesting
  protected final Map<String,TablePartitionInfo> tablesPartitionInfo;

  public PartitionDesignator() {
    this(Maps.<Class<?>, PartitionRollup>newHashMap());
  }

  public PartitionDesignator(Map<Class<?>, PartitionRollup> classRollups) {
    this(classRollups, Collections.<DbPartitionInfo> emptyList());
  }

  public PartitionDesignator(Map<Class<?>, PartitionRollup> classRollups,
      Map<String, PartitionRollup> tableNameRollups) {
    this(classRollups, tableNameRollups, Collections.<DbPartitionInfo>emptyList());
  }

  public PartitionDesignator(Map<Class<?>, PartitionRollup> classRollups, List<DbPartitionInfo> initialPartitions) {
    this(classRollups, new HashMap<String, PartitionRollup>(), initialPartitions);
  }
  
  public PartitionDesignator(Map<Class<?>, PartitionRollup> classRollups, Map<String, PartitionRollup> tableNameRollups, List<DbPartitionInfo> initialPartitions) {
    Preconditions.checkNotNull(classRollups);
    Preconditions.checkNotNull(tableNameRollups);
    Preconditions.checkNotNull(initialPartitions);
    this.tablesPartitionInfo = Maps.newHashMap();

    // Register all partitions by the class or tableName whose rollup period they match
    for (Map.Entry<Class<?>,PartitionRollup> entry : classRollups.entrySet()) {
      final String baseTableName = DatabaseManager.classToTable(entry.getKey());
      final TablePartitionInfo partitionInfo = new TablePartitionInfo(baseTableName, entry.getValue());
      // A table-name rollup registered for the same table replaces this entry, because the loop
      // below runs afterwards.
      tablesPartitionInfo.put(baseTableName, partitionInfo);
    }

    for (Map.Entry<String, PartitionRollup> entry : tableNameRollups.entrySet()) {
      final TablePartitionInfo partitionInfo = new TablePartitionInfo(entry.getKey(), entry.getValue());
      tablesPartitionInfo.put(entry.getKey(), partitionInfo);
    }

    for (DbPartitionInfo partition : initialPartitions) {
      // Partitions whose name or type cannot be understood yield null and are left out.
      final InitialPartition p = InitialPartition.create(partition);
      if (p != null) {
        final TablePartitionInfo partitionInfo = tablesPartitionInfo.get(p.info.getBaseTable());
        if (partitionInfo == null) {
          // Skip partitions of tables that aren't tracked.
          continue;
        }
        partitionInfo.initialPartitions.add(p);
        if (p.type != PartitionType.PERIODIC || p.rollup != partitionInfo.rollup) {
          partitionInfo.allInitialPartitionsMatchCurrent = false;
        }
      }
    }
    // Do memory optimization - don't need to keep the initial partitions list
    // around at all if they all match the current period.
    for (TablePartitionInfo partitionInfo : tablesPartitionInfo.values()) {
      if (partitionInfo.allInitialPartitionsMatchCurrent) {
        // When everything matches the current rollup, computed names already equal the stored
        // ones, so the list is not needed.
        partitionInfo.initialPartitions.clear();
      }
    }        
  }

  private TablePartitionInfo getTablePartitionInfo(Class<?> clazz) {
    final String baseTableName = DatabaseManager.classToTable(clazz);
    return tablesPartitionInfo.get(baseTableName);
  }

  private TablePartitionInfo getTablePartitionInfo(String baseTableName) {
    return tablesPartitionInfo.get(baseTableName);
  }

  @Override
  public String getPartition(Class<?> clazz, Instant when) {
    final TablePartitionInfo partitionInfo = getTablePartitionInfo(clazz);
    // Untracked classes always resolve to their unpartitioned base table.
    return partitionInfo == null ? DatabaseManager.classToTable(clazz) : partitionInfo.getPartitionName(when);
  }

  @Override
  public String getPartition(String baseTableName, Instant when) {
    final TablePartitionInfo partitionInfo = getTablePartitionInfo(baseTableName);
    return partitionInfo == null ? baseTableName : partitionInfo.getPartitionName(when);
  }

  public static class AddPartitionInfo {
    public final String name;
    public final Instant endTimestamp;

    AddPartitionInfo(String name, Instant endTimestamp) {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(endTimestamp);
      this.name = name;
      this.endTimestamp = endTimestamp;
    }
  }

  public AddPartitionInfo getAddPartitionInfo(Class<?> clazz, Instant when) {
    Preconditions.checkNotNull(clazz);
    Preconditions.checkNotNull(when);
    final TablePartitionInfo partitionInfo = getTablePartitionInfo(clazz);
    if (partitionInfo == null) {
      THROTTLED_LOG.warn("Trying to add partition for unknown class: " + clazz.getName());
      // Untracked classes have no rollup to derive an end time from; the warning is throttled to
      // once every 30 minutes.
      throw new UnsupportedOperationException();
    }
    // The name may come from an initial partition, while the end time always follows the current
    // rollup.
    return new AddPartitionInfo(getPartition(clazz, when), getPartitionEndTimestamp(partitionInfo.rollup, new DateTime(when)));
  }

  /**
   * Gets partition name and generates the end timestamp for a new partition. 
   * This will not account for existing partitions, so it should not be used 
   * except when a new partition is known to be needed. It is recommended to 
   * use {@link #getPartition(String, Instant)} when checking for existing
   * partitions.
   * 
   * @param tableName Base table name for partition
   * @param when Instant to generate partition for
   * @return AddPartitionInfo for the new partition
   */
  public AddPartitionInfo getAddPartitionInfo(String  tableName, Instant when) {
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(when);
    final TablePartitionInfo partitionInfo = getTablePartitionInfo(tableName);
    if (partitionInfo == null) {
      THROTTLED_LOG.warn("Trying to add partition for unknown table: " + tableName);
      throw new UnsupportedOperationException();
    }
    return new AddPartitionInfo(getPartition(tableName, when), getPartitionEndTimestamp(partitionInfo.rollup, new DateTime(when)));
  }

  @Override
  public List<String> getPartitionRange(Class<?> clazz, Instant start, Instant end) {
    final TablePartitionInfo partitionInfo = getTablePartitionInfo(clazz);
    return partitionInfo == null ? ImmutableList.of(DatabaseManager.classToTable(clazz)) : partitionInfo.getPartitionsInRange(start, end);
  }

  public List<String> getPartitionRange(String baseTableName, Instant start, Instant end) {
    final TablePartitionInfo partitionInfo = getTablePartitionInfo(baseTableName);
    return partitionInfo == null ? ImmutableList.of(baseTableName) : partitionInfo.getPartitionsInRange(start, end);
  }
  
  public ReadablePeriod getPartitionInterval(Class<?> clazz) {
    final TablePartitionInfo partitionInfo = getTablePartitionInfo(clazz);
    if (partitionInfo == null) {
      // Zero means the class is not partitioned.
      return Minutes.ZERO;
    }
    return partitionInfo.rollup.interval;
  }

  public String checkInitialPartitions(Class<?> clazz, Instant when) {
    final TablePartitionInfo partitionInfo = getTablePartitionInfo(clazz);
    return checkInitialPartitions(partitionInfo, when);
  }

  public String checkInitialPartitions(String baseTableName, Instant when) {
    final TablePartitionInfo partitionInfo = getTablePartitionInfo(baseTableName);
    return checkInitialPartitions(partitionInfo, when);
  }

  private String checkInitialPartitions(TablePartitionInfo partitionInfo, Instant when) {
    if (partitionInfo == null) {
      return null;
    }
    final InitialPartition initial = partitionInfo.getInitialPartition(when);
    if (initial == null) {
      return null;
    }
    return initial.info.getName();
  }

  /**
   * @return The approximate minimum interval that partitions get produced at.
   */
  public Duration getApproximateMinimumDuration() {
    if (tablesPartitionInfo.isEmpty()) {
      return Duration.ZERO;
    }
    Duration minInterval = null;
    for (TablePartitionInfo info : tablesPartitionInfo.values()) {
      // MONTHLY compares as 30 days and NONE as zero, so any table with NONE makes the minimum
      // zero.
      final Duration period = info.rollup.durationApproximation;
      if (minInterval == null || period.isShorterThan(minInterval)) {
        minInterval = period;
      }
    }
    return minInterval;
  }

  /**
   * Returns the end of the current partition interval that
   * the given time will map to, based on the standard rollup
   * intervals.
   * 
   * @param rollup
   *          interval period to calculate end time for
   * @param time
   *          time to calculate end time for
   * @return Partition end timestamp corresponding to the given time
   */

  @VisibleForTesting
  protected static Instant getPartitionEndTimestamp(PartitionRollup rollup, DateTime time) {
    switch (rollup) {
    case MINUTELY:
      // For example, 03:04:30 is floored to 03:04:00 and ends at 03:05:00, in the DateTime's own
      // zone.
      return time.minuteOfDay().roundFloorCopy().plusMinutes(1).toInstant();
    case HOURLY:
      return time.hourOfDay().roundFloorCopy().plusHours(1).toInstant();
    case DAILY:
      return time.dayOfYear().roundFloorCopy().plusDays(1).toInstant();
    case MONTHLY:
      return time.monthOfYear().roundFloorCopy().plusMonths(1).toInstant();
    default:
      // NONE, or any other rollup, has no end time and is rejected.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Identifies partitions for non-covered ranges in the initial partitions.
   * The start time range must be less than or equal to the end time range.  Does not
   * account for partitions already added to the database.
   *
   * @param clazz Partition class we're trying to evaluate
   * @param startTimeRange The beginning of the time range that needs to be covered
   * @param endTimeRange The end of the time range that needs to be covered
   * @return Set of AddPartitionInfo for any partitions that need to be created
   */
  public ImmutableSet<AddPartitionInfo> getAddPartitionInfoForMissingInitialPartitions(Class<?> clazz, 
      DateTime startTimeRange, DateTime endTimeRange) {
    Preconditions.checkNotNull(clazz);
    final TablePartitionInfo partitionInfo = getTablePartitionInfo(clazz);
    if (partitionInfo == null) {
      return ImmutableSet.of();
    }
    return partitionInfo.getAddPartitionInfoForMissingInitialPartitions(startTimeRange, endTimeRange);
  }
}
