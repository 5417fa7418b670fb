/*
 * JUnit tests that check the static catalogue of time-series entity types against itself and
 * against the subject types. The checks cover the mapping between the two type systems, name
 * parsing, category ordering, attribute sets, ancestor and descendant relations, legacy
 * categories, display names and descriptions, and JSON round trips. Every test reads shared static
 * definitions from MonitoringTypes, TimeSeriesEntityType and SubjectType, and none of them changes
 * that state. Most tests loop over TimeSeriesEntityType.getAllTypes(), so a newly added type is
 * checked by all of them at once. Several tests print the offending names, sorted, before
 * asserting, so a failure shows what needs adding.
 */
package com.wellerix.cmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class TimeSeriesEntityTypeTest {

  @BeforeClass
  public static void beforeClass(){
    // Calling a static method on MonitoringTypes makes the JVM initialise that class once, before
    // any test method runs.
    MonitoringTypes.touch();
  }

  @Test
  public void testRoleAndServiceCoverage() {
    // Check that all subject types have an associated entity type
    for (SubjectType subjectType: SubjectType.getAllTypes()) {
      // The mapping must work both ways: every subject type needs an entity type here, and the
      // loop below checks the reverse direction.
      assertNotNull(subjectType.toString() +
          " has not associated TimeSeriesEntityType",
          MonitoringTypes.entityTypeFromSubjectType(subjectType));
    }

    // Check that all entity types have an associated SubjectType
    for (TimeSeriesEntityType entityType : TimeSeriesEntityType.getAllTypes()) {
      final SubjectType subjectType =
          MonitoringTypes.subjectTypeFromEntityType(entityType);

      // Branch order matters: the host check comes first, then role types before service types. A
      // type for which both isRoleType and isServiceType hold is therefore compared with a subject
      // type built from both its service and its role.
      if (entityType.equals(MonitoringTypes.HOST_ENTITY_TYPE)) {
        assertEquals(MonitoringTypes.HOST_SUBJECT_TYPE, subjectType);

      } else if (entityType.isRoleType()) {
        assertEquals(entityType.toString() +
            " has not associated SubjectType",
            SubjectType.fromRoleType(entityType.getAssociatedServiceType(),
                entityType.getAssociatedRoleType()), subjectType);

      } else if (entityType.isServiceType()) {
        assertEquals(entityType.toString() +
            " has not associated SubjectType",
            SubjectType.fromServiceType(entityType.getAssociatedServiceType()),
            subjectType);

      } else {
        // An entity type that is neither host, role nor service must map to no subject type at
        // all. A non-null result fails the test.
        assertNull(subjectType);
      }
    }

  }

  @Test
  public void testCaseInsensitivity() {
    // Lookups must ignore case. "DATANODE" and "DataNODE" must both resolve, and the same holds
    // for SubjectType names built by SubjectType.toString from service and role parts.
    assertNotNull(TimeSeriesEntityType.fromString("DATANODE"));
    assertNotNull(TimeSeriesEntityType.fromString("DataNODE"));
    assertNotNull(SubjectType.fromString("HDFS-DATANODE"));
    assertNotNull(SubjectType.fromString("hdfs-DataNODE"));
    assertNotNull(SubjectType.fromString(
        SubjectType.toString("HDFS", "DATANODE")));
    assertNotNull(SubjectType.fromString(
        SubjectType.toString("HdFs", "Datanode")));
  }

  @Test
  public void testCategoryComparator() {
    // The TreeSet orders its elements with CATEGORY_COMPARATOR, so first() and last() show where
    // the comparator puts each type.
    SortedSet<TimeSeriesEntityType> entities =
        Sets.newTreeSet(TimeSeriesEntityType.CATEGORY_COMPARATOR);
    entities.add(MonitoringTypes.USER_ENTITY_TYPE);
    entities.add(TimeSeriesEntityType.fromString("IMPALA"));
    entities.add(MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE);
    // With these three types, the NETWORK_INTERFACE category must sort first and USER last,
    // leaving the IMPALA type's category between them.
    assertEquals(entities.first().getCategory(), "NETWORK_INTERFACE");
    assertEquals(entities.last().getCategory(), "USER");
  }

  @Test
  public void testAttributes() {
    assertEquals(2, MonitoringTypes.CLUSTER_ENTITY_TYPE.getImmutableAttributes().size());
    assertEquals(2, MonitoringTypes.CLUSTER_ENTITY_TYPE.getMutableAttributes().size());

    ImmutableSet<TimeSeriesAttribute> attrs;

    attrs = MonitoringTypes.DISK_ENTITY_TYPE.getImmutableAttributes();
    assertEquals(6, attrs.size());
    assertTrue(attrs.contains(MonitoringTypes.HOST_ID_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.DEVICE_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.LOGICAL_PARTITION_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.RACK_ID_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.CLUSTER_ID_ATTRIBUTE));

    assertEquals(0, MonitoringTypes.DISK_ENTITY_TYPE.getMutableAttributes().size());
    // DISK declares no mutable attributes of its own but inherits three from its ancestors, and
    // the hostname is one of them.
    assertEquals(3,
        MonitoringTypes.DISK_ENTITY_TYPE.getMutableAncestorAttributes().size());
    assertTrue(MonitoringTypes.DISK_ENTITY_TYPE.getMutableAncestorAttributes().contains(MonitoringTypes.HOSTNAME_ATTRIBUTE));

    attrs = MonitoringTypes.HREGION_ENTITY_TYPE.getImmutableAttributes();
    assertEquals(10, attrs.size());
    assertTrue(attrs.contains(MonitoringTypes.SERVICE_NAME_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.ROLE_TYPE_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.HTABLE_NAME_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.HREGION_NAME_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.HREGION_START_TIME_MS_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.HNAMESPACE_NAME_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.CLUSTER_ID_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.CLUSTER_NAME_ATTRIBUTE));

    attrs = MonitoringTypes.HREGION_ENTITY_TYPE.getMutableAttributes();
    // For HREGION, host and role identity (hostname, host id, role name, rack) are mutable, while
    // table, region and namespace names are immutable.
    assertEquals(4, attrs.size());
    assertTrue(attrs.contains(MonitoringTypes.HOSTNAME_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.HOST_ID_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.ROLE_NAME_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.RACK_ID_ATTRIBUTE));

    attrs = MonitoringTypes.NAMENODE_ENTITY_TYPE.getImmutableAttributes();
    assertEquals(9, attrs.size());
    assertTrue(attrs.contains(MonitoringTypes.SERVICE_NAME_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.ROLE_TYPE_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.CLUSTER_ID_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.CLUSTER_NAME_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.HOSTNAME_ATTRIBUTE));

    // NAMENODE gets the service display name, cluster display name and version from its ancestors
    // as mutable attributes.
    attrs = MonitoringTypes.NAMENODE_ENTITY_TYPE.getMutableAncestorAttributes();
    assertEquals(3, attrs.size());
    assertTrue(attrs.contains(MonitoringTypes.SERVICE_DISPLAY_NAME_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.CLUSTER_DISPLAY_NAME_ATTRIBUTE));
    assertTrue(attrs.contains(MonitoringTypes.VERSION_ATTRIBUTE));

  }

  @Test
  public void testNoConflictingAncestorMutableAttributes() {
    // For each type, this gathers the mutable attributes of all its ancestors and fails if any
    // attribute appears twice. Two ancestors must never both supply the same mutable attribute.
    for (final TimeSeriesEntityType type : TimeSeriesEntityType.getAllTypes()) {
      final Set<TimeSeriesAttribute> ancestorAttributes = Sets.newHashSet();
      for (final TimeSeriesEntityType ancestor : type.getAncestors()) {
        for (final TimeSeriesAttribute ancestorAttribute : ancestor.getMutableAttributes()) {
          // Special case for directory: the mutable attributes of its role-type ancestors are not included.
          if (!type.equals(MonitoringTypes.DIRECTORY_ENTITY_TYPE) || !ancestor.isRoleType()) {
            if (ancestorAttributes.contains(ancestorAttribute)) {
              fail("Already have attribute: " + ancestorAttribute + " for " + type + ". This conflicts with " + ancestor);
            }
            ancestorAttributes.add(ancestorAttribute);
          }
        }
      }
    }
  }

  @Test
  public void testDescendantEntityTypes() {
    Set<TimeSeriesEntityType> types;

    // HOST must have exactly these four descendant types: disk, network interface, directory and
    // filesystem.
    types = MonitoringTypes.HOST_ENTITY_TYPE.getDescendantTypes();
    assertEquals(4, types.size());
    assertTrue(types.contains(MonitoringTypes.DISK_ENTITY_TYPE));
    assertTrue(types.contains(MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE));
    assertTrue(types.contains(MonitoringTypes.DIRECTORY_ENTITY_TYPE));
    assertTrue(types.contains(MonitoringTypes.FILESYSTEM_ENTITY_TYPE));

    types = MonitoringTypes.CLUSTER_ENTITY_TYPE.getDescendantTypes();
    // The count of 81 has to change whenever a type is added below CLUSTER. Cluster itself, rack
    // and mgmt must not appear among its descendants.
    assertEquals(81, types.size());
    assertFalse(types.contains(MonitoringTypes.CLUSTER_ENTITY_TYPE));
    assertFalse(types.contains(MonitoringTypes.RACK_ENTITY_TYPE));
    assertFalse(types.contains(MonitoringTypes.MGMT_ENTITY_TYPE));

    // Check subtype inheritance.
    types = MonitoringTypes.REGIONSERVER_ENTITY_TYPE.getDescendantTypes();
    // REGIONSERVER must have exactly two descendant types, while HREGION must be a leaf with none.
    assertEquals(2, types.size());

    types = MonitoringTypes.HREGION_ENTITY_TYPE.getDescendantTypes();
    assertEquals(0, types.size());
  }

  @Test
  public void testServiceType() {
    TimeSeriesEntityType type;

    type = TimeSeriesEntityType.fromString("HBASE");
    // A type that is itself a service, and types nested under it such as tables and regions, all
    // report HBASE. Host and cluster belong to no service and return null.
    assertEquals("HBASE", type.getAssociatedServiceType());
    assertEquals("HBASE", MonitoringTypes.HTABLE_ENTITY_TYPE.getAssociatedServiceType());
    assertEquals("HBASE", MonitoringTypes.HREGION_ENTITY_TYPE.getAssociatedServiceType());
    assertNull(MonitoringTypes.HOST_ENTITY_TYPE.getAssociatedServiceType());
    assertNull(MonitoringTypes.CLUSTER_ENTITY_TYPE.getAssociatedServiceType());
  }

  @Test
  public void testRoleType() {
    TimeSeriesEntityType type;

    type = TimeSeriesEntityType.fromString("REGIONSERVER");
    // HREGION reports the role type REGIONSERVER, which also owns it. Host and cluster have no
    // role type.
    assertEquals("REGIONSERVER", type.getAssociatedRoleType());
    assertEquals("REGIONSERVER",
        MonitoringTypes.HREGION_ENTITY_TYPE.getAssociatedRoleType());
    assertNull(MonitoringTypes.HOST_ENTITY_TYPE.getAssociatedRoleType());
    assertNull(MonitoringTypes.CLUSTER_ENTITY_TYPE.getAssociatedRoleType());
  }

  @Test
  public void testAllTimeSeriesEntitiesHaveDisplayNames() {
    List<String> entityTypesMissingNames = Lists.newArrayList();
    List<String> missingNames = Lists.newArrayList();

    for (TimeSeriesEntityType t : TimeSeriesEntityType.getAllTypes()) {
      String displayName = t.getDisplayName();
      // A display name that still begins with the "common.entity." prefix counts as an unresolved
      // message key. Each one is printed as "key=" so the missing lines can be pasted into the
      // resource file.
      if (displayName.startsWith("common.entity.")) {
        missingNames.add(displayName + "=");
        entityTypesMissingNames.add(t.toString());
        // The continue ensures a type missing both names is listed only once. Its plural key is
        // reported only after the singular one exists.
        continue;
      }

      displayName = t.getDisplayNamePlural();
      if (displayName.startsWith("common.entity.")) {
        missingNames.add(displayName + "=");
        entityTypesMissingNames.add(t.toString());
      }
    }

    // Sorting makes the printed keys and the failure message come out in the same order on every
    // run.
    Collections.sort(entityTypesMissingNames);
    Collections.sort(missingNames);
    for (String str : missingNames) {
      System.out.println(str);
    }

    assertTrue("The following entity types are missing display name entries: " +
        Joiner.on(", ").join(entityTypesMissingNames),
        entityTypesMissingNames.isEmpty());
  }

  @Test
  public void testAllTimeSeriesEntitiesHaveDescriptions() {
    List<String> missing = Lists.newArrayList();
    List<String> missingKeys = Lists.newArrayList();
    for (TimeSeriesEntityType t : TimeSeriesEntityType.getAllTypes()) {
      final String description = t.getDescription();
      // Unlike the display-name check, this one uses contains rather than startsWith. The printed
      // key is rebuilt from the type name: for a type whose toString is FOO, it prints
      // "common.entity.timeseriesentitytype.foo.description=".
      if (description.contains("common.entity.")) {
        final String key = String.format("common.entity." +
            "timeseriesentitytype.%s.description=", t.toString().toLowerCase());
        missingKeys.add(key);
        missing.add(t.toString());
      }
    }

    Collections.sort(missingKeys);
    Collections.sort(missing);
    for (String mk : missingKeys) {
      System.out.println(mk);
    }

    assertTrue("The following entity types are missing descriptions: " +
        Joiner.on(", ").join(missing), missing.isEmpty());
  }

  @Test
  public void testAllEntitiesHaveVersion() {
    final List<String> missing = Lists.newArrayList();
    for (final TimeSeriesEntityType type : TimeSeriesEntityType.getAllTypes()) {
      // Types named in this set are skipped. Every other type must have VERSION among its mutable
      // attributes, whether its own or inherited from an ancestor.
      final ImmutableSet<String> EXCLUDED = ImmutableSet.of(
          "ACTIVITY",
          "ATTEMPT",
          "CMSERVER",
          "DEPRECATED_IMPALA_QUERY_STREAM",
          "DEPRECATED_YARN_APPLICATION_STREAM",
          "IMPALA_QUERY",
          "INTERNAL",
          "RACK",
          "ROLE",
          "SERVICE",
          "TIME_SERIES_TABLE",
          "USER",
          "YARN_APPLICATION"
      );

      if (EXCLUDED.contains(type.toString())) {
        continue;
      }

      if (!type.getMutableAttributesIncludingAncestors().contains(MonitoringTypes.VERSION_ATTRIBUTE)) {
        missing.add(type.toString());
      }
    }

    Collections.sort(missing);
    for (String str : missing) {
      System.out.println(str);
    }

    assertTrue("The following service entity types are missing versions: " + Joiner.on(", ").join(missing),
        missing.isEmpty());
  }

  @Test
  public void testLegacyAttributes() {
    final Set<String> uncoveredCategories = Sets.newHashSet();
    // Every legacy category starts out uncovered, except the four deprecated ones removed below.
    // Each entity type that maps to a category then marks it covered.
    for (TimeSeriesEntityType.LegacyTimeSeriesCategory category : TimeSeriesEntityType.LegacyTimeSeriesCategory.values()) {
      uncoveredCategories.add(category.name());
    }
    uncoveredCategories.remove(TimeSeriesEntityType.LegacyTimeSeriesCategory.DEPRECATED_IMPALA_QUERY_STREAM.name());
    uncoveredCategories.remove(TimeSeriesEntityType.LegacyTimeSeriesCategory.DEPRECATED_YARN_APPLICATION_STREAM.name());
    uncoveredCategories.remove(TimeSeriesEntityType.LegacyTimeSeriesCategory.DEPRECATED_IMPALA_POOL.name());
    uncoveredCategories.remove(TimeSeriesEntityType.LegacyTimeSeriesCategory.DEPRECATED_IMPALA_DAEMON_POOL.name());

    for (final TimeSeriesEntityType type : TimeSeriesEntityType.getAllTypes()) {
      // Some entity types have no legacy category.
      if (type.getLegacyCategoryOrdinal() == null) {
        continue;
      }

      // Enum.valueOf throws IllegalArgumentException for a name that is not a constant. A type
      // with a legacy ordinal must therefore have a category that names a constant, or the test
      // errors.
      final TimeSeriesEntityType.LegacyTimeSeriesCategory category = TimeSeriesEntityType.LegacyTimeSeriesCategory.valueOf(type.getCategory());
      if (category == null) {
        continue;
      }

      // The type's stored ordinal must equal the enum constant's ordinal, so reordering
      // LegacyTimeSeriesCategory would break this. Boxing the int makes assertEquals compare two
      // Integer values.
      assertEquals(type.toString() + " missing ordinal", new Integer(category.ordinal()), type.getLegacyCategoryOrdinal());
      assertEquals(type.toString() + " is not long lived", category.isLongLived(), type.isLongLived());
      uncoveredCategories.remove(type.getCategory());
    }

    // Any non-deprecated category left here has no entity type carrying its ordinal.
    assertTrue(uncoveredCategories.isEmpty());
  }

  @Test
  public void testNameComponentsAreImmutableAttributes() {
    for (final TimeSeriesEntityType type : TimeSeriesEntityType.getAllTypes()) {
      // CMSERVER is exempt from this check.
      if (!MonitoringTypes.CMSERVER_ENTITY_TYPE.equals(type) && type.isLongLived()) {
        for (final TimeSeriesEntityType.NameComponent component : type.getNameFormat()) {
          assertTrue(type.getImmutableAttributes().contains(component.getAttribute()));
        }
      }
    }
  }

  @Test
  public void testAggregationMetricNames() {
    for (final TimeSeriesEntityType type : TimeSeriesEntityType.getAllTypes()) {

      // Types excluded from the naming rule
      if (type.equals(MonitoringTypes.DIRECTORY_ENTITY_TYPE) ||
          type.equals(MonitoringTypes.ACTIVITY_ENTITY_TYPE) ||
          type.equals(MonitoringTypes.IMPALA_QUERY_ENTITY_TYPE)) {
        continue;
      }

      // The aggregate name is the lowercased type name with hyphens turned into underscores, plus
      // "s". For example, a type named FOO-BAR must yield "foo_bars". The three types skipped
      // above are exempt.
      assertEquals(type.getNameForAggregateMetrics(),
          type.toString().toLowerCase().replace("-", "_") + "s");
    }
  }

  @Test
  public void testNameComponent() {
    // NameComponent equality depends on both the attribute and whether the component is required.
    // Changing either one makes two components unequal, while two required components on the same
    // attribute are equal.
    assertFalse(TimeSeriesEntityType.NameComponent.required(MonitoringTypes.ACTIVE_ATTRIBUTE).equals(
        TimeSeriesEntityType.NameComponent.optional(MonitoringTypes.ACTIVE_ATTRIBUTE)));

    assertFalse(TimeSeriesEntityType.NameComponent.required(MonitoringTypes.HOST_ID_ATTRIBUTE).equals(
        TimeSeriesEntityType.NameComponent.required(MonitoringTypes.ACTIVE_ATTRIBUTE)));

    assertEquals(TimeSeriesEntityType.NameComponent.required(MonitoringTypes.ACTIVE_ATTRIBUTE),
        TimeSeriesEntityType.NameComponent.required(MonitoringTypes.ACTIVE_ATTRIBUTE));
  }

  /**
   * Checks that every name component of each parent can be reached through the attributes
   * declared on the type itself.
   */
  @Test
  public void testAllParentsAreReachableFromAttributes() {
    final Set<String> typesWithUnreachableParents = Sets.newHashSet();
    for (final TimeSeriesEntityType tset : TimeSeriesEntityType.getAllTypes()) {
      // Only the type's own immutable attributes are used, plus its mutable ones. The check is
      // therefore that a type carries, by itself, every attribute its parents' names need.
      final Set<TimeSeriesAttribute> attributes = Sets.newHashSet(tset.getOwnImmutableAttributes());
      attributes.addAll(tset.getMutableAttributes());

      // Messages are collected in a set, so the same missing attribute and parent pair is reported
      // only once. All messages are joined with newlines into one failure message.
      typesWithUnreachableParents.addAll(getParentsUnreachableFromAttributes(tset, attributes));
    }

    assertTrue(Joiner.on("\n").join(typesWithUnreachableParents), typesWithUnreachableParents.isEmpty());
  }

  private Set<String> getParentsUnreachableFromAttributes(final TimeSeriesEntityType tset, final Set<TimeSeriesAttribute> attributes) {
    // A type without a name format yields an empty set. Its parents are not inspected at all.
    if (null == tset.getNameFormat()) {
      // Without a name format, all parents count as reachable.
      return ImmutableSet.of();
    }

    final Set<String> unreachableParents = Sets.newHashSet();
    for (final TimeSeriesEntityType parent : tset.getParents()) {
      // Each attribute in a parent's name format that the child lacks adds one message, so one
      // parent can add several.
      for (final TimeSeriesEntityType.NameComponent component : parent.getNameFormat()) {
        if (!attributes.contains(component.getAttribute())) {
          unreachableParents.add("Type " + tset.toString() + " is missing attribute "
              + component.getAttribute() + " to construct name of parent: " + parent.toString());
        }
      }
    }

    return unreachableParents;
  }

  @Test
  public void testTypesSerialization() {
    for (final TimeSeriesEntityType type : TimeSeriesEntityType.getAllTypes()) {
      // Each type must survive a JSON round trip: the decoded value must equal the original, and
      // encoding it again must give the same text.
      final String serialized = JsonUtil2.valueAsString(type);
      final TimeSeriesEntityType deseriazlied = JsonUtil2.valueFromString(TimeSeriesEntityType.class, serialized);
      assertEquals(type, deseriazlied);

      final String serializedAgain = JsonUtil2.valueAsString(deseriazlied);
      assertEquals(serialized, serializedAgain);
    }
  }

  @Test
  public void testUnknownProperties() {
    // The resource is a JSON entity type with properties the class does not declare. The test
    // passes as long as reading it throws no exception.
    final InputStream in = getClass().getClassLoader()
        .getResourceAsStream("monitoringTypes/entity_type_with_unknown_properties.json");
    try {
      JsonUtil2.valueFromStream(TimeSeriesEntityType.class, in);
    } finally {
      // Closing in the finally block releases the stream even when deserialisation throws.
      IOUtils.closeQuietly(in);
    }
  }
}
