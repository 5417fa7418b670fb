package com.wellerix.cmon.firehose;

import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.event.RoleDirUpdate;
import com.wellerix.cmon.firehose.event.RoleUpdate;
import com.wellerix.cmon.firehose.nozzle.DirectoryColocationViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryFilesystemTypeViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryMountOptionViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryMountPointViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryUnknownFilesystemTypeViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryViolation;
import com.wellerix.cmon.firehose.nozzle.RoleDirectoryViolations;
import com.wellerix.cmon.kaiser.RoleDirectoryPolicy;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates directory violations for a given cluster or roles of a cluster
 */
public class RoleDirectoryViolationChecker {
  private static final Logger LOG = LoggerFactory.getLogger(RoleDirectoryViolationChecker.class);
  private static final Logger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Directory updates without a type are grouped under this name for colocation checks.
   */
  private static final String UNKNOWN_DIR_TYPE = "UNKNOWN";
  /**
   * The scm descriptor for the cluster
   */
  private final ReadOnlyScmDescriptorPlus descriptor;

  /**
   * A map from the name of a role to the read only violations object for the role
   */
  private final Map<String, RoleDirectoryViolations> role2violationMap;
  /**
   * the list of role update data for a cluster
   */
  private final List<RoleUpdate> roleUpdates;
  /**
   * map from partition -> directory type -> List of paths (ex /data/1/dfs/dn) for this directory type. This is used for
   * checking the colocation policy (such as a role directory
   * policy dictating that the dfs directory type cannot be colocated on a partition where another directory type
   * (ex. yarn) resides)
   */
  private final Map<String, Map<String, List<String>>> partition2Directory;

