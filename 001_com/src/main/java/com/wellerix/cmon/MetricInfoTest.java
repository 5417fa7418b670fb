/*
 * Tests how MetricInfo reads JSON metric definitions, writes them back, and answers questions
 * about units, equality, visibility and which entity types and releases each metric source applies
 * to. The string constants are JSON definitions that the tests parse with JsonUtil2 or a plain
 * Jackson ObjectMapper. Each parsed metric is checked directly or after a round trip through
 * serialization. Before each test, the current MetricSchema is fetched, and several tests walk
 * every metric in it. Version keys such as cdh4, cdh5 and enterprise, and explicit version ranges,
 * end up as ReleaseRangeMap entries per TimeSeriesEntityType, and most assertions compare against
 * those maps.
 */
package com.wellerix.cmon;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.SerializableMap;
import com.wellerix.enterprise.SerializableRange;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Unit test to check various functionalities of the MetricInfo class.
 */
public class MetricInfoTest {
  /**
   * Definition that parses cleanly and drives several tests: four entity types, JOURNALNODE with
   * only a cdh4 source (so it drops out for CDH5 queries), REGIONSERVER using the
   * AGGREGATE$$source::metric form, a numerator/denominator unit pair and a weighting metric.
   */
  public final static String goodMetric =
    "{" +
    "     \"id\": 18639," +
    "      \"name\": \"rpc_authorization_failures\"," +
    "      \"context\": [\"role\"]," +
    "      \"metric_source\": {" +
    "        \"DATANODE\": {" +
    "          \"cdh5\": \"rpc.metrics.rpcAuthorizationFailures\"," +
    "          \"cdh4\": \"Hadoop:service=DataNode,name=RpcActivityForPort::RpcAuthorizationFailures\"" +
    "        },\n" +
    "        \"JOURNALNODE\": {\n" +
    "          \"cdh4\": \"Hadoop:service=JournalNode,name=RpcActivityForPort::RpcAuthorizationFailures\"" +
    "        },\n" +
    "        \"NAMENODE\": {\n" +
    "          \"cdh5\": \"rpc.metrics.rpcAuthorizationFailures\",\n" +
    "          \"cdh4\": \"Hadoop:service=NameNode,name=RpcActivityForPort::RpcAuthorizationFailures\"" +
    "        },\n" +
    "        \"REGIONSERVER\": {\n" +
    "          \"cdh5\": \"AGGREGATE$$baseSource::baseMetric\",\n" +
    "          \"cdh4\": \"AGGREGATE$$baseSource::baseMetric\"" +
    "        }" +
    "      }," +
    "      \"type\": \"long\"," +
    "      \"units\": { " +
    "        \"numerator\" : \"failures\"," +
    "         \"denominator\" : \"seconds\"" +
    "      }," +
    "      \"hidden\": \"false\"," +
    "      \"test_value\": 0.0," +
    "      \"collectionFrequencyMs\": 60000," +
    "      \"weighting_metric\": \"accept_recovery_num_ops\"," +
    "      \"attrs\": [\"\"]" +
    "    }";

  /**
   * Same sources as goodMetric but with no name, no weighting metric and only a numerator unit, so
   * the units string and i18n details fall back to the single-unit form with no argument keys.
   */
  public final static String goodMetricDifferentUnits =
      "{" +
      "     \"id\": 18639," +
      "      \"context\": [\"role\"]," +
      "      \"metric_source\": {" +
      "        \"DATANODE\": {" +
      "          \"cdh5\": \"rpc.metrics.rpcAuthorizationFailures\"," +
      "          \"cdh4\": \"Hadoop:service=DataNode,name=RpcActivityForPort::RpcAuthorizationFailures\"" +
      "        },\n" +
      "        \"JOURNALNODE\": {\n" +
      "          \"cdh4\": \"Hadoop:service=JournalNode,name=RpcActivityForPort::RpcAuthorizationFailures\"" +
      "        },\n" +
      "        \"NAMENODE\": {\n" +
      "          \"cdh5\": \"rpc.metrics.rpcAuthorizationFailures\",\n" +
      "          \"cdh4\": \"Hadoop:service=NameNode,name=RpcActivityForPort::RpcAuthorizationFailures\"" +
      "        },\n" +
      "        \"REGIONSERVER\": {\n" +
      "          \"cdh5\": \"AGGREGATE$$baseSource::baseMetric\",\n" +
      "          \"cdh4\": \"AGGREGATE$$baseSource::baseMetric\"" +
      "        }" +
      "      }," +
      "      \"type\": \"long\"," +
      "      \"units\": { " +
      "        \"numerator\" : \"seconds\"" +
      "      }," +
      "      \"hidden\": \"false\"," +
      "      \"test_value\": 0.0," +
      "      \"collectionFrequencyMs\": 60000," +
      "      \"attrs\": [\"\"]" +
      "    }";

