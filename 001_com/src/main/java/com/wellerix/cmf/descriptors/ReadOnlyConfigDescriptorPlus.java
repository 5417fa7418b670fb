package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A {@link ReadOnlyConfigDescriptor} with the lookups health tests build on it.
 */
public interface ReadOnlyConfigDescriptorPlus extends ReadOnlyConfigDescriptor {
  /** As the four-argument form, with defaultValue when there is no value. */
  String getConfigForService(String serviceName, String serviceType, Release version,
      String configName, String defaultValue);

  /** The value for the host of a role subject, or for a host subject's own host. */
  String getConfigForHostOfRoleOrHost(HealthTestSubject subject, String configName);

  /** Whether the user suppressed the given health test on the subject. */
  boolean isSuppressed(HealthTestSubject subject, HealthTestDescriptor testDescriptor);

  /** Those of the named NameNodes that belong to the nameservice of the time-series name. */
  default List<String> getNameNodesForNameService(List<String> nameNodes, String nameServiceTsid,
      Release version) {
    // The time-series name carries both the HDFS service and the nameservice. The service name is
    // found first because the nameservice is read relative to it.
    String serviceName =
        ReadOnlyScmDescriptorPlus.getServiceNameForNameServiceTSIDName(nameServiceTsid);
    String nameService =
        ReadOnlyScmDescriptorPlus.deconstructNameServiceTSIDName(serviceName, nameServiceTsid);
    List<String> ret = Lists.newArrayList();
    for (String nn : nameNodes) {
      String ns = getConfigForRole(nn, "HDFS", "NAMENODE", version,
          ReadOnlyScmDescriptorPlus.NAMESERVICE_CONFIG);
      // Values are trimmed before comparing. A NameNode with no nameservice, or a blank one,
      // matches only when the time-series name gives NO_NAMESERVICE.
      if (nameService.equals(ns == null || ns.trim().isEmpty()
          ? ReadOnlyScmDescriptorPlus.NO_NAMESERVICE : ns.trim())) {
        // Keeps the input order; an empty input gives an empty list.
        ret.add(nn);
      }
    }
    return ret;
  }
}
