package com.wellerix.ipe.model.impala;

import com.wellerix.cmon.ImpalaHumanize;
import com.wellerix.impala.thrift.TCounter;
import com.wellerix.impala.thrift.TEventSequence;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.impala.thrift.TTimeSeriesCounter;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * An Impala runtime profile as a tree of nodes. The root is "Query (id=...)"; its "Summary" child
 * holds the query's info strings and timelines, and the fragments with their instances hang below
 * the execution profile.
 */
public class ImpalaRuntimeProfileTree {
  /** Reads profile times cut to millisecond precision. */
  public static final DateTimeFormatter MILLISECOND_TIME_FORMATTER =
      DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * "Query (id=abc:123) ..." yields "abc:123". Anything after the closing parenthesis is ignored.
   */
  private static final Pattern QUERY_ID_PATTERN = Pattern.compile("Query \\(id=([^)]*)\\).*");
  /**
   * Keeps the first three fraction digits and drops the rest, so a time with nine fraction digits
   * is read at millisecond precision.
   */
  private static final Pattern FRACTION_PATTERN =
      Pattern.compile("(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3})\\d*");

  private final TRuntimeProfileTree thriftTree;
  private final ImpalaRuntimeProfileNode root;

  public ImpalaRuntimeProfileTree(TRuntimeProfileTree thriftTree, ImpalaRuntimeProfileNode root) {
    Preconditions.checkNotNull(thriftTree);
    Preconditions.checkNotNull(root);
    this.thriftTree = thriftTree;
    this.root = root;
  }

  public TRuntimeProfileTree getThriftTree() {
    return thriftTree;
  }

  public ImpalaRuntimeProfileNode getRoot() {
    return root;
  }

  /**
   * The id in the root's name "Query (id=ID)", or null.
   */
  public String getQueryId() {
    Matcher m = QUERY_ID_PATTERN.matcher(root.getName());
    return m.matches() ? m.group(1) : null;
  }

  /**
   * The "Summary" child of the root, or null if there is none.
   */
  public ImpalaRuntimeProfileNode getSummaryNode() {
    // Only direct children of the root are checked; the first child named "Summary" is used.
    for (ImpalaRuntimeProfileNode child : root.getChildren()) {
      if ("Summary".equals(child.getName())) {
        return child;
      }
    }
    return null;
  }

  /**
   * The info strings of the summary, in display order.
   */
  public Map<String, String> getSummaryMap() {
    ImpalaRuntimeProfileNode summary = getSummaryNode();
    Map<String, String> ret = Maps.newLinkedHashMap();
    if (summary == null || summary.getThriftNode().getInfo_strings() == null) {
      return ret;
    }
    Map<String, String> infos = summary.getThriftNode().getInfo_strings();
    // Keys in the display order that are not among the info strings are skipped.
    if (summary.getThriftNode().getInfo_strings_display_order() != null) {
      for (String key : summary.getThriftNode().getInfo_strings_display_order()) {
        if (infos.containsKey(key)) {
          ret.put(key, infos.get(key));
        }
      }
    }
    // Keys already placed keep their position in the linked map, so this only appends the keys the
    // display order leaves out.
    ret.putAll(infos);
    return ret;
  }

  public String getQueryPlan() {
    return getSummaryMap().get("Plan");
  }

  /**
   * The fragment that ran on the coordinator, or null.
   */
  public ImpalaRuntimeProfileCoordinatorNode getCoordinatorNode() {
    // Searches in pre-order and returns the first coordinator found.
    for (ImpalaRuntimeProfileNode node : root.getAllChildren()) {
      if (node instanceof ImpalaRuntimeProfileCoordinatorNode) {
        return (ImpalaRuntimeProfileCoordinatorNode) node;
      }
    }
    return null;
  }

  /**
   * The fragments that ran on the backends, in profile order (the coordinator's is not one).
   */
  public List<ImpalaRuntimeProfileFragmentNode> getFragments() {
    List<ImpalaRuntimeProfileFragmentNode> ret = Lists.newArrayList();
    for (ImpalaRuntimeProfileNode node : root.getAllChildren()) {
      if (node instanceof ImpalaRuntimeProfileFragmentNode) {
        ret.add((ImpalaRuntimeProfileFragmentNode) node);
      }
    }
    return ret;
  }

