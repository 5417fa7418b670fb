/*
 * Checks that YarnUsageAggregationJobTask.buildJobConf merges the firehose client configuration
 * with values read from the YARN service's config through a mocked descriptor. It verifies that
 * the service values override matching firehose keys and that derived settings are added.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

public class YarnUsageAggregationJobTaskTest {

  @Test
  public void testBuildJobConf() throws Exception {

    ReadOnlyServiceDescriptor yarn = mock(ReadOnlyServiceDescriptor.class);
    when(yarn.getName()).thenReturn("yarn1");
    when(yarn.getServiceType()).thenReturn("YARN");
    when(yarn.getServiceVersion()).thenReturn(CdhReleases.CDH5_7_0);

    ReadOnlyScmDescriptorPlus desc = mock(ReadOnlyScmDescriptorPlus.class);

    when(desc.getConfigForService("yarn1", "YARN", CdhReleases.CDH5_7_0,
        "yarn_container_seconds_per_sample")).thenReturn("5000");
    when(desc.getConfigForService("yarn1", "YARN", CdhReleases.CDH5_7_0,
        "cm_yarn_container_usage_job_num_reduce_tasks")).thenReturn("123");
    when(desc.getConfigForService("yarn1", "YARN", CdhReleases.CDH5_7_0,
        "cm_yarn_container_usage_job_pool")).thenReturn("root.some_queue");

    YarnUsageAggregationJobTask task = new YarnUsageAggregationJobTask(
        yarn, desc, ImmutableList.<String>of("foo"), "bar");

    // The firehose config entries are kept, while the service's reduce task count overrides them.

    FirehoseClientConfiguration conf = mock(FirehoseClientConfiguration.class);
    // The firehose map sets reduces to 6, which the service value of 123 must replace in the
    // output.
    when(conf.asStringMap()).thenReturn(ImmutableMap.of(
        "some_key", "some_value",
        "mapreduce.job.reduces", "6"));

    ImmutableMap<String, String> output = task.buildJobConf(conf);

    // secondsPerSample comes from the service value "5000" and is expected as "5.0", the separator
    // "," is always added, and the pool "root.some_queue" becomes the job queue name.
    ImmutableMap<String, String> expected = ImmutableMap.of(
        "some_key", "some_value",
        "mapreduce.output.textoutputformat.separator", ",",
        "secondsPerSample", "5.0",
        "mapreduce.job.reduces", "123",
        "mapred.job.queue.name", "root.some_queue");

    // ImmutableMap equality follows Map.equals, so only the entries must match, not their order.
    assertEquals(expected, output);
  }
}
