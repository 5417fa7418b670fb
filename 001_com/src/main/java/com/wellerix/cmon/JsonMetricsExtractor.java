package com.wellerix.cmon;

import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads metric values out of a JSON document, such as the metrics a server publishes over HTTP.
 * Visitors walk the document's objects; each can pull the values at given key paths below the
 * object it visits.
 */
public class JsonMetricsExtractor {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** A chain of object keys from a node down to one numeric value, stored under a metric. */
  public static class JsonMetricPath {
    private final MetricInfo metric;
    private final ImmutableList<String> keys;
    private final Double defaultValue;

    /**
     * Paths are made only through Builder, which checks the metric and keys.
     */
    private JsonMetricPath(MetricInfo metric, ImmutableList<String> keys, Double defaultValue) {
      this.metric = metric;
      this.keys = keys;
      this.defaultValue = defaultValue;
    }

    public MetricInfo getMetric() {
      return metric;
    }

    public ImmutableList<String> getKeys() {
      return keys;
    }

    /** The value used when the path is missing; null means no value then. */
    public Double getDefaultValue() {
      return defaultValue;
    }

    public static class Builder {
      private MetricInfo metric;
      /**
       * Keys are kept in the order they are added; the first key is looked up in the node being
       * visited.
       */
      private final ImmutableList.Builder<String> keys = ImmutableList.builder();
      private Double defaultValue;

      public Builder setMetric(MetricInfo metric) {
        this.metric = metric;
        return this;
      }

      public Builder addKey(String key) {
        keys.add(Preconditions.checkNotNull(key));
        return this;
      }

      public Builder setDefaultValue(Double defaultValue) {
        this.defaultValue = defaultValue;
        return this;
      }

      /**
       * The metric and at least one key are required; the default value may stay null.
       */
      public JsonMetricPath build() {
        Preconditions.checkNotNull(metric);
        ImmutableList<String> path = keys.build();
        // An empty path would name the visited node itself, which is an object, not a number.
        Preconditions.checkArgument(!path.isEmpty());
        return new JsonMetricPath(metric, path, defaultValue);
      }
    }
  }

  /** A JSON object node with the key it is held under; the root has no name. */
  public static class JsonNodeWrapper {
    private final JsonNode node;
    private final String nodeName;

    public JsonNodeWrapper(JsonNode node, String nodeName) {
      this.node = Preconditions.checkNotNull(node);
      // Only a null name marks the root; a child held under the empty key "" is not the root.
      this.nodeName = nodeName;
    }

    public JsonNode getNode() {
      return node;
    }

    public String getNodeName() {
      return nodeName;
    }

    public boolean isRootNode() {
      return nodeName == null;
    }
  }

  /** Visits the object nodes of a document, root first; returning false skips a node's children. */
  public interface JsonNodeVisitor {
    /**
     * Return true to walk into the node's object children, false to skip them.
     */
    boolean visit(JsonNodeWrapper node, JsonMetricsExtractor extractor);
  }

  /** Extracts the given paths below the root of the document. */
  public static class RootNodeVisitor implements JsonNodeVisitor {
    private final ImmutableList<JsonMetricPath> metricsToExtract;
    /**
     * Values build up over every visit. Running a second document overwrites the metrics it yields
     * and keeps the rest.
     */
    private final Map<MetricEnum, Double> extracted = Maps.newHashMap();

    public RootNodeVisitor(Collection<JsonMetricPath> metricsToExtract) {
      Preconditions.checkNotNull(metricsToExtract);
      // An empty collection fails with IllegalArgumentException.
      Preconditions.checkArgument(!metricsToExtract.isEmpty(), "No metrics to extract");
      this.metricsToExtract = ImmutableList.copyOf(metricsToExtract);
    }

    @Override
    public boolean visit(JsonNodeWrapper node, JsonMetricsExtractor extractor) {
      if (node.isRootNode()) {
        // Only the root is read; paths are resolved from there.
        extracted.putAll(extractor.extractMetricsFromNode(node, metricsToExtract));
      }
      // Always false, so the walk never goes below the root.
      return false;
    }

    /**
     * The live map is returned, so later visits still change what the caller holds.
     */
    public Map<MetricEnum, Double> getExtracted() {
      return extracted;
    }
  }

  /** Parses the document and lets each visitor walk it. */
  public void extractMetrics(InputStream in, List<? extends JsonNodeVisitor> visitors)
      throws IOException {
    Preconditions.checkNotNull(in);
    Preconditions.checkNotNull(visitors);
    JsonNode root = MAPPER.readTree(in);
    // When the mapper gives no tree, no visitor is called.
    if (root == null) {
      return;
    }
    // The document is parsed once. Each visitor then gets its own walk from the root, in list
    // order.
    for (JsonNodeVisitor visitor : visitors) {
      walk(new JsonNodeWrapper(root, null), visitor);
    }
  }

  private void walk(JsonNodeWrapper node, JsonNodeVisitor visitor) {
    if (!visitor.visit(node, this)) {
      return;
    }
    // A node that is not an object, such as a root array, has no fields, so only the node itself
    // is visited.
    Iterator<Map.Entry<String, JsonNode>> fields = node.getNode().fields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> field = fields.next();
      // Only object values are walked into. Arrays are skipped, so objects inside arrays are never
      // visited.
      if (field.getValue().isObject()) {
        walk(new JsonNodeWrapper(field.getValue(), field.getKey()), visitor);
      }
    }
  }

  /**
   * The values at the paths below the node. A missing path gives its default value, or nothing;
   * a path that ends at a value that is not a number fails with JsonUtil2.JsonRuntimeException.
   */
  public Map<MetricEnum, Double> extractMetricsFromNode(JsonNodeWrapper node,
      Collection<JsonMetricPath> paths) {
    Preconditions.checkNotNull(node);
    Preconditions.checkNotNull(paths);
    // When two paths name the same metric, the later path with a value wins. A later path with no
    // value and no default leaves the earlier value in place.
    Map<MetricEnum, Double> extracted = Maps.newHashMap();
    for (JsonMetricPath path : paths) {
      JsonNode value = node.getNode();
      for (String key : path.getKeys()) {
        // Once a key is missing, the value stays null through the remaining keys. A key below a
        // non-object also gives null.
        value = value == null ? null : value.get(key);
      }
      // An explicit JSON null is treated the same as a missing path.
      if (value == null || value.isNull()) {
        if (path.getDefaultValue() != null) {
          extracted.put(path.getMetric().getMetricEnum(), path.getDefaultValue());
        }
      } else if (value.isNumber()) {
        // Integers become doubles, so 3 gives 3.0; values above 2^53 can lose precision.
        extracted.put(path.getMetric().getMetricEnum(), value.asDouble());
      } else {
        // A string such as "5" is not a number and fails here. One bad path fails the whole call,
        // and the values already gathered are discarded.
        throw new JsonUtil2.JsonRuntimeException(String.format(
            "Value at %s for metric %s is not a number: %s", path.getKeys(),
            path.getMetric().getName(), value));
      }
    }
    return extracted;
  }
}
