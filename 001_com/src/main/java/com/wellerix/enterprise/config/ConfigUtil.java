package com.wellerix.enterprise.config;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.configuration.MapConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the XML configuration files ({@code <configuration><property><name/><value/>}).
 */
public class ConfigUtil {

  private ConfigUtil() {
  }

  /**
   * Loads a configuration file from the classpath. Later duplicates of a name win; properties with
   * an empty name or value are dropped. Values are not split into lists.
   */
  public static MapConfiguration loadConfig(String resourceName) {
    Preconditions.checkNotNull(resourceName);
    // The context loader comes first, so resources of the calling application are found. This
    // class's loader is the fallback when it is unset.
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl == null) {
      cl = ConfigUtil.class.getClassLoader();
    }
    InputStream in = cl.getResourceAsStream(resourceName);
    if (in == null) {
      throw new IllegalArgumentException("Configuration " + resourceName
          + " is not on the classpath");
    }
    try {
      return loadConfig(in);
    } finally {
      // Close failures are ignored: by then the result is built or an exception is already on its
      // way.
      try {
        in.close();
      } catch (IOException e) {
        // nothing to do
      }
    }
  }

  public static MapConfiguration loadConfig(InputStream in) {
    Map<String, Object> props = Maps.newLinkedHashMap();
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
      // Matches property elements at any depth, not only directly under configuration.
      NodeList properties = doc.getElementsByTagName("property");
      for (int i = 0; i < properties.getLength(); i++) {
        Element prop = (Element) properties.item(i);
        String name = childText(prop, "name");
        String value = childText(prop, "value");
        // Empty values are skipped, so an empty value never overrides an earlier one.
        if (name == null || name.isEmpty() || value == null || value.isEmpty()) {
          continue;
        }
        // A repeated name keeps its first position but takes the last value.
        props.put(name, value);
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Could not parse configuration", e);
    }
    MapConfiguration conf = new MapConfiguration(props);
    // Without this, a value containing commas would read back as a list.
    conf.setDelimiterParsingDisabled(true);
    return conf;
  }

  private static String childText(Element prop, String tag) {
    NodeList nodes = prop.getElementsByTagName(tag);
    if (nodes.getLength() == 0) {
      return null;
    }
    // Only the first matching descendant counts, at any depth. Its text is trimmed, so whitespace
    // alone counts as empty.
    return nodes.item(0).getTextContent().trim();
  }

  /** Splits a comma separated list, trimming the items and dropping empty ones. */
  public static String[] split(String s) {
    return split(s, ",");
  }

  /** Splits on the literal delimiter, trimming the items and dropping empty ones. */
  public static String[] split(String s, String delimiter) {
    // E.g. " a, ,b " gives [a, b].
    return Iterables.toArray(
        Splitter.on(delimiter).trimResults().omitEmptyStrings().split(s), String.class);
  }

  /**
   * Wraps a snippet of Hadoop {@code <property>} elements, as users enter them in safety valves,
   * into a complete configuration document.
   */
  public static String getValidXmlDocForHadoopConfSnippet(String snippet) {
    Preconditions.checkNotNull(snippet);
    // The snippet is inserted as it is, without escaping or checking.
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuration>\n" + snippet
        + "\n</configuration>\n";
  }
}
