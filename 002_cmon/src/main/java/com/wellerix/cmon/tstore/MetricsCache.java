package com.wellerix.cmon.tstore;

import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.SummarizedWriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Interval;

/**
 * Holds a fixed sized pool of metric data for all the metrics for an entity.
 */
public class MetricsCache {

    /**
     * This interface is used to identify the size of the cache necessary for a
     * particular metric.
     */
    public interface MetricStreamSizer {
        /**
         * Determine the size in number of points for the specified metric
         * stream.
         *
         * @param id     The ID for the entity this metric applies to.
         * @param metric The metric.
         * @return The number of points that should be used for this cache for
         *         the given entity and metric.
         */
        public <U extends MetricDescription> int getSizeForMetricStream(
            final TimeSeriesEntity id, final U metric);
    }

    /**
     * Holds a time stream of data points in a fixed sized array.
     */
    private class MetricStream {
        /**
         * Holds the data points for the stream as a ring buffer. This array
         * contains alternating timestamp and value entries, kept in ascending
         * timestamp order. A timestamp of 0 marks a slot that has not been
         * filled yet.
         */
        private final double[] data;

        /** The index of the slot the next data point is written to. */
        private int next = 0;

        /**
         * The start time of the current summary range.
         */
        private long currentSummaryStartMs;

        /**
         * The sum of all values read in the the current summary range. The
         * current summary range is defined to be from currentSummaryStartMs to
         * currentSummaryStartMs + summarizationIntervalMs. This time filter is
         * based on the timestamp of the data point, not the system time.
         */
        private double currentSummarySum;

        /**
         * The sum of all values read in the the next summary range. The next
         * summary range is defined to be from currentSummaryStartMs +
         * summarizationIntervalMs to currentSummaryStartMs + 2 *
         * summarizationIntervalMs. This time filter is based on the timestamp
         * of the data point, not the system time.
         */
        private double nextSummarySum;

        /**
         * The number of values read in the the current summary range. The
         * current summary range is defined to be from currentSummaryStartMs to
         * currentSummaryStartMs + summarizationIntervalMs. This time filter is
         * based on the timestamp of the data point, not the system time.
         */
        private long currentSummaryCount;

        /**
         * The number of values read in the the next summary range. The next
         * summary range is defined to be from currentSummaryStartMs +
         * summarizationIntervalMs to currentSummaryStartMs + 2 *
         * summarizationIntervalMs. This time filter is based on the timestamp
         * of the data point, not the system time.
         */
        private long nextSummaryCount;

        /**
         * The minimum value read in the the current summary range. The current
         * summary range is defined to be from currentSummaryStartMs to
         * currentSummaryStartMs + summarizationIntervalMs. This time filter is
         * based on the timestamp of the data point, not the system time. This
         * value is Double.POSITIVE_INFINITY if no summary data has been
         * processed yet.
         */
        private double currentSummaryMin;

        /**
         * The minimum value read in the the next summary range. The next
         * summary range is defined to be from currentSummaryStartMs +
         * summarizationIntervalMs to currentSummaryStartMs + 2 *
         * summarizationIntervalMs. This time filter is based on the timestamp
         * of the data point, not the system time. This value is
         * Double.POSITIVE_INFINITY if no summary data has been processed yet.
         */
        private double nextSummaryMin;

        /**
         * The maximum value read in the the current summary range. The current
         * summary range is defined to be from currentSummaryStartMs to
         * currentSummaryStartMs + summarizationIntervalMs. This time filter is
         * based on the timestamp of the data point, not the system time. This
         * value is Double.NEGATIVE_INFINITY if no summary data has been
         * processed yet.
         */
        private double currentSummaryMax;

        /**
         * The maximum value read in the the next summary range. The next
         * summary range is defined to be from currentSummaryStartMs +
         * summarizationIntervalMs to currentSummaryStartMs + 2 *
         * summarizationIntervalMs. This time filter is based on the timestamp
         * of the data point, not the system time. This value is
         * Double.NEGATIVE_INFINITY if no summary data has been processed yet.
         */
        private double nextSummaryMax;