  /**
   * Mixes an entity type and version keys that the parser does not recognise with known ones;
   * MASTER carries only unknown versions and so is left with nothing, which the test for this
   * constant expects to drop the whole entity.
   */
  public final static String metricWithUnknownSourcesAndVersions =
      "{" +
      "     \"id\": 18639," +
      "      \"name\": \"rpc_authorization_failures\"," +
      "      \"context\": [\"role\"]," +
      "      \"metric_source\": {" +
      "        \"UNKNOWN_METRIC_SOURCE\": {" +
      "          \"cdh5\": \"rpc.metrics.rpcAuthorizationFailures\"," +
      "          \"cdh4\": \"Hadoop:service=DataNode,name=RpcActivityForPort::RpcAuthorizationFailures\"" +
      "        },\n" +
      "        \"JOURNALNODE\": {\n" +
      "          \"cdh4\": \"Hadoop:service=JournalNode,name=RpcActivityForPort::RpcAuthorizationFailures\"" +
      "        },\n" +
      "        \"NAMENODE\": {\n" +
      "          \"cdh5\": \"rpc.metrics.rpcAuthorizationFailures\",\n" +
      "          \"unknown_version\": \"rpc.metrics.rpcAuthorizationFailures\",\n" +
      "          \"cdh4\": \"Hadoop:service=NameNode,name=RpcActivityForPort::RpcAuthorizationFailures\"" +
      "        },\n" +
      // this one is expected to be excluded
      "        \"MASTER\": {\n" +
      "          \"unknown_version_1\": \"rpc.metrics.rpcAuthorizationFailures\",\n" +
      "          \"unknown_version_2\": \"rpc.metrics.rpcAuthorizationFailures\"\n" +
      "        },\n" +
      "        \"REGIONSERVER\": {\n" +
      "          \"cdh5\": \"AGGREGATE$$baseSource::baseMetric\",\n" +
      "          \"cdh4\": \"AGGREGATE$$baseSource::baseMetric\"" +
      "        }" +
      "      }," +
      "      \"type\": \"long\"," +
      "      \"units\": { " +
      "        \"numerator\" : \"failures\"," +
      "         \"denominator\" : \"seconds\"" +
      "      }," +
      "      \"hidden\": \"false\"," +
      "      \"test_value\": 0.0," +
      "      \"collectionFrequencyMs\": 60000," +
      "      \"weighting_metric\": \"accept_recovery_num_ops\"," +
      "      \"attrs\": [\"\"]" +
      "    }";

  // Sample metric info from an Enterprise subscription.
  public final static String enterpriseMetric =
      "{\n" +
      "      \"id\": 26031,\n" +
      "      \"name\": \"cm_agent_heartbeats_processed\",\n" +
      "      \"metric_source\": {\n" +
      "        \"CMSERVER\": {\n" +
      "          \"enterprise\": \"mock.source.enterprise\"\n" +
      "        }\n" +
      "      },\n" +
      "      \"units\": {\n" +
      "        \"numerator\": \"heartbeats\"\n" +
      "      },\n" +
      "      \"test_value\": 100,\n" +
      "      \"collectionFrequencyMs\": 60000,\n" +
      "      \"sections\": {\n" +
      "      },\n" +
      "      \"attrs\": [\"counter\"]\n" +
      "    }";

  // Sample metric info with key being a version range.
  // Key has one appropriately-formatted distribution range.
  public static final String metricWithVersionRange =
      "{\n" +
      "  \"aliases\": [],\n" +
      "  \"attrs\": [],\n" +
      "  \"baseMetric\": null,\n" +
      "  \"baseSource\": null,\n" +
      "  \"choices\": null,\n" +
      "  \"collectionFrequencyMs\": 60000,\n" +
      "  \"context\": [],\n" +
      "  \"deprecated\": false,\n" +
      "  \"id\": 33792,\n" +
      "  \"name\": \"mock_metric_with_version_range\",\n" +
      "  \"sections\": null,\n" +
      "  \"sourceType\": \"CSD\",\n" +
      "  \"test_value\": 0.0,\n" +
      "  \"type\": \"DOUBLE\",\n" +
      "  \"units\": {\n" +
      "    \"numerator\": \"ms\"\n" +
      "  },\n" +
      "  \"version_range_metric_source\": {\n" +
      "    \"DATANODE\": [\n" +
      "      {\n" +
      "        \"keys\": [\n" +
      "          {\n" +
      "            \"end\": \"CDH 6.3.2\",\n" +
      "            \"endType\": \"OPEN\",\n" +
      "            \"start\": \"CDH 5.16.2\",\n" +
      "            \"startType\": \"CLOSED\"\n" +
      "          }\n" +
      "        ],\n" +
      "        \"values\": [\n" +
      "          \"mock.metric.source\"\n" +
      "        ]\n" +
      "      }\n" +
      "    ]\n" +
      "  },\n" +
      "  \"weightingMetricName\": null,\n" +
      "  \"weighting_metric\": null\n" +
      "}";

