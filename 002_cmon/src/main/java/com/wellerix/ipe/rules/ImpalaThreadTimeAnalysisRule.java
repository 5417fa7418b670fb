/*
 * Sums thread time counters over the whole tree and writes each as milliseconds, with its share of
 * the total wall-clock thread time. It then times planning and client fetch against the query's
 * duration. Nothing is written unless the total counter exists. Once it does, the four thread
 * attributes and their percentages are always written, with missing counters as 0.
 * getThreadCpuTimeNanos is also the fallback source of CPU time for the resource metrics rule.
 */
package com.wellerix.ipe.rules;

import static com.wellerix.ipe.rules.ImpalaAttributes.metadata;
import static com.wellerix.ipe.rules.ImpalaAttributes.nanosToMillis;
import static com.wellerix.ipe.rules.ImpalaAttributes.percentage;
import static com.wellerix.ipe.rules.ImpalaAttributes.sum;

import com.wellerix.impala.thrift.TCounter;
import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileEventSequence;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormatter;

/**
 * Where the threads of the query spent their time, summed over the fragment instances (in
 * milliseconds): in total, on CPU, waiting for storage, sending and receiving over the network,
 * each with its share of the total; and the time spent planning and waiting for the client to
 * fetch, with their share of the query's duration.
 */
public class ImpalaThreadTimeAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {
  /**
   * Formats passed to getDuration to read the query's start and end times.
   */
  private final List<DateTimeFormatter> timeFormats;

  public ImpalaThreadTimeAnalysisRule(List<DateTimeFormatter> timeFormats) {
    Preconditions.checkNotNull(timeFormats);
    this.timeFormats = timeFormats;
  }

  /**
   * The CPU time (user and system) of the query's threads in nanoseconds, or null.
   */
  static Long getThreadCpuTimeNanos(ImpalaRuntimeProfileTree tree) {
    // A missing counter counts as zero unless both are missing. User time of 3000000000 ns with no
    // system counter gives 3000000000, and neither counter gives null.
    Long user = sum(tree, "", "TotalThreadsUserTime");
    Long sys = sum(tree, "", "TotalThreadsSysTime");
    if (user == null && sys == null) {
      return null;
    }
    return (user == null ? 0 : user) + (sys == null ? 0 : sys);
  }

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    Map<String, String> ret = Maps.newHashMap();
    Long totalNs = sum(tree, "", "TotalThreadsTotalWallClockTime");
    if (totalNs == null) {
      return ret;
    }
    // Every thread share below is taken of this total in milliseconds.
    long total = nanosToMillis(totalNs);
    ret.put("thread_total_time", Long.toString(total));
    Long cpu = getThreadCpuTimeNanos(tree);
    putWithPercentage(ret, "thread_cpu_time", cpu == null ? 0 : nanosToMillis(cpu), total);
    putWithPercentage(ret, "thread_storage_wait_time",
        millis(sum(tree, "", "TotalStorageWaitTime")), total);
    putWithPercentage(ret, "thread_network_send_wait_time",
        millis(sum(tree, "", "TotalNetworkSendTime")), total);
    putWithPercentage(ret, "thread_network_receive_wait_time",
        millis(sum(tree, "", "TotalNetworkReceiveTime")), total);

    Duration duration = tree.getDuration(timeFormats);
    // A duration that can't be read becomes 0. The planning and fetch percentages are then
    // whatever percentage gives for a zero total, written as 0 when that is null.
    long durationMs = duration == null ? 0 : duration.getMillis();
    ImpalaRuntimeProfileEventSequence timeline = tree.getQueryTimeline();
    ImpalaRuntimeProfileEventSequence.Event planned =
        timeline == null ? null : timeline.findEvent("Planning finished");
    if (planned != null) {
      // The event's timestamp is used as is, so planning time is measured from the timeline's zero
      // point.
      putWithPercentage(ret, "planning_wait_time", nanosToMillis(planned.getTimestamp()),
          durationMs);
    }
    Long fetchWait = null;
    // Only the root's direct children are checked, and the loop doesn't break, so when several
    // carry the counter the last one's value wins.
    for (ImpalaRuntimeProfileNode node : tree.getRoot().getChildren()) {
      TCounter counter = node.getCounter("ClientFetchWaitTimer");
      if (counter != null) {
        fetchWait = counter.getValue();
      }
    }
    if (fetchWait != null) {
      putWithPercentage(ret, "client_fetch_wait_time", nanosToMillis(fetchWait), durationMs);
    }
    return ret;
  }

  private static long millis(Long nanos) {
    return nanos == null ? 0 : nanosToMillis(nanos);
  }

  /**
   * Writes both name and name_percentage. A null percentage is written as 0, so the percentage
   * attribute is always present next to its value.
   */
  private static void putWithPercentage(Map<String, String> ret, String name, long value,
      long total) {
    ret.put(name, Long.toString(value));
    Long pct = percentage(value, total);
    ret.put(name + "_percentage", Long.toString(pct == null ? 0 : pct));
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    ImmutableList.Builder<AttributeMetadata> b = ImmutableList.builder();
    b.add(metadata("thread_total_time", AttributeDataType.MILLISECONDS, true, null));
    // Metadata is declared for planning and fetch times too, though process writes them only when
    // their event or counter exists.
    for (String name : new String[] {"thread_cpu_time", "thread_storage_wait_time",
        "thread_network_send_wait_time", "thread_network_receive_wait_time",
        "planning_wait_time", "client_fetch_wait_time"}) {
      b.add(metadata(name, AttributeDataType.MILLISECONDS, true, null));
      b.add(metadata(name + "_percentage", AttributeDataType.NUMBER, true, "percent"));
    }
    return b.build();
  }
}
