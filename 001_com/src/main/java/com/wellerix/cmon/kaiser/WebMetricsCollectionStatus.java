package com.wellerix.cmon.kaiser;

import com.google.common.collect.ImmutableMap;

public enum WebMetricsCollectionStatus {
  /**
   * The int values are the persisted or wire form, so they must stay unique and unchanged. A
   * duplicate would make ImmutableMap.build throw while the class is initializing.
   */
  UNKNOWN(0, "label.webmetricscollectionstatus.unknown"),
  GOOD(1, "label.webmetricscollectionstatus.good"),
  COMMUNICATION_FAILURE(2, "label.webmetricscollectionstatus.communication_failure"),
  PARSE_FAILURE(3, "label.webmetricscollectionstatus.parse_failure"),
  /**
   * This resource id uses the singular "webmetriccollectionstatus" prefix, unlike the others.
   */
  SKIPPED_HA_SECURED_OOZIE_SERVER(4, "label.webmetriccollectionstatus.skipped_oozie_server");

  public final int value;
  public final String resourceId;

  WebMetricsCollectionStatus(int value, String resourceId) {
    this.value = value;
    this.resourceId = resourceId;
  }

  private static final ImmutableMap<Integer, WebMetricsCollectionStatus> fromInt;

  static {
    // Built once so fromInt is a map lookup instead of a scan of values().
    ImmutableMap.Builder<Integer, WebMetricsCollectionStatus> b = ImmutableMap.builder();
    for (WebMetricsCollectionStatus c : WebMetricsCollectionStatus.values()) {
      b.put(c.value, c);
    }
    fromInt = b.build();
  }

  /**
   * Return the code corresponding to <code>value</code>, or null if
   * not found.
   * @param value Java int of the code
   * @return code, or null
   */
  public static WebMetricsCollectionStatus fromInt(int value) {
    return fromInt.get(value);
  }

  /**
   * Return the code corresponding to <code>value</code>, or UNKNOWN if
   * not found.
   * @param value Java int of the code
   * @return WebMetricsCollectionStatus
   */
  public static WebMetricsCollectionStatus safeFromInt(int value) {
    WebMetricsCollectionStatus status = fromInt(value);
    // Unknown codes, for example ones outside 0..4, fall back to UNKNOWN instead of returning
    // null.
    return (status == null ? UNKNOWN : status);
  }
}
