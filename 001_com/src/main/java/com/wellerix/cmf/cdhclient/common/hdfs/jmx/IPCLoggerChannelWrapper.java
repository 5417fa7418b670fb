package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import java.io.IOException;

/**
 * One JournalNode channel of the NameNode; the JournalNode's address is read from the bean's
 * modeler type {@code IPCLoggerChannel-<ip>-<port>}.
 */
public class IPCLoggerChannelWrapper {
  private static final String MODELER_TYPE_PREFIX = "IPCLoggerChannel-";

  private final IPCLoggerChannel channel;

  protected IPCLoggerChannelWrapper(IPCLoggerChannel channel) {
    this.channel = channel;
  }

  /**
   * Parses the bean's JSON; null when it is unparsable.
   */
  public static IPCLoggerChannelWrapper create(String json) {
    // Null or malformed JSON and mapping errors all give null instead of an exception.
    try {
      return new IPCLoggerChannelWrapper(
          JmxBeanJson.MAPPER.readValue(json, IPCLoggerChannel.class));
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  public String getHostname() {
    return channel.getHostname();
  }

  /**
   * The JournalNode's IP address, or null when the modeler type does not hold one.
   */
  public String getIpAddress() {
    String type = channel.getModelerType();
    if (type == null || !type.startsWith(MODELER_TYPE_PREFIX)) {
      return null;
    }
    String address = type.substring(MODELER_TYPE_PREFIX.length());
    int dash = address.lastIndexOf('-');
    // With no dash, the whole remainder is returned as the address.
    return dash < 0 ? address : address.substring(0, dash);
  }

  public Boolean isOutOfSync() {
    return channel.getIsOutOfSync();
  }

  public Long getCurrentLagTxns() {
    return channel.getCurrentLagTxns();
  }

  public Long getLagTimeMillis() {
    return channel.getLagTimeMillis();
  }

  public Long getQueuedEditsSize() {
    return channel.getQueuedEditsSize();
  }
}
