/*
 * Splits a fragment instance node's name into its GUID, host and port once, at construction, and
 * reads the instance's TotalTime counter. A name that does not fit the pattern keeps everything
 * after the prefix, trimmed, as the GUID, with a null host and port 0.
 */
package com.wellerix.ipe.model.impala;

import com.wellerix.impala.thrift.TCounter;
import com.wellerix.impala.thrift.TRuntimeProfileNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A fragment instance, named "Instance GUID (host=HOST:PORT)".
 */
public class ImpalaRuntimeProfileInstanceNode extends ImpalaRuntimeProfileNode {
  static final String PREFIX = "Instance ";
  /**
   * For "Instance ab:1 (host=h1:22000)" the groups give GUID "ab:1", host "h1" and port 22000; for
   * "(host=h1)" the optional port group is null, so the port becomes 0.
   */
  private static final Pattern NAME_PATTERN =
      Pattern.compile("Instance\\s+(\\S+)\\s*\\(host=(.*?)(?::(\\d+))?\\)\\s*:?\\s*");

  private final String instanceGUID;
  private final String hostname;
  private final long port;

  public ImpalaRuntimeProfileInstanceNode(TRuntimeProfileNode thriftNode,
      ImpalaRuntimeProfileNode parent) {
    super(thriftNode, parent);
    Matcher m = NAME_PATTERN.matcher(thriftNode.getName());
    if (m.matches()) {
      instanceGUID = m.group(1);
      hostname = m.group(2);
      port = m.group(3) == null ? 0L : Long.parseLong(m.group(3));
    } else {
      instanceGUID = thriftNode.getName().substring(PREFIX.length()).trim();
      hostname = null;
      port = 0L;
    }
  }

  public String getInstanceGUID() {
    return instanceGUID;
  }

  public String getHostname() {
    return hostname;
  }

  public long getPort() {
    return port;
  }

  /**
   * The instance's "TotalTime" counter in nanoseconds, or null.
   */
  public Long getTotalTime() {
    TCounter counter = getCounter("TotalTime");
    return counter == null ? null : counter.getValue();
  }
}
