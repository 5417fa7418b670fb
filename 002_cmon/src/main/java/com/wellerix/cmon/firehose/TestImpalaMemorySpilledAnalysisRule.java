/*
 * Checks that ImpalaMemorySpilledAnalysisRule reports the spilled byte count for profiles from
 * block-manager and buffer-pool queries. Every test goes through verifyMemorySpilled, which loads
 * the named profile, converts it to a Thrift tree and then to an ImpalaRuntimeProfileTree, and
 * runs the rule. It compares the whole result map against a one-entry map.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaMemorySpilledAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class TestImpalaMemorySpilledAnalysisRule {
  static final String BLOCK_MGR_QUERY = "QUERY_MEMORY_SPILLED";
  static final String BLOCK_MGR_QUERY_SCRATCH_BYTES_WRITTEN =
      "QUERY_MEMORY_SPILLED_SCRATCH_BYTES_WRITTEN";
  static final String BUFFER_POOL_QUERY =
      "QUERY_MEMORY_SPILLED_BUFFER_POOL";
  static final String INSERT = "QUERY_WITH_INSERT_BYTES_WRITTEN";

  @Test
  public void testQueryBlockMgrBytesWritten() throws Exception {
    verifyMemorySpilled(BLOCK_MGR_QUERY, 17879099940L);
  }

  @Test
  public void testQueryBlockMgrScratchBytesWritten() throws Exception {
    // A second block-manager profile, this time with scratch bytes written, expects 16000000
    // bytes.
    verifyMemorySpilled(BLOCK_MGR_QUERY_SCRATCH_BYTES_WRITTEN, 16000000L);
  }

  @Test
  public void testQueryBufferPool() throws Exception {
    verifyMemorySpilled(BUFFER_POOL_QUERY, 225640448L);
  }

  @Test
  public void testInsert() throws Exception {
    // A profile with no spill still gives the key, with the value "0" rather than leaving it out.
    verifyMemorySpilled(INSERT, 0);
  }

  private void verifyMemorySpilled(String encodedProfile,
      long bytesSpilled) throws IOException {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile(
        encodedProfile);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree = ImpalaRuntimeProfileUtils.
        convertThriftProfileToTree(thriftTree);
    ImpalaMemorySpilledAnalysisRule rule = new ImpalaMemorySpilledAnalysisRule();
    Map<String, String> results = rule.process(tree);
    // Because the whole map is compared, any extra key would fail the test, and the value must be
    // the plain decimal string of the long.
    assertEquals(ImmutableMap.of("memory_spilled",
        Long.toString(bytesSpilled)), results);
  }
}