        /**
         * The timestamp of the first value read in the the current summary
         * range. The current summary range is defined to be from
         * currentSummaryStartMs to currentSummaryStartMs + summarizationPeriod.
         * This time filter is based on the timestamp of the data point, not the
         * system time. This value is 0 if no summary data has been processed
         * yet.
         */
        private long currentSummaryFirstTimestamp;

        /**
         * The timestamp of the first value read in the the next summary range.
         * The next summary range is defined to be from currentSummaryStartMs +
         * summarizationPeriod to currentSummaryStartMs + 2 *
         * summarizationPeriod. This time filter is based on the timestamp of
         * the data point, not the system time. This value is 0 if no summary
         * data has been processed yet.
         */
        private long nextSummaryFirstTimestamp;

        /**
         * The timestamp of the last value read in the the current summary
         * range. The current summary range is defined to be from
         * currentSummaryStartMs to currentSummaryStartMs + summarizationPeriod.
         * This time filter is based on the timestamp of the data point, not the
         * system time. This value is 0 if no summary data has been processed
         * yet.
         */
        private long currentSummaryLastTimestamp;

        /**
         * The timestamp of the last value read in the the next summary range.
         * The next summary range is defined to be from currentSummaryStartMs +
         * summarizationPeriod to currentSummaryStartMs + 2 *
         * summarizationPeriod. This time filter is based on the timestamp of
         * the data point, not the system time. This value is 0 if no summary
         * data has been processed yet.
         */
        private long nextSummaryLastTimestamp;

        /**
         * Construct a cache for stream data. If summarizationInterval is not 0,
         * data will be also summarized by finding the average, min, and max
         * value of the data points that are inserted.
         *
         * @param points                     The maximum number of points this stream will
         *                                   be able to store.
         * @param summarizationStartMs       The start of the first summary range.
         *                                   Only data after this time will be
         *                                   summarized.
         */
        public MetricStream(int points, final long summarizationStartMs) {
            // Each point takes two slots, a timestamp then its value, so 3 points need an array of
            // 6. A points value of 0 gives an empty array, and any access to data[next] will then
            // fail.
            data = new double[points * 2];
            // Summaries take only timestamps strictly after this start, because adjustSummary
            // rejects a timestamp equal to it.
            currentSummaryStartMs = summarizationStartMs;
            // Min starts at positive infinity and max at negative infinity, so the first value
            // summarized replaces both.
            currentSummaryMin = Double.POSITIVE_INFINITY;
            nextSummaryMin = Double.POSITIVE_INFINITY;
            currentSummaryMax = Double.NEGATIVE_INFINITY;
            nextSummaryMax = Double.NEGATIVE_INFINITY;
        }

        /**
         * Insert a data point into the stream. If the timestamp is not the
         * newest timestamp in the stream, the value will be inserted
         * appropriately.
         * <p/>
         * The <code>timestamp</code> must not have a value of 0 as this value
         * is used in this class as a sentinel value
         *
         * @param timestamp              The timestamp for when the value occurred.
         * @param value                  The value of the data point that was measured.
         * @param summarizationIntervalMs How often the cache should provide
         *                               summaries in milliseconds. If set to 0, summaries will not be
         *                               calculated.
         */
        public void insert(long timestamp, double value,
            long summarizationIntervalMs) {
            // The summary is updated before the drop check below, so a point too old to be kept in
            // the ring buffer is still counted in the summary.
            if (summarizationIntervalMs != 0) {
                adjustSummary(timestamp, value, summarizationIntervalMs);
            }

            // data[next] is the oldest slot once the buffer has wrapped, and 0 while that slot is
            // still empty. A new timestamp is therefore never dropped before the buffer fills.
            // After it fills, any point older than the oldest entry is discarded.
            if (data[next] > timestamp) {
                // If the oldest data in the cache is newer than this timestamp,
                // just drop it.
                return;
            }

            // Walk backwards from the write slot, shifting older entries
            // forward until the position for the new entry is found.
            int current = next;
            while (true) {
                // Steps back one entry, two array slots, wrapping from index 0 to the last pair.
                int previous = current - 2;

                if (previous < 0) {
                    previous = data.length - 2;
                }

                // previous == next means every entry has already been shifted one place forward,
                // so the new point goes at the oldest position and the oldest entry is
                // overwritten. An equal timestamp is placed after the existing one, so duplicates
                // are kept in arrival order.
                if ((previous == next) || (timestamp >= data[previous])) {
                    // The entire list has been shifted backwards or this entry
                    // is newer.
                    data[current] = timestamp;
                    // Advancing next by two keeps the newest entry at next - 2. The old content of
                    // the slot at next becomes the oldest entry, which the next insert may
                    // overwrite.
                    data[current + 1] = value;

                    // Advance next
                    next = (next + 2) % data.length;
                    return;
                }

                // Shift the data down.
                data[current] = data[previous];
                data[current + 1] = data[previous + 1];

                current = previous;
            }
        }

