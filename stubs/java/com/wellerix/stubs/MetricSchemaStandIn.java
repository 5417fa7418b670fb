/*
 * Part of the management-server stand-in, for local runs only: the management server serves the
 * metric schema together with the cross-entity aggregates it builds from it. This prints the
 * daemon's shipped schema.json with those aggregates, as the JSON that PollingScmProxy reads;
 * stubs/scm/scm_server.py serves it with --schema.
 */
package com.wellerix.stubs;

import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MetricsAndHash;
import com.wellerix.enterprise.JsonUtil2;

public final class MetricSchemaStandIn {
  private MetricSchemaStandIn() {
  }

  public static void main(String[] args) throws Exception {
    MetricSchema schema = MetricSchema.createFromSchemaResource("schema.json", true);
    System.out.println(JsonUtil2.valueAsString(MetricsAndHash.createMetricsAndHash(schema)));
  }
}
