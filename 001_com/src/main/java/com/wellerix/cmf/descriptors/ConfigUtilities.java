package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.version.Release;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * Values that several monitors derive from config values.
 */
public class ConfigUtilities {
  /**
   * E.g. " /a, ,/b " gives [/a, /b]: blank entries and surrounding spaces are dropped.
   */
  private static final Splitter DIRECTORY_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();

  private ConfigUtilities() {
  }

  /** The NameNode's metadata directories (dfs_name_dir_list, comma-separated). */
  public static List<String> getNameNodeNameDirectories(ReadOnlyConfigDescriptor config,
      String roleName, Release version) {
    // An empty list, not null, when the value is unset.
    return splitDirectories(config.getConfigForRole(roleName, "HDFS", "NAMENODE", version,
        "dfs_name_dir_list"));
  }

  /** The SecondaryNameNode's checkpoint directories (fs_checkpoint_dir_list, comma-separated). */
  public static List<String> getSecondaryNameNodeCheckpointDirectories(
      ReadOnlyConfigDescriptor config, String roleName, Release version) {
    return splitDirectories(config.getConfigForRole(roleName, "HDFS", "SECONDARYNAMENODE",
        version, "fs_checkpoint_dir_list"));
  }

  /**
   * The agent RPC address of the service monitor: its host's name and its firehose_port; null
   * when the descriptor has no service monitor.
   */
  public static InetSocketAddress getSMONAddress(ReadOnlyScmDescriptorPlus descriptor) {
    ReadOnlyRoleDescriptor smon = descriptor.findMgmtServiceSingletonRole("SERVICEMONITOR");
    if (smon == null) {
      return null;
    }
    String host = descriptor.getHostname(smon);
    // Looked up under the management service, for the role's own type and release.
    String port = descriptor.getConfigForRole(smon.getName(), ReadOnlyScmDescriptorPlus.MGMT_SERVICE_TYPE,
        smon.getRoleType(), descriptor.getVersion(smon), "firehose_port");
    // If either is missing, the address is unknown. A port that is not a number throws
    // NumberFormatException.
    if (host == null || port == null) {
      return null;
    }
    // Creating the address resolves the host name. A host that cannot be resolved gives an
    // unresolved address, not an error.
    return new InetSocketAddress(host, Integer.parseInt(port.trim()));
  }

  private static List<String> splitDirectories(String value) {
    return value == null ? ImmutableList.<String>of() : ImmutableList.copyOf(DIRECTORY_SPLITTER.split(value));
  }
}
