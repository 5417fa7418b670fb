package com.wellerix.nav.cm;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * A client of the management server's REST API (JSON over HTTP, basic authentication), for what
 * the audit server reads: the clusters and their services, service and management role settings,
 * and hosts. Lists come as {@code {"items": [...]}}, settings as items {@code {name, value}}.
 *
 * <pre>
 * GET api/clusters                                   items of {name}
 * GET api/clusters/{cluster}/services[?view=summary] items of {name, type}
 * GET api/clusters/{cluster}/services/{service}/config   items of {name, value}
 * GET api/cm/service/roles                           items of {name, type, hostRef: {hostId}}
 * GET api/cm/service/roles/{role}/config             items of {name, value}
 * GET api/hosts/{hostId}                             {hostId, hostname}
 * </pre>
 */
public class CmApiClient {
  /**
   * Connect and read timeouts are set separately, so one request can wait longer than this in
   * total.
   */
  private static final int TIMEOUT_MS = 30000;

  private final String baseUrl;
  private final String authorization;
  private final TrustManagerProvider trustManagerProvider;
  private final boolean verifyHostname;
  /**
   * Fields of the server's responses that the model classes lack are ignored instead of failing
   * the read.
   */
  private final ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /**
   * @param url the server's URL
   * @param apiVersion the API version path part ("" for the server's default)
   * @param trustManagerProvider the trust of HTTPS connections (null: the JVM's default)
   * @param verifyHostname whether HTTPS connections check the server's host name
   */
  public CmApiClient(String url, String user, String password, String apiVersion,
      TrustManagerProvider trustManagerProvider, boolean verifyHostname) throws IOException {
    String base = url.endsWith("/") ? url : url + "/";
    this.baseUrl = base + "api/" + (Strings.isNullOrEmpty(apiVersion) ? "" : apiVersion + "/");
    // Built once: a null user or password counts as empty, and "user:password" is sent as Base64
    // of its UTF-8 bytes.
    this.authorization = "Basic " + Base64.getEncoder().encodeToString(
        (Strings.nullToEmpty(user) + ":" + Strings.nullToEmpty(password))
            .getBytes(StandardCharsets.UTF_8));
    this.trustManagerProvider = trustManagerProvider;
    this.verifyHostname = verifyHostname;
  }

  public List<ApiCluster> getClusters() throws IOException {
    return items(get("clusters"), ApiCluster.class);
  }

  public List<ApiService> getServices(ApiCluster cluster) throws IOException {
    return services(cluster, "");
  }

  /** The services of the cluster, in the server's short form (name and type). */
  public List<ApiService> getServicesSummary(ApiCluster cluster) throws IOException {
    return services(cluster, "?view=summary");
  }

  private List<ApiService> services(ApiCluster cluster, String query) throws IOException {
    List<ApiService> services = items(
        get("clusters/" + encode(cluster.getName()) + "/services" + query), ApiService.class);
    for (ApiService service : services) {
      // getServiceConfig builds its path from the cluster reference, so a missing one is filled
      // with the queried cluster's name.
      if (service.getClusterRef() == null) {
        service.setClusterRef(new ApiClusterRef(cluster.getName()));
      }
    }
    return services;
  }

  /** The value of a setting of the service, or null when it is not set. */
  public String getServiceConfig(ApiService service, String name) throws IOException {
    // The service needs a cluster reference; those returned by getServices and getServicesSummary
    // always have one.
    return config(get("clusters/" + encode(service.getClusterRef().getClusterName())
        + "/services/" + encode(service.getName()) + "/config"), name);
  }

  /** The management role of the type, or null when there is none. */
  public ApiRole getMgmtRoleByType(String type) {
    try {
      // Fetches every management role on each call and returns the first one of the type.
      for (ApiRole role : items(get("cm/service/roles"), ApiRole.class)) {
        if (type.equals(role.getType())) {
          return role;
        }
      }
      return null;
    } catch (IOException e) {
      // Wrapped unchecked, so callers need not declare IOException.
      throw new UncheckedIOException(e);
    }
  }

  /** The value of a setting of the management role, or null when it (or the role) is not set. */
  public String getRoleConfig(ApiRole role, String name) {
    // A null role gives null, so the result of getMgmtRoleByType can be passed in directly.
    if (role == null) {
      return null;
    }
    try {
      return config(get("cm/service/roles/" + encode(role.getName()) + "/config"), name);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public ApiHost getHostById(String hostId) {
    try {
      return mapper.treeToValue(get("hosts/" + encode(hostId)), ApiHost.class);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Nothing stays open between calls; kept for the callers' try/finally. */
  public void close() {
  }

  private String config(JsonNode node, String name) {
    for (JsonNode item : node.path("items")) {
      // The first item with the name wins.
      if (name.equals(item.path("name").asText())) {
        JsonNode value = item.get("value");
        // A missing or JSON null value gives null; any other value gives its text, numbers
        // included.
        return value == null || value.isNull() ? null : value.asText();
      }
    }
    return null;
  }

  private <T> List<T> items(JsonNode node, Class<T> type) throws IOException {
    JsonNode items = node.get("items");
    // A missing or non-array "items" gives an immutable empty list; otherwise the result is a
    // mutable copy.
    if (items == null || !items.isArray()) {
      return ImmutableList.of();
    }
    JavaType listType = mapper.getTypeFactory().constructCollectionType(List.class, type);
    List<T> result = mapper.readValue(mapper.treeAsTokens(items), listType);
    return Lists.newArrayList(result);
  }

  private JsonNode get(String path) throws IOException {
    // A new connection per request, always disconnected in the finally block, so nothing stays
    // open between calls.
    HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
    try {
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setReadTimeout(TIMEOUT_MS);
      conn.setRequestProperty("Authorization", authorization);
      conn.setRequestProperty("Accept", "application/json");
      if (conn instanceof HttpsURLConnection) {
        configureHttps((HttpsURLConnection) conn);
      }
      int code = conn.getResponseCode();
      // Any status other than 200 fails with the URL and status in the message.
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException(String.format("GET %s%s: HTTP %d %s", baseUrl, path, code,
            conn.getResponseMessage()));
      }
      try (InputStream in = conn.getInputStream()) {
        return mapper.readTree(in);
      }
    } finally {
      conn.disconnect();
    }
  }

  private void configureHttps(HttpsURLConnection conn) throws IOException {
    if (trustManagerProvider != null) {
      try {
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is sent; a new context is built for each
        // request.
        context.init(null, trustManagerProvider.getTrustManagers(), null);
        conn.setSSLSocketFactory(context.getSocketFactory());
      } catch (GeneralSecurityException e) {
        throw new IOException(e);
      }
    }
    if (!verifyHostname) {
      conn.setHostnameVerifier((host, session) -> true);
    }
  }

  private static String encode(String part) throws IOException {
    // URLEncoder turns spaces into "+", which a path keeps as is, so they become %20: "my cluster"
    // gives "my%20cluster". A literal "+" is already encoded as %2B.
    return URLEncoder.encode(part, "UTF-8").replace("+", "%20");
  }
}
