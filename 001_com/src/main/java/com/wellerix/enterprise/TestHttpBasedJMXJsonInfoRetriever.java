/*
 * Tests HttpBasedJMXJsonInfoRetriever without a network. It spies on a real instance and stubs its
 * doQuery method to return fixed JSON bytes. Each test builds a JSON document with a top-level
 * "beans" array and feeds it through the stubbed doQuery. It then calls one public query method
 * (getAllMBeans, getMBeansByDomain or getMBeanAttribute) and checks the parsed result. setup runs
 * before every test, so each test stubs a fresh spy and no stub carries over to the next test.
 */
package com.wellerix.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.spy;

import com.wellerix.enterprise.ssl.AcceptAllCertificates;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class TestHttpBasedJMXJsonInfoRetriever {

  /**
   * Endpoint address handed to the retriever; rebuilt before each test by setup.
   */
  private URL jmxEndpointUrl = null;
  /**
   * Real retriever; tests never call it directly, only through a spy wrapping it.
   */
  private HttpBasedJMXJsonInfoRetriever clientHelper = null;
  /**
   * Spy whose doQuery each test replaces; its other methods run the real logic.
   */
  private HttpBasedJMXJsonInfoRetriever spy = null;

  @Before
  public void setup() throws Exception {
    // Host "node1.example", port 50030, file "jmx"; the tests stub doQuery, so no request is
    // expected to reach this address.
    jmxEndpointUrl = new URL("http", "node1.example", 50030, "jmx");
    clientHelper = new HttpBasedJMXJsonInfoRetriever(jmxEndpointUrl, false,
        new AcceptAllCertificates());
    // A Mockito spy runs the real methods unless stubbed, so the parsing code under test executes
    // for real while only the query is faked.
    spy = spy(clientHelper);
  }

  @Test
  public void testGetAllMBeans() throws Exception {
    // Two beans: a memory pool bean with nested usage objects and a string array, and a second
    // bean with nested objects and arrays of objects. The parser must walk this nesting even
    // though the test only reads each top-level "name".
    String allMBeansJson = new StringBuilder().append("{")
        .append("   \"beans\" : [").append("    {")
        .append("      \"name\" : \"java.lang:type=MemoryPool,name=PS Eden Space\", ")
        .append("      \"modelerType\" : \"sun.management.MemoryPoolImpl\", ")
        .append("      \"Name\" : \"PS Eden Space\", ")
        .append("      \"Type\" : \"HEAP\", ").append("      \"Valid\" : true, ")
        .append("      \"CollectionUsage\" : { ")
        .append("         \"committed\" : 32702464, ")
        .append("         \"init\" : 32702464, ")
        .append("         \"max\" : 110886912, ")
        .append("         \"used\" : 0 ").append("       }, ")
        .append("      \"CollectionUsageThreshold\" : 0, ")
        .append("      \"CollectionUsageThresholdCount\" : 0, ")
        .append("      \"MemoryManagerNames\" : [ \"PS MarkSweep\", \"PS Scavenge\" ], ")
        .append("      \"PeakUsage\" : { ")
        .append("        \"committed\" : 32702464, ")
        .append("        \"init\" : 32702464, ")
        .append("        \"max\" : 110886912, ")
        .append("        \"used\" : 32702464 ").append("      }, ")
        .append("      \"Usage\" : { ").append("        \"committed\" : 32702464, ")
        .append("        \"init\" : 32702464, ").append("        \"max\" : 110886912, ")
        .append("        \"used\" : 8139096 ").append("      }, ")
        .append("      \"CollectionUsageThresholdExceeded\" : true, ")
        .append("      \"CollectionUsageThresholdSupported\" : true, ")
        .append("      \"UsageThresholdSupported\" : false ").append("    }, { ")
        .append("      \"name\" : \"hadoop:service=JobTracker,name=JobTrackerInfo\", ")
        .append("      \"modelerType\" : \"org.apache.hadoop.mapred.JobTracker\", ")
        .append("      \"Hostname\" : \"localhost\", ")
        .append("      \"Version\" : \"0.20.2-cdh3u2, r95a824e4005b2a94fe1c11f1ef9db4c672ba43cb\", ")
        .append("      \"ConfigVersion\" : \"default\", ")
        .append("      \"ThreadCount\" : 35, ").append("      \"SummaryJson\" : { ")
        .append("        \"nodes\" : 3, ").append("        \"alive\" : 1, ")
        .append("        \"blacklisted\" : 2, ").append("        \"slots\" : { ")
        .append("          \"map_slots\": 8, ")
        .append("          \"map_slots_used\" : 0, ")
        .append("          \"reduce_slots\" : 2, ")
        .append("          \"reduce_slots_used\" : 0 ").append("         }, ")
        .append("        \"jobs\" : 0 ").append("      }, ")
        .append("      \"AliveNodesInfoJson\" : [ ").append("        { ")
        .append("          \"hostname\" : \"localhost\", ")
        .append("          \"last_seen\" : 1327521543470, ")
        .append("          \"health\" : \"OK\", ").append("          \"slots\": { ")
        .append("            \"map_slots\" : 8, ")
        .append("            \"map_slots_used\" : 0, ")
        .append("            \"reduce_slots\" : 2, ")
        .append("            \"reduce_slots_used\" : 0 ").append("          }, ")
        .append("          \"failures\" : 0 ").append("        } ").append("       ], ")
        .append("      \"BlacklistedNodesInfoJson\" : [ ").append("        { ")
        .append("          \"hostname\" : \"node1.example\", ")
        .append("          \"last_seen\" : 1327521543470, ")
        .append("          \"reason\" : \"unreachable\" ").append("        }, { ")
        .append("          \"hostname\" : \"node2.example\", ")
        .append("          \"last_seen\" : 1327521543470, ")
        .append("          \"reason\" : \"unreachable\" ").append("        } ], ")
        .append("      \"QueueInfoJson\" : { ").append("        \"default\" : { ")
        .append("          \"info\" : \"N/A\" ").append("          } ")
        .append("       } ").append("    } ").append("  ] ").append("}").toString();
    // doReturn(...).when(spy) stubs without invoking the real doQuery, and the matchers accept any
    // URL string and any timeout. The same stream instance is returned on every call, so only the
    // first read of it sees the JSON.
    doReturn(new ByteArrayInputStream(allMBeansJson.getBytes())).when(spy).doQuery(
        anyString(), anyLong());
    // Parses the stubbed body into one map per element of the "beans" array.
    List<HashMap<String, Object>> mBeans = spy.getAllMBeans(anyLong());
    assertNotNull(mBeans);
    // 2 is the number of objects in the "beans" array above.
    assertEquals(2, mBeans.size());
    Collection<String> mBeanNames = Lists.newArrayList();
    for (HashMap<String, Object> mbean : mBeans) {
      // Each bean's "name" is a JSON string, so the cast to String holds for both entries.
      mBeanNames.add((String) mbean.get("name"));
    }
    assertTrue(mBeanNames
        .contains("java.lang:type=MemoryPool,name=PS Eden Space"));
    assertTrue(mBeanNames
        .contains("hadoop:service=JobTracker,name=JobTrackerInfo"));
  }

  @Test
  public void testGetMBeansByDomain() throws Exception {
    // Both beans have names starting with "java.lang:" and differ only by the trailing " 2". Two
    // distinct keys therefore survive if the result is keyed by bean name.
    String domainMBeansJson = new StringBuilder().append("{")
        .append("   \"beans\" : [").append("    {")
        .append("      \"name\" : \"java.lang:type=MemoryPool,name=PS Eden Space\", ")
        .append("      \"modelerType\" : \"sun.management.MemoryPoolImpl\", ")
        .append("      \"Name\" : \"PS Eden Space\", ")
        .append("      \"Type\" : \"HEAP\", ").append("      \"Valid\" : true, ")
        .append("      \"CollectionUsage\" : { ")
        .append("         \"committed\" : 32702464, ")
        .append("         \"init\" : 32702464, ")
        .append("         \"max\" : 110886912, ")
        .append("         \"used\" : 0 ").append("       }, ")
        .append("      \"CollectionUsageThreshold\" : 0, ")
        .append("      \"CollectionUsageThresholdCount\" : 0, ")
        .append("      \"MemoryManagerNames\" : [ \"PS MarkSweep\", \"PS Scavenge\" ], ")
        .append("      \"PeakUsage\" : { ")
        .append("        \"committed\" : 32702464, ")
        .append("        \"init\" : 32702464, ")
        .append("        \"max\" : 110886912, ")
        .append("        \"used\" : 32702464 ").append("      }, ")
        .append("      \"Usage\" : { ").append("        \"committed\" : 32702464, ")
        .append("        \"init\" : 32702464, ").append("        \"max\" : 110886912, ")
        .append("        \"used\" : 8139096 ").append("      }, ")
        .append("      \"CollectionUsageThresholdExceeded\" : true, ")
        .append("      \"CollectionUsageThresholdSupported\" : true, ")
        .append("      \"UsageThresholdSupported\" : false ").append("    }, {")
        .append("      \"name\" : \"java.lang:type=MemoryPool,name=PS Eden Space 2\", ")
        .append("      \"modelerType\" : \"sun.management.MemoryPoolImpl\", ")
        .append("      \"Name\" : \"PS Eden Space\", ")
        .append("      \"Type\" : \"HEAP\", ").append("      \"Valid\" : true, ")
        .append("      \"CollectionUsage\" : { ")
        .append("         \"committed\" : 32702464, ")
        .append("         \"init\" : 32702464, ")
        .append("         \"max\" : 110886912, ")
        .append("         \"used\" : 0 ").append("       }, ")
        .append("      \"CollectionUsageThreshold\" : 0, ")
        .append("      \"CollectionUsageThresholdCount\" : 0, ")
        .append("      \"MemoryManagerNames\" : [ \"PS MarkSweep\", \"PS Scavenge\" ], ")
        .append("      \"PeakUsage\" : { ")
        .append("        \"committed\" : 32702464, ")
        .append("        \"init\" : 32702464, ")
        .append("        \"max\" : 110886912, ")
        .append("        \"used\" : 32702464 ").append("      }, ")
        .append("      \"Usage\" : { ").append("        \"committed\" : 32702464, ")
        .append("        \"init\" : 32702464, ").append("        \"max\" : 110886912, ")
        .append("        \"used\" : 8139096 ").append("      }, ")
        .append("      \"CollectionUsageThresholdExceeded\" : true, ")
        .append("      \"CollectionUsageThresholdSupported\" : true, ")
        .append("      \"UsageThresholdSupported\" : false ").append("    } ")
        .append(" ]} ").toString();
    // The stub ignores the query string, so this test checks how the result is built from the
    // response, not what URL is requested.
    doReturn(new ByteArrayInputStream(domainMBeansJson.getBytes())).when(spy).doQuery(
        anyString(), anyLong());
    // Domain "java.lang" with a 1000 ms timeout argument; both beans match the domain, giving the
    // size of 2 asserted next.
    Map<String, String> domainMBeans = spy.getMBeansByDomain("java.lang", 1000L);
    assertNotNull(domainMBeans);
    assertEquals(2, domainMBeans.size());
    // The expected key keeps the surrounding double quotes, so the map's keys hold each name as
    // JSON text rather than as a bare string.
    assertTrue(domainMBeans
        .containsKey("\"java.lang:type=MemoryPool,name=PS Eden Space\""));
  }

  @Test
  public void testGetMBeansForNonExistingDomain() throws Exception {
    // A response whose "beans" array is empty, as returned for a domain with no beans.
    String noMBeansJson = new StringBuilder().append("{").append("   \"beans\" : []")
        .append("}").toString();
    // Local spy shadowing the field, built from the same clientHelper; stubbing it leaves the
    // field spy untouched.
    HttpBasedJMXJsonInfoRetriever spy = spy(clientHelper);
    doReturn(new ByteArrayInputStream(noMBeansJson.getBytes())).when(spy).doQuery(
        anyString(), anyLong());
    Map<String, String> mBeans = spy
        .getMBeansByDomain(eq("java.lang"), anyLong());
    // An empty response must yield an empty map, not null, so callers can iterate without a null
    // check.
    assertTrue(mBeans.isEmpty());
  }

  @Test
  public void testGetMBeanAttribute() throws Exception {
    // One bean carrying the requested attribute as a JSON array of two objects, each with
    // hostname, last_seen and reason.
    String blacklistedTaskTrackersJson = new StringBuilder().append("{")
        .append("   \"beans\" : [").append("    {")
        .append("      \"name\" : \"hadoop:service=JobTracker,name=JobTrackerInfo\", ")
        .append("      \"modelerType\" : \"org.apache.hadoop.mapred.JobTracker\", ")
        .append("      \"BlacklistedNodesInfoJson\" : [ ").append("        { ")
        .append("          \"hostname\" : \"node1.example\", ")
        .append("          \"last_seen\" : 1327521543470, ")
        .append("          \"reason\" : \"unreachable\" ").append("        }, { ")
        .append("          \"hostname\" : \"node2.example\", ")
        .append("          \"last_seen\" : 1327521543470, ")
        .append("          \"reason\" : \"unreachable\" ").append("        } ] ")
        .append("    } ").append(" ]}").toString();
    doReturn(new ByteArrayInputStream(blacklistedTaskTrackersJson.getBytes()))
        .when(spy).doQuery(anyString(), anyLong());
    // getMBeanAttribute returns the raw parsed value, so the cast is unchecked. The test expects a
    // JSON array of objects to become a collection of maps keyed by field name.
    Collection<HashMap<String, Object>> blacklistedTTs = (Collection<HashMap<String, Object>>) spy
        .getMBeanAttribute("hadoop:service=JobTracker,name=JobTrackerInfo",
            "BlacklistedNodesInfoJson", 1000L);
    assertNotNull(blacklistedTTs);
    // One entry per object in the attribute's array, node1.example and node2.example.
    assertEquals(2, blacklistedTTs.size());
    Collection<String> mBeanNames = Lists.newArrayList();
    for (HashMap<String, Object> mbean : blacklistedTTs) {
      mBeanNames.add((String) mbean.get("hostname"));
    }
    assertTrue(mBeanNames.contains("node1.example"));
    assertTrue(mBeanNames.contains("node2.example"));
  }

  @Test
  public void testGetNonExistingMBeanAttribute() throws Exception {
    // Response in which the bean carries "result": "ERROR" and a "message" in place of the
    // requested attribute.
    String blacklistedTaskTrackers1Json = new StringBuilder().append("{")
        .append("   \"beans\" : [").append("    {")
        .append("      \"name\" : \"hadoop:service=JobTracker,name=JobTrackerInfo\", ")
        .append("      \"modelerType\" : \"org.apache.hadoop.mapred.JobTracker\", ")
        .append("      \"result\" : \"ERROR\", ")
        .append("      \"message\" : \"No attribute with name BlacklistedNodesInfoJson1 was found.\" ")
        .append("    } ").append(" ]}").toString();
    doReturn(new ByteArrayInputStream(blacklistedTaskTrackers1Json.getBytes())).when(
        spy).doQuery(anyString(), anyLong());
    Collection<HashMap<String, Object>> blacklistedTTs = (Collection<HashMap<String, Object>>) spy
        .getMBeanAttribute("hadoop:service=JobTracker,name=JobTrackerInfo",
            "BlacklistedNodesInfoJson1", 1000L);
    // A missing attribute must come back as null rather than as an exception or as the error
    // fields.
    assertNull(blacklistedTTs);
  }

}
