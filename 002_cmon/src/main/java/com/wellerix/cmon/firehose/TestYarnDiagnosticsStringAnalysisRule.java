/*
 * Checks that YarnDiagnosticsStringAnalysisRule turns an application's diagnostics text into a
 * single "diagnostics" synthetic attribute. Short text is kept as is, long text is cut to its
 * first 500 characters, and details without diagnostics produce an empty map.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;

import java.util.Map;

import org.junit.Test;

public class TestYarnDiagnosticsStringAnalysisRule {

  /**
   * Fills the application fields but never sets diagnostics, so each test controls that field
   * alone.
   */
  private AvroYarnApplicationDetails getBaseYarnDetails() {
    AvroYarnApplication app = new AvroYarnApplication();
    app.setId("id");
    app.setName("a");
    app.setStartTimeMs(0l);
    app.setEndTimeMs(0l);
    app.setUser("b");
    app.setPool("c");
    app.setServiceName("service");

    AvroYarnApplicationDetails details = new AvroYarnApplicationDetails();
    details.setApplication(app);

    return details;
  }

  @Test
  public void testShortString() {
    AvroYarnApplicationDetails details = getBaseYarnDetails();
    details.setDiagnostics("test");
    YarnDiagnosticsStringAnalysisRule rule = new YarnDiagnosticsStringAnalysisRule();
    Map<String, String> syntheticAttrs = rule.process(details);
    assertEquals(1, syntheticAttrs.size());
    assertEquals("test", syntheticAttrs.get("diagnostics"));
  }

  @Test
  public void testTruncateString() {
    AvroYarnApplicationDetails details = getBaseYarnDetails();
    StringBuilder longString = new StringBuilder();
    StringBuilder shortString = new StringBuilder();
    // Both builders get 500 'a's, and the long one then gets 1000 more, for 1500 characters in
    // total. The expected attribute equals the 500-character string, so the rule keeps only the
    // first 500.
    for (int i = 0; i < 500; i++) {
      longString.append("a");
      shortString.append("a");
    }
    for (int i = 0; i < 1000; i++) {
      longString.append("a");
    }
    details.setDiagnostics(longString.toString());
    YarnDiagnosticsStringAnalysisRule rule = new YarnDiagnosticsStringAnalysisRule();
    Map<String, String> syntheticAttrs = rule.process(details);
    assertEquals(1, syntheticAttrs.size());
    assertEquals(shortString.toString(),
        syntheticAttrs.get("diagnostics"));
  }

  @Test
  public void testNullDiagnostics() {
    // Diagnostics is never set, and the rule must add no attribute at all rather than an empty
    // value.
    AvroYarnApplicationDetails details = getBaseYarnDetails();
    YarnDiagnosticsStringAnalysisRule rule = new YarnDiagnosticsStringAnalysisRule();
    Map<String, String> syntheticAttrs = rule.process(details);
    assertEquals(0, syntheticAttrs.size());
  }

}