  // The same as the above except there are two ranges but they are not contiguous
  public static final String metricWithNonContiguousVersionRange =
      "{\n" +
      "  \"aliases\": [],\n" +
      "  \"attrs\": [],\n" +
      "  \"baseMetric\": null,\n" +
      "  \"baseSource\": null,\n" +
      "  \"choices\": null,\n" +
      "  \"collectionFrequencyMs\": 60000,\n" +
      "  \"context\": [],\n" +
      "  \"deprecated\": false,\n" +
      "  \"id\": 33792,\n" +
      "  \"name\": \"mock_metric_with_version_range\",\n" +
      "  \"sections\": null,\n" +
      "  \"sourceType\": \"CSD\",\n" +
      "  \"test_value\": 0.0,\n" +
      "  \"type\": \"DOUBLE\",\n" +
      "  \"units\": {\n" +
      "    \"numerator\": \"ms\"\n" +
      "  },\n" +
      "  \"version_range_metric_source\": {\n" +
      "    \"DATANODE\": [\n" +
      "      {\n" +
      "        \"keys\": [\n" +
      "          {\n" +
      "            \"end\": \"CDH 6.3.2\",\n" +
      "            \"endType\": \"OPEN\",\n" +
      "            \"start\": \"CDH 5.16.2\",\n" +
      "            \"startType\": \"CLOSED\"\n" +
      "          },\n" +
      "          {\n" +
      "            \"end\": \"CDH 7.1.1\",\n" +
      "            \"endType\": \"OPEN\",\n" +
      "            \"start\": \"CDH 7.0.0\",\n" +
      "            \"startType\": \"CLOSED\"\n" +
      "          }\n" +
      "        ],\n" +
      "        \"values\": [\n" +
      "          \"mock.metric.source\",\n" +
      "          \"mock.metric.source.again\"\n" +
      "        ]\n" +
      "      }\n" +
      "    ]\n" +
      "  },\n" +
      "  \"weightingMetricName\": null,\n" +
      "  \"weighting_metric\": null\n" +
      "}";

  // The same as the above except there are three contiguous ranges spanning CDH5 to CDH7.
  public static final String metricWithRangesWithinMajor =
      "{\n" +
      "  \"aliases\": [],\n" +
      "  \"attrs\": [],\n" +
      "  \"baseMetric\": null,\n" +
      "  \"baseSource\": null,\n" +
      "  \"choices\": null,\n" +
      "  \"collectionFrequencyMs\": 60000,\n" +
      "  \"context\": [],\n" +
      "  \"deprecated\": false,\n" +
      "  \"id\": 33792,\n" +
      "  \"name\": \"mock_metric_with_version_range\",\n" +
      "  \"sections\": null,\n" +
      "  \"sourceType\": \"CSD\",\n" +
      "  \"test_value\": 0.0,\n" +
      "  \"type\": \"DOUBLE\",\n" +
      "  \"units\": {\n" +
      "    \"numerator\": \"ms\"\n" +
      "  },\n" +
      "  \"version_range_metric_source\": {\n" +
      "    \"DATANODE\": [\n" +
      "      {\n" +
      "        \"keys\": [\n" +
      "          {\n" +
      "            \"end\": \"CDH 7.0.3\",\n" +
      "            \"endType\": \"OPEN\",\n" +
      "            \"start\": \"CDH 5.0.0\",\n" +
      "            \"startType\": \"CLOSED\"\n" +
      "          },\n"+
      "          {\n" +
      "            \"end\": \"CDH 7.1.1\",\n" +
      "            \"endType\": \"OPEN\",\n" +
      "            \"start\": \"CDH 7.1.0\",\n" +
      "            \"startType\": \"CLOSED\"\n" +
      "          },\n" +
      "          {\n" +
      "            \"end\": \"CDH 7.1.0\",\n" +
      "            \"endType\": \"OPEN\",\n" +
      "            \"start\": \"CDH 7.0.3\",\n" +
      "            \"startType\": \"CLOSED\"\n" +
      "          }\n" +
      "        ],\n" +
      "        \"values\": [\n" +
      "          \"another.mock.metric.source\",\n" +
      "          \"mock.metric.source\",\n" +
      "          \"mock.metric.source.again\"\n" +
      "        ]\n" +
      "      }\n" +
      "    ]\n" +
      "  },\n" +
      "  \"weightingMetricName\": null,\n" +
      "  \"weighting_metric\": null\n" +
      "}";


  /**
   * Runs before each test, so the current schema has been fetched before any metric is parsed or
   * any test walks the schema; the returned value is not kept here.
   */
  @Before
  public void initializeSchema() {
    MetricSchema.getCurrentSchema();
  }

  @Test
  public void testGoodMetric() throws IOException {
    // Parses from raw bytes, checks, then serializes and parses again, so the same assertions must
    // hold for both the input JSON and MetricInfo's own output format.
    MetricInfo minfo = JsonUtil2.valueFromBytes(MetricInfo.class, goodMetric.getBytes());
    validateGoodMetric(minfo);

    String serialized = JsonUtil2.valueAsString(minfo);
    minfo = JsonUtil2.valueFromBytes(MetricInfo.class, serialized.getBytes());
    validateGoodMetric(minfo);
  }

