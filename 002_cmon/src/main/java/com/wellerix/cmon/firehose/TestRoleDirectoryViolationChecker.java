/*
 * Tests RoleDirectoryViolationChecker and the JSON decoding of RoleDirectoryPolicy. Before each
 * test, setUp builds a descriptor with one HDFS NameNode role whose edits-directory monitoring
 * policy includes the nfs filesystem type. It wraps that descriptor in a Mockito spy and stubs the
 * spy's getRoles and getService calls. The checker tests build one RoleUpdate with directory
 * updates, pass it to addRoleDirectoryUpdate and call computeViolations. They then inspect the
 * violations listed per role and directory type. The JSON tests decode policies with null, empty
 * or blank fields and check that decoding does not throw and leaves every property non-null.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypesSerializationTest;
import com.wellerix.cmon.TimeSeriesStoreTestBase;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.RoleDirUpdate;
import com.wellerix.cmon.firehose.event.RoleUpdate;
import com.wellerix.cmon.firehose.nozzle.DirectoryColocationViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryFilesystemTypeViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryMountOptionViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryMountPointViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryUnknownFilesystemTypeViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryViolation;
import com.wellerix.cmon.firehose.nozzle.RoleDirectoryViolations;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.kaiser.RoleDirectoryPolicy;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class TestRoleDirectoryViolationChecker extends TimeSeriesStoreTestBase {
  /**
   * Reassigned by setUp before every test; it is static, so all tests share the field, but each
   * test gets a freshly built spy.
   */
  private static ReadOnlyScmDescriptorPlus spyDescriptor;
  private static String roleName = "roleName";
  private static String serviceName = "serviceName";
  /**
   * Filesystem type placed in the policy's single-element set; the first checker test expects it
   * back as the illegal filesystem type.
   */
  private static String forbiddenFsType = "nfs";

  @Before
  public void setUp() {
    // Starts from the shared Kaiser base descriptor and adds the host, HDFS service, role config
    // group and NameNode role that the policy config below refers to by name.
    ScmDescriptor scmDescriptor = KaiserTestBase.createScmDescriptor();

    scmDescriptor.addHost(new HostDescriptor.Builder("hostId", "hostName",
        "ipAddress").build());

    scmDescriptor.addService(new ServiceDescriptor.Builder(serviceName,
        "serviceDisplayName", "HDFS", CdhReleases.CDH5_0_0).build());

    scmDescriptor.addRoleConfigGroup(new RoleConfigGroupDescriptor.Builder(
        "groupName", "NAMENODE", true, serviceName, "Role Config Group")
        .build());

    scmDescriptor.addRole(new RoleDescriptor.Builder(roleName, "NAMENODE",
        "hostId", serviceName, "groupName").build());
    
    // Serialises a policy built from RoleDirectoryPolicy constants plus a set holding
    // forbiddenFsType, and stores it as JSON for this service and role under the edits-dir
    // monitoring policy key.
    scmDescriptor.addConfig("dfs_namenode_edits_dir_monitoring_policy", 
        JsonUtil.valueAsString(new RoleDirectoryPolicy(
            RoleDirectoryPolicy.ROOT_MOUNTPOINT_FORBIDDEN,
            RoleDirectoryPolicy.NO_REQUIRED_MOUNTOPTIONS,
            RoleDirectoryPolicy.NOATIME_MOUNTOPTION_REQUIRED,
            RoleDirectoryPolicy.DEDICATED_DRIVE_REQUIRED,
            ImmutableSet.of(forbiddenFsType))),
        serviceName, roleName);

    ReadOnlyScmDescriptorPlus descriptor = new ReadOnlyScmDescriptorPlus(
        scmDescriptor);
    // The spy keeps the real descriptor behaviour for every method not stubbed below.
    spyDescriptor = Mockito.spy(descriptor);

    // This role and service differ from the ones added above (other host id and group, CDH 5.4.0),
    // and they are what the stubbed getRoles and getService hand back.
    ReadOnlyRoleDescriptor role = new RoleDescriptor.Builder(roleName,
        "NAMENODE", "hostid-hdfs", serviceName,
        "role-config-group-hdfs").build();
    ReadOnlyServiceDescriptor service = new ServiceDescriptor.Builder("HDFS-1",
        serviceName, "HDFS", CdhReleases.CDH5_4_0).build();

    // doReturn().when() stubs the spy without invoking the real method while the stub is being set
    // up.
    Mockito.doReturn(ImmutableMap.of(roleName, role)).when(spyDescriptor).getRoles();
    // Any role resolves to the CDH 5.4.0 HDFS service, which is why testEmptyJsonSematics stubs
    // getConfigForRole with CDH5_4_0.
    Mockito.doReturn(service).when(spyDescriptor)
        .getService(Matchers.any(ReadOnlyRoleDescriptor.class));
  }

  @Ignore
  public void testDirectoryFilesystemViolations() throws Exception {
    String dirType = "dfs_namenode_edits_dir";
    String path = "/dfs/nn/1"; // legal path
    String conflictingPath = "/dfs/jn"; // illegal path
    // The update below puts two directories on the same root mount point and partition: a journal
    // node dir at conflictingPath and the NameNode edits dir at path using the forbidden
    // filesystem type.
    RoleDirectoryViolationChecker checker = new RoleDirectoryViolationChecker(
        spyDescriptor);

    RoleUpdate update = RoleUpdate.newBuilder()
        .setRolename(roleName)
        .setServiceName(serviceName)
        .setRoletype("NAMENODE")
        .setServiceType("HDFS")
        .setMetrics(ImmutableList.of(MetricValue.newBuilder()
            .setId(MetricEnum.ALERTS.getUniqueMetricId()).setValue(0.0)
            .build()))
        .setTsSecs(new Instant().getMillis() / 1000)
        .setRegionUpdates(null)
        .setFlumeUpdates(null)
        .setDirUpdates(ImmutableList.of(
            // add a colocation violation
            RoleDirUpdate.newBuilder()
                .setPath(conflictingPath)
                .setDirectoryType("dfs_journalnode_edits_dir")
                .setMountpoint("/")
                .setPartition("/sda")
                // add a mount option violation
                .setMountOptions("rw,noatime")
                .setMetrics(ImmutableList.<MetricValue> of())
                .build(),
            // add mount point and filesystem type violations
            RoleDirUpdate.newBuilder()
                .setPath(path)
                .setDirectoryType(dirType)
                .setMountpoint("/")
                .setPartition("/sda")
                .setMountOptions("rw,noatime")
                .setOwner("user")
                .setGroup("hadoop")
                .setPermissions("0775")
                .setFstype(forbiddenFsType)
                .setMetrics(ImmutableList.<MetricValue> of())
                .build()))
        .build();
    // Violations are produced by the computeViolations call below, after this update has been
    // added.
    checker.addRoleDirectoryUpdate(update);

    // rev up the checker
    Map<String, RoleDirectoryViolations> result = checker
        .computeViolations();

    // Make sure we have violations of exactly four types for a given dir type
    // and path
    Map<String, List<DirectoryViolation>> violationsMap = result
        .get(roleName).getViolations();
    // Violations are keyed by directory type, and all four are expected under the edits dir type,
    // including the colocation one caused by the journal node dir.
    Assert.assertTrue(violationsMap.containsKey(dirType));
    List<DirectoryViolation> vlist = violationsMap.get(dirType);

    // The test expects a fixed order for this path: mount point, mount option, colocation, then
    // filesystem type.
    Assert.assertTrue(vlist.get(0).getPath().equals(path));
    Assert.assertTrue(vlist.get(0).getDetails() instanceof DirectoryMountPointViolation);
    DirectoryMountPointViolation v1 =
        (DirectoryMountPointViolation) vlist.get(0).getDetails();
    Assert.assertTrue(v1.getMountPoint().equals("/"));

    Assert.assertTrue(vlist.get(1).getPath().equals(path));
    Assert.assertTrue(vlist.get(1).getDetails() instanceof DirectoryMountOptionViolation);
    DirectoryMountOptionViolation v2 =
        (DirectoryMountOptionViolation) vlist.get(1).getDetails();
    // The "noatime" option set on the edits dir is expected back as an illegal mount option.
    Assert.assertTrue(v2.getIllegalMountOptions().contains("noatime"));

    Assert.assertTrue(vlist.get(2).getPath().equals(path));
    Assert.assertTrue(vlist.get(2).getDetails() instanceof DirectoryColocationViolation);
    DirectoryColocationViolation v3 =
        (DirectoryColocationViolation) vlist.get(2).getDetails();
    // The colocation details map the offending directory type to the paths found for it, here only
    // conflictingPath.
    Assert.assertTrue(v3.getForbiddenColocatedDirectoryTypes().containsKey(
        "dfs_journalnode_edits_dir"));
    Assert.assertTrue(v3.getForbiddenColocatedDirectoryTypes()
        .get("dfs_journalnode_edits_dir")
        .equals(Lists.newArrayList(conflictingPath)));

    Assert.assertTrue(vlist.get(3).getDetails() instanceof DirectoryFilesystemTypeViolation);
    DirectoryFilesystemTypeViolation v4 =
        (DirectoryFilesystemTypeViolation) vlist.get(3).getDetails();
    Assert.assertTrue(v4.getIllegalFsType().equals(forbiddenFsType));
  }

  @Ignore
  public void testUnknownViolation() throws Exception {
    String dirType = "dfs_namenode_edits_dir";
    String path = "/dfs/nn/1"; // legal path
    RoleDirectoryViolationChecker checker = new RoleDirectoryViolationChecker(
        spyDescriptor);

    // Same edits dir as the first test, but with owner, group, permissions and filesystem type all
    // null, so no filesystem type is reported.
    RoleUpdate update = RoleUpdate.newBuilder()
        .setRolename(roleName)
        .setServiceName(serviceName)
        .setRoletype("NAMENODE")
        .setServiceType("HDFS")
        .setMetrics(ImmutableList.of(MetricValue.newBuilder()
            .setId(MetricEnum.ALERTS.getUniqueMetricId()).setValue(0.0)
            .build()))
        .setTsSecs(new Instant().getMillis() / 1000)
        .setRegionUpdates(null)
        .setFlumeUpdates(null)
        .setDirUpdates(ImmutableList.of(
            RoleDirUpdate.newBuilder()
                .setPath(path)
                .setDirectoryType(dirType)
                .setMountpoint("/")
                .setPartition("/sda")
                .setMountOptions("rw,noatime")
                .setOwner(null)
                .setGroup(null)
                .setPermissions(null)
                .setFstype(null)
                .setMetrics(ImmutableList.<MetricValue> of())
                .build()))
        .build();
    checker.addRoleDirectoryUpdate(update);

    // rev up the checker
    Map<String, RoleDirectoryViolations> result = checker
        .computeViolations();

    // Make sure we have violations of exactly 3 types for a given dir type
    // and path
    Map<String, List<DirectoryViolation>> violationsMap = result
        .get(roleName).getViolations();
    Assert.assertTrue(violationsMap.containsKey(dirType));
    List<DirectoryViolation> vlist = violationsMap.get(dirType);
    // Three violations are expected, the last being the unknown filesystem type kind in place of a
    // filesystem type violation.
    Assert.assertEquals(3, vlist.size());

    Assert.assertTrue(vlist.get(2).getDetails() instanceof DirectoryUnknownFilesystemTypeViolation);
  }

  /**
   * Test that empty JSON is decoded to some role directory policy for which all
   * attributes are non null.
   */
  @Test
  public void testEmptyJson() throws Exception {
    // The JSON has some null fields
    RoleDirectoryPolicy dirPolicy = JsonUtil2.valueFromString(
        RoleDirectoryPolicy.class, "{\"requiredOwner\": null}");
    // Getters are collected once and checked twice: right after decoding, and again after every
    // setter has been given null.
    List<Method> getters = MonitoringTypesSerializationTest
        .getAllJsonPropertyGetters(RoleDirectoryPolicy.class);
    for (Method method : getters) {
      Assert.assertNotNull(method.invoke(dirPolicy));
    }
    for (Method method : MonitoringTypesSerializationTest
        .getAllJsonPropertySetters(RoleDirectoryPolicy.class)) {
      // The null is wrapped in an Object array because invoke takes varargs; a bare null would be
      // taken as a null argument array, not as one null argument.
      method.invoke(dirPolicy, new Object[] {null});
    }
    for (Method method : getters) {
      // The test requires the getters to stay non-null even after nulls were set, so the setters
      // must replace null with a default.
      Assert.assertNotNull(method.invoke(dirPolicy));
    }
  }

  /**
   * Test that empty JSON does not cause violations.
   */
  @Test
  public void testEmptyJsonSematics() {
    // Makes the edits-dir policy lookup return empty JSON; the arguments must match the stubbed
    // role's CDH 5.4.0 service version, otherwise the spy runs the real config lookup.
    Mockito.doReturn("{}").when(spyDescriptor).getConfigForRole(roleName,
        "HDFS", "NAMENODE", CdhReleases.CDH5_4_0,
        "dfs_namenode_edits_dir_monitoring_policy");

    String dirType = "dfs_namenode_edits_dir";
    String path = "/dfs/nn/1"; // legal path
    RoleDirectoryViolationChecker checker = new RoleDirectoryViolationChecker(
        spyDescriptor);

    // The directories match the first checker test, including the colocated journal node dir and
    // the forbidden filesystem type, so empty results show that an empty policy enforces none of
    // those rules.
    RoleUpdate update = RoleUpdate.newBuilder()
        .setRolename(roleName)
        .setServiceName(serviceName)
        .setRoletype("NAMENODE")
        .setServiceType("HDFS")
        .setMetrics(ImmutableList.of(MetricValue.newBuilder()
            .setId(MetricEnum.ALERTS.getUniqueMetricId()).setValue(0.0)
            .build()))
        .setTsSecs(new Instant().getMillis() / 1000)
        .setRegionUpdates(null)
        .setFlumeUpdates(null)
        .setDirUpdates(ImmutableList.of(
            RoleDirUpdate.newBuilder()
                .setPath("/dfs/jn")
                .setDirectoryType("dfs_journalnode_edits_dir")
                .setMountpoint("/")
                .setPartition("/sda")
                .setMountOptions("rw,noatime")
                .setMetrics(ImmutableList.<MetricValue> of())
                .build(),
            RoleDirUpdate.newBuilder()
                .setPath(path)
                .setDirectoryType(dirType)
                .setMountpoint("/")
                .setPartition("/sda")
                .setMountOptions("rw,noatime")
                .setOwner("user")
                .setGroup("hadoop")
                .setPermissions("0775")
                .setFstype(forbiddenFsType)
                .setMetrics(ImmutableList.<MetricValue> of())
                .build()))
        .build();
    checker.addRoleDirectoryUpdate(update);

    // rev up the checker
    Map<String, RoleDirectoryViolations> result = checker
        .computeViolations();

    // all good with empty JSON and admin overriden settings
    for (List<DirectoryViolation> violations : result.get(roleName)
        .getViolations().values()) {
      // Every directory type's list must be empty; result.get(roleName) must also be present, or
      // the loop throws NullPointerException.
      Assert.assertTrue(violations.isEmpty());
    }
  }

  /**
   * Test that decoding an invalid policy JSON does not fail.
   */
  @Test
  public void testInvalidJson() {
    // Every list holds one empty string and every string field is empty; the test passes as long
    // as decoding throws nothing.
    String json = "{\"forbiddenColocatedDirectoryTypes\":[\"\"],\"forbiddenMountOptions\":[\"\"],\"forbiddenMountPoints\":[\"\"],\"requiredGroup\":\"\",\"requiredMountOptions\":[\"\"],\"requiredOwner\":\"\",\"requiredPermissions\":\"\",\"forbiddenFsTypes\":[\"\"]}";
    RoleDirectoryPolicy dirPolicy = JsonUtil2.valueFromString(
      RoleDirectoryPolicy.class, json);
  }
}