        /**
         * Add the new data point into the minimum, maximum, and sum fields for
         * the current or next summary range, if the timestamp falls into one of
         * them. The current summary range is defined to be from
         * currentSummaryStartMs to currentSummaryStartMs + summarizationIntervalMs.
         *
         * @param newValue               The value of the new data point.
         * @param newTimestamp           The timestamp of the new data point.
         * @param summarizationIntervalMs How often the cache should provide summaries
         *                               in milliseconds.
         */
        private void adjustSummary(long newTimestamp, double newValue,
            long summarizationIntervalMs) {
            // The boundary works as follows. With a start of 8 and an interval of 5, the current
            // range covers (8, 13] and the next range covers (13, 18]. Timestamps at or before 8,
            // or after 18, are ignored by the summary.
            if (newTimestamp <= currentSummaryStartMs) {
                // No updates allowed - the timestamp is not in the range for
                // the current summary.
                return;
            }

            if (newTimestamp <= (currentSummaryStartMs
                + summarizationIntervalMs)) {

                if (newValue < currentSummaryMin) {
                    currentSummaryMin = newValue;
                }

                if (newValue > currentSummaryMax) {
                    currentSummaryMax = newValue;
                }

                // Zero means no point has been seen yet. This relies on timestamp 0 never being
                // inserted.
                if (currentSummaryFirstTimestamp == 0) {
                    currentSummaryFirstTimestamp = newTimestamp;
                }
                // The last timestamp is whichever point arrived last, not the largest one, so an
                // out-of-order arrival can make it earlier than an earlier arrival.
                currentSummaryLastTimestamp = newTimestamp;

                currentSummarySum += newValue;
                ++currentSummaryCount;
            } else if (newTimestamp <= (currentSummaryStartMs
                + (2 * summarizationIntervalMs))) {

                if (newValue < nextSummaryMin) {
                    nextSummaryMin = newValue;
                }

                if (newValue > nextSummaryMax) {
                    nextSummaryMax = newValue;
                }

                if (nextSummaryFirstTimestamp == 0) {
                    nextSummaryFirstTimestamp = newTimestamp;
                }
                nextSummaryLastTimestamp = newTimestamp;

                nextSummarySum += newValue;
                ++nextSummaryCount;
            }

        }

        /**
         * If the cache does not cover the start of the read results but does
         * overlap them, insert the read points that are older than the cache
         * start, newest first, until the cache is full.
         *
         * @param values                 The values retrieved to help try to populate the
         *                               cache.
         * @param summarizationIntervalMs How often the cache should provide summaries
         *                               in milliseconds. If set to 0, summaries will not be
         *                               calculated.
         * @return True if any additional data was put into the cache, false
         *         otherwise.
         */
        public boolean populateIfNeeded(
            List<DataPoint> values,
            long summarizationIntervalMs) {
            // An empty list is rejected first because get(0) below would throw on it.
            if (values.isEmpty()) {
                return false;
            }

            // A full buffer drops older points on insert anyway, so backfilling it could only lose
            // data.
            if (isCacheFull()) {
                // The cache is full, don't try to finagle anything into it
                return false;
            }

            // Make a copy so that we can manipulate this in place.
            final List<DataPoint> dataPointList = Lists.newArrayList(values);

            // When the cache is empty this is the current wall-clock time, so any read ending now
            // or later counts as overlapping.
            final Instant cacheStartTime = getCacheIntervalStartTime();
            final Instant firstDpTs = dataPointList.get(0).getTimestamp();
            final Instant lastDpTs =
                dataPointList.get(dataPointList.size() - 1).getTimestamp();

            final boolean firstDpBeforeCache =
                firstDpTs.isBefore(cacheStartTime);
            final boolean lastDpInCache =
                lastDpTs.getMillis() >= cacheStartTime.getMillis();

            // Backfill only happens when the read starts before the cache and reaches into it. A
            // read entirely older or entirely newer than the cache adds nothing.
            if (lastDpInCache && firstDpBeforeCache) {
                boolean insertedPoint = false;
                // The loop walks newest to oldest so that the points closest to the cache start
                // are kept if the buffer fills part way through.
                for (int i = dataPointList.size() - 1; (i >= 0)
                    && !isCacheFull(); i--) {
                    final DataPoint dp = dataPointList.get(i);

                    // Points at or after the cache start are skipped because the cache already
                    // holds that span.
                    if (dp.getTimestamp().getMillis() < cacheStartTime
                        .getMillis()) {
                        // This datapoint is older than the cache start time.
                        insert(dp.getTimestamp().getMillis(),
                            dp.getValue(),
                            summarizationIntervalMs);
                        insertedPoint = true;
                    }
                }
                return insertedPoint;
            }
            // The read results do not directly precede the cached data.
            return false;
        }

