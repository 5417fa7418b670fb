/*
 * Looks up directory entities in the shared store by an attribute map and by positional name
 * parts, after creating one host directory and one role directory. In each style a full match
 * yields an entity and an unknown role yields null from get. Input missing a required value makes
 * get throw, while safeGet returns null for the same input.
 */
package com.wellerix.cmon.tstore;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.google.common.collect.ImmutableMap;

import org.junit.Assert;
import org.junit.Test;

public class TimeSeriesEntityRetrieverTest extends KaiserTestBase {

  @Test
  public void testFromAttributes() {
    // Creates the two directories the lookups search for: host1 under /foo/bar and role1 under
    // /bar/foo.
    TimeSeriesEntityBuilder.getOrCreateHostDirectory(tStore, "/foo/bar", "host1");
    TimeSeriesEntityBuilder.getOrCreateRoleDirectory(tStore, "/bar/foo", "role1");

    // host directory by hostId and path
    ImmutableMap<String, String> hostAttr = ImmutableMap.of("hostId", "host1",
        "path", "/foo/bar");
    // Both hostId and path match the host directory created above, so the lookup finds it.
    TimeSeriesMetadataStore.TimeSeriesEntity entity =
        new TimeSeriesEntityRetriever(MonitoringTypes.DIRECTORY_ENTITY_TYPE, hostAttr).get(tStore);
    Assert.assertNotNull(entity);

    // role directory by roleName and path
    ImmutableMap<String, String> roleAttr = ImmutableMap.of("roleName", "role1",
        "path", "/bar/foo");
    entity = new TimeSeriesEntityRetriever(MonitoringTypes.DIRECTORY_ENTITY_TYPE, roleAttr).get(tStore);
    Assert.assertNotNull(entity);

    // Doesn't exist
    ImmutableMap<String, String> nonExistingAttr = ImmutableMap.of("roleName", "role2",
        "path", "/bar/foo");
    // role2 was never created, so get returns null rather than throwing when the attributes are
    // complete but match nothing.
    entity = new TimeSeriesEntityRetriever(MonitoringTypes.DIRECTORY_ENTITY_TYPE, nonExistingAttr).get(tStore);
    Assert.assertNull(entity);

    // Bad name (rolename)
    ImmutableMap<String, String> badNameAttr = ImmutableMap.of("rolename", "role1",
        "path", "/bar/foo");
    // The key rolename differs in case from roleName, so no role is named; safeGet turns that into
    // null.
    entity = new TimeSeriesEntityRetriever(MonitoringTypes.DIRECTORY_ENTITY_TYPE, badNameAttr).safeGet(tStore);
    Assert.assertNull(entity);

    // Missing a required attribute
    ImmutableMap<String, String> missingRequiredAttriubte = ImmutableMap.of("roleName", "role1");
    // With roleName but no path, get must throw; reaching Assert.fail means it returned instead.
    try {
      entity = new TimeSeriesEntityRetriever(MonitoringTypes.DIRECTORY_ENTITY_TYPE,
          missingRequiredAttriubte).get(tStore);
      Assert.fail();
    } catch (Exception ex) {
      // expected
    }
    // The same incomplete input through safeGet gives null in place of the exception.
    entity =
        new TimeSeriesEntityRetriever(MonitoringTypes.DIRECTORY_ENTITY_TYPE, missingRequiredAttriubte)
            .safeGet(tStore);
    Assert.assertNull(entity);
  }

  @Test
  public void testFromNameParts() {
    // Name parts are positional, as the arrays below show: hostId, roleName, path, with null in
    // the slot that does not apply, so a host lookup is {host1, null, /foo/bar}.
    TimeSeriesEntityBuilder.getOrCreateHostDirectory(tStore, "/foo/bar", "host1");
    TimeSeriesEntityBuilder.getOrCreateRoleDirectory(tStore, "/bar/foo", "role1");

    // host directory by hostId and path
    TimeSeriesMetadataStore.TimeSeriesEntity entity =
        new TimeSeriesEntityRetriever(MonitoringTypes.DIRECTORY_ENTITY_TYPE, new String[] {
        "host1", null, "/foo/bar" }).get(tStore);
    Assert.assertNotNull(entity);

    // role directory by roleName and path
    entity =
        new TimeSeriesEntityRetriever(MonitoringTypes.DIRECTORY_ENTITY_TYPE, new String[] { null, "role1",
            "/bar/foo" }).get(tStore);
    Assert.assertNotNull(entity);

    // Doesn't exist
    entity =
        new TimeSeriesEntityRetriever(MonitoringTypes.DIRECTORY_ENTITY_TYPE, new String[] { null,
            "non_exsiting_role", "/bar/foo" }).get(tStore);
    // A role name that was never created returns null from get.
    Assert.assertNull(entity);

    // Missing a required attribute
    try {
      // Two parts fall short of the three positions used above, so get throws.
      entity =
          new TimeSeriesEntityRetriever(MonitoringTypes.DIRECTORY_ENTITY_TYPE, new String[] { "host1",
              "/foo/bar" }).get(tStore);
      Assert.fail();
    } catch (Exception ex) {
      // expected
    }
    // safeGet on the same short array returns null.
    entity =
        new TimeSeriesEntityRetriever(MonitoringTypes.DIRECTORY_ENTITY_TYPE, new String[] { "host1", "/foo/bar" })
            .safeGet(tStore);
    Assert.assertNull(entity);
  }
}
