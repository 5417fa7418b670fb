package com.wellerix.cmon;

import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A metric schema in the form the management server hands it out: all its metrics and a hash of
 * them, which tells whether a schema changed.
 */
public class MetricsAndHash {
  /**
   * Jackson fills the fields through the no-argument constructor.
   */
  @JsonProperty
  private String metricsHash;
  @JsonProperty
  private List<MetricInfo> metrics;

  public MetricsAndHash() {
  }

  /**
   * Both are kept as given. The list is not copied, and getMetrics returns this same list.
   */
  public MetricsAndHash(String metricsHash, List<MetricInfo> metrics) {
    this.metricsHash = metricsHash;
    this.metrics = metrics;
  }

  /**
   * The metrics of the schema, deprecated ones included, in id order, with the SHA-1 of their
   * JSON as the hash.
   */
  public static MetricsAndHash createMetricsAndHash(MetricSchema schema)
      throws NoSuchAlgorithmException, IOException {
    Preconditions.checkNotNull(schema);
    List<MetricInfo> metrics = Lists.newArrayList(schema.getAllMetricInfo());
    metrics.addAll(schema.getDeprecatedMetrics());
    // Sorting by id makes the JSON, and so the hash, independent of the order in which the schema
    // yields its metrics.
    Collections.sort(metrics, new Comparator<MetricInfo>() {
      @Override
      public int compare(MetricInfo a, MetricInfo b) {
        return Integer.compare(a.getId(), b.getId());
      }
    });
    MessageDigest digest = MessageDigest.getInstance("SHA-1");
    byte[] hash = digest.digest(JsonUtil2.valueAsBytes(metrics));
    // SHA-1 gives 20 bytes, so the hash is 40 lower-case hex characters.
    return new MetricsAndHash(BaseEncoding.base16().lowerCase().encode(hash), metrics);
  }

  public String getMetricsHash() {
    return metricsHash;
  }

  public Collection<MetricInfo> getMetrics() {
    return metrics;
  }
}
