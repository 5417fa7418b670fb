/*
 * Verifies how FirehoseClientConfiguration builds its Hadoop client settings from a descriptor and
 * the monitoring configuration. Two tests pass different client-config override strings through a
 * spied descriptor and read back the same four keys. A third marks the service as needing Kerberos
 * and points the configuration at a test security resource. The spies keep real descriptor and
 * configuration behaviour except for the one stubbed call in each test.
 */
package com.wellerix.cmon.firehose.polling;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.enterprise.config.SMONClientConfigOverrides;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test hadoop specific client conf object.
 */
public class TestFirehoseClientConfiguration
  extends KaiserTestBase {

  @SuppressWarnings("deprecation")
  @Test
  public void testOverrides()
    throws IOException {

    // The overrides come from SMONClientConfigOverrides' default entry for the HDFS subject type
    // at CDH 4.0.0, so the expected values below change if that entry does.
    ReadOnlyScmDescriptorPlus descriptorWithOverrides =
      newDescriptorWithOverrides(
        SMONClientConfigOverrides.getDefaultOverridesForSubject(MonitoringTypes.HDFS_SUBJECT_TYPE).get(
          CdhReleases.CDH4_0_0),
        scmDescriptor.getServices().get("my_hdfs") );

    FirehoseClientConfiguration cc =
      new FirehoseClientConfiguration(
        descriptorWithOverrides,
        "my_hdfs",
        CMONConfiguration.getSingleton());
    Assert.assertEquals(3000L, // new value
      cc.getInt("dfs.socket.timeout"));
    Assert.assertEquals(3000L, // new value
      cc.getInt("dfs.datanode.socket.write.timeout"));
    Assert.assertEquals(1L, // new value
      cc.getInt("ipc.client.connect.max.retries"));
    Assert.assertEquals("000", // new magic value
      cc.getString("fs.permissions.umask-mode"));
  }

  @SuppressWarnings("deprecation")
  @Test
  public void testNoOverrides()
    throws IOException {
    ReadOnlyScmDescriptorPlus descriptorWithOverrides =
      newDescriptorWithOverrides(
        "",
        scmDescriptor.getServices().get("my_hdfs") );

    FirehoseClientConfiguration cc =
      new FirehoseClientConfiguration(
        descriptorWithOverrides,
        "my_hdfs",
        CMONConfiguration.getSingleton());
    // Each key differs from testOverrides (0 vs 3000, 100 vs 1, "022" vs "000"), which shows that
    // the values there come from the override string.
    Assert.assertEquals(0L, // default value
      cc.getInt("dfs.socket.timeout"));
    Assert.assertEquals(0L, // default value
      cc.getInt("dfs.datanode.socket.write.timeout"));
    Assert.assertEquals(100L, // default value
      cc.getInt("ipc.client.connect.max.retries"));
    Assert.assertEquals("022", // old magic value
      cc.getString("fs.permissions.umask-mode"));
  }

  @Test
  public void testSecurityConfigs()
    throws IOException {
    
    ReadOnlyScmDescriptorPlus spy = Mockito.spy(scmDescriptor);
    // The stub matches only the exact name "my_hdfs"; a query for any other service still reaches
    // the real descriptor.
    Mockito.doReturn(true).when(spy).isServiceRequiresKerberosAuthentication("my_hdfs");
    CMONConfiguration confSpy = Mockito.spy(CMONConfiguration.getSingleton());
    Mockito.doReturn("./test-cmon-security.conf").when(confSpy).getSecurityResourceName();
    
    FirehoseClientConfiguration conf = new FirehoseClientConfiguration(
        spy, "my_hdfs", confSpy);
    
    Assert.assertTrue(conf.isSecure());
    // The expected values are read under the key names that confSpy reports, so renaming those
    // keys does not break the test.
    Assert.assertEquals("test/_HOST@EXAMPLE.COM", 
        conf.getString(confSpy.getEnterpriseServicePrincipalKey()));
    Assert.assertEquals("test.keytab", 
        conf.getString(confSpy.getEnterpriseServiceKeytabFileKey()));
  }
  
  private ReadOnlyScmDescriptorPlus newDescriptorWithOverrides(
    final String overrides,
    final ReadOnlyServiceDescriptor service) {
    final ReadOnlyScmDescriptorPlus ret = Mockito.spy(scmDescriptor);

    // The stub matches only these exact arguments, so the constructor sees the overrides only if
    // it asks with the service's name, type and version and the smon_client_config_overrides key.
    Mockito.doReturn(overrides).when(ret).getConfigForService(service.getName(),
        service.getServiceType(),
        service.getServiceVersion(), "smon_client_config_overrides");
    return ret;
  }

}
