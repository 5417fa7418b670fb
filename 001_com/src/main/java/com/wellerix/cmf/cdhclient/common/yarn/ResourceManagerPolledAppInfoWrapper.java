package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The ResourceManager's {@code /ws/v1/cluster/apps} answer: {@code {"apps":{"app":[...]}}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceManagerPolledAppInfoWrapper {
  public ResourceManagerPolledAppInfo apps;

  /**
   * Nulls are not replaced here, so apps may be null. An unreadable answer throws IOException.
   */
  public static ResourceManagerPolledAppInfoWrapper create(InputStream is) throws IOException {
    return YarnJson.MAPPER.readValue(is, ResourceManagerPolledAppInfoWrapper.class);
  }

  /**
   * The applications; empty when there are none (the answer then has {@code "apps":null}).
   */
  public List<ResourceManagerPolledAppInfo.Application> getApplications() {
    if (apps == null || apps.app == null) {
      return ImmutableList.of();
    }
    // The DTO's own list, not a copy: changes to it show in apps.app.
    return apps.app;
  }
}
