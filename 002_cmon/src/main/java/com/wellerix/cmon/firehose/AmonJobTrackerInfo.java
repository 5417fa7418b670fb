/*
 * Gathers what is needed to fetch job data from an active jobtracker: its host, Hue plugin port,
 * HTTP port, scheduler type, security flags, JSON metrics URL and user to impersonate. Everything
 * is read from the cluster descriptor once in the constructor and held in final fields behind
 * getters. The constructor throws IllegalArgumentException when the hostname or either port is
 * missing, after a throttled warning.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.enterprise.ThrottlingLogger;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class that stores pertinent information to fetching jobs.
 */
public class AmonJobTrackerInfo {
  private static final Logger LOG =
      LoggerFactory.getLogger(AmonJobTrackerInfo.class);
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * The jobtracker counts as using the fair scheduler only when its task scheduler setting equals
   * this class name exactly.
   */
  private static final String FAIRSCHEDULER_CLASS_NAME =
      "org.apache.hadoop.mapred.FairScheduler";

  private final String jobtrackerHostname;
  private final int jobtrackerHuePluginPort;
  /**
   * Has no getter; it is used only to build metricsUrl.
   */
  private final int jobtrackerJettyPort;
  private final boolean usingFairScheduler;
  private final boolean isSecurityEnabled;
  private final boolean isWebUISecurityEnabled;
  private final String serviceName;
  private final String metricsUrl;
  private final String userToImpersonate;

  public AmonJobTrackerInfo(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service, ReadOnlyRoleDescriptor activeJt,
      boolean isSecurityEnabled) throws IllegalArgumentException {
    String hostname = cluster.getHostname(activeJt);
    // A missing hostname, Hue plugin port or HTTP port makes the object unusable, so each case
    // logs and throws instead of storing null.
    if (null == hostname) {
      THROTTLED_LOG.warn("Could not find hostname for jobtracker " +
          activeJt.getName());
      throw new IllegalArgumentException();
    }
    String huePluginPortString = cluster.getConfigForRole(
        activeJt.getName(), service.getServiceType(),
        activeJt.getRoleType(), service.getServiceVersion(),
        "mapred_jobtracker_hue_thrift_plugin_port");
    if (null == huePluginPortString) {
      THROTTLED_LOG.warn("Could not find hue thrift plugin port for jobtracker " +
          activeJt.getName());
      throw new IllegalArgumentException();
    }
    String jettyPortString = cluster.getConfigForRole(activeJt.getName(),
        service.getServiceType(), activeJt.getRoleType(),
        service.getServiceVersion(), "mapred_job_tracker_http_port");
    if (null == jettyPortString) {
      THROTTLED_LOG.warn("Could not find jetty port for jobtracker " +
          activeJt.getName());
      throw new IllegalArgumentException();
    }
    // May be null; a null setting simply fails the equals check below and counts as not using the
    // fair scheduler.
    String scheduler = cluster.getConfigForRole(activeJt.getName(),
        service.getServiceType(), activeJt.getRoleType(),
        service.getServiceVersion(), "mapred_jobtracker_taskScheduler");

    this.jobtrackerHostname = hostname;
    // A non-numeric port makes parseInt throw NumberFormatException, which is itself an
    // IllegalArgumentException, so callers catching that type cover both failures.
    this.jobtrackerHuePluginPort = Integer.parseInt(huePluginPortString);
    this.jobtrackerJettyPort = Integer.parseInt(jettyPortString);
    this.usingFairScheduler = FAIRSCHEDULER_CLASS_NAME.equals(scheduler);
    this.isSecurityEnabled = isSecurityEnabled;
    String secureWebUIString =
        cluster.getConfigForService(service.getName(), service.getServiceType(),
            service.getServiceVersion(), "hadoop_secure_web_ui");
    // Boolean.valueOf treats null or any text other than "true" (ignoring case) as false, so an
    // unset setting leaves web UI security off.
    this.isWebUISecurityEnabled = Boolean.valueOf(secureWebUIString);

    this.serviceName = service.getName();
    StringBuilder builder = new StringBuilder();
    if (cluster.isHttpsWebUIEnabled(service)) {
      builder.append("https://");
    } else {
      builder.append("http://");
    }
    builder.append(jobtrackerHostname)
      .append(":").append(jobtrackerJettyPort)
      .append("/metrics?format=json");
    this.metricsUrl = builder.toString();
    // Not checked for null, so getUserToImpersonate may return null when the setting is absent.
    this.userToImpersonate =
         cluster.getConfigForService(service.getName(), service.getServiceType(),
                 service.getServiceVersion(), "mr_user_to_impersonate");
  }

  public String getJobtrackerHostname() {
    return jobtrackerHostname;
  }

  public int getJobtrackerHuePluginPort() {
    return jobtrackerHuePluginPort;
  }

  public boolean isUsingFairScheduler() {
    return usingFairScheduler;
  }

  public boolean isSecurityEnabled() {
    return isSecurityEnabled;
  }

  public boolean isWebUISecurityEnabled() {
    return isWebUISecurityEnabled;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getMetricsUrl() {
    return metricsUrl;
  }

  public String getUserToImpersonate() {
    return userToImpersonate;
  }
}
