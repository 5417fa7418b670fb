/*
 * Binds the cluster info answer with the shared mapper, and malformed input reaches the caller as
 * IOException.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ResourceManager's REST answers.
 */
public class ResourceManagerSerialization {
  public ResourceManagerClusterInfoResponse clusterInfoResponse(InputStream is)
      throws IOException {
    return YarnJson.MAPPER.readValue(is, ResourceManagerClusterInfoResponse.class);
  }
}
