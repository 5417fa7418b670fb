/*
 * Checks how a database-backed store loads legacy role and service entities into its entity cache.
 * Each test writes four entities under the generic role and service legacy category ordinals in
 * one transaction, then calls initializeCache and inspects the cache. With a descriptor that knows
 * nothing, only the two entities carrying type attributes are kept. When the descriptor supplies
 * types for the other two, all four are kept, each under a specific type. After each test, tables
 * are reset only when the database type can handle partitioning.
 */
package com.wellerix.cmon.tstore.db;

import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.FirehoseEntityManagerUtils;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.dbpartition.EntityManagerUtils;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.SortedMap;

import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class TestTimeSeriesEntityCacheOnDbStore {

  private EntityManagerFactory emf;

  @BeforeClass
  public static void beforeClass() {
    MonitoringTypes.touch();
  }

  @Before
  public void before() {
    emf = FirehoseEntityManagerUtils.setupPersistence();
  }

  @After
  public void after() throws Exception {
    DbType dbType = DbType.getDatabaseType(emf);
    if (DbType.canHandlePartitioning(dbType)) {
      EntityManagerUtils.resetTables(emf);
    }
  }

  /**
   * Makes sure legacy entities get skipped during cache initialization.
   */
  @Test
  public void testLegacyEntityHandlingSkipping() throws Exception {
    // An unstubbed Mockito mock returns empty maps for getRoles and getServices, so this
    // descriptor supplies no role or service types.
    ReadOnlyScmDescriptorPlus descriptor = Mockito.mock(ReadOnlyScmDescriptorPlus.class);
    TimeSeriesEntityCache cache = new TimeSeriesEntityCache(descriptor, 1);
    DbTimeSeriesStore store = new DbTimeSeriesStore(emf, cache, descriptor, null);
    TsEntityManager tsem = store.createTsEntityManager();
    // Begin, four creates, commit; a runtime failure rolls back and rethrows, and the finally
    // block closes the manager in every case.
    try {
      tsem.begin();
      // role-1 is stored under the generic role ordinal but carries service type HDFS and role
      // type NAMENODE in its attributes.
      tsem.createTimeSeriesId(MonitoringTypes.ROLE_ENTITY_TYPE.getLegacyCategoryOrdinal(), "role-1", ImmutableMap.of(
          MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString(), "HDFS",
          MonitoringTypes.ROLE_TYPE_ATTRIBUTE.toString(), "NAMENODE"));
      // role-2 has no attributes, so nothing stored with it says what kind of role it is.
      tsem.createTimeSeriesId(MonitoringTypes.ROLE_ENTITY_TYPE.getLegacyCategoryOrdinal(), "role-2",
          ImmutableMap.<String, String>of());
      tsem.createTimeSeriesId(MonitoringTypes.SERVICE_ENTITY_TYPE.getLegacyCategoryOrdinal(), "service-1",
          ImmutableMap.of(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString(), "HDFS"));
      tsem.createTimeSeriesId(MonitoringTypes.SERVICE_ENTITY_TYPE.getLegacyCategoryOrdinal(), "service-2",
          ImmutableMap.<String, String>of());
      tsem.commit();
    } catch (RuntimeException ex) {
      tsem.rollback();
      throw ex;
    } finally {
      tsem.close();
    }

    // Read from store then check cache
    store.initializeCache();
    // Of the four rows only role-1 and service-1 reach the cache, giving 2; the two attribute-less
    // entities are left out.
    Assert.assertEquals(2, cache.getEntityCount());
    TimeSeriesMetadataStore.TimeSeriesEntity entity =
        cache.getTimeSeriesEntity(MonitoringTypes.NAMENODE_ENTITY_TYPE, "role-1");
    Assert.assertNotNull(entity);
    // The lookup uses the specific NAMENODE type, and the cached entity carries that type, not the
    // generic role type used when writing.
    Assert.assertEquals(MonitoringTypes.NAMENODE_ENTITY_TYPE, entity.getType());
    entity = cache.getTimeSeriesEntity(MonitoringTypes.HDFS_ENTITY_TYPE, "service-1");
    Assert.assertNotNull(entity);
    Assert.assertEquals(MonitoringTypes.HDFS_ENTITY_TYPE, entity.getType());
  }

  /**
   * Makes sure that deprecated entity types get updated during cache initialization given that the
   * descriptor contains enough information.
   */
  @Test
  public void testLegacyEntityHandlingNormalizing() throws Exception {
    // Mock up a descriptor that knows about some roles and services
    ReadOnlyScmDescriptorPlus descriptor = Mockito.mock(ReadOnlyScmDescriptorPlus.class);

    ReadOnlyRoleDescriptor role = Mockito.mock(ReadOnlyRoleDescriptor.class);
    ReadOnlyServiceDescriptor service = Mockito.mock(ReadOnlyServiceDescriptor.class);

    // Role type NAMENODE plus the descriptor's service type HDFS for this role give the same pair
    // role-1 holds in its attributes.
    Mockito.when(role.getRoleType()).thenReturn("NAMENODE");
    Mockito.when(descriptor.getServiceType(role)).thenReturn("HDFS");
    Mockito.when(service.getServiceType()).thenReturn("HDFS");

    // The keys match the names role-2 and service-2 written below, the two entities stored without
    // attributes.
    Mockito.when(descriptor.getRoles()).thenReturn(ImmutableMap.of("role-2", role));
    // getServices returns a SortedMap, so a TreeMap is built here.
    SortedMap<String, ReadOnlyServiceDescriptor> services = Maps.newTreeMap();
    services.put("service-2", service);
    Mockito.when(descriptor.getServices()).thenReturn(services);

    // Cache
    TimeSeriesEntityCache cache = new TimeSeriesEntityCache(descriptor, 1);

    // Store
    DbTimeSeriesStore store = new DbTimeSeriesStore(emf, cache, descriptor, null);

    // Persist legacy entities with a TSEM
    TsEntityManager tsem = store.createTsEntityManager();
    try {
      tsem.begin();
      tsem.createTimeSeriesId(MonitoringTypes.ROLE_ENTITY_TYPE.getLegacyCategoryOrdinal(), "role-1", ImmutableMap.of(
          MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString(), "HDFS",
          MonitoringTypes.ROLE_TYPE_ATTRIBUTE.toString(), "NAMENODE"));
      tsem.createTimeSeriesId(MonitoringTypes.ROLE_ENTITY_TYPE.getLegacyCategoryOrdinal(), "role-2",
          ImmutableMap.<String, String>of());
      tsem.createTimeSeriesId(MonitoringTypes.SERVICE_ENTITY_TYPE.getLegacyCategoryOrdinal(), "service-1",
          ImmutableMap.of(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString(), "HDFS"));
      tsem.createTimeSeriesId(MonitoringTypes.SERVICE_ENTITY_TYPE.getLegacyCategoryOrdinal(), "service-2",
          ImmutableMap.<String, String>of());
      tsem.commit();
    } catch (RuntimeException ex) {
      tsem.rollback();
      throw ex;
    } finally {
      tsem.close();
    }

    // Read from store then check cache
    store.initializeCache();
    // With the descriptor filling in the missing types, none are skipped: all 4 entities are
    // cached.
    Assert.assertEquals(4, cache.getEntityCount());
    TimeSeriesMetadataStore.TimeSeriesEntity entity =
        cache.getTimeSeriesEntity(MonitoringTypes.NAMENODE_ENTITY_TYPE, "role-1");
    Assert.assertNotNull(entity);
    Assert.assertEquals(MonitoringTypes.NAMENODE_ENTITY_TYPE, entity.getType());
    // role-2 is now found under NAMENODE, its type coming from the descriptor mocks rather than
    // its empty attributes.
    entity = cache.getTimeSeriesEntity(MonitoringTypes.NAMENODE_ENTITY_TYPE, "role-2");
    Assert.assertNotNull(entity);
    Assert.assertEquals(MonitoringTypes.NAMENODE_ENTITY_TYPE, entity.getType());
    entity = cache.getTimeSeriesEntity(MonitoringTypes.HDFS_ENTITY_TYPE, "service-1");
    Assert.assertNotNull(entity);
    Assert.assertEquals(MonitoringTypes.HDFS_ENTITY_TYPE, entity.getType());
    // service-2 likewise becomes HDFS from the service mock's service type.
    entity = cache.getTimeSeriesEntity(MonitoringTypes.HDFS_ENTITY_TYPE, "service-2");
    Assert.assertNotNull(entity);
    Assert.assertEquals(MonitoringTypes.HDFS_ENTITY_TYPE, entity.getType());
  }
}
