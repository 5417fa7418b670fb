/*
 * Parses the NameNodeInfo bean JSON once. The constructor turns the node lists, the name directory
 * statuses and the journal info into immutable maps, lists or a kept node. Scalar attributes are
 * read from the bean on each call. Absent or unparsable attributes give empty collections or null
 * instead of exceptions, and each JSON attribute may arrive either as an object or as JSON text.
 */
package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import com.wellerix.cmf.cdhclient.common.hdfs.HdfsEcWithTopologyResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The NameNode's {@code Hadoop:service=NameNode,name=NameNodeInfo} bean.
 */
public class NameNodeMXBeanWrapper {
  /**
   * A DataNode as the NameNode lists it among its live nodes.
   */
  public static class LiveDataNode {
    /**
     * Each field is null when its key is absent or is not a number.
     */
    private final Long numBlocks;
    private final Long lastContact;
    private final Long capacity;
    private final Long usedSpace;
    private final Long nonDfsUsedSpace;

    /**
     * When the entry is not an object, get returns null for each key, so every field ends up null.
     */
    LiveDataNode(JsonNode node) {
      numBlocks = asLong(node.get("numBlocks"));
      lastContact = asLong(node.get("lastContact"));
      capacity = asLong(node.get("capacity"));
      usedSpace = asLong(node.get("usedSpace"));
      nonDfsUsedSpace = asLong(node.get("nonDfsUsedSpace"));
    }

    public Long getNumBlocks() {
      return numBlocks;
    }

    public Long getLastContact() {
      return lastContact;
    }

    public Long getCapacity() {
      return capacity;
    }

    public Long getUsedSpace() {
      return usedSpace;
    }

    public Long getNonDfsUsedSpace() {
      return nonDfsUsedSpace;
    }

    /**
     * The contact time is required too, not only the three space figures.
     */
    public boolean hasSpaceInformation() {
      return lastContact != null && capacity != null && usedSpace != null
          && nonDfsUsedSpace != null;
    }
  }

  /**
   * A node identifier ({@code host} or {@code host:port}) split in its parts.
   */
  public static class HostAndPortStrings {
    public final String hostname;
    /**
     * This is null when the identifier had no colon.
     */
    public final String port;

    HostAndPortStrings(String hostname, String port) {
      this.hostname = hostname;
      this.port = port;
    }

    @Override
    public String toString() {
      // For example, host "dn1" with port "9866" prints "dn1:9866", and host "dn1" with a null
      // port prints "dn1".
      return port == null ? hostname : hostname + ":" + port;
    }
  }

  private final JmxBeanJson bean;
  /**
   * Keys are the node identifiers exactly as they appear in the bean's LiveNodes object.
   */
  private final ImmutableMap<String, LiveDataNode> liveDataNodes;
  private final ImmutableMap<String, JsonNode> deadDataNodes;
  private final ImmutableMap<String, JsonNode> decomDataNodes;
  /**
   * Directory names are the keys of the active and failed objects; their values are ignored.
   */
  private final List<String> activeNameDirectories;
  private final List<String> failedNameDirectories;
  private final JsonNode journalTransactionInfo;

  /**
   * The bean is stored first because the parsing below reads from it.
   */
  private NameNodeMXBeanWrapper(JmxBeanJson bean) {
    this.bean = bean;
    ImmutableMap.Builder<String, LiveDataNode> live = ImmutableMap.builder();
    for (Map.Entry<String, JsonNode> e : nodes(bean.getJson("LiveNodes")).entrySet()) {
      live.put(e.getKey(), new LiveDataNode(e.getValue()));
    }
    liveDataNodes = live.build();
    deadDataNodes = nodes(bean.getJson("DeadNodes"));
    decomDataNodes = nodes(bean.getJson("DecomNodes"));
    JsonNode dirs = bean.getJson("NameDirStatuses");
    // A missing NameDirStatuses attribute gives two empty lists.
    activeNameDirectories = fieldNames(dirs == null ? null : dirs.get("active"));
    failedNameDirectories = fieldNames(dirs == null ? null : dirs.get("failed"));
    journalTransactionInfo = bean.getJson("JournalTransactionInfo");
  }

  /**
   * Parses the bean's JSON; null when it is not a NameNodeInfo bean.
   */
  public static NameNodeMXBeanWrapper create(String json) {
    JmxBeanJson bean = JmxBeanJson.parse(json);
    // Because && binds tighter than ||, a bean is accepted if it has Total or LiveNodes; for
    // example, a bean with only LiveNodes passes.
    if (bean == null || !bean.has("Total") && !bean.has("LiveNodes")) {
      return null;
    }
    return new NameNodeMXBeanWrapper(bean);
  }

  public boolean hasSpaceInformation() {
    return bean.has("Total") && bean.has("Used") && bean.has("NonDfsUsedSpace");
  }

