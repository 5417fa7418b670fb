/*
 * Hands out MapReduce clients from the Hadoop factory of whichever CdhContext is current at call
 * time, so results depend on the calling thread's context; JobTrackerAccessor calls getJobClient
 * inside its privileged action on the CdhExecutor. getJobClient targets one address, while
 * getHAJobTrackerClient takes only the config and an RPC timeout in milliseconds.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.common.mapred.HAJobTrackerClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.InetSocketAddress;

public class JobTrackerProxy extends SecureProxy {

    public JobClient getJobClient(
            InetSocketAddress jobTrackerAddress,
            ImmutableMap<String, String> hadoopConfig)
                    throws IOException {

        return CdhContext.getCurrentContext().getHadoopFactory().getJobClient(
                jobTrackerAddress, hadoopConfig);
    }

    public HAJobTrackerClient getHAJobTrackerClient(
            ImmutableMap<String, String> hadoopConfig, int rpcTimeoutMs)
            throws IOException {

        return CdhContext.getCurrentContext().getHadoopFactory().getHAJobTrackerClient(
                hadoopConfig, rpcTimeoutMs);
    }
}
