/*
 * A Jackson target for the attributes of one JournalNode channel bean. Unknown attributes are
 * ignored, and every field is a boxed type, so an attribute the bean lacks stays null instead of
 * failing the parse. The field annotations bind the bean's attribute names, including the dotted
 * tag names, to plain Java fields.
 */
package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The attributes of a NameNode's {@code IPCLoggerChannel-<ip>-<port>} bean, one per JournalNode.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IPCLoggerChannel {
  /**
   * The JournalNode's address is recovered from this text by the wrapper.
   */
  @JsonProperty("modelerType")
  private String modelerType;
  @JsonProperty("tag.Hostname")
  private String hostname;
  /**
   * This stays null when the bean has no such tag, so it is distinct from false.
   */
  @JsonProperty("tag.IsOutOfSync")
  private Boolean isOutOfSync;
  @JsonProperty("QueuedEditsSize")
  private Long queuedEditsSize;
  /**
   * Lag in milliseconds, as the bean reports it.
   */
  @JsonProperty("LagTimeMillis")
  private Long lagTimeMillis;
  @JsonProperty("CurrentLagTxns")
  private Long currentLagTxns;

  public String getModelerType() {
    return modelerType;
  }

  public void setModelerType(String modelerType) {
    this.modelerType = modelerType;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public Boolean getIsOutOfSync() {
    return isOutOfSync;
  }

  public void setIsOutOfSync(Boolean isOutOfSync) {
    this.isOutOfSync = isOutOfSync;
  }

  public Long getQueuedEditsSize() {
    return queuedEditsSize;
  }

  public void setQueuedEditsSize(Long queuedEditsSize) {
    this.queuedEditsSize = queuedEditsSize;
  }

  public Long getLagTimeMillis() {
    return lagTimeMillis;
  }

  public void setLagTimeMillis(Long lagTimeMillis) {
    this.lagTimeMillis = lagTimeMillis;
  }

  public Long getCurrentLagTxns() {
    return currentLagTxns;
  }

  public void setCurrentLagTxns(Long currentLagTxns) {
    this.currentLagTxns = currentLagTxns;
  }
}