  public Long getTotal() {
    return bean.getLong("Total");
  }

  public Long getUsed() {
    return bean.getLong("Used");
  }

  public Long getNonDfsUsedSpace() {
    return bean.getLong("NonDfsUsedSpace");
  }

  /**
   * The NameNode reports an empty Safemode text when it is not in safe mode.
   */
  public boolean inSafeMode() {
    String safemode = bean.getString("Safemode");
    // Any non-blank text, such as a safe mode notice, counts as in safe mode; an absent, empty or
    // whitespace value does not.
    return safemode != null && !safemode.trim().isEmpty();
  }

  public ImmutableMap<String, LiveDataNode> getLiveDataNodes() {
    return liveDataNodes;
  }

  public ImmutableMap<String, JsonNode> getDeadDataNodes() {
    return deadDataNodes;
  }

  public ImmutableMap<String, JsonNode> getDecomissioningDataNodes() {
    return decomDataNodes;
  }

  public List<String> getActiveNameDirectories() {
    return activeNameDirectories;
  }

  public List<String> getFailedNameDirectories() {
    return failedNameDirectories;
  }

  public boolean isUpgradeFinalized() {
    Boolean finalized = bean.getBoolean("UpgradeFinalized");
    // An absent attribute counts as finalized; non-boolean text parses to false.
    return finalized == null || finalized;
  }

  /**
   * The rolling upgrade in progress, or null when there is none.
   */
  public JsonNode getRollingUpgradeStatus() {
    // Blank text gives null too, since getJson treats it as absent.
    return bean.getJson("RollingUpgradeStatus");
  }

  public Long getJournalTransactionLastAppliedOrWrittenTxId() {
    return txId("LastAppliedOrWrittenTxId");
  }

  public Long getJournalTransactionMostRecentCheckpointTxId() {
    return txId("MostRecentCheckpointTxId");
  }

  /**
   * The NameNode's check of the enabled erasure coding policies against the topology, or null
   * when it does not report one.
   */
  public HdfsEcWithTopologyResult getVerifyECWithTopologyResult() {
    JsonNode result = bean.getJson("VerifyECWithTopologyResult");
    // The result may arrive as JSON text, which getJson parses; without isSupported there is
    // nothing to report.
    if (result == null || !result.has("isSupported")) {
      return null;
    }
    JsonNode message = result.get("resultMessage");
    // asText on a boolean node gives "true" or "false"; any other text becomes false.
    return new HdfsEcWithTopologyResult(Boolean.valueOf(result.get("isSupported").asText()),
        message == null || message.isNull() ? null : message.asText());
  }

  /**
   * Splits a node identifier of the node lists, {@code host} or {@code host:port}.
   */
  public HostAndPortStrings parseNodeIdentifier(String identifier) {
    // The identifier must not be null. The last colon is used, so "dn1:9866" gives host "dn1" and
    // port "9866", while "dn1" gives a null port.
    int colon = identifier.lastIndexOf(':');
    if (colon < 0) {
      return new HostAndPortStrings(identifier, null);
    }
    return new HostAndPortStrings(identifier.substring(0, colon),
        identifier.substring(colon + 1));
  }

  private Long txId(String field) {
    // has is true even for a JSON null value; asLong turns that into null.
    if (journalTransactionInfo == null || !journalTransactionInfo.has(field)) {
      return null;
    }
    return asLong(journalTransactionInfo.get(field));
  }

  private static ImmutableMap<String, JsonNode> nodes(JsonNode map) {
    ImmutableMap.Builder<String, JsonNode> builder = ImmutableMap.builder();
    // A value that is not an object, such as an array, gives an empty map; the fields keep their
    // JSON order.
    if (map != null && map.isObject()) {
      Iterator<Map.Entry<String, JsonNode>> it = map.fields();
      while (it.hasNext()) {
        Map.Entry<String, JsonNode> e = it.next();
        builder.put(e.getKey(), e.getValue());
      }
    }
    return builder.build();
  }

  private static List<String> fieldNames(JsonNode map) {
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    if (map != null && map.isObject()) {
      Iterator<String> it = map.fieldNames();
      while (it.hasNext()) {
        builder.add(it.next());
      }
    }
    return builder.build();
  }

  /**
   * Numbers are returned directly, with decimals truncated by asLong; text is trimmed and parsed,
   * so " 42 " gives 42 and "4.2" gives null.
   */
  static Long asLong(JsonNode v) {
    if (v == null || v.isNull()) {
      return null;
    }
    if (v.isNumber()) {
      return v.asLong();
    }
    try {
      return Long.valueOf(v.asText().trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public String toString() {
    // Prints the whole raw bean node, not the parsed fields.
    return Objects.toStringHelper(this).add("bean", bean.getNode()).toString();
  }
}
