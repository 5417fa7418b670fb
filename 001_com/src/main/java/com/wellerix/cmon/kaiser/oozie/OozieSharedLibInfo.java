package com.wellerix.cmon.kaiser.oozie;

/**
* Structure for the Oozie server's admin output regarding the
* active shared library directory and the MapReduce service for the cluster.
*/
public class OozieSharedLibInfo {

  // Oozie build version
  public String buildVersion = null;
  // Installed shared lib version
  public String installedVersion = null;
  // Type of the installed oozie-sharelib-mr jar
  public String installedSharedLibMrJarType = null;
  // Effective MapReduce service
  public String effectiveMapReduceService = null;
  /**
   * Starts as UNKNOWN so an info object never filled in by a fetch is not read as success or
   * failure.
   */
  public OozieSharedLibFetchStatus fetchStatus = OozieSharedLibFetchStatus.UNKNOWN;
}