  /**
   * Shared assertions for goodMetric. The entity counts are derived from its sources: all versions
   * gives 4 entity types. CDH5 gives 3 because JOURNALNODE has only a cdh4 key. CDH4 gives 4
   * because every entity has a cdh4 key.
   */
  private void validateGoodMetric(MetricInfo minfo) {
    Assert.assertEquals(18639, minfo.getId());
    Assert.assertEquals("rpc_authorization_failures", minfo.getName());
    // The JSON context is lower-case "role", yet the lookup uses "ROLE", so hasContext must match
    // without regard to case.
    Assert.assertTrue(minfo.hasContext("ROLE"));
    ImmutableSet<TimeSeriesEntityType> entities = minfo.getApplicableEntitiesForAllVersions();
    Assert.assertEquals(4, entities.size());
    Assert.assertTrue(entities.contains(TimeSeriesEntityType.fromString("DATANODE")));
    Assert.assertTrue(entities.contains(TimeSeriesEntityType.fromString("JOURNALNODE")));
    Assert.assertTrue(entities.contains(TimeSeriesEntityType.fromString("NAMENODE")));
    Assert.assertTrue(entities.contains(TimeSeriesEntityType.fromString("REGIONSERVER")));
    entities = minfo.getApplicableEntities(CdhReleases.CDH5_0_0);
    Assert.assertEquals(3, entities.size());
    Assert.assertTrue(entities.contains(TimeSeriesEntityType.fromString("DATANODE")));
    Assert.assertTrue(entities.contains(TimeSeriesEntityType.fromString("NAMENODE")));
    Assert.assertTrue(entities.contains(TimeSeriesEntityType.fromString("REGIONSERVER")));
    entities = minfo.getApplicableEntities(CdhReleases.CDH4_0_0);
    Assert.assertEquals(4, entities.size());
    Assert.assertTrue(entities.contains(TimeSeriesEntityType.fromString("DATANODE")));
    Assert.assertTrue(entities.contains(TimeSeriesEntityType.fromString("JOURNALNODE")));
    Assert.assertTrue(entities.contains(TimeSeriesEntityType.fromString("NAMENODE")));
    Assert.assertTrue(entities.contains(TimeSeriesEntityType.fromString("REGIONSERVER")));
    Assert.assertEquals(MetricInfo.MetricType.LONG, minfo.getType());
    Assert.assertEquals(0.0, minfo.getTestValue(), 0.01);
    Assert.assertEquals("failures", minfo.getNumerator());
    // With both numerator "failures" and denominator "seconds" present, the units string joins
    // them as "failures / seconds".
    Assert.assertEquals("failures / seconds", minfo.getUnitsString());
    Assert.assertFalse(minfo.isCounter());
    // These values come from REGIONSERVER's "AGGREGATE$$baseSource::baseMetric" source: the part
    // after $$ is split at :: into base source and base metric.
    Assert.assertTrue(minfo.getBaseSource().equals("baseSource"));
    Assert.assertTrue(minfo.getBaseMetric().equals("baseMetric"));
    // A numerator/denominator pair yields the ratio key with two argument keys. The denominator
    // uses the singular form, so seconds becomes message.units.singular.seconds, while the
    // numerator keeps message.units.failures.
    Assert.assertEquals("message.units.ratio", minfo.getUnitsNameI18nDetails().key);
    Assert.assertEquals(2, minfo.getUnitsNameI18nDetails().argKeys.length);
    Assert.assertEquals("message.units.failures", minfo.getUnitsNameI18nDetails().argKeys[0]);
    Assert.assertEquals("message.units.singular.seconds", minfo.getUnitsNameI18nDetails().argKeys[1]);
    Assert.assertEquals("accept_recovery_num_ops", minfo.getWeightingMetricName());
  }

  @Test
  public void testGoodUnitDifferentUnits() throws JsonParseException, JsonMappingException, IOException {
    // Uses a bare Jackson ObjectMapper instead of JsonUtil2, so MetricInfo must deserialize from
    // its own Jackson annotations or creators without any mapper configuration from JsonUtil2.
    ObjectMapper mapper = new ObjectMapper();
    MetricInfo minfo = mapper.readValue(goodMetricDifferentUnits.getBytes(), MetricInfo.class);
    // With only a numerator, the units string is that numerator alone and the i18n key is the
    // plain message.units.<numerator> with an empty argument array.
    Assert.assertEquals("seconds", minfo.getUnitsString());
    Assert.assertEquals("message.units.seconds", minfo.getUnitsNameI18nDetails().key);
    Assert.assertEquals(0, minfo.getUnitsNameI18nDetails().argKeys.length);
  }

  @Test
  public void testBadMetricSourceAggregates() throws IOException {
    // NAMENODE uses the AGGREGATE form while the other entities use plain sources, and there is no
    // name or denominator; parsing this is checked for an "Aggregate format doesn't have" message.
    String badMetric =
    "{" +
    "     \"id\": 18639," +
    "      \"context\": [\"role\"]," +
    "      \"metric_source\": {" +
    "        \"DATANODE\": {" +
    "          \"cdh5\": \"rpc.metrics.rpcAuthorizationFailures\"," +
    "          \"cdh4\": \"Hadoop:service=DataNode,name=RpcActivityForPort::RpcAuthorizationFailures\"" +
    "        },\n" +
    "        \"JOURNALNODE\": {\n" +
    "          \"cdh4\": \"Hadoop:service=JournalNode,name=RpcActivityForPort::RpcAuthorizationFailures\"" +
    "        },\n" +
    "        \"NAMENODE\": {\n" +
    "          \"cdh5\": \"AGGREGATE$$baseSource::baseMetric\",\n" +
    "          \"cdh4\": \"AGGREGATE$$baseSource::baseMetric\"" +
    "        }" +
    "      }," +
    "      \"type\": \"long\"," +
    "      \"units\": { " +
    "        \"numerator\" : \"failures\"" +
    "      }," +
    "      \"hidden\": \"false\"," +
    "      \"test_value\": 0.0," +
    "      \"attrs\": [\"\"]" +
    "    }";
    ObjectMapper mapper = new ObjectMapper();
    // Only a JsonMappingException is caught and checked for the aggregate message; the test has no
    // assertion on the path where readValue returns normally.
    try {
      mapper.readValue(badMetric.getBytes(), MetricInfo.class);
    } catch (JsonMappingException ex) {
      Assert.assertTrue("Expected aggregation to be the problem",
        ex.toString().contains("Aggregate format doesn't have"));
    }
  }

