/*
 * Parses the StateStore metrics JSON once, in the private constructor, into a backend count and an
 * immutable list of host and port pairs. Both create methods only read the tree, from a stream or
 * a string, and hand it over. Jackson parse errors surface as IOException.
 */
package com.wellerix.cmf.cdhclient.common.impala;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The Impala StateStore's {@code /jsonmetrics} answer: the number of live backends
 * ({@code statestore.live-backends}) and their {@code host:port} list
 * ({@code statestore.live-backends.list}, a JSON list or, on older releases, the text
 * {@code "[host:port, host:port]"}).
 */
public class StateStoreMetricsWrapper {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * A backend's host and port.
   */
  public static class HostAndPortStrings {
    public final String hostname;
    public final String port;

    HostAndPortStrings(String hostname, String port) {
      this.hostname = hostname;
      this.port = port;
    }
  }

  private final Long liveBackends;
  private final List<HostAndPortStrings> liveBackendHostnames;

  private StateStoreMetricsWrapper(JsonNode metrics) {
    JsonNode count = metrics.get("statestore.live-backends");
    // A missing or JSON-null count leaves liveBackends null. Any other node goes through asLong,
    // so a value that is not numeric reads as 0.
    liveBackends = count == null || count.isNull() ? null : count.asLong();
    ImmutableList.Builder<HostAndPortStrings> backends = ImmutableList.builder();
    JsonNode list = metrics.get("statestore.live-backends.list");
    // A JSON array gives one backend per element and a text value is the older bracketed form. Any
    // other shape, or a missing key, leaves the list empty.
    if (list != null && list.isArray()) {
      for (JsonNode backend : list) {
        add(backends, backend.asText());
      }
    } else if (list != null && list.isTextual()) {
      String text = list.asText().trim();
      // The brackets come off only when both are present. For example, "[a:1, b:2]" becomes "a:1,
      // b:2" and then splits into "a:1" and " b:2".
      if (text.startsWith("[") && text.endsWith("]")) {
        text = text.substring(1, text.length() - 1);
      }
      for (String backend : text.split(",")) {
        add(backends, backend);
      }
    }
    liveBackendHostnames = backends.build();
  }

  /**
   * Trims the entry and skips it when blank, so "[]" or a trailing comma adds nothing. Otherwise
   * it splits the entry into host and port, for example "host1:25000" into host1 and 25000.
   */
  private static void add(ImmutableList.Builder<HostAndPortStrings> backends, String backend) {
    backend = backend.trim();
    if (backend.isEmpty()) {
      return;
    }
    // Splitting at the last colon keeps only the tail as the port even when the host part contains
    // colons. With no colon at all, the port is null.
    int colon = backend.lastIndexOf(':');
    backends.add(colon < 0 ? new HostAndPortStrings(backend, null)
        : new HostAndPortStrings(backend.substring(0, colon), backend.substring(colon + 1)));
  }

  public static StateStoreMetricsWrapper create(InputStream in) throws IOException {
    return new StateStoreMetricsWrapper(MAPPER.readTree(in));
  }

  public static StateStoreMetricsWrapper create(String json) throws IOException {
    return new StateStoreMetricsWrapper(MAPPER.readTree(json));
  }

  public Long getLiveBackends() {
    return liveBackends;
  }

  public List<HostAndPortStrings> getLiveBackendHostnames() {
    return liveBackendHostnames;
  }
}