  /**
   * Constructs a new violation checker object for the cluster described by the given descriptor
   *
   * @param descriptor the scm descriptor for the cluster
   */
  public RoleDirectoryViolationChecker(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);
    this.descriptor = descriptor;
    this.role2violationMap = Maps.newHashMap();
    this.roleUpdates = Lists.newArrayList();
    this.partition2Directory = Maps.newHashMap();
  }

  /**
   * Adds data for a {@link com.wellerix.cmon.firehose.event.RoleUpdate} object to the violation checker. The update is
   * recorded for {@link #computeViolations()}, and for a known role its directory paths are recorded per partition and
   * directory type.
   *
   * @param update the role update message
   */
  public void addRoleDirectoryUpdate(RoleUpdate update) {
    // Recorded even for unknown roles; computeViolations skips them later.
    roleUpdates.add(update);
    ReadOnlyRoleDescriptor role = descriptor.getRoles().get(update.getRolename());

    if (role == null) {
      return;
    }

    for (RoleDirUpdate dirUpdate : update.getDirUpdates()) {
      String partition = dirUpdate.getPartition();

      if (!partition2Directory.containsKey(partition)) {
        partition2Directory.put(partition, Maps.<String, List<String>>newHashMap());
      }
      String dirType = dirUpdate.getDirectoryType();
      if (dirType == null) {
        dirType = UNKNOWN_DIR_TYPE;
      }
      // Paths collect across all updates, so a role added twice lists its paths twice.
      List<String> paths = partition2Directory.get(partition).get(dirType);

      if (paths == null) {
        paths = Lists.newArrayList();
      }
      paths.add(dirUpdate.getPath());
      partition2Directory.get(partition).put(dirType, paths);
    }
  }

  /**
   * Calculates violation objects for a given role/role directory type and adds the objects to a list
   *
   * @param role          the role descriptor
   * @param service       the service that the role descriptor is on
   * @param dirUpdate     the role directory update object
   * @param violationsMap a map of directory type(e.g. dfs) to list of violation objects
   */
  private void addViolationsForDir(ReadOnlyRoleDescriptor role,
                                   ReadOnlyServiceDescriptor service, RoleDirUpdate dirUpdate,
                                   Map<String, List<DirectoryViolation>> violationsMap) {
    String directoryType = dirUpdate.getDirectoryType();
    // Keyed by the raw directory type; a null type gets its own null key.
    List<DirectoryViolation> violationList = violationsMap.get(directoryType);
    if (violationList == null) {
      violationList = Lists.newArrayList();
      violationsMap.put(directoryType, violationList);
    }
    // get a policy depending on the type
    String dirPolicyTemplateName = SubjectType.getDirectoryPolicyName(directoryType);

    String policyString = descriptor.getConfigForRole(role.getName(),
        service.getServiceType(), role.getRoleType(),
        service.getServiceVersion(), dirPolicyTemplateName);

    RoleDirectoryPolicy dirPolicy;

    try {
      // A missing or malformed policy skips every check for this directory but still leaves an
      // empty list for its type.
      dirPolicy = JsonUtil2.valueFromString(RoleDirectoryPolicy.class, policyString);
    } catch (Exception e) {
      THROTTLING_LOGGER.warn("Unable to parse role directory policy for directory type " + directoryType);
      return;
    }
    // All four checks run on the same list, so one directory can have several violations.
    addMountPointViolation(dirUpdate, dirPolicy, violationList);
    addMountOptionViolation(dirUpdate, dirPolicy, violationList);
    addColocationViolation(dirUpdate, dirPolicy, violationList);
    addForbiddenFilesystemViolation(dirUpdate, dirPolicy, violationList);
  }

  /**
   * Add a filesystem type violation
   *
   * @param dirUpdate   the role directory update object
   * @param dirPolicy   the policy for the directory
   * @param violationList they list of violations
   */
  private void addForbiddenFilesystemViolation(RoleDirUpdate dirUpdate,
                                               RoleDirectoryPolicy dirPolicy,
                                               List<DirectoryViolation> violationList) {
    // analyze forbidden fs types
    String filesystemType = dirUpdate.getFstype();

    SortedSet<String> forbiddenTypes = dirPolicy.getForbiddenFsTypes();

    // No forbidden set means no filesystem checks at all, including the unknown-type report.
    if (forbiddenTypes == null) {
      return;
    }
    // a missing filesystem type is reported as an unknown filesystem type violation
    if (filesystemType == null) {
      DirectoryUnknownFilesystemTypeViolation violation = DirectoryUnknownFilesystemTypeViolation.newBuilder().build();
      violationList.add(DirectoryViolation.newBuilder()
          .setPath(dirUpdate.getPath())
          .setDetails(violation)
          .build()
      );
      return;
    }

    if (forbiddenTypes.contains(filesystemType)) {
      DirectoryFilesystemTypeViolation directoryFsTypeViolation = DirectoryFilesystemTypeViolation.newBuilder()
          .setIllegalFsType(dirUpdate.getFstype())
          .build();

      violationList.add(
          DirectoryViolation.newBuilder()
              .setPath(dirUpdate.getPath())
              .setDetails(directoryFsTypeViolation)
              .build()
      );
    }
  }

  /**
   * Adds a mount option violation if required
   *
   * @param dirUpdate      the role directory update object
   * @param dirPolicy      the policy for the directory
   * @param violationsList they list of violations
   */
  private void addMountOptionViolation(RoleDirUpdate dirUpdate,
                                       RoleDirectoryPolicy dirPolicy,
                                       List<DirectoryViolation> violationsList) {

    // A mount option string like "rw,noatime" becomes {rw, noatime}; an empty string gives a set
    // with one empty entry.
    Set<String> mountOptions = Sets.newHashSet(dirUpdate.getMountOptions().split(","));

    DirectoryMountOptionViolation.Builder mountOptionViolation = DirectoryMountOptionViolation.newBuilder();

    // Illegal options are those present and forbidden; missing are required but absent. With
    // required {noatime} and options {rw} the missing string is "noatime".
    String illegalMountOptions = Joiner.on(",").join(
        Sets.intersection(mountOptions, dirPolicy.getForbiddenMountOptions()));
    String missingMountOptions = Joiner.on(",").join(
        Sets.difference(dirPolicy.getRequiredMountOptions(), mountOptions));

    if (illegalMountOptions.isEmpty() && missingMountOptions.isEmpty()) {
      return;
    }

    mountOptionViolation.setIllegalMountOptions(illegalMountOptions)
        .setMissingMountOptions(missingMountOptions);

    DirectoryViolation directoryViolation =
        DirectoryViolation.newBuilder()
            .setPath(dirUpdate.getPath())
            .setDetails(mountOptionViolation.build())
            .build();

    violationsList.add(directoryViolation);
  }

  /**
   * Adds a mount point violation if required
   *
   * @param dirUpdate      the role directory update object
   * @param dirPolicy      the policy for the directory
   * @param violationsList they list of violations
   */
  private void addMountPointViolation(RoleDirUpdate dirUpdate,
                                      RoleDirectoryPolicy dirPolicy,
                                      List<DirectoryViolation> violationsList) {

    String mountPoint = dirUpdate.getMountpoint();
    SortedSet<String> forbiddenMountPoints = dirPolicy.getForbiddenMountPoints();

    if (forbiddenMountPoints.contains(mountPoint)) {
      DirectoryMountPointViolation mountPointViolation =
          DirectoryMountPointViolation.newBuilder()
              .setMountPoint(mountPoint)
              .build();

      violationsList.add(
          DirectoryViolation.newBuilder()
              .setPath(dirUpdate.getPath())
              .setDetails(mountPointViolation)
              .build()
      );
    }
  }

  /**
   * Adds a colocation violation if required. This violation occurs if the directory of a certain type is mounted to same
   * filesystem partition of another certain directory type
   *
   * @param dirUpdate     the role directory update object
   * @param dirPolicy     the policy for the directory
   * @param violationList they list of violations
   */
  private void addColocationViolation(RoleDirUpdate dirUpdate,
                                      RoleDirectoryPolicy dirPolicy,
                                      List<DirectoryViolation> violationList) {
    Map<String, List<String>> forbiddenColocatedDirectoryMap = Maps.newHashMap();

    // Other directory types on the same partition, from all roles added so far; the directory's
    // own type is excluded so a type never conflicts with itself.
    Set<String> colocatedDirectoryTypes = Sets.difference(Sets.newHashSet(partition2Directory.get(
        dirUpdate.getPartition()).keySet()),
        ImmutableSet.of(dirUpdate.getDirectoryType()));
    Set<String> forbiddenDirectoryTypes;

    // The dedicated-drive marker forbids every other type on the partition rather than naming
    // specific ones.
    if (dirPolicy.getForbiddenColocatedDirectoryTypes().equals(RoleDirectoryPolicy.DEDICATED_DRIVE_REQUIRED)) {
      forbiddenDirectoryTypes = colocatedDirectoryTypes;
    } else {
      forbiddenDirectoryTypes = Sets.intersection(dirPolicy.getForbiddenColocatedDirectoryTypes(),
          colocatedDirectoryTypes);
    }

    if (forbiddenDirectoryTypes.isEmpty()) {
      return;
    }

    for (String dirType : forbiddenDirectoryTypes) {
      List<String> paths = partition2Directory.get(dirUpdate.getPartition()).get(dirType);
      // Copied so the violation does not share the live path list, which later updates may extend.
      forbiddenColocatedDirectoryMap.put(dirType, Lists.newArrayList(paths));
    }

    DirectoryColocationViolation driveViolation = DirectoryColocationViolation.newBuilder()
        .setForbiddenColocatedDirectoryTypes(forbiddenColocatedDirectoryMap)
        .build();

    violationList.add(
        DirectoryViolation.newBuilder()
            .setPath(dirUpdate.getPath())
            .setDetails(driveViolation)
            .build()
    );
  }

  /**
   * Calculates all the violations for a cluster depending on all the messages passed in via
   * {@link #addRoleDirectoryUpdate(RoleUpdate)}. This method adds objects with violations data per directory/role to a
   * map. Note that an empty violations map indicates that a role does not have any violations.
   *
   * @return a map of role names to role directory violations
   */
  public Map<String, RoleDirectoryViolations> computeViolations() {
    for (RoleUpdate update : roleUpdates) {
      Map<String, List<DirectoryViolation>> violationsMap = Maps.newHashMap();

      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(update.getRolename());
      // Unknown roles and roles without a subject type get no entry at all, unlike roles that were
      // checked and clean.
      if (role == null) {
        continue;
      }

      ReadOnlyServiceDescriptor service = descriptor.getService(role);

      SubjectType subjectType = SubjectType.fromRoleType(service.getServiceType(), role.getRoleType());
      if (subjectType == null) {
        continue;
      }

      Set<String> monitoredDirectories = subjectType.getMonitoredRoleDirectoryTypes();

      for (RoleDirUpdate dirUpdate : update.getDirUpdates()) {
        // let's not worry about unmonitored directories for now
        if (!monitoredDirectories.contains(dirUpdate.getDirectoryType())) {
          continue;
        }
        addViolationsForDir(role, service, dirUpdate, violationsMap);
      }

      RoleDirectoryViolations roleDirectoryViolations = RoleDirectoryViolations.newBuilder()
          .setViolations(violationsMap)
          .setChecksRun(true)
          .build();
      // A later update for the same role replaces an earlier one's result.
      role2violationMap.put(role.getName(), roleDirectoryViolations);
    }
    // The map is kept across calls, so calling again rebuilds entries for current roles but keeps
    // earlier ones.
    return role2violationMap;
  }
}
