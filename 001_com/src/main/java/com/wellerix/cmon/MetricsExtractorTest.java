/*
 * Checks MetricsExtractor, which fills target metrics from a map of metric values. It uses
 * mappings from a target name to source names, resolved against the current MetricSchema. The
 * tests show that a target receives the sum of its source values, that inputs not named in any
 * mapping are dropped, and that the result holds only targets. Mappings are Mockito mocks built by
 * the two generateMapping helpers. isValidMapping is exercised apart from extraction, for an
 * incompatible pair and for unknown names.
 */
package com.wellerix.cmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class MetricsExtractorTest {

  /**
   * Looked up from the current schema once per test instance; JUnit 4 builds a new instance for
   * each test method.
   */
  private final MetricInfo appsFailed = MetricSchema.getCurrentSchema().getMetricInfo(
      MetricEnum.APPS_FAILED);

  private final MetricInfo appsKilled = MetricSchema.getCurrentSchema().getMetricInfo(
      MetricEnum.APPS_KILLED);

  private final MetricInfo appsCompleted = MetricSchema.getCurrentSchema().getMetricInfo(
      MetricEnum.APPS_COMPLETED);

  private final MetricInfo jobsFailed = MetricSchema.getCurrentSchema().getMetricInfo(
      MetricEnum.JOBS_FAILED);

  private MetricsExtractor extractor;

  @Before
  public void setUp() {
    // A new extractor for each test keeps any state from carrying over between cases.
    extractor = new MetricsExtractor();
  }

  @Test
  public void testEmptyMappings() {
    // With no mappings and no inputs, the result is an empty map, not null.
    Map<MetricEnum, Double> extracted = extractor.extractMetrics(ImmutableMap.<MetricEnum, Double>of(),
      ImmutableSet.<MetricsExtractor.MetricMapping>of(), MetricSchema.getCurrentSchema());

    assertNotNull(extracted);
    assertTrue(extracted.isEmpty());
  }

  @Test
  public void testSimpleMapping() {
    MetricsExtractor.MetricMapping mapping = generateMapping(appsCompleted, appsFailed);

    Map<MetricEnum, Double> metrics = Maps.newHashMap();
    // ACTIVE_APPLICATIONS is not a source of the mapping, so it must not appear in the output.
    metrics.put(MetricEnum.ACTIVE_APPLICATIONS, 3d);
    metrics.put(MetricEnum.APPS_FAILED, 7d);

    Map<MetricEnum, Double> extracted = extractor.extractMetrics(metrics,
      ImmutableSet.<MetricsExtractor.MetricMapping>of(mapping), MetricSchema.getCurrentSchema());
    assertNotNull(extracted);
    assertEquals(1, extracted.size());
    // With one source the target copies it: APPS_FAILED 7 becomes APPS_COMPLETED 7.0.
    assertEquals(7.0d, extracted.get(MetricEnum.APPS_COMPLETED), 0.00001);
  }

  @Test
  public void testMultiMapping() {
    MetricsExtractor.MetricMapping mapping = generateMapping(
        appsCompleted,
        appsFailed,
        appsKilled
    );

    Map<MetricEnum, Double> metrics = Maps.newHashMap();
    metrics.put(MetricEnum.ACTIVE_APPLICATIONS, 3d);
    metrics.put(MetricEnum.APPS_FAILED, 7d);
    metrics.put(MetricEnum.APPS_KILLED, 35d);

    Map<MetricEnum, Double> extracted = extractor.extractMetrics(metrics,
      ImmutableSet.<MetricsExtractor.MetricMapping>of(mapping), MetricSchema.getCurrentSchema());
    assertNotNull(extracted);
    assertEquals(1, extracted.size());
    // Sources are summed: 7 failed plus 35 killed gives 42 completed, within a 0.00001 tolerance.
    assertEquals(42.0d, extracted.get(MetricEnum.APPS_COMPLETED), 0.00001);
  }

  @Test
  public void testMismatchUnits() {
    MetricsExtractor.MetricMapping mapping = generateMapping(jobsFailed, appsFailed);

    Map<MetricEnum, Double> metrics = Maps.newHashMap();
    metrics.put(MetricEnum.ACTIVE_APPLICATIONS, 3d);
    metrics.put(MetricEnum.APPS_FAILED, 7d);

    Map<MetricEnum, Double> extracted = extractor.extractMetrics(metrics,
      ImmutableSet.<MetricsExtractor.MetricMapping>of(mapping), MetricSchema.getCurrentSchema());
    assertNotNull(extracted);
    // Extraction still yields output for this mapping. Only isValidMapping rejects the jobs_failed
    // target with an apps_failed source, so the two checks act independently here.
    assertFalse(extracted.isEmpty());

    assertFalse(extractor.isValidMapping(mapping, MetricSchema.getCurrentSchema()));
  }

  @Test
  public void testNonExistingMetrics() {
    // An unknown name is rejected whether it is a source or the target. In both cases extraction
    // throws NullPointerException rather than skipping the mapping.
    MetricsExtractor.MetricMapping mapping = generateMapping("jobs_failed", "jobs_foobar");
    assertFalse(extractor.isValidMapping(mapping, MetricSchema.getCurrentSchema()));
    verifyNonExistingMetricException(mapping);

    mapping = generateMapping("jobs_foobar", "jobs_failed");
    assertFalse(extractor.isValidMapping(mapping, MetricSchema.getCurrentSchema()));
    verifyNonExistingMetricException(mapping);
  }

  private void verifyNonExistingMetricException(MetricsExtractor.MetricMapping mapping) {
    try {
      Map<MetricEnum, Double> metrics = Maps.newHashMap();
      metrics.put(MetricEnum.ACTIVE_APPLICATIONS, 3d);
      metrics.put(MetricEnum.APPS_FAILED, 7d);
      extractor.extractMetrics(metrics, ImmutableSet.<MetricsExtractor.MetricMapping>of(mapping),
        MetricSchema.getCurrentSchema());
      // fail throws AssertionError, which the NullPointerException catch does not swallow, so a
      // call that returns normally fails the test.
      fail("extractMetrics should have thrown.");
    } catch (NullPointerException e) {
      // pass
    }
  }

  private MetricsExtractor.MetricMapping generateMapping(String target, String ... sources) {
    // Only getTargetName and getSourceNames are stubbed; any other MetricMapping method returns
    // Mockito's default. Sources go into a Set, so a name listed twice counts once.
    MetricsExtractor.MetricMapping ret = mock(MetricsExtractor.MetricMapping.class);

    Set<String> sourcesNames = Sets.newHashSet();
    Collections.addAll(sourcesNames, sources);

    doReturn(target).when(ret).getTargetName();
    doReturn(sourcesNames).when(ret).getSourceNames();
    return ret;
  }

  /**
   * Builds the same kind of mock, but takes the names from MetricInfo objects, so the tests can
   * reuse schema entries without retyping names.
   */
  private MetricsExtractor.MetricMapping generateMapping(MetricInfo target, MetricInfo ... sources) {
    MetricsExtractor.MetricMapping ret = mock(MetricsExtractor.MetricMapping.class);

    Set<String> sourcesNames = Sets.newHashSet();
    for (MetricInfo source : sources) {
      sourcesNames.add(source.getName());
    }

    doReturn(target.getName()).when(ret).getTargetName();
    doReturn(sourcesNames).when(ret).getSourceNames();
    return ret;
  }

}
