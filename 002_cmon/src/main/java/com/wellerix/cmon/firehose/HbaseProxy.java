package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;

import java.util.Map;

/**
 * Proxy for abstracting away HBase specific code
 */
public abstract class HbaseProxy extends SecureProxy {
  /**
   * Gets an HbaseObjectFactory for the proper version of HBase
   * 
   * @return the HbaseObjectFactory
   */
  public abstract CdhHbaseObjectFactory getHbaseObjectFactory();

  /**
   * Gets the hbase configuration timeout keys and default values
   * 
   * @param config the config object with the keys and default values for the
   *        HBase canary intervals
   * @return A Map of key value pairs, with the values having the canary
   *         interval as the value of the Map
   */
  public abstract Map<String, String> getHbaseTimeoutConfigs(CMONConfiguration config);
  
  
  /**
   * Gets additional HBase configuration entries that should be forced
   * when establishing any connections to HBase 
   * 
   * @return a map of key-value pairs.
   */
  public abstract Map<String, String> getAdditionalConf();

}
