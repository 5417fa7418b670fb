package com.wellerix.enterprise;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;

/**
 * Reads MBeans from the JSON JMX servlet ({@code /jmx}) of a Hadoop-style web server:
 * {@code {"beans": [{"name": ..., attributes...}, ...]}}.
 */
public class HttpBasedJMXJsonInfoRetriever {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final URL jmxUrl;
  private final boolean requiresAuthentication;
  private final HttpConnectionConfigurator configurator;

  public HttpBasedJMXJsonInfoRetriever(URL jmxUrl, boolean requiresAuthentication) {
    this(jmxUrl, requiresAuthentication, null);
  }

  public HttpBasedJMXJsonInfoRetriever(URL jmxUrl, boolean requiresAuthentication,
      HttpConnectionConfigurator configurator) {
    this.jmxUrl = Preconditions.checkNotNull(jmxUrl);
    this.requiresAuthentication = requiresAuthentication;
    this.configurator = configurator;
  }

  /** Every MBean, as a map of its attributes (its name under "name"). */
  @SuppressWarnings("unchecked")
  public List<HashMap<String, Object>> getAllMBeans(long timeoutMs) throws IOException {
    List<HashMap<String, Object>> result = Lists.newArrayList();
    // A null query fetches every bean the servlet exposes.
    for (JsonNode bean : readBeans(null, timeoutMs)) {
      result.add(MAPPER.convertValue(bean, HashMap.class));
    }
    return result;
  }

  /**
   * The MBeans of a domain: the JSON of the bean's name (with its quotes) to the JSON of the bean.
   */
  public Map<String, String> getMBeansByDomain(String domain, long timeoutMs)
      throws IOException {
    Map<String, String> result = Maps.newHashMap();
    // "domain:*" matches every bean of the domain. The value is URL-encoded so its ':' and '*'
    // reach the servlet as written.
    for (JsonNode bean : readBeans("qry=" + URLEncoder.encode(domain + ":*", "UTF-8"),
        timeoutMs)) {
      // The key is the JSON text of the name, quotes included. When two beans share a name, the
      // last one wins.
      result.put(bean.path("name").toString(), bean.toString());
    }
    return result;
  }

  /**
   * The value of one attribute (JSON objects as maps, arrays as lists), or null when the bean or
   * the attribute does not exist.
   */
  public Object getMBeanAttribute(String beanName, String attribute, long timeoutMs)
      throws IOException {
    // get=bean::attribute asks for one attribute; the first returned bean that carries it wins.
    for (JsonNode bean : readBeans("get=" + URLEncoder.encode(beanName + "::" + attribute,
        "UTF-8"), timeoutMs)) {
      JsonNode value = bean.get(attribute);
      if (value != null) {
        return MAPPER.convertValue(value, Object.class);
      }
    }
    return null;
  }

  private List<JsonNode> readBeans(String query, long timeoutMs) throws IOException {
    List<JsonNode> beans = Lists.newArrayList();
    try (InputStream in = doQuery(query, timeoutMs)) {
      JsonNode root = MAPPER.readTree(in);
      // An empty body yields no beans rather than an error.
      if (root != null) {
        // path() rather than get(): a body without "beans" gives an empty list, not a
        // NullPointerException.
        for (JsonNode bean : root.path("beans")) {
          beans.add(bean);
        }
      }
    }
    return beans;
  }

  /** The response to the JMX servlet query ({@code qry=...}, {@code get=...}, or null: all). */
  @VisibleForTesting
  protected InputStream doQuery(String query, long timeoutMs) throws IOException {
    String url = jmxUrl.toString();
    if (query != null) {
      // Uses '&' when the base URL already has a query string.
      url += (url.contains("?") ? "&" : "?") + query;
    }
    // The same timeout bounds connecting and each read separately, not the whole request.
    Duration timeout = Duration.millis(timeoutMs);
    return UrlUtil.readUrlWithTimeouts(url, timeout, timeout, configurator,
        UrlUtil.EMPTY_REQUEST_PROPERTIES, requiresAuthentication);
  }
}
