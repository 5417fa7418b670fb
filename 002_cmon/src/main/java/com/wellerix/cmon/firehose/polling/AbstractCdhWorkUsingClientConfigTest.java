/*
 * Checks that work using client configurations skips a run when the service reports bad client
 * configs, and runs normally otherwise. A spied service descriptor switches hasBadClientConfigs on
 * and off. A spied HdfsCacheStateUpdater has doWorkWithClientConfig stubbed to throw, so whether
 * doWork throws shows whether the work was attempted.
 */
package com.wellerix.cmon.firehose.polling;

import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.polling.hdfs.HdfsCacheStateUpdater;
import com.wellerix.cmon.kaiser.KaiserTestBase;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class AbstractCdhWorkUsingClientConfigTest extends KaiserTestBase {

    @Test
    public void testSchedulingTaskWithBadClientConfig() throws Exception {
        @SuppressWarnings("deprecation")
        ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
        ReadOnlyServiceDescriptor spyService = Mockito.spy(service);
        HdfsCacheStateUpdater work = new HdfsCacheStateUpdater(spyService, scmDescriptor, tStore);
        // Check it is a work type that uses client configs
        Assert.assertTrue(work instanceof AbstractCdhWorkUsingClientConfigs);

        // The spy copies the work's state, so it still refers to spyService and sees the stubbed
        // hasBadClientConfigs.
        HdfsCacheStateUpdater spyWork = Mockito.spy(work);

        FirehoseClientConfiguration clientConfig =
            Mockito.mock(FirehoseClientConfiguration.class);

        Mockito.doReturn(true).when(spyService).hasBadClientConfigs();
        Mockito.doThrow(new Exception("Boom!")).when(spyWork).doWorkWithClientConfig(Matchers.any(FirehoseClientConfiguration.class), Matchers.anyBoolean());

        // doWork should gracefully abort
        spyWork.doWork(clientConfig, true);
        Assert.assertTrue(spyWork.isLastRunSkipped());

        Mockito.doReturn(false).when(spyService).hasBadClientConfigs();
        try {
            spyWork.doWork(clientConfig, true);
            // Assert.fail throws an AssertionError, which is not an Exception, so the catch below
            // cannot hide a doWork call that returned normally.
            Assert.fail();
        } catch (Exception ex) {
            // expected
            Assert.assertTrue(!spyWork.isLastRunSkipped());
        }
    }

}