  @Test
  public void testDeprecatedMetric() throws JsonParseException, JsonMappingException, IOException {
    // Minimal definition with only id, name and deprecated. "deprecated" is the string "true", not
    // a JSON boolean, so the mapping must coerce it to a boolean.
    String deprecatedMetric =
        "{" +
        "     \"id\": 666," +
        "      \"name\": \"bad_metric\"," +
        "      \"deprecated\": \"true\"" +
        "}";
      ObjectMapper mapper = new ObjectMapper();
      MetricInfo minfo = mapper.readValue(deprecatedMetric.getBytes(), MetricInfo.class);
      Assert.assertTrue(minfo.getDeprecated());
  }

  @Test
  public void testMetricSerialization() throws JsonParseException, JsonMappingException, IOException {
    // Round-trips every metric in the current schema through JsonUtil2 and compares with isEqual,
    // so any field that isEqual checks must survive serialization for all schema metrics.
    for (MetricInfo minfo : MetricSchema.getCurrentSchema().getAllMetricInfo()) {
      String serialized = JsonUtil2.valueAsString(minfo);
      MetricInfo serializedMinfo = JsonUtil2.valueFromBytes(MetricInfo.class, serialized.getBytes());
      compareMetrics(minfo, serializedMinfo);
    }
  }

  @Test
  public void testStatusMetric() throws JsonParseException, JsonMappingException, IOException {
    // The builder needs an id generator. The mock returns 12345 for any name, so building does not
    // depend on a real id source.
    MetricIdGenerator idGen = Mockito.mock(MetricIdGenerator.class);
    Mockito.doReturn(12345L).when(idGen).generateId(Mockito.any(String.class));
    MetricInfo minfo = new MetricInfo.Builder("some.status", idGen)
        .setType(MetricInfo.MetricType.STATUS)
        .setSourceType(MetricInfo.SourceType.CSD)
        .build();
    String serialized = JsonUtil2.valueAsString(minfo);
    MetricInfo serializedMinfo = JsonUtil2.valueFromBytes(MetricInfo.class, serialized.getBytes());
    compareMetrics(minfo, serializedMinfo);
    // STATUS must survive the round trip on its own, in addition to the general isEqual comparison
    // above.
    Assert.assertEquals(MetricInfo.MetricType.STATUS, serializedMinfo.getType());
  }

  @Test
  public void testMetricInfoBuilderCopy() {
    // Copying a metric with Builder(MetricInfo) and building again must give a metric that isEqual
    // reports as equal, for every metric in the schema.
    for (MetricInfo minfo : MetricSchema.getCurrentSchema().getAllMetricInfo()) {
      MetricInfo.Builder builder = new MetricInfo.Builder(minfo);
      MetricInfo copy = builder.build();
      compareMetrics(minfo, copy);
    }
  }

  /**
   * Uses the metric name as the assertion message, so a failure while looping over the schema
   * shows which metric broke.
   */
  private void compareMetrics(MetricInfo minfo, MetricInfo copy) {
    Assert.assertTrue(minfo.getName(), minfo.isEqual(copy));
  }

