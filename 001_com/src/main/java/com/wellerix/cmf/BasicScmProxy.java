package com.wellerix.cmf;

import com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentAndHash;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentName;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads from the management server, in plain JSON over HTTP(S) with basic authentication, under
 * the server's base URL:
 * <ul>
 * <li>{@code GET descriptor/fragmentHashes}: the hash of each descriptor fragment by fragment name,
 * <li>{@code GET descriptor/fragments/<fragmentName>}: one fragment, a partial JSON form of
 * {@link com.wellerix.cmf.descriptors.ScmDescriptor}; its hash is the SHA-1 of the body,
 * <li>{@code GET metricSchema}: the metric schema with its hash,
 * <li>{@code GET monitoringTypes}: the attributes and entity types that the service plugins (CSDs)
 * define (see {@link com.wellerix.cmon.csd.CsdMonitoringTypes}),
 * <li>{@code GET credentials/impala}, {@code GET credentials/zkJmx}: the credentials of the
 * Impala web servers and of the ZooKeeper JMX servers, by role name.
 * </ul>
 */
public class BasicScmProxy {
  private static final Logger LOG = LoggerFactory.getLogger(BasicScmProxy.class);
  private static final TypeReference<Map<String, String>> STRING_MAP =
      new TypeReference<Map<String, String>>() {};
  private static final TypeReference<Map<String, Map<String, String>>> CREDENTIALS =
      new TypeReference<Map<String, Map<String, String>>>() {};

  private final String baseUrl;
  private final String authorization;
  private final int timeoutMs;

  public BasicScmProxy(String url, String user, String password, Duration timeout) {
    Preconditions.checkNotNull(url, "scm.server.url is not set");
    this.baseUrl = url.endsWith("/") ? url : url + "/";
    // Built once and sent on every request as "Basic " followed by base64 of the UTF-8 bytes of
    // "user:password".
    this.authorization = "Basic " + BaseEncoding.base64().encode(
        (user + ":" + password).getBytes(Charsets.UTF_8));
    // The cast keeps the value only below Integer.MAX_VALUE ms, about 24.8 days; 30 seconds gives
    // 30000. For HttpURLConnection a timeout of 0 means no limit.
    this.timeoutMs = (int) timeout.getMillis();
  }

  /** The current descriptor, or null when the server cannot be read. */
  public ReadOnlyScmDescriptorPlus getScmDescriptor() {
    try {
      // Parse errors and the missing-fragment check come up as RuntimeException, so they also end
      // in null here instead of propagating.
      return new ReadOnlyScmDescriptorPlus(getDescriptorAndFragments().scmDescriptor);
    } catch (IOException | RuntimeException e) {
      LOG.warn("Unable to read the descriptor from " + baseUrl, e);
      return null;
    }
  }

  public DescriptorAndFragments getDescriptorAndFragments() throws IOException {
    // One request per fragment in enum order. Any failure aborts the whole read, so no partial
    // descriptor is returned.
    Map<FragmentName, FragmentAndHash> fragments = Maps.newEnumMap(FragmentName.class);
    for (FragmentName name : FragmentName.values()) {
      fragments.put(name, getFragment(name));
    }
    return new DescriptorAndFragments(fragments);
  }

  public Map<FragmentName, String> getFragmentHashes() throws IOException {
    Map<FragmentName, String> hashes = Maps.newEnumMap(FragmentName.class);
    for (Map.Entry<String, String> e :
        JsonUtil.valueFromString(STRING_MAP, get("descriptor/fragmentHashes")).entrySet()) {
      // Names that fromFragmentName does not map come back as null and are dropped, so extra
      // fragments on the server do not fail the read.
      FragmentName name = FragmentName.fromFragmentName(e.getKey());
      if (name != null) {
        hashes.put(name, e.getValue());
      }
    }
    return hashes;
  }

  public FragmentAndHash getFragment(FragmentName name) throws IOException {
    String json = get("descriptor/fragments/" + name.fragmentName);
    // The hash is taken locally as SHA-1 hex over the UTF-8 body. It must match the form of the
    // server's fragmentHashes values, or the poller sees a change on every poll.
    return new FragmentAndHash(json, Hashing.sha1().hashString(json, Charsets.UTF_8).toString());
  }

  /** The metric schema's JSON text. */
  public String getMetricSchema() throws IOException {
    return get("metricSchema");
  }

  /** The JSON text of the monitoring types of the service plugins. */
  public String getMonitoringTypes() throws IOException {
    return get("monitoringTypes");
  }

  public Map<String, Map<String, String>> getImpalaAuthCredentials() throws IOException {
    return JsonUtil.valueFromString(CREDENTIALS, get("credentials/impala"));
  }

  public Map<String, Map<String, String>> getZkJmxAuthCredentials() throws IOException {
    return JsonUtil.valueFromString(CREDENTIALS, get("credentials/zkJmx"));
  }

  private String get(String path) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
    try {
      conn.setConnectTimeout(timeoutMs);
      conn.setReadTimeout(timeoutMs);
      conn.setRequestProperty("Authorization", authorization);
      conn.setRequestProperty("Accept", "application/json");
      // This call sends the request. Any status other than 200, including 204 and redirects,
      // becomes an IOException that names the URL.
      int status = conn.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException("GET " + baseUrl + path + " answered " + status);
      }
      try (InputStream in = conn.getInputStream()) {
        return new String(ByteStreams.toByteArray(in), Charsets.UTF_8);
      }
    } finally {
      // In finally, so the connection is also released after a non-200 status or a read failure.
      conn.disconnect();
    }
  }
}
