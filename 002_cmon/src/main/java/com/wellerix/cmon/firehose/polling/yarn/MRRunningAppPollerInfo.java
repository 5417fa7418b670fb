/*
 * Holds the id and tracking URL copied from a polled ResourceManager application, giving
 * RunningApplicationsQueue its key and the MapReduce fetcher the base of its job-info URL.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfo;
import com.google.common.base.Preconditions;

public class MRRunningAppPollerInfo  implements RunningApplicationsQueue.ApplicationId {
  private final String id;
  private final String trackingUrl;
    
  public MRRunningAppPollerInfo(ResourceManagerPolledAppInfo.Application mrApp) {
    Preconditions.checkNotNull(mrApp);
    this.id = mrApp.id;
    this.trackingUrl = mrApp.trackingUrl;
  }

  @Override
  public String getApplicationId() {
    return id;
  }

  public String getTrackingUrl() {
    return trackingUrl;
  }

}