  /**
   * The nodes whose subtrees hold the work actually done: every fragment instance, and the
   * coordinator fragment (or its instances). Averaged fragments are left out.
   */
  public List<ImpalaRuntimeProfileNode> getExecutionRoots() {
    List<ImpalaRuntimeProfileNode> ret = Lists.newArrayList();
    ImpalaRuntimeProfileCoordinatorNode coordinator = getCoordinatorNode();
    // The coordinator is added alone only when it has no instances. Adding it as well would put
    // its instances' subtrees into getExecutionNodes twice.
    if (coordinator != null) {
      boolean hasInstances = false;
      for (ImpalaRuntimeProfileNode child : coordinator.getChildren()) {
        if (child instanceof ImpalaRuntimeProfileInstanceNode) {
          ret.add(child);
          hasInstances = true;
        }
      }
      if (!hasInstances) {
        ret.add(coordinator);
      }
    }
    // Coordinator nodes are not fragment nodes, so getFragments never repeats them.
    for (ImpalaRuntimeProfileFragmentNode fragment : getFragments()) {
      ret.addAll(fragment.getInstances());
    }
    return ret;
  }

  /**
   * The nodes of {@link #getExecutionRoots()} and every node below them.
   */
  public List<ImpalaRuntimeProfileNode> getExecutionNodes() {
    List<ImpalaRuntimeProfileNode> ret = Lists.newArrayList();
    for (ImpalaRuntimeProfileNode node : getExecutionRoots()) {
      ret.add(node);
      ret.addAll(node.getAllChildren());
    }
    return ret;
  }

  /**
   * Sums a counter over the execution nodes whose name starts with {@code nodePrefix}; null if no
   * such node has the counter.
   */
  public Long sumCounter(String nodePrefix, String counterName) {
    Long sum = null;
    for (ImpalaRuntimeProfileNode node : getExecutionNodes()) {
      // Adds the raw long values of the counters, with no DOUBLE_VALUE decoding.
      TCounter counter = node.getName().startsWith(nodePrefix) ? node.getCounter(counterName) : null;
      if (counter != null) {
        sum = (sum == null ? 0 : sum) + counter.getValue();
      }
    }
    return sum;
  }

  /**
   * The event sequence with the given name, looked up in the summary first, or null.
   */
  public ImpalaRuntimeProfileEventSequence getEventSequence(String name) {
    // The summary is searched first, then the root and every node in pre-order. The first sequence
    // with the name wins.
    List<ImpalaRuntimeProfileNode> nodes = Lists.newArrayList();
    ImpalaRuntimeProfileNode summary = getSummaryNode();
    if (summary != null) {
      nodes.add(summary);
    }
    nodes.add(root);
    nodes.addAll(root.getAllChildren());
    for (ImpalaRuntimeProfileNode node : nodes) {
      if (node.getThriftNode().getEvent_sequences() == null) {
        continue;
      }
      for (TEventSequence seq : node.getThriftNode().getEvent_sequences()) {
        if (name.equals(seq.getName())) {
          return new ImpalaRuntimeProfileEventSequence(seq);
        }
      }
    }
    return null;
  }

  public ImpalaRuntimeProfileEventSequence getQueryTimeline() {
    return getEventSequence("Query Timeline");
  }

  public ImpalaRuntimeProfileEventSequence getPlannerTimeline() {
    return getEventSequence("Planner Timeline");
  }

  /**
   * The rows the query returned to the client: the coordinator's "RowsProduced", or the largest
   * such counter anywhere for profiles without a coordinator fragment; null for statements that
   * produce no rows.
   */
  public Long getRowsProduced() {
    // A coordinator without the counter falls back to the largest value over all nodes below the
    // root, like a missing coordinator.
    ImpalaRuntimeProfileCoordinatorNode coordinator = getCoordinatorNode();
    if (coordinator != null && coordinator.getRowsProduced() != null) {
      return coordinator.getRowsProduced();
    }
    Long max = null;
    // The root itself is not searched.
    for (ImpalaRuntimeProfileNode node : root.getAllChildren()) {
      TCounter counter = node.getCounter("RowsProduced");
      if (counter != null && (max == null || counter.getValue() > max)) {
        max = counter.getValue();
      }
    }
    return max;
  }

  public Instant getStartTime(List<DateTimeFormatter> formats,
      DateTimeFormatter millisecondFormatter) {
    return parseTime(getSummaryMap().get("Start Time"), formats, millisecondFormatter);
  }

  /**
   * The end time, or null while the query is executing.
   */
  public Instant getEndTime(List<DateTimeFormatter> formats,
      DateTimeFormatter millisecondFormatter) {
    return parseTime(getSummaryMap().get("End Time"), formats, millisecondFormatter);
  }

  /**
   * End time minus start time; up to now for a query without an end time. Null without a start
   * time.
   */
  public Duration getDuration(List<DateTimeFormatter> formats) {
    // The fixed millisecond formatter is the fallback for times that no given format reads.
    Instant start = getStartTime(formats, MILLISECOND_TIME_FORMATTER);
    if (start == null) {
      return null;
    }
    Instant end = getEndTime(formats, MILLISECOND_TIME_FORMATTER);
    // A running query's duration grows with each call, because it is measured up to the current
    // time.
    return new Duration(start, end == null ? new Instant() : end);
  }

