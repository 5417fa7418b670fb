package com.wellerix.cmf.cdhclient;

import com.wellerix.enterprise.config.ZipUtil;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.configuration.BaseConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Hadoop client configuration: the properties of the XML files of a service's client
 * configuration archive, plus what is set on top. Values are kept as written (no list
 * splitting on commas).
 */
public class HadoopConfiguration extends BaseConfiguration {
  private static final String CONFIG_FILE_SUFFIX = ".xml";

  public HadoopConfiguration() {
    // Without this, BaseConfiguration splits values on commas into lists, and a value like "a,b"
    // would come back as a list.
    setDelimiterParsingDisabled(true);
  }

  /**
   * A Hadoop configuration holds one value per key: adding a key again replaces its value, as
   * the later of two configuration files does.
   */
  @Override
  protected void addPropertyDirect(String key, Object value) {
    // Without the clear, BaseConfiguration turns a second value for a key into a list of both.
    clearPropertyDirect(key);
    super.addPropertyDirect(key, value);
  }

  /**
   * True for the files of a client configuration archive whose properties go into the
   * configuration: the Hadoop XML configuration files (not the scripts or log settings).
   */
  public static boolean isFilePartOfClientConfig(String fileName) {
    return fileName != null && fileName.endsWith(CONFIG_FILE_SUFFIX);
  }

  /**
   * Loads the configuration files of a zipped client configuration; core-site.xml first.
   */
  public void loadClientConfig(byte[] clientConfigZip) throws IOException {
    Map<String, String> files = ZipUtil.unzip(clientConfigZip);
    List<String> names = Lists.newArrayList();
    for (String name : files.keySet()) {
      if (isFilePartOfClientConfig(name)) {
        names.add(name);
      }
    }
    // Sorted so the load order, and with it which file wins a repeated key, does not depend on the
    // map's order.
    Collections.sort(names);
    for (String name : names) {
      // core-site.xml moves to the front so every other file can override its keys. Only the first
      // match in sorted order moves; the loop stops at once, as the list was changed while being
      // iterated.
      if (name.endsWith("core-site.xml")) {
        names.remove(name);
        names.add(0, name);
        break;
      }
    }
    for (String name : names) {
      load(new ByteArrayInputStream(files.get(name).getBytes(StandardCharsets.UTF_8)));
    }
  }

  /**
   * Loads a Hadoop configuration file ({@code <configuration><property><name/><value/>}).
   */
  public void load(InputStream in) throws IOException {
    if (in == null) {
      throw new IOException("No configuration to load");
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // A document with a DOCTYPE is rejected and comes back as an invalid configuration; a parser
      // without this feature fails here the same way.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      load(factory.newDocumentBuilder().parse(in));
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Invalid Hadoop configuration: " + e.getMessage(), e);
    }
  }

  /**
   * Loads the text of a Hadoop configuration file.
   */
  public void load(String xml) throws IOException {
    load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  private void load(Document doc) {
    // Property elements are found at any depth under the root, not only as its children.
    NodeList props = doc.getDocumentElement().getElementsByTagName("property");
    for (int i = 0; i < props.getLength(); i++) {
      String name = null;
      String value = null;
      NodeList fields = props.item(i).getChildNodes();
      for (int j = 0; j < fields.getLength(); j++) {
        Node field = fields.item(j);
        if (!(field instanceof Element)) {
          continue;
        }
        if ("name".equals(field.getNodeName())) {
          // Names are trimmed and empty ones skipped; values keep their whitespace, and an empty
          // value is still set.
          name = field.getTextContent().trim();
        } else if ("value".equals(field.getNodeName())) {
          value = field.getTextContent();
        }
      }
      if (name != null && !name.isEmpty() && value != null) {
        setProperty(name, value);
      }
    }
  }

  /**
   * The value of a key as a string, or null when it is not set.
   */
  public String safeGetConfig(String key) {
    Object value = getProperty(key);
    return value == null ? null : value.toString();
  }

  public ImmutableMap<String, String> asStringMap() {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    Iterator<String> keys = getKeys();
    while (keys.hasNext()) {
      String key = keys.next();
      // String.valueOf, so a non-string value set directly becomes its text.
      builder.put(key, String.valueOf(getProperty(key)));
    }
    return builder.build();
  }

  public boolean isSecure() {
    return isSecure(this);
  }

  /**
   * True when the configuration asks for Kerberos authentication.
   */
  public static boolean isSecure(HadoopConfiguration conf) {
    return "kerberos".equalsIgnoreCase(conf.getString("hadoop.security.authentication"));
  }

  /**
   * The HA id of a JobTracker, from its role's job tracker id.
   */
  public static String constructHaJtId(String jobTrackerId) {
    return "jobtracker" + jobTrackerId;
  }

  /**
   * The key of the RPC address of one JobTracker of a logical (HA) JobTracker.
   */
  public static String constructHaJtRpcAddress(String logicalJtName, String haJtId) {
    return String.format("mapred.ha.jobtracker.rpc-address.%s.%s", logicalJtName, haJtId);
  }
}
