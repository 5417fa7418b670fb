/*
 * Defines fixed RoleDirectoryPolicy values for edits, storage and checkpoint directories, each
 * built from the named constant sets in RoleDirectoryPolicy.
 */
package com.wellerix.cmon.kaiser;

public class RoleDirectoryPolicies {

  /**
   * One instance backs both edits-directory constants, so they are the same object; it differs
   * from the checkpoint policy only in requiring a dedicated drive instead of allowing colocated
   * directory types.
   */
  private static final RoleDirectoryPolicy EDITS_DIRECTORY_POLICY = new RoleDirectoryPolicy(
      RoleDirectoryPolicy.ROOT_MOUNTPOINT_FORBIDDEN,
      RoleDirectoryPolicy.NOATIME_MOUNTOPTION_REQUIRED,
      RoleDirectoryPolicy.NO_FORBIDDEN_MOUNTOPTIONS,
      RoleDirectoryPolicy.DEDICATED_DRIVE_REQUIRED,
      RoleDirectoryPolicy.NFS_FORBIDDEN);

  // Edits Directory policies
  public static final RoleDirectoryPolicy NAME_NODE_EDITS_DIRECTORIES_POLICY
      = EDITS_DIRECTORY_POLICY;

  public static final RoleDirectoryPolicy JOURNAL_NODE_EDITS_DIRECTORY_POLICY
      = EDITS_DIRECTORY_POLICY;

  /**
   * Same as the checkpoint policy except that no mount point, not even the root, is forbidden.
   */
  public static final RoleDirectoryPolicy DATA_NODE_STORAGE_DIRECTORY_POLICY =
      new RoleDirectoryPolicy(
          RoleDirectoryPolicy.NO_FORBIDDEN_MOUNTPOINTS,
          RoleDirectoryPolicy.NOATIME_MOUNTOPTION_REQUIRED,
          RoleDirectoryPolicy.NO_FORBIDDEN_MOUNTOPTIONS,
          RoleDirectoryPolicy.COLOCATED_DIRECTORIES_ALLOWED,
          RoleDirectoryPolicy.NFS_FORBIDDEN);

  // Secondary namenode checkpoint directories policy
  public static final RoleDirectoryPolicy SECONDARY_NAME_NODE_CHECKPOINT_DIRECTORIES_POLICY =
      new RoleDirectoryPolicy(
          RoleDirectoryPolicy.ROOT_MOUNTPOINT_FORBIDDEN,
          RoleDirectoryPolicy.NOATIME_MOUNTOPTION_REQUIRED,
          RoleDirectoryPolicy.NO_FORBIDDEN_MOUNTOPTIONS,
          RoleDirectoryPolicy.COLOCATED_DIRECTORIES_ALLOWED,
          RoleDirectoryPolicy.NFS_FORBIDDEN);

}
