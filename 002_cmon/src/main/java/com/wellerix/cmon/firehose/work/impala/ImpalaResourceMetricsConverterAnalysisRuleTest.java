/*
 * Loads the "QUERY_WITH_CPU_USAGE" runtime profile fixture and serialises it to Thrift. It then
 * rebuilds it as a profile tree and checks that the resource converter rule derives
 * cm_cpu_milliseconds from it.
 */
package com.wellerix.cmon.firehose.work.impala;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmon.firehose.TestImpalaRuntimeProfile;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaResourceMetricsConverterAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;

public class ImpalaResourceMetricsConverterAnalysisRuleTest {

  @Test
  public void testConveredAttributes() throws IOException {
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile("QUERY_WITH_CPU_USAGE");

    // The rule works on the tree form, so the profile goes through its Thrift encoding before
    // conversion.
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree = ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaResourceMetricsConverterAnalysisRule rule = new ImpalaResourceMetricsConverterAnalysisRule();

    Map<String, String> syntheticAttrs = rule.process(tree);

    // The attribute comes back as a string and is parsed before a tolerance comparison, because
    // the CPU time is fractional.
    assertEquals(55812.590989, Double.parseDouble(syntheticAttrs.get("cm_cpu_milliseconds")), 0.00001);
  }
}