        /**
         * Once every slot is used, the slot at next holds the oldest entry, so a nonzero timestamp
         * there means the buffer is full.
         */
        private boolean isCacheFull() {
            // The slot at next is only filled once every slot has been used.
            return data[next] != 0.0d;
        }

        /**
         * A simple single use object used to store the result data.
         */
        private class CacheDataPoint extends DataPoint {
            final Instant timestamp;
            final double value;

            public CacheDataPoint(double timestamp, double value) {
                // Timestamps are stored as doubles and cast back to milliseconds here. Epoch
                // milliseconds fit exactly within the 2^53 integer range of a double.
                this.timestamp = new Instant((long) timestamp);
                this.value = value;
            }

            @Override
            public Instant getTimestamp() {
                return timestamp;
            }

            @Override
            public double getValue() {
                return value;
            }
        }

        /**
         * In an empty stream every slot is 0, so the result is the interval from 0 to 0. Callers
         * read a start of 0 as meaning no data is cached.
         */
        public Interval getCachedInterval() {
            // The newest entry is just before next. If next is 0, then the last
            // value in the data array is the newest entry.
            final int endIdx = (next == 0) ? (data.length - 2) : (next - 2);

            // Starting at next, go until the start index is found (hitting the
            // end index means there is just one element in the data set.
            int startIdx = next;
            // The loop skips the unfilled slots, which hold 0, between next and the oldest real
            // entry. It stops at endIdx so an empty buffer cannot loop forever.
            while ((data[startIdx] == 0) && (startIdx != endIdx)) {
                startIdx = (startIdx + 2) % data.length;
            }

            return new Interval((long) data[startIdx], (long) data[endIdx]);
        }

        private Instant getCacheIntervalStartTime() {
            // Get the oldest timestamp for this cache
            final Interval interval = getCachedInterval();
            // An empty cache reports the current time as its start, so reads from any earlier
            // point go to the store instead.
            if (interval.getStartMillis() == 0L) {
                 return new Instant();
            } else return interval.getStart().toInstant();
        }

        /**
         * Scan the cache backwards for the first value whose timestamp is not
         * after the reference timestamp.
         *
         * @param referenceTimestamp
         *            The reference timestamp.
         *
         * @return A {@code DataPoint} with a timestamp less than or equal to
         *         the reference timestamp and the corresponding value. If there
         *         is no matching value, {@code null} is returned.
         */
        public DataPoint readLast(Instant referenceTimestamp) {
            // Scan for a timestamp less than the reference timestamp.
            int current = next - 2;
            while (true) {
                if (current < 0) {
                    current = data.length - 2;
                }
                // An empty slot has timestamp 0, which is at or below any reference, so reaching
                // one means nothing older is cached.
                if (data[current] <= referenceTimestamp.getMillis()) {
                    // We've found a timestamp that is less than our timestamp.
                    if (data[current] == 0.0d) {
                        // There was no value present - there's no corresponding
                        // value.
                        return null;
                    }

                    return new CacheDataPoint(data[current],
                        data[current + 1]);
                }

                current -= 2;
                // Coming back to the start position means the whole ring has been scanned. If next
                // is 0 this compares against -2, which matches only after the index was
                // decremented from 0, so wrap detection depends on the check at the top of the
                // loop.
                if (current == (next - 2)) {
                    // We wrapped the whole array without a match.
                    return null;
                }
            }
        }

