package com.wellerix.cmon.firehose;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Checks that a counter can be read from a single named subtree instead of the whole profile.
 */
public class TestImpalaProfileCounters {

  // test resources
  private static final String QUERY_WITH_JOIN_GROUPBY = "QUERY_WITH_JOIN_GROUPBY";

  /**
   * QUERY_WITH_JOIN_GROUPBY has a CodeGen time of 311ms (311000000ns),
   * which differs from the max time of the query.
   */
  @Test
  public void testCodeGenTime() throws IOException {
    // The expected 311 is specific to the QUERY_WITH_JOIN_GROUPBY profile.
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile(QUERY_WITH_JOIN_GROUPBY);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    // get the CodeGen time
    Long codeGenTime = tree.getMaxAllCounterValues("TotalTime", "CodeGen");
    // get the max time the query took
    Long maxTime = tree.getMaxAllCounterValues("TotalTime", "");

    Assert.assertTrue(codeGenTime != maxTime);
    // TotalTime is in nanoseconds. Integer division by 1,000,000 truncates to whole milliseconds,
    // so any value from 311000000 to 311999999 passes.
    Assert.assertEquals(311, codeGenTime / (1000 * 1000));
  }
}