  /**
   * A profile is well formed if it names its query and has a summary with a readable start time.
   */
  public boolean isWellFormed(List<DateTimeFormatter> formats) {
    // The query id is checked first, so a malformed root name returns before any time parsing.
    return getQueryId() != null && getSummaryNode() != null
        && getStartTime(formats, MILLISECOND_TIME_FORMATTER) != null;
  }

  private static Instant parseTime(String text, List<DateTimeFormatter> formats,
      DateTimeFormatter millisecondFormatter) {
    // Null or empty text means "no time", not a parse error.
    if (Strings.isNullOrEmpty(text)) {
      return null;
    }
    text = text.trim();
    // Formats are tried in list order, and the first that parses wins.
    for (DateTimeFormatter format : formats) {
      try {
        return format.parseDateTime(text).toInstant();
      } catch (IllegalArgumentException e) {
        // try the next format
      }
    }
    Matcher m = FRACTION_PATTERN.matcher(text);
    // The fallback only applies when a formatter is given and the text has at least three fraction
    // digits; otherwise the result is null.
    if (m.matches() && millisecondFormatter != null) {
      try {
        return millisecondFormatter.parseDateTime(m.group(1)).toInstant();
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * A time series counter and the host that reported it.
   */
  public static class HostAndCounter {
    public final String host;
    public final TTimeSeriesCounter counter;

    public HostAndCounter(String host, TTimeSeriesCounter counter) {
      Preconditions.checkNotNull(host);
      Preconditions.checkNotNull(counter);
      this.host = host;
      this.counter = counter;
    }
  }

  /**
   * Every time series with the given name, with the host of the instance (or coordinator) that
   * reported it.
   */
  public List<HostAndCounter> getAllTimeSeries(String name) {
    List<HostAndCounter> ret = Lists.newArrayList();
    String coordinatorHost = getSummaryMap().get("Coordinator");
    for (ImpalaRuntimeProfileNode node : root.getAllChildren()) {
      // Series under averaged fragments are skipped, so they are not attributed to any host.
      if (node.getThriftNode().getTime_series_counters() == null || isAveraged(node)) {
        continue;
      }
      for (TTimeSeriesCounter counter : node.getThriftNode().getTime_series_counters()) {
        if (name.equals(counter.getName())) {
          // Host fallbacks, in order: the enclosing instance's host, then the summary's
          // "Coordinator" string, then the literal "coordinator".
          String host = getHost(node);
          ret.add(new HostAndCounter(host != null ? host
              : coordinatorHost != null ? coordinatorHost : "coordinator", counter));
        }
      }
    }
    return ret;
  }

  private static String getHost(ImpalaRuntimeProfileNode node) {
    // Walks up from the node itself, so the nearest enclosing instance supplies the host.
    for (ImpalaRuntimeProfileNode n = node; n != null; n = n.getParent()) {
      if (n instanceof ImpalaRuntimeProfileInstanceNode) {
        ImpalaRuntimeProfileInstanceNode instance = (ImpalaRuntimeProfileInstanceNode) n;
        // Returns null when the instance's name gave no host and no port, which sends the caller
        // to its fallbacks.
        return instance.getPort() == 0 ? instance.getHostname()
            : instance.getHostname() + ":" + instance.getPort();
      }
    }
    return null;
  }

  private static boolean isAveraged(ImpalaRuntimeProfileNode node) {
    // The node itself counts, as do all its ancestors.
    for (ImpalaRuntimeProfileNode n = node; n != null; n = n.getParent()) {
      if (n.getName().startsWith(ImpalaRuntimeProfileFragmentNode.AVERAGED_PREFIX)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The largest value of the counter over the nodes whose name starts with {@code nodePrefix}
   * (every node for "") and the nodes below them; null if none has it.
   */
  public Long getMaxAllCounterValues(String counterName, String nodePrefix) {
    Long max = null;
    List<ImpalaRuntimeProfileNode> nodes = Lists.newArrayList(root);
    nodes.addAll(root.getAllChildren());
    for (ImpalaRuntimeProfileNode node : nodes) {
      // "" matches every node. Nested matches rescan shared subtrees; that costs time but does not
      // change the maximum.
      if (!node.getName().startsWith(nodePrefix)) {
        continue;
      }
      List<ImpalaRuntimeProfileNode> subtree = Lists.newArrayList(node);
      subtree.addAll(node.getAllChildren());
      for (ImpalaRuntimeProfileNode n : subtree) {
        TCounter counter = n.getCounter(counterName);
        if (counter != null && (max == null || counter.getValue() > max)) {
          max = counter.getValue();
        }
      }
    }
    return max;
  }

  /**
   * Collects, per node name below the fragment instances, the values of each counter across the
   * instances.
   */
  public Map<String, ImpalaNodewiseMetric> collectNodewiseMetrics() {
    Map<String, ImpalaNodewiseMetric> ret = Maps.newLinkedHashMap();
    // Only nodes below each execution root are collected; the roots' own counters are not.
    for (ImpalaRuntimeProfileNode instance : getExecutionRoots()) {
      for (ImpalaRuntimeProfileNode node : instance.getAllChildren()) {
        // Nodes without counters get no entry.
        if (node.getThriftNode().getCounters() == null) {
          continue;
        }
        // Nodes are merged by name, so same-named nodes in different instances pool their values
        // into one metric.
        ImpalaNodewiseMetric metric = ret.get(node.getName());
        if (metric == null) {
          metric = new ImpalaNodewiseMetric();
          ret.put(node.getName(), metric);
        }
        for (TCounter counter : node.getThriftNode().getCounters()) {
          metric.addValue(counter.getName(), ImpalaRuntimeProfileNode.getCounterValue(counter));
        }
      }
    }
    return ret;
  }

  /**
   * The profile as indented text: per node its name, info strings and counters (child counters
   * under their parents), then its children.
   */
  public String getPrettyProfile(ImpalaHumanize humanize) {
    Preconditions.checkNotNull(humanize);
    StringBuilder sb = new StringBuilder();
    printNode(root, "", humanize, sb);
    return sb.toString();
  }

  private static void printNode(ImpalaRuntimeProfileNode node, String prefix,
      ImpalaHumanize humanize, StringBuilder sb) {
    sb.append(prefix).append(node.getName()).append(":\n");
    Map<String, String> infos = node.getThriftNode().getInfo_strings();
    if (infos != null) {
      // Keys come in display order first, then any remaining keys in map order, each printed once.
      List<String> keys = Lists.newArrayList();
      if (node.getThriftNode().getInfo_strings_display_order() != null) {
        keys.addAll(node.getThriftNode().getInfo_strings_display_order());
      }
      for (String key : infos.keySet()) {
        if (!keys.contains(key)) {
          keys.add(key);
        }
      }
      for (String key : keys) {
        if (infos.containsKey(key)) {
          sb.append(prefix).append("  ").append(key).append(": ").append(infos.get(key))
              .append("\n");
        }
      }
    }
    // Event timestamps are printed as nanosecond durations.
    if (node.getThriftNode().getEvent_sequences() != null) {
      for (TEventSequence seq : node.getThriftNode().getEvent_sequences()) {
        sb.append(prefix).append("  ").append(seq.getName()).append("\n");
        for (ImpalaRuntimeProfileEventSequence.Event e
            : new ImpalaRuntimeProfileEventSequence(seq).getEvents()) {
          sb.append(prefix).append("     - ").append(e.getLabel()).append(": ")
              .append(humanize.humanizeNanoseconds(e.getTimestamp())).append("\n");
        }
      }
    }
    // If two counters share a name, the last one wins here.
    Map<String, TCounter> byName = Maps.newHashMap();
    if (node.getThriftNode().getCounters() != null) {
      for (TCounter counter : node.getThriftNode().getCounters()) {
        byName.put(counter.getName(), counter);
      }
    }
    for (ImpalaRuntimeProfileCounter counter : node.getRootCounters()) {
      // Counters are indented three spaces past the node name, and children two.
      printCounter(node, counter, prefix + "   ", byName, humanize, sb);
    }
    for (ImpalaRuntimeProfileNode child : node.getChildren()) {
      printNode(child, prefix + "  ", humanize, sb);
    }
  }

  private static void printCounter(ImpalaRuntimeProfileNode node,
      ImpalaRuntimeProfileCounter counter, String prefix, Map<String, TCounter> byName,
      ImpalaHumanize humanize, StringBuilder sb) {
    sb.append(prefix).append("- ").append(counter.getCounter().getName()).append(": ")
        .append(humanize.humanizeCounter(counter)).append("\n");
    Map<String, Set<String>> childMap = node.getThriftNode().getChild_counters_map();
    // Child names that are not counters of this node are skipped.
    for (String childName : counter.getChildren()) {
      TCounter child = byName.get(childName);
      if (child != null) {
        // Children are nested by the same node's child map, each level indented two more spaces.
        Set<String> grandChildren = childMap == null ? null : childMap.get(childName);
        printCounter(node, new ImpalaRuntimeProfileCounter(child, grandChildren == null
            ? Collections.<String>emptySet() : grandChildren),
            prefix + "  ", byName, humanize, sb);
      }
    }
  }
}