        /**
         * Read data.
         *
         * @param startRange
         *            The reference start timestamp.
         * @param endRange
         *            The reference end timestamp. Both the start and end range
         *            are inclusive.
         *
         * @return All of the stored datapoints within the timestamp range. If
         *         the start of the range is before the oldest cached
         *         timestamp, {@code null} is returned.
         */
        public List<DataPoint> read(Instant startRange, Instant endRange) {
            final Instant cacheStartTime = getCacheIntervalStartTime();
            // A null return, rather than an empty list, tells the caller that the cache cannot
            // cover the start of the range and the store must be read.
            if (startRange.getMillis() < cacheStartTime.getMillis()) {
                return null;
            }
            final List<DataPoint> results = Lists.newLinkedList();
            // Scan backwards from the newest entry.
            int current = next - 2;
            while (true) {
                if (current < 0) {
                    current = data.length - 2;
                }
                // The scan runs newest to oldest, so the first timestamp before the start ends it.
                // Empty slots, which hold 0, also end it.
                if (data[current] < startRange.getMillis()) {
                    // Done with our range.
                    return results;

                }
                if (data[current] <= endRange.getMillis()) {
                    // Inside our range, add it.
                    results.add(0, new CacheDataPoint(data[current],
                        data[current + 1]));
                }

                current -= 2;
                if (current == (next - 2)) {
                    // We finished going through everything
                    return results;
                }
            }
        }

        public SummarizedWriteEntry getSummary(TimeSeriesEntity id,
            int metricID) {
            SummarizedWriteEntry entry = null;

            // The average divides sum by count, so only a non-empty range is reported. This guard
            // prevents a division by zero and an infinite min or max.
            if (currentSummaryCount > 0) {
                // There are data points in the current summary range.
                entry = new SummarizedWriteEntry(id,
                    new Instant(currentSummaryFirstTimestamp),
                    new Instant(currentSummaryLastTimestamp),
                    metricID,
                    (currentSummarySum / currentSummaryCount),
                    currentSummaryMin,
                    currentSummaryMax);
            }

            return entry;
        }

        /**
         * Whatever was in the current range is discarded. Callers must call getSummary first if
         * they want it.
         */
        public void advanceSummarizationPeriod(long summarizationIntervalMs) {
            // Advance to the next time period
            currentSummaryStartMs += summarizationIntervalMs;

            // Move the values from the next summary range to the current
            // summary range.
            currentSummarySum = nextSummarySum;
            nextSummarySum = 0;

            currentSummaryCount = nextSummaryCount;
            nextSummaryCount = 0;

            currentSummaryMin = nextSummaryMin;
            // The next range is reset to its empty state: infinities for min and max, and zeros
            // for the rest.
            nextSummaryMin = Double.POSITIVE_INFINITY;

            currentSummaryMax = nextSummaryMax;
            nextSummaryMax = Double.NEGATIVE_INFINITY;

            currentSummaryFirstTimestamp = nextSummaryFirstTimestamp;
            nextSummaryFirstTimestamp = 0;

            currentSummaryLastTimestamp = nextSummaryLastTimestamp;
            nextSummaryLastTimestamp = 0;
        }
    }

    /**
     * The identifier for the entity whose metrics are cached.
     */
    private final TimeSeriesEntity id;

    /**
     * Stores the start time of the current summary range. New metric streams
     * start their summaries from this time.
     */
    private long currentSummaryStartMs;

    /**
     * Stores the data for all metrics for the entity.
     */
    private final java.util.Map<Integer, MetricStream> metrics;

