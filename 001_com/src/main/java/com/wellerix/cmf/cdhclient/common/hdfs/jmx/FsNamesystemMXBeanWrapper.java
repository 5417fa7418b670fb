package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

/**
 * The NameNode's {@code Hadoop:service=NameNode,name=FSNamesystemState} bean.
 */
public class FsNamesystemMXBeanWrapper {
  private final JmxBeanJson bean;

  private FsNamesystemMXBeanWrapper(JmxBeanJson bean) {
    this.bean = bean;
  }

  /**
   * Parses the bean's JSON; null when it is no JSON object.
   */
  public static FsNamesystemMXBeanWrapper create(String json) {
    // parse gives null for null text, malformed JSON or a non-object, so create does not throw on
    // bad input.
    JmxBeanJson bean = JmxBeanJson.parse(json);
    return bean == null ? null : new FsNamesystemMXBeanWrapper(bean);
  }
}
