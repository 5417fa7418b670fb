/*
 * Provides a shared base for YARN polling steps: pre-work and post-work do nothing and no user is
 * impersonated, so subclasses only need to supply doWork. It also offers two reusable operations.
 * Each has an overridable instance method that delegates to a static helper. The first opens a URL
 * stream with one timeout, passed for both timeout arguments of UrlUtil.readUrlWithTimeouts. The
 * second asks a ResourceManager's cluster-info web service for its high-availability state. That
 * lookup returns UNKNOWN, rather than throwing, on a null stream, an IOException or an unparsed
 * response.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerClusterInfoResponse;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerSerialization;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.firehose.polling.AbstractFirehoseCdhWork;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.yarn.ResourceManagerHAState;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.UrlUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractYarnWork extends AbstractFirehoseCdhWork<Void> {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractYarnWork.class);
  /**
   * Shared by the static HA helper, so read and parse errors from every subclass go through one
   * logger built with a 15-minute duration.
   */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConfig) {
    // Currently do nothing, no common pre-work steps for all YarnWork steps
  }
  
  @Override
  public void postWork(FirehoseClientConfiguration hadoopConfig) {
    // Currently do nothing, no common post-work steps for all YarnWork steps
  }

  /**
   * Instance hook over the static helper so a subclass or test can supply its own stream instead
   * of opening a connection; MapReduceRunningApplicationInfoFetcher reads job info through it.
   */
  @VisibleForTesting
  protected InputStream getInputStream(URL url, 
                                       boolean secureWebUIEnabled, 
                                       Duration timeout, 
                                       HttpConnectionConfigurator httpConnectionConfigurator)
                                           throws IOException {
    return getInputStreamHelper(url, secureWebUIEnabled, timeout, httpConnectionConfigurator);
  }
  
  protected static InputStream getInputStreamHelper(URL url,                                                     
                                                    boolean secureWebUIEnabled, 
                                                    Duration timeout, 
                                                    HttpConnectionConfigurator httpConnectionConfigurator) 
      throws IOException {
    // url and timeout are required, while httpConnectionConfigurator is passed through without a
    // check.
    Preconditions.checkNotNull(url);
    Preconditions.checkNotNull(timeout);
    // The single Duration is given for both timeout parameters; it is not split between them.
    return UrlUtil.readUrlWithTimeouts(url.toString(), timeout, timeout, httpConnectionConfigurator, 
                                       UrlUtil.EMPTY_REQUEST_PROPERTIES, secureWebUIEnabled);
  }

  /**
   * Instance counterpart of safeGetHAStateHelper, kept separate so the lookup can be overridden
   * per instance.
   */
  protected ResourceManagerHAState safeGetHAState(ReadOnlyScmDescriptorPlus descriptor,                                            
                                                  ReadOnlyRoleDescriptor resourceManager,
                                                  boolean secureWebUIEnabled,
                                                  Duration timeout,
                                                  HttpConnectionConfigurator httpConnectionConfigurator) {
    return safeGetHAStateHelper(descriptor, resourceManager, secureWebUIEnabled, timeout, 
                                httpConnectionConfigurator);  
  }
  
  public static ResourceManagerHAState safeGetHAStateHelper(ReadOnlyScmDescriptorPlus descriptor,                                            
                                                            ReadOnlyRoleDescriptor resourceManager,
                                                            boolean secureWebUIEnabled,
                                                            Duration timeout,
                                                            HttpConnectionConfigurator httpConnectionConfigurator) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(resourceManager);
    Preconditions.checkNotNull(timeout);
    // The order of checks matters: a role whose configured status does not generate metrics is
    // reported NOT_RUNNING before any version check or network call.
    if (!resourceManager.getConfiguredStatus().generatesMetrics()) {
      return ResourceManagerHAState.NOT_RUNNING;
    }
    
    if (!CdhVersionUtils.doesSupportYarnHA(descriptor.getVersion(resourceManager))) {
      // If this cdh version does not support resource manager HA, then fallback to whatever the
      // definition of the active RM is for that version.
      return ResourceManagerHAState.ACTIVE;
    }
    
    // A null URL means no web server endpoint can be formed for this role; unlike the read and
    // parse failures below, it is reported by throwing rather than returning UNKNOWN.
    URL clusterInfoUrl = descriptor.getResourceManagerWebServerUrlEndpoint(resourceManager, 
                                                                           "/ws/v1/cluster/info");
    if (null == clusterInfoUrl) {
      throw new RuntimeException("Cannot determine cluster info url for " 
          + resourceManager.getName());
    }
    
    // Declared outside the try block so finally can close it; closeQuietly accepts null, which
    // covers a read that threw before assignment.
    InputStream is = null;
    try {
      is = UrlUtil.readUrlWithTimeouts(clusterInfoUrl.toString(), timeout, timeout, 
                                       httpConnectionConfigurator,
                                       UrlUtil.EMPTY_REQUEST_PROPERTIES, secureWebUIEnabled);
      
      // A null stream maps to UNKNOWN; finally still runs, but there is nothing to close.
      if (is == null) {
        THROTTLED_LOG.error("Could not read URL: " + clusterInfoUrl.toString());
        return ResourceManagerHAState.UNKNOWN;
      }
      
      ResourceManagerSerialization resourceManagerSerialization = new ResourceManagerSerialization();
      ResourceManagerClusterInfoResponse clusterInfoResponse = resourceManagerSerialization.clusterInfoResponse(is);
      // Both an absent response and one without its clusterInfo object count as unparsed, so
      // haState is only read when clusterInfo exists.
      if (clusterInfoResponse == null || clusterInfoResponse.clusterInfo == null) {
        THROTTLED_LOG.error("Could not parse JSON for URL: " + clusterInfoUrl.toString());
        return ResourceManagerHAState.UNKNOWN;
      }
      return ResourceManagerHAState.safeFromString(clusterInfoResponse.clusterInfo.haState);
    } catch (IOException e) {
      THROTTLED_LOG.error("Could not read URL: " + clusterInfoUrl.toString(), e);
      return ResourceManagerHAState.UNKNOWN;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }
  
  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    // Currently we do not impersonate a user to make any YARN calls
    return null;
  }

}