    /**
     * Create a cache for the entity with an initial state of no metrics stored.
     *
     * @param id                   The ID for the entity for which the cache will
     *                             contain metrics.
     * @param summarizationStartMs Used to establish the first bin boundary for
     *                             the cache summaries. The value
     *                             represents the start of a new summary bucket
     *                             Another way to look at it is that an object
     *                             created at this time will not be included in
     *                             this cache's summaries - so if the summary
     *                             starts at 8 and is 5 minutes in length, of
     *                             the objects created at 4, 8, and 12 only the
     *                             ones created at 12 will be included in the
     *                             summary.
     */
    public MetricsCache(TimeSeriesEntity id,
        final long summarizationStartMs) {
        // The id is checked because it becomes part of every summary entry, and
        // SummarizedWriteEntry also rejects null.
        Preconditions.checkNotNull(id);
        this.id = id;
        // This start is copied into every stream created later, and is advanced together with the
        // streams, so new streams line up with existing summary ranges.
        currentSummaryStartMs = summarizationStartMs;
        metrics = Maps.newHashMap();
    }

    public final TimeSeriesEntity getCacheId() {
        return this.id;
    }

    /**
     * Insert data points into the cache. If the cache does not contain all of
     * the metrics, those are created using the sizer object.
     *
     * @param timestamp              The time that the data points were received.
     * @param values                 The values for the metrics.
     * @param sizer                  The object describing the size for a new metric
     *                               stream if one must be created.
     * @param summarizationIntervalMs How often the cache should provide summaries
     *                               in milliseconds. If set to 0, no summaries will be
     *                               calculated.
     */
    public synchronized
    <U extends MetricDescription> void insert(
        Instant timestamp,
        Map<U, Double> values,
        MetricStreamSizer sizer,
        long summarizationIntervalMs) {

        Preconditions.checkNotNull(timestamp);
        Preconditions.checkNotNull(values);
        Preconditions.checkNotNull(sizer);

        // For each metric in the retrieved data, find if it's in the cache
        // and insert if it is. If it isn't, add the metrics to the stream pool,
        // then insert.

        for (java.util.Map.Entry<U, Double> entry : values.entrySet()) {
            // Streams are keyed by the unique metric id, so two descriptions sharing an id share
            // one stream.
            MetricStream stream = metrics.get(entry.getKey().getUniqueMetricId());

            if (stream == null) {
                // The sizer is consulted only when a stream is first created. Later size changes
                // do not resize an existing stream.
                stream =
                    new MetricStream(
                        sizer.getSizeForMetricStream(id, entry.getKey()),
                        currentSummaryStartMs);
                metrics.put(entry.getKey().getUniqueMetricId(), stream);
            }

            double value = entry.getValue();
            // Values this close to zero are stored as zero.
            if (Math.abs(value) <= 1.0e-100d) {
                value = 0d;
            }
            // All metrics in one call share the same timestamp. A timestamp of 0 would be mistaken
            // for an empty slot.
            stream.insert(timestamp.getMillis(),
                value,
                summarizationIntervalMs);
        }
    }

    /**
     * For every metric that already has a stream in this cache, insert the
     * read results that directly precede the cached data until the cache is
     * full.
     *
     * @param results                The results retrieved to help try to populate the
     *                               cache.
     * @param summarizationIntervalMs How often the cache should provide summaries
     *                               in milliseconds. If set to 0, no summaries will be
     *                               calculated.
     * @return True if any additional data was put into the cache, false
     *         otherwise.
     */
    public synchronized <U extends MetricDescription>
    boolean populateIfNeeded(
            final Map<U, List<DataPoint>> results,
            final long summarizationIntervalMs,
            final MetricStreamSizer sizer)
    {
        boolean populatedAnyCache = false;
        // Metrics without an existing stream are skipped, so this never creates streams. The sizer
        // parameter is not used here.
        for (Map.Entry<U, List<DataPoint>> entry : results.entrySet()) {
            final MetricStream stream =
                    metrics.get(entry.getKey().getUniqueMetricId());
            // The loop finishes over every metric instead of stopping at the first success, so
            // each stream gets backfilled.
            if (stream != null) {
                final boolean populated =
                        stream.populateIfNeeded(
                            entry.getValue(),
                            summarizationIntervalMs);
                if (populated) {
                    populatedAnyCache = true;
                }
            }
        }
        return populatedAnyCache;
    }

