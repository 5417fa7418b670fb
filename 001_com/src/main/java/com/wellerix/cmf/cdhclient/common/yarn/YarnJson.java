package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The mapper of the YARN REST answers; fields the answers have beyond the DTOs are skipped.
 */
final class YarnJson {
  /**
   * Shared by every reader here. A configured ObjectMapper is thread-safe, but it must not be
   * reconfigured once in use.
   */
  static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private YarnJson() {
  }
}
