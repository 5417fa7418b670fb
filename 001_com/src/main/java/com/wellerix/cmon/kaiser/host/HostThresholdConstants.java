/*
 * Collects the configuration names and default values that the host health tests and host metric
 * collection read: threshold-pair names with a DualThreshold relation and warning and critical
 * defaults, window and floor settings, expected NIC speed and duplex mode, device-name filter
 * patterns, and per-directory free-space limits for the agent. Holds only static fields and no
 * logic; each name string pairs with the default or relation declared next to it.
 */
package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmon.kaiser.DualThreshold;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class HostThresholdConstants {
  public static String HOST_CLOCK_OFFSET_THRESHOLDS_NAME =
      "host_clock_offset_thresholds";
  public static DualThreshold.Relation HOST_CLOCK_OFFSET_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;
  /**
   * Under CRITICAL_MORE the warning default sits below the critical one, 3000 against 10000; the
   * entropy and free-space pairs under CRITICAL_LESS reverse this order.
   */
  public static double HOST_CLOCK_OFFSET_WARNING_DEFAULT = 3000;
  public static double HOST_CLOCK_OFFSET_CRITICAL_DEFAULT = 10000;

  public static String HOST_DNS_RESOLUTION_ENABLED_NAME =
      "host_dns_resolution_enabled";
  public static String HOST_DNS_RESOLUTION_DURATION_THRESHOLDS_NAME =
      "host_dns_resolution_duration_thresholds";
  public static DualThreshold.Relation HOST_DNS_RESOLUTION_DURATION_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;
  public static double HOST_DNS_RESOLUTION_DURATION_WARNING_DEFAULT_MS = 1000;
  /**
   * Uses -2, the value that the free-space percentage defaults below mark as never triggering.
   */
  public static double HOST_DNS_RESOLUTION_DURATION_CRITICAL_DEFAULT_MS = -2;

  public static String HOST_NETWORK_FRAME_ERRORS_THRESHOLDS_NAME =
      "host_network_frame_errors_thresholds";
  public static final String HOST_NETWORK_FRAME_ERRORS_WINDOW_NAME =
      "host_network_frame_errors_window";
  /**
   * Window and floor settings sit beside the threshold pair, each a name with a long default: 15
   * for the window and 0 for the floor.
   */
  public static final long HOST_NETWORK_FRAME_ERRORS_WINDOW_DEFAULT = 15;
  public static String HOST_NETWORK_FRAME_ERRORS_FLOOR_NAME =
      "host_network_frame_errors_floor";
  public static final long HOST_NETWORK_FRAME_ERRORS_FLOOR_DEFAULT = 0;
  public static DualThreshold.Relation HOST_NETWORK_FRAME_ERRORS_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;
  public static double HOST_NETWORK_FRAME_ERRORS_WARNING_DEFAULT = -1;
  public static double HOST_NETWORK_FRAME_ERRORS_CRITICAL_DEFAULT = 0.5;

  public static String HOST_NETWORK_INTERFACES_SLOW_MODE_THRESHOLDS_NAME =
      "host_network_interfaces_slow_mode_thresholds";
  public static DualThreshold.Relation HOST_NETWORK_INTERFACES_SLOW_MODE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;
  public static double HOST_NETWORK_INTERFACES_SLOW_MODE_WARNING_DEFAULT = -1;
  public static double HOST_NETWORK_INTERFACES_SLOW_MODE_CRITICAL_DEFAULT = -2;

  public static String HOST_MEMORY_SWAPPING_THRESHOLDS_NAME =
      "host_memswap_thresholds";
  public static String HOST_DEFAULT_PROCESS_MEMORY_SWAPPING_THRESHOLDS_NAME =
      "host_default_proc_memswap_thresholds";
  public static final String HOST_MEMORY_SWAPPING_WINDOW_NAME = 
      "host_memswap_window";
  /**
   * The memory-swapping test has two threshold names, host-wide and per-process default, but no
   * relation or warning and critical defaults declared here.
   */
  public static final long HOST_MEMORY_SWAPPING_WINDOW_DEFAULT = 15;  

  public static final String HOST_AVAILABLE_ENTROPY_THRESHOLDS_NAME =
      "host_available_entropy_thresholds";
  public static DualThreshold.Relation HOST_AVAILABLE_ENTROPY_RELATION =
      DualThreshold.Relation.CRITICAL_LESS;
  public static final double HOST_AVAILABLE_ENTROPY_WARNING_DEFAULT = 100;
  public static final double HOST_AVAILABLE_ENTROPY_CRITICAL_DEFAULT = 50;

  public static String HOST_SCM_HEALTH_ENABLED_NAME = "host_scm_health_enabled";

  public static final String HOST_NIC_EXPECTED_SPEED_NAME =
      "host_nic_expected_speed";
  public static final long HOST_NIC_EXPECTED_SPEED_DEFAULT = 1000;

  public static final String DUPLEX_MODE_HALF = "Half";
  public static final String DUPLEX_MODE_FULL = "Full";
  /**
   * ImmutableMap.of keeps insertion order and rejects duplicate keys; the expected duplex default
   * below reuses DUPLEX_MODE_FULL so it always matches a key of this map, which maps to 1.
   */
  public static final Map<String, Integer> DUPLEX_MODES = ImmutableMap.of(
      DUPLEX_MODE_HALF, 0,
      DUPLEX_MODE_FULL, 1
  );
  public static final String HOST_NIC_EXPECTED_DUPLEX_MODE_NAME =
      "host_nic_expected_duplex_mode";
  public static final String HOST_NIC_EXPECTED_DUPLEX_MODE_DEFAULT =
      DUPLEX_MODE_FULL;

  public static final String HOST_NETWORK_INTERFACE_COLLECTION_FILTER_NAME =
      "host_network_interface_collection_filter";
  /**
   * As a regular expression, ^lo$ matches only the exact name lo and no longer name containing it.
   */
  public static final String HOST_NETWORK_INTERFACE_COLLECTION_FILTER_DEFAULT = "^lo$";

  public static final String HOST_DISK_COLLECTION_FILTER_NAME =
      "host_disk_collection_filter";
  /**
   * ^$ matches only an empty string, so as a default it matches no non-empty disk name; the
   * file-system filter uses the same pattern.
   */
  public static final String HOST_DISK_COLLECTION_FILTER_DEFAULT = "^$";

  public static final String HOST_FS_COLLECTION_FILTER_NAME =
      "host_fs_collection_filter";
  public static final String HOST_FS_COLLECTION_FILTER_DEFAULT = "^$";
  
  /**
   *  agent free space tests
   */
  public static String HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME = 
      "host_agent_log_directory_free_space_absolute_thresholds";
  public static String HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME =
      "host_agent_log_directory_free_space_percentage_thresholds";
  /**
   * The L suffix makes this product long: 2048 * 1024 * 1024 is 2147483648, one past
   * Integer.MAX_VALUE, and in int arithmetic it would wrap to -2147483648 before widening to
   * double.
   */
  public static double HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_WARNING_DEFAULT = 2048L * 1024 * 1024;
  /**
   * Without a suffix this multiplies as int, which is safe here: 1024 * 1024 * 1024 is 1073741824,
   * below Integer.MAX_VALUE.
   */
  public static double HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_CRITICAL_DEFAULT = 1024 * 1024 * 1024;
  public static double HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_WARNING_DEFAULT = -2; // Never warn
  public static double HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_CRITICAL_DEFAULT = -2; // Never critical
  public static DualThreshold.Relation HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_RELATION =
      DualThreshold.Relation.CRITICAL_LESS;


  public static String HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME = 
      "host_agent_parcel_directory_free_space_absolute_thresholds";
  public static String HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME =
      "host_agent_parcel_directory_free_space_percentage_thresholds";
  /**
   * Both parcel defaults need the L suffix, since 10240 * 1024 * 1024 and 5120 * 1024 * 1024
   * exceed the int range.
   */
  public static double HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_ABSOLUTE_WARNING_DEFAULT = 10240L * 1024 * 1024;
  public static double HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_ABSOLUTE_CRITICAL_DEFAULT = 5120L * 1024 * 1024;
  public static double HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_PERCENTAGE_WARNING_DEFAULT = -2; // Never warn
  public static double HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_PERCENTAGE_CRITICAL_DEFAULT = -2; // Never critical
  public static DualThreshold.Relation HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_RELATION =
      DualThreshold.Relation.CRITICAL_LESS;

  
  public static String HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME = 
      "host_agent_process_directory_free_space_absolute_thresholds";
  public static String HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME =
      "host_agent_process_directory_free_space_percentage_thresholds";
  /**
   * These int products fit: 200 * 1024 * 1024 is 209715200, so no long suffix is needed.
   */
  public static double HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_ABSOLUTE_WARNING_DEFAULT = 200 * 1024 * 1024;
  public static double HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_ABSOLUTE_CRITICAL_DEFAULT = 100 * 1024 * 1024;
  public static double HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_PERCENTAGE_WARNING_DEFAULT = -2; // Never warn
  public static double HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_PERCENTAGE_CRITICAL_DEFAULT = -2; // Never critical
  public static DualThreshold.Relation HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_RELATION =
      DualThreshold.Relation.CRITICAL_LESS;

  public static final String HOST_LOG_TAILING_CONFIG = "host_log_tailing_config";

  // Certificate Expiry
  public static String HOST_AGENT_CERTIFICATE_EXPIRY_THRESHOLDS_NAME =
      "host_agent_certificate_expiry_thresholds";
  /**
   * The warning default is the larger value, 60 against 7; no relation constant is declared for
   * this pair here.
   */
  public static final double HOST_AGENT_CERTIFICATE_EXPIRY_WARNING_DEFAULT = 60;
  public static final double HOST_AGENT_CERTIFICATE_EXPIRY_CRITICAL_DEFAULT = 7;
}
