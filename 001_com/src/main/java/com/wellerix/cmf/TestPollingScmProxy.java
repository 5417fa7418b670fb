/*
 * Each test starts scm_server.py on its own temporary copy of stubs/scm and points a
 * PollingScmProxy at it. It checks the descriptor the proxy reads against the copied files, then
 * edits one file and waits for the new value to appear. The server process is destroyed in stop.
 */
package com.wellerix.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.descriptors.ConfigUtilities;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.joda.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Polls the management-server stand-in (stubs/scm, run with python3 on a copy of its folder) and
 * checks that the descriptor answers as its files say, and that a changed file is seen by the next
 * poll.
 */
public class TestPollingScmProxy {
  private File folder;
  private Process server;
  private String url;
  private PollingScmProxy proxy;

  @Before
  public void startStandIn() throws Exception {
    // A fresh copy lets the test rewrite scmDescriptor.json without touching stubs/scm.
    folder = Files.createTempDir();
    for (File f : new File("stubs/scm").listFiles()) {
      Files.copy(f, new File(folder, f.getName()));
    }
    // Port 0 leaves the port to be chosen when the script starts; the URL is taken from its output
    // afterwards.
    server = new ProcessBuilder("python3", new File(folder, "scm_server.py").getPath(),
        "--port", "0", "--folder", folder.getPath()).start();
    String line = new BufferedReader(
        new InputStreamReader(server.getInputStream(), Charsets.UTF_8)).readLine();
    url = line.substring(line.indexOf("http://"));
  }

  @After
  public void stop() throws Exception {
    if (proxy != null) {
      proxy.stop();
    }
    server.destroy();
  }

  @Test
  public void testPollsTheStandIn() throws Exception {
    // With no seed fragments, the first poll fetches all of them. A 200 ms poll interval keeps the
    // waits short, and the metric schema is not read.
    proxy = new PollingScmProxy(url, "admin", "admin", Duration.standardSeconds(5),
        Duration.millis(200), null, null, false);
    proxy.start();
    ReadOnlyScmDescriptorPlus descriptor = waitForDescriptor(null);

    ReadOnlyRoleDescriptor smon = descriptor.findMgmtServiceSingletonRole("SERVICEMONITOR");
    assertEquals("mgmt-SERVICEMONITOR-1", smon.getName());
    assertEquals("localhost", descriptor.getHost(smon).getName());
    assertEquals(9999, ConfigUtilities.getSMONAddress(descriptor).getPort());
    assertEquals(ImmutableSet.of("host1", "host2"), descriptor.getHosts().keySet());
    assertEquals(ImmutableSet.of("hdfs1", "impala1", "mgmt", "hbase1", "yarn1", "mapreduce1", "zookeeper1",
        "hive1"), descriptor.getServices().keySet());
    ReadOnlyServiceDescriptor hdfs = descriptor.getServices().get("hdfs1");
    assertEquals("2", descriptor.getConfigForService("hdfs1", "HDFS", hdfs.getServiceVersion(),
        "dfs_replication"));
    assertEquals("1000", descriptor.getConfigForHost("host2", "host_nic_expected_speed"));

    // The test relies on the edited file giving that fragment a new hash on the server, so the
    // next poll fetches it again and builds a new descriptor object.
    File descriptorFile = new File(folder, "scmDescriptor.json");
    Files.write(Files.toString(descriptorFile, Charsets.UTF_8)
        .replace("\"dfs_replication\": \"2\"", "\"dfs_replication\": \"3\""),
        descriptorFile, Charsets.UTF_8);
    descriptor = waitForDescriptor(descriptor);
    assertEquals("3", descriptor.getConfigForService("hdfs1", "HDFS", hdfs.getServiceVersion(),
        "dfs_replication"));
  }

  /** Waits up to 10 seconds for a descriptor other than the given one. */
  private ReadOnlyScmDescriptorPlus waitForDescriptor(ReadOnlyScmDescriptorPlus old)
      throws InterruptedException {
    // 100 tries of 100 ms each. A new descriptor is told from the old one by identity, not
    // equality.
    for (int i = 0; i < 100; i++) {
      ReadOnlyScmDescriptorPlus d = proxy.getScmDescriptor();
      if (d != null && d != old) {
        return d;
      }
      Thread.sleep(100);
    }
    // Always fails the test with the message, so the return after it is never reached.
    assertNotNull("no new descriptor", null);
    return null;
  }
}