  @Test
  public void testIsEqual() {
    for (MetricInfo metric : MetricSchema.getCurrentSchema().getAllMetricInfo()) {
      Assert.assertTrue(metric.getName(), metric.isEqual(metric));
    }

    MetricInfo source = MetricSchema.getCurrentSchema().getMetricInfoByName("bytes_written");

    // Copies the aliases into a new set before adding, so the source metric's own alias collection
    // is not changed by the test.
    Set<String> newAliases = Sets.newHashSet(source.getAliases());
    newAliases.add("test_alias");
    MetricInfo copy = new MetricInfo.Builder(source)
        .setAliases(newAliases)
        .build();
    Assert.assertFalse(source.getName(), source.isEqual(copy));

    List<String> newAttrs = Lists.newArrayList(source.getAttributes());
    newAttrs.add("test_attr");
    copy = new MetricInfo.Builder(source)
        .setAttributes(newAttrs)
        .build();
    Assert.assertFalse(source.getName(), source.isEqual(copy));

    // When the source has no choices, the new list starts empty and then gets "test_choice". When
    // it has choices, one more is appended. Either way the copy holds at least one choice.
    List<String> newChoices = null == source.getChoices() ? Lists.<String>newArrayList() : Lists.newArrayList(source.getChoices());
    newChoices.add("test_choice");
    copy = new MetricInfo.Builder(source)
        .setChoices(newChoices)
        .build();
    Assert.assertFalse(source.getName(), source.isEqual(copy));

    // Sets an explicitly empty choices list. The assertion then needs isEqual to tell an empty
    // list apart from whatever bytes_written holds, null included.
    copy = new MetricInfo.Builder(source)
        .setChoices(Lists.<String>newArrayList())
        .build();
    Assert.assertFalse(source.getName(), source.isEqual(copy));

    // Joda Duration.plus(long) adds milliseconds, so the copy's collection frequency is one
    // millisecond longer than the source's, for example 60000 becomes 60001.
    copy = new MetricInfo.Builder(source)
        .setCollectionFrequency(new Duration(source.getCollectionFrequency().plus(1)))
        .build();
    Assert.assertFalse(source.getName(), source.isEqual(copy));

    copy = new MetricInfo.Builder(source)
        .setCollectionFrequency(new Duration(source.getCollectionFrequency().plus(1)))
        .build();
    Assert.assertFalse(source.getName(), source.isEqual(copy));

    List<String> newContexts = Lists.newArrayList(source.getContexts());
    newContexts.add("test_context");
    copy = new MetricInfo.Builder(source)
        .setContexts(newContexts)
        .build();
    Assert.assertFalse(source.getName(), source.isEqual(copy));

    // Picks a denominator that must differ from the source's: null becomes "activity id",
    // "activity id" becomes "user", and any other value becomes "activity id".
    String newDenominator;
    if (source.getDenominator() == null) {
      newDenominator = "activity id";
    } else if ("activity id".equals(source.getDenominator())) {
      newDenominator = "user";
    } else {
      newDenominator = "activity id";
    }
    copy = new MetricInfo.Builder(source)
        .setDenominator(newDenominator)
        .build();
    Assert.assertFalse(source.getName(), source.isEqual(copy));

    copy = new MetricInfo.Builder(source)
        .setDeprecated(!source.getDeprecated())
        .build();
    Assert.assertFalse(source.getName(), source.isEqual(copy));

    // Same idea for the numerator: "activity id" becomes "user" and anything else, null included,
    // becomes "activity id".
    String newNumerator;
    if ("activity id".equals(source.getNumerator())) {
      newNumerator = "user";
    } else {
      newNumerator = "activity id";
    }
    copy = new MetricInfo.Builder(source)
        .setNumerator(newNumerator)
        .build();
    Assert.assertFalse(source.getName(), source.isEqual(copy));

    // Adds 1.0 to the test value, so for example 0.0 becomes 1.0.
    copy = new MetricInfo.Builder(source)
        .setTestValue(source.getTestValue() + 1.0)
        .build();
    Assert.assertFalse(source.getName(), source.isEqual(copy));

    // BOOLEAN maps to COUNTER and every other type maps to LONG. The assertFalse below therefore
    // holds only while bytes_written's type differs from the one picked here.
    MetricInfo.MetricType newType = MetricInfo.MetricType.BOOLEAN == source.getType()
        ? MetricInfo.MetricType.COUNTER : MetricInfo.MetricType.LONG;
    copy = new MetricInfo.Builder(source)
        .setType(newType)
        .build();
    Assert.assertFalse(source.getName(), source.isEqual(copy));

    // String concatenation turns a null weighting metric name into "null_test", so this still
    // yields a non-null name that differs from the source's.
    copy = new MetricInfo.Builder(source)
        .setWeightingMetric(source.getWeightingMetricName() + "_test")
        .build();
    Assert.assertFalse(source.getName(), source.isEqual(copy));

    // Adds an enterprise-range source for the activity entity type, which is a new entity and
    // version entry in the copy's versioned sources.
    copy = new MetricInfo.Builder(source)
        .addMetricSource(MonitoringTypes.ACTIVITY_ENTITY_TYPE, Constants.SERVICE_VERSION_ENTERPRISE, "test_source")
        .build();
    Assert.assertFalse(source.getName(), source.isEqual(copy));

    // A source added in a copy for an entity the metric already has leaves the metric unchanged.
    Map<Range<Release>, String> ranges =
        source.getVersionedMetricSources().get(MonitoringTypes.DATANODE_ENTITY_TYPE).asMapOfRanges();
    // The built copy is discarded. The map of ranges was read from the source before building and
    // is compared again afterwards, so Builder(source) must not write into the source's own
    // per-entity ReleaseRangeMap.
    new MetricInfo.Builder(source)
        .addMetricSource(MonitoringTypes.DATANODE_ENTITY_TYPE, Constants.SERVICE_VERSION_ENTERPRISE, "test_source")
        .build();
    Assert.assertEquals(ranges,
        source.getVersionedMetricSources().get(MonitoringTypes.DATANODE_ENTITY_TYPE).asMapOfRanges());
  }

  @Test
  public void testMetricWithUnknownSourcesAndVersions() throws IOException {
    MetricInfo minfo = JsonUtil2.valueFromBytes(MetricInfo.class, metricWithUnknownSourcesAndVersions.getBytes());
    // From five entity types in the JSON, only JOURNALNODE, NAMENODE and REGIONSERVER remain.
    // UNKNOWN_METRIC_SOURCE is not recognised, and MASTER has only unknown version keys.
    Assert.assertEquals(3, minfo.getVersionedMetricSources().size());
    Assert.assertFalse(minfo.getVersionedMetricSources().containsKey(TimeSeriesEntityType.fromString("MASTER")));
    // NAMENODE lists cdh5, unknown_version and cdh4. The unknown key is skipped, leaving 2 ranges.
    Assert.assertEquals(2, minfo.getVersionedMetricSources().get(TimeSeriesEntityType.fromString("NAMENODE")).asMapOfRanges().size());
  }

