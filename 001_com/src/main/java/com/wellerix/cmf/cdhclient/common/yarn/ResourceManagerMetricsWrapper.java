/*
 * Parses the node listing, then replaces a null nodes holder or a null node list with empty ones.
 * Callers can therefore iterate metrics.nodes.node without null checks.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ResourceManager's {@code /ws/v1/cluster/nodes} answer.
 */
public class ResourceManagerMetricsWrapper {
  public final ResourceManagerMetrics metrics;

  private ResourceManagerMetricsWrapper(ResourceManagerMetrics metrics) {
    this.metrics = metrics;
  }

  public static ResourceManagerMetricsWrapper create(InputStream is) throws IOException {
    ResourceManagerMetrics metrics = YarnJson.MAPPER.readValue(is, ResourceManagerMetrics.class);
    // a cluster without nodes answers {"nodes":null}
    if (metrics.nodes == null) {
      metrics.nodes = new ResourceManagerMetrics.Nodes();
    }
    // This is checked separately because {"nodes":{"node":null}} leaves the holder set but the
    // list null.
    if (metrics.nodes.node == null) {
      metrics.nodes.node = Lists.newArrayList();
    }
    return new ResourceManagerMetricsWrapper(metrics);
  }
}
