/*
 * Builds the client configuration for one service from the descriptor: first the service's client
 * config archive, then its smon_client_config_overrides snippet, then Kerberos security settings
 * when the service needs them.
 */
package com.wellerix.cmon.firehose.polling;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.enterprise.config.ConfigUtil;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FirehoseClientConfiguration extends HadoopConfiguration {
  public FirehoseClientConfiguration(
      ReadOnlyScmDescriptorPlus descriptor,
      String serviceName,
      CMONConfiguration config)
      throws IOException {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(config);
    byte[] clientConfigArchive = descriptor.getClientConfigForService(serviceName);

    // The client configs can be null; in that case neither the client
    // config nor the overrides are loaded.
    if (null != clientConfigArchive) {
      loadClientConfig(clientConfigArchive);
      loadOverrides(descriptor, serviceName);
    }
    // isSecure inspects what has just been loaded, so Kerberos can be switched on either by the
    // descriptor flag or by the loaded client config itself.
    if (descriptor.isServiceRequiresKerberosAuthentication(serviceName)
      || HadoopConfiguration.isSecure(this)) {

      this.setProperty("hadoop.security.authentication", "kerberos");
      // Applied after the overrides, so each security config from CMONConfiguration replaces any
      // value for the same key that came from the archive or the overrides.
      for (Map.Entry<String, Object> entry : config.getSecurityConfigs().getMap().entrySet()) {
        setProperty(entry.getKey(), entry.getValue());
      }
    }
  }

  private void loadOverrides(ReadOnlyScmDescriptorPlus scmDescriptor,
                             String serviceName)
    throws IOException {
    Preconditions.checkNotNull(scmDescriptor);
    Preconditions.checkNotNull(serviceName);
    ReadOnlyServiceDescriptor service =
        scmDescriptor.getServices().get(serviceName);
    // The service must be listed in the descriptor's services; otherwise this fails with a
    // NullPointerException carrying the service name.
    Preconditions.checkNotNull(service, "Could not find service " + serviceName);
    String overrides = scmDescriptor.getConfigForService(serviceName, service.getServiceType(),
        service.getServiceVersion(), "smon_client_config_overrides"
    );
    // A null or empty overrides value leaves the loaded archive as it is.
    if(StringUtils.isEmpty(overrides)) {
      return;
    }

    // Apply the service's client config overrides on top of the loaded configs.
    load(ConfigUtil.getValidXmlDocForHadoopConfSnippet(overrides));
  }

}
