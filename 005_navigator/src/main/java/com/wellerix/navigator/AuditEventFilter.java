package com.wellerix.navigator;

import com.wellerix.nav.audit.AuditEventRegistry;
import com.wellerix.navigator.filter.Filter;
import com.wellerix.navigator.filter.FilterFactory;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-service event filters; the map is swapped whole through an AtomicReference so readers
 * never see a partly built map.
 */
class AuditEventFilter {
  private static final Logger LOG = LoggerFactory.getLogger(AuditEventFilter.class);

  private AtomicReference<Map<String, Filter>> serviceNameToFilter = new AtomicReference<Map<String, Filter>>();


  AuditEventFilter() {
    // Initialize
    serviceNameToFilter.set(Maps.<String, Filter>newHashMap());
  }

  void setFilters(Map<NavigatorScmProxy.ServiceInfo, String> configs) {
    Map<String, Filter> filters = Maps.newHashMap();
    for (Map.Entry<NavigatorScmProxy.ServiceInfo, String> entry : configs.entrySet()) {
      // for now we skip non-impala stuff
      // TODO: How do we make this generic? It'll be nice to have a name for what filter factory
      // object we need to use here...
      if (!shouldFilterService(entry.getKey())) {
        continue;
      }

      String jsonFilter = entry.getValue();
      // A null or empty filter leaves that service without an entry, so all of its events are
      // accepted.
      if (jsonFilter != null && !jsonFilter.isEmpty()) {
        try {
          filters.put(entry.getKey().getServiceName(), new FilterFactory().createFilter(jsonFilter));
        } catch (Exception e) {
          LOG.warn("Error converting JSON object.", e);
        }
      } else {
        // The filter is not present, we allow all events to be published.
        continue;
      }
    }
    // Set the filters
    serviceNameToFilter.set(filters);
  }

  /**
   * Only IMPALA among the non-generic types is filtered; types unknown to that enum are filtered
   * as well.
   */
  private boolean shouldFilterService(NavigatorScmProxy.ServiceInfo serviceInfo) {
    try {
      AuditEventRegistry.NonGenericServiceType type =
          AuditEventRegistry.NonGenericServiceType.valueOf(serviceInfo.getServiceType());
      if (type == AuditEventRegistry.NonGenericServiceType.IMPALA) {
        return true;
      }
      return false;
    } catch (IllegalArgumentException e) {
      return true;
    }
  }

  boolean accept(String serviceName, Object event) {
    Filter filter = serviceNameToFilter.get().get(serviceName);
    if (filter == null) {
      // We couldn't figure out the 'service filter', just accept this event for persistence.
      return true;
    } else {
      return filter.accept(event);
    }
  }

  /**
   * Clearing to an empty map makes accept return true for every service.
   */
  void stop() {
    serviceNameToFilter.set(Maps.<String, Filter>newHashMap());
  }
}
