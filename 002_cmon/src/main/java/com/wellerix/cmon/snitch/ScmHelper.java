/*
 * Finds the name of the MapReduce service instance by asking the SCM through a proxy. The
 * constructor builds that proxy once from the connection settings, and getMRServiceInstanceFromSCM
 * then walks the SCM's services for the first one of type MAPREDUCE. Every failure path, and a
 * search that finds no match, returns a fixed default name.
 */
package com.wellerix.cmon.snitch;

import com.wellerix.cmf.BasicScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to work with the SCM API. Currently it is used to obtain the instance name of the MR service.
 */
public class ScmHelper {   
  static final Logger LOG = LoggerFactory.getLogger(ScmHelper.class);
  public static final String MAPREDUCE_SERVICE_TYPE = "MAPREDUCE";
  /**
   * Returned in place of a real instance name whenever the lookup finds nothing.
   */
  private static final String DEFAULT_MAPREDUCE_SERVICE_TYPE = "unknown service";

  private final BasicScmProxy proxy;


  /**
   * If proxy creation throws, the exception is only logged and the field is left null, so
   * construction itself never fails.
   */
  ScmHelper (ConfigurationFacade config) {

    BasicScmProxy proxy = null;
    // create the scm proxy; it stays null if creation fails
    try {
      proxy = new BasicScmProxy(
          config.getScmURL(),
          config.getScmUser(),
          config.getScmPassword(),
          config.getScmProxyTimeout());
    } catch (Exception e) {
      LOG.error("Exception creating SCM Proxy", e );
    }
    this.proxy = proxy;
  }
  
  /**
   * Each call fetches a fresh descriptor through the proxy. A null proxy, descriptor or service
   * map falls through to the default.
   */
  public String  getMRServiceInstanceFromSCM() {
    if(proxy != null) {
      ReadOnlyScmDescriptorPlus scmDescriptor = proxy.getScmDescriptor();
      if (scmDescriptor != null) {
        Map<String, ReadOnlyServiceDescriptor>   services = scmDescriptor.getServices();      
        if(services != null) {
          for (Map.Entry<String, ReadOnlyServiceDescriptor> entry: services.entrySet())  {
            ReadOnlyServiceDescriptor descriptor = entry.getValue();
            String serviceType = descriptor.getServiceType();
            // This compares against the same literal as MAPREDUCE_SERVICE_TYPE. The first match in
            // the map's iteration order is returned, so with several MapReduce services the result
            // depends on that order.
            if(serviceType.equals("MAPREDUCE")) {
              return entry.getKey();
            }
          }
        }
      }
    }
    // This line is reached whenever no MAPREDUCE service was found, whether the proxy or
    // descriptor was null or the service list held no match.
    LOG.error("Unable to contact SCM. Returning default MR service instance.");
    return DEFAULT_MAPREDUCE_SERVICE_TYPE;
  }
}
