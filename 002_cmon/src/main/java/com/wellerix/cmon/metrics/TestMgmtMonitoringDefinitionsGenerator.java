/*
 * Runs the generator's main with only -o into a temporary folder, reads back the JSON it wrote and
 * checks the service name, the exact role keys, unique metric names per role, two known entries,
 * and a second fixture written beside the first.
 */
package com.wellerix.cmon.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The generator as its main runs it: both fixtures are written where the -o option says, with the
 * metrics of every management role under names that are unique within the role.
 */
public class TestMgmtMonitoringDefinitionsGenerator {
  /**
   * The rule gives each test run a fresh folder and deletes it afterwards, so fixtures from one
   * run are never read by another.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void testWritesBothFixtures() throws Exception {
    File output = new File(folder.getRoot(), "mgmt_definitions.json");
    MgmtMonitoringDefinitionsGenerator.main(new String[] {"-o", output.getPath()});

    ObjectMapper mapper = new ObjectMapper();
    JsonNode fixture = mapper.readTree(output);
    assertEquals("MGMT", fixture.get("serviceName").asText());
    JsonNode roles = fixture.get("roleMetrics");
    assertEquals(ImmutableSet.of("ACTIVITYMONITOR", "EVENTSERVER", "HOSTMONITOR", "REPORTSMANAGER",
        "SERVICEMONITOR"), Sets.newHashSet(roles.fieldNames()));
    for (JsonNode metrics : roles) {
      Set<String> names = Sets.newHashSet();
      for (JsonNode metric : metrics) {
        // Set.add returns false on a repeat, so a duplicated name within one role fails the test
        // with that name as its message.
        assertTrue(metric.get("name").asText(), names.add(metric.get("name").asText()));
      }
    }
    assertTrue(names(roles.get("SERVICEMONITOR")).contains("mgmt_metric_schema_age"));
    assertTrue(fixture.get("entityMetrics").get("TIME_SERIES_TABLE").size() > 0);

    // The second fixture is opened by its fixed name in the folder of the -o file.
    JsonNode additional =
        mapper.readTree(new File(folder.getRoot(), "additional_metrics_fixture.json"));
    assertEquals(ImmutableSet.of("CMSERVER", "HOSTMONITOR", "SERVICEMONITOR"),
        Sets.newHashSet(additional.fieldNames()));
  }

  /**
   * Unlike the loop above, this helper does not fail on repeated names.
   */
  private static Set<String> names(JsonNode metrics) {
    Set<String> names = Sets.newHashSet();
    for (JsonNode metric : metrics) {
      names.add(metric.get("name").asText());
    }
    return names;
  }
}