  @Test
  public void testReleaseRangeMap() {
    // Puts an enterprise range and the CDH5 range into one map, converts it to the serializable
    // form, writes it as JSON and reads it back with a TypeReference. The round trip must give
    // back an equal SerializableMap.
    ReleaseRangeMap<String> releases = ReleaseRangeMap.create();
    releases.put(Constants.SERVICE_VERSION_ENTERPRISE, "source1");
    releases.put(Constants.SERVICE_CDH5_VERSION_RANGE, "sources2");

    SerializableMap<SerializableRange<Release>, String> converted = SerializableRange.convertFromRangeMap(releases);
    String json = JsonUtil2.valueAsString(converted);
    SerializableMap<SerializableRange<Release>, String> fromJson =
        JsonUtil2.valueFromString(new TypeReference<SerializableMap<SerializableRange<Release>, String>>() {}, json);
    Assert.assertEquals(converted, fromJson);
  }

  @Test
  public void testCsdMetricsNotHidden() {
    // Wraps a parsed goodMetric in a Mockito spy. Stubbing getNumerator and isCsdMetric changes
    // what isHidden returns, so isHidden must reach these through the instance's own methods
    // rather than reading fields directly.
    MetricInfo spied = Mockito.spy(
        JsonUtil2.valueFromBytes(MetricInfo.class, goodMetric.getBytes()));
    // With a numerator that is not a rate, the spied metric is hidden.
    Mockito.when(spied.getNumerator()).thenReturn("partitions");
    Assert.assertTrue(spied.isHidden());

    // The same metric should not be set hidden if it is from CSD.
    Mockito.when(spied.isCsdMetric()).thenReturn(true);
    // Same spy with the "partitions" numerator still stubbed; only the CSD flag changes, and it
    // alone turns the result from hidden to not hidden.
    Assert.assertFalse(spied.isHidden());
  }

  @Test
  public void testApplicabilityCheck() {
    // enterpriseMetric has only an "enterprise" key for CMSERVER, and goodMetric has only
    // cdh4/cdh5 keys for DATANODE. The four assertions check that each kind of key counts toward
    // one of the two applicability checks and not the other.
    MetricInfo enterpriseMinfo = JsonUtil2.valueFromBytes(MetricInfo.class, enterpriseMetric.getBytes());
    TimeSeriesEntityType cmServerEntity = TimeSeriesEntityType.fromString("CMSERVER");
    // Check that Enterprise metrics are correctly labelled as applicable.
    // Enterprise metrics should not apply to platform versions.
    Assert.assertTrue(enterpriseMinfo.appliesToEnterpriseVersion(cmServerEntity));
    Assert.assertFalse(enterpriseMinfo.appliesToPlatformVersion(cmServerEntity));

    MetricInfo goodMinfo = JsonUtil2.valueFromBytes(MetricInfo.class, goodMetric.getBytes());
    TimeSeriesEntityType datanodeEntity = TimeSeriesEntityType.fromString("DATANODE");
    // Check that platform metrics are correctly labelled as applicable to platform
    // but not enterprise.
    Assert.assertFalse(goodMinfo.appliesToEnterpriseVersion(datanodeEntity));
    Assert.assertTrue(goodMinfo.appliesToPlatformVersion(datanodeEntity));
  }

  @Test
  public void testReleaseRangeDetailedSources() {
    // Each version key becomes a range key in the per-entity map: cdh5 becomes
    // SERVICE_CDH5_VERSION_RANGE and cdh4 becomes SERVICE_CDH4_VERSION_RANGE. DATANODE has both,
    // so it has 2 entries.
    MetricInfo goodMinfo = JsonUtil2.valueFromBytes(MetricInfo.class, goodMetric.getBytes());
    ImmutableMap<TimeSeriesEntityType, ReleaseRangeMap<String>> sources =
        goodMinfo.getVersionedMetricSources();
    TimeSeriesEntityType entity = TimeSeriesEntityType.fromString("DATANODE");
    Map<Range<Release>, String> sourcesForEntity = sources.get(entity).asMapOfRanges();
    Assert.assertEquals(2, sourcesForEntity.size());
    Assert.assertEquals("rpc.metrics.rpcAuthorizationFailures",
        sourcesForEntity.get(Constants.SERVICE_CDH5_VERSION_RANGE));
    Assert.assertEquals("Hadoop:service=DataNode,name=RpcActivityForPort::RpcAuthorizationFailures",
        sourcesForEntity.get(Constants.SERVICE_CDH4_VERSION_RANGE));

    // The "enterprise" key maps to SERVICE_VERSION_ENTERPRISE. CMSERVER has just that one source,
    // so it has 1 entry.
    MetricInfo enterpriseMinfo = JsonUtil2.valueFromBytes(MetricInfo.class, enterpriseMetric.getBytes());
    sources = enterpriseMinfo.getVersionedMetricSources();
    entity = TimeSeriesEntityType.fromString("CMSERVER");
    sourcesForEntity = sources.get(entity).asMapOfRanges();
    Assert.assertEquals(1, sourcesForEntity.size());
    Assert.assertEquals("mock.source.enterprise",
        sourcesForEntity.get(Constants.SERVICE_VERSION_ENTERPRISE));
  }

