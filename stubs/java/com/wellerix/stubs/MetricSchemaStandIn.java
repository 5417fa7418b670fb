/*
 * Part of the management-server stand-in, for local runs only: the management server serves the
 * metric schema together with the cross-entity aggregates it builds from it. This prints the
 * daemon's shipped schema.json with those aggregates, as the JSON that PollingScmProxy reads;
 * stubs/scm/scm_server.py serves it with --schema. The entity types of the service plugins
 * (stubs/scm/monitoringTypes.json, or the file named as argument) are registered first, as the
 * management server knows them, so that their metrics keep their sources.
 */
package com.wellerix.stubs;

import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MetricsAndHash;
import com.wellerix.cmon.csd.CsdMonitoringTypes;
import com.wellerix.enterprise.JsonUtil2;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class MetricSchemaStandIn {
  private MetricSchemaStandIn() {
  }

  public static void main(String[] args) throws Exception {
    CsdMonitoringTypes.register(new String(Files.readAllBytes(
        Paths.get(args.length > 0 ? args[0] : "stubs/scm/monitoringTypes.json")),
        StandardCharsets.UTF_8));
    MetricSchema schema = MetricSchema.createFromSchemaResource("schema.json", true);
    System.out.println(JsonUtil2.valueAsString(MetricsAndHash.createMetricsAndHash(schema)));
  }
}
