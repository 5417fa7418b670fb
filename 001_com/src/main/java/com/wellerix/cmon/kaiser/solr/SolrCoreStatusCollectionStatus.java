/*
 * Records the result of collecting Solr core status as one of four integer codes, each carrying a
 * resource id for its label, and converts codes back through a table built once at class load.
 */
package com.wellerix.cmon.kaiser.solr;

import com.google.common.collect.ImmutableMap;

/**
* Enum for result of attempting to get the status of solr cores.
*/
public enum SolrCoreStatusCollectionStatus {
  UNKNOWN(0, "label.solrcorestatuscollectionstatus.unknown"),
  GOOD(1, "label.solrcorestatuscollectionstatus.good"),
  COMMUNICATION_FAILURE(2, "label.solrcorestatuscollectionstatus.communication_failure"),
  PARSE_FAILURE(3, "label.solrcorestatuscollectionstatus.parse_failure");

  public final int value;
  public final String resourceId;

  SolrCoreStatusCollectionStatus(int value, String resourceId) {
    this.value = value;
    this.resourceId = resourceId;
  }

  public static SolrCoreStatusCollectionStatus fromInt(int value) {
    return fromInt.get(value);
  }

  /**
   * Falls back to UNKNOWN for any code outside 0 to 3, so callers never get null; fromInt above
   * returns null for such codes.
   */
  public static SolrCoreStatusCollectionStatus safeFromInt(int value) {
    SolrCoreStatusCollectionStatus res = fromInt(value);
    return res == null ? UNKNOWN : res;
  }

  private static final ImmutableMap<Integer, SolrCoreStatusCollectionStatus> fromInt;

  static {
    ImmutableMap.Builder<Integer, SolrCoreStatusCollectionStatus> b = ImmutableMap.builder();
    for (SolrCoreStatusCollectionStatus c : values()) {
      b.put(c.value, c);
    }
    fromInt = b.build();
  }
}