    private static class CacheResultImpl<U> implements ReadResult<U> {
        private final Map<U, List<DataPoint>> data;

        private CacheResultImpl(Map<U, List<DataPoint>> data) {
            this.data = data;
        }

        @Override
        public Map<U, List<DataPoint>> getResults() {
            return data;
        }
    }


    public synchronized  <U extends MetricDescription> DataPoint readLast(final Instant referenceTimestamp, final U metric)  {
        final MetricStream stream = metrics.get(metric.getUniqueMetricId());
        if (stream == null) {
            // This metric is currently not in this cache.
            return null;
        }
        return stream.readLast(referenceTimestamp);
    }

    public synchronized <U extends MetricDescription> ReadResult<U> read(final Instant globalCacheStartTime,
                                                        final Instant start,
                                                        final Instant end,
                                                        final Set<U> metrics) {
        final Map<U, List<DataPoint>> data = Maps.newHashMap();
        for (final U metric : metrics) {

            final MetricStream stream =
                this.metrics.get(metric.getUniqueMetricId());

            if (stream == null) {
                // This metric is currently not in this cache.
                if (start.isAfter(globalCacheStartTime)) {
                    // We know the inserts start at this time for the
                    // entity, so it should be present. Add it empty.
                    final List<DataPoint> empty = Lists.newArrayList();
                    data.put(metric,empty);
                }
                continue;

            }
            final List<DataPoint> metricData = stream.read(start, end);
            if (metricData != null) {
                // A metric whose range starts before the cached data is left out, so the result
                // map lists only the metrics the cache could answer.
                data.put(metric, metricData);
            }
            // Intentionally not adding null data to the result.
        }
        return new CacheResultImpl<U>(data);
    }

    public static <U extends MetricDescription>
    ReadResult<U> emptyReadResult(final Set<U> metrics) {
        final Map<U, List<DataPoint>> data = Maps.newHashMap();
        for (final U metric : metrics) {
            // Each metric gets its own mutable list, so one caller can modify a list without
            // affecting the others.
            final List<DataPoint> empty = Lists.newArrayList();
            data.put(metric,empty);
        }
        return new CacheResultImpl<>(data);
    }

    /**
     * Get the summaries of the current summary range.
     *
     * @return A List of SummarizedWriteEntry data representing summary data for
     * all the metrics being stored in the cache that have values in the
     * current summary range.
     */
    public synchronized List<SummarizedWriteEntry> getSummaries() {

        List<SummarizedWriteEntry> summaries = Lists.newArrayList();

        // The map key is the unique metric id, and that is used as the summary metric id.
        for (java.util.Map.Entry<Integer, MetricStream> entry : metrics
            .entrySet()) {
            SummarizedWriteEntry summary =
                entry.getValue().getSummary(id, entry.getKey());
            // Regard a summary with no values as not a summary
            if (summary != null) {
                summaries.add(summary);
            }
        }
        return summaries;
    }

    /**
     * Returns the cached durations.
     * @return A map indicating how large of an interval the cache contains for
     *         metric stream. It maps the metric stream ID to a cached duration.
     */
    public synchronized Map<Integer, Duration> getCachedDurations() {
        final HashMap<Integer, Duration> metricsDurations =
            Maps.newHashMapWithExpectedSize(metrics.size());
        for (final Map.Entry<Integer, MetricStream> e : metrics.entrySet()) {
            metricsDurations.put(
                    e.getKey(),
                    new Duration(e.getValue().getCachedInterval()));
        }
        return metricsDurations;
    }

    /**
     * Move the summary range forward by one period. The next summary range (see
     * MetricsCache.MetricStream for more details) gets moved to the current
     * summary range. A new next summary range is created. The current summary
     * is lost.
     *
     * @param summarizationIntervalMs The length of a summary range in
     *                               milliseconds.
     */
    public synchronized void advanceSummarizationPeriod(
        long summarizationIntervalMs) {

        // Advance the summary start times
        currentSummaryStartMs += summarizationIntervalMs;

        // Iterate through all the metrics in this cache.
        for (MetricStream metricStream : metrics.values()) {
            metricStream.advanceSummarizationPeriod(summarizationIntervalMs);
        }
    }
}
