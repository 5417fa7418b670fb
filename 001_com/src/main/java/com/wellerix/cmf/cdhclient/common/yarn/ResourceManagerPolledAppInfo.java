/*
 * Binds the apps object of the application listing, one Application per entry, skipping unknown
 * fields at both levels. Every Application field is boxed, so anything the answer omits reads
 * null.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The {@code apps} object of the ResourceManager's {@code /ws/v1/cluster/apps} answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceManagerPolledAppInfo {
  /**
   * One application as the ResourceManager reports it.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Application {
    public String id;
    public String user;
    public String name;
    public String queue;
    public String state;
    public String finalStatus;
    public Double progress;
    public String trackingUI;
    public String trackingUrl;
    public String diagnostics;
    public Long clusterId;
    public String applicationType;
    /** Comma separated. */
    public String applicationTags;
    public Long startedTime;
    public Long finishedTime;
    public Long elapsedTime;
    public String amContainerLogs;
    public String amHostHttpAddress;
    public Integer allocatedMB;
    public Integer allocatedVCores;
    public Integer runningContainers;
    public Long memorySeconds;
    public Long vcoreSeconds;
  }

  /**
   * Null when the answer has no app array; ResourceManagerPolledAppInfoWrapper.getApplications
   * turns that into an empty list.
   */
  public List<Application> app;
}
