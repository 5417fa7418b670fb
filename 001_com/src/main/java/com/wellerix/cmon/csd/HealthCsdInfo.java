/*
 * Collects reduced service descriptors and turns the whole holder into JSON and back through one
 * shared SDL object mapper. Callers add services, then call initialized(); toJson checks that flag
 * and throws IllegalStateException until it is set. Mapping failures in either direction come out
 * as unchecked RuntimeExceptions that wrap the cause.
 */
package com.wellerix.cmon.csd;

import com.wellerix.csd.components.JsonSdlObjectMapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Records information about healthchecks from the CSDs.
 */
public class HealthCsdInfo {
  private static final JsonSdlObjectMapper SDL_MAPPER = new JsonSdlObjectMapper();

  private boolean initialized = false;

  private List<MiniServiceDescriptor> services = Lists.newArrayList();

  public HealthCsdInfo() {
  }

  public void initialized() {
    this.initialized = true;
  }

  public boolean isInitialized() {
    return initialized;
  }

  public List<MiniServiceDescriptor> getServices() {
    // Returns the backing list itself, so changes made through it show up in later toJson output.
    return services;
  }

  public void addService(MiniServiceDescriptor desc) {
    Preconditions.checkNotNull(desc);
    services.add(desc);
  }

  public String toJson() {
    Preconditions.checkState(isInitialized());
    try {
      return SDL_MAPPER.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  public static HealthCsdInfo fromJson(String json) {
    try {
      return SDL_MAPPER.readValue(json, HealthCsdInfo.class);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