  @Test
  public void testVersionRangeDetails() {
    // version_range_metric_source lists explicit ranges per entity. startType CLOSED and endType
    // OPEN give a half-open range, here [CDH 5.16.2, CDH 6.3.2).
    MetricInfo minfo = JsonUtil2.valueFromBytes(MetricInfo.class, metricWithVersionRange.getBytes());
    ImmutableMap<TimeSeriesEntityType, ReleaseRangeMap<String>> sources =
        minfo.getVersionedMetricSources();

    TimeSeriesEntityType entity = TimeSeriesEntityType.fromString("DATANODE");
    Map<Range<Release>, String> sourcesForEntity = sources.get(entity).asMapOfRanges();

    // There should only be one range in that map (CDH5.16.2 - CDH6.3.2)
    Assert.assertEquals(1, sourcesForEntity.size());

    // The lookup uses an equal Range built from CdhReleases.of, so the parsed map key must equal a
    // closedOpen range with those two release endpoints.
    Range<Release> expectedRange = Range.closedOpen(CdhReleases.of(5, 16, 2), CdhReleases.of(6, 3, 2));
    Assert.assertEquals("mock.metric.source", sourcesForEntity.get(expectedRange));
  }

  @Test
  public void testApplicableToEntityVersionRange() {
    // Single range
    MetricInfo minfo = JsonUtil2.valueFromBytes(MetricInfo.class, metricWithVersionRange.getBytes());

    // Applicability range is a subset of the source range
    Range<Release> applies = Range.closedOpen(CdhReleases.CDH6_3_0, CdhReleases.of(6, 3, 2));
    // Applicability range is not covered at all
    Range<Release> doesNotApply = Range.closedOpen(CdhReleases.CDH7_1_0, CdhReleases.CDH7_1_1);
    // Applicability range sticks outside of the bounds of the source range
    Range<Release> partiallyCovered = Range.closedOpen(CdhReleases.CDH6_3_0, CdhReleases.of(6, 3, 4));

    // Against the single source range [5.16.2, 6.3.2): [6.3.0, 6.3.2) lies fully inside and is
    // applicable. [7.1.0, 7.1.1) lies wholly outside. [6.3.0, 6.3.4) runs past 6.3.2. So a range
    // is applicable only when the source ranges cover all of it.
    TimeSeriesEntityType entity = TimeSeriesEntityType.fromString("DATANODE");
    Assert.assertTrue(minfo.isApplicableToEntity(entity, applies));
    Assert.assertFalse(minfo.isApplicableToEntity(entity, doesNotApply));
    Assert.assertFalse(minfo.isApplicableToEntity(entity, partiallyCovered));

    // Multiple Ranges. Ranges of CDH5.16.2 - CDH6.3.2 and CDH7.0.0 - CDH7.1.1
    minfo = JsonUtil2.valueFromBytes(MetricInfo.class, metricWithNonContiguousVersionRange.getBytes());

    // Applicability range that spans the gap between those ranges.
    Range<Release> hasCoverageGap = Range.closedOpen(CdhReleases.CDH6_3_0, CdhReleases.CDH7_1_0);
    // The source ranges are [5.16.2, 6.3.2) and [7.0.0, 7.1.1). The queried range [6.3.0, 7.1.0)
    // overlaps both, but it includes [6.3.2, 7.0.0), which neither covers, so it is not
    // applicable.
    Assert.assertFalse(minfo.isApplicableToEntity(entity, hasCoverageGap));
  }

  @Test
  public void testApplicableToEntityVersion() {
    MetricInfo minfo = JsonUtil2.valueFromBytes(MetricInfo.class, metricWithVersionRange.getBytes());

    // Applicability version is part of the version range
    Release applies = CdhReleases.CDH6_3_0;
    // Applicability version is outside of the version range
    Release doesNotApply = CdhReleases.CDH7_1_1;

    // The single-release overload checks membership in the source range [5.16.2, 6.3.2). 6.3.0
    // falls inside it, while 7.1.1 is above the open upper bound.
    TimeSeriesEntityType entity = TimeSeriesEntityType.fromString("DATANODE");
    Assert.assertTrue(minfo.isApplicableToEntity(entity, applies));
    Assert.assertFalse(minfo.isApplicableToEntity(entity, doesNotApply));
  }

  @Test
  public void testGetDetailedSourcesRangesWithinMajor() {
    // The three DATANODE ranges, [5.0.0, 7.0.3), [7.0.3, 7.1.0) and [7.1.0, 7.1.1), are listed out
    // of order and together span majors 5 to 7. getDetailedSources keys each entity's sources by
    // major version as a Long, so the first range alone must produce entries for 5, 6 and 7, and
    // the key set must be exactly {5, 6, 7}.
    MetricInfo minfo = JsonUtil2.valueFromBytes(MetricInfo.class, metricWithRangesWithinMajor.getBytes());
    TimeSeriesEntityType datanode = TimeSeriesEntityType.fromString("DATANODE");

    // Ensure that the detailed map has some entry for versions 5, 6, and 7
    ImmutableMap<Long, String> sources = minfo.getDetailedSources().get(datanode);
    Assert.assertEquals(
        ImmutableSet.of(5L, 6L, 7L),
        sources.keySet());
  }
}
