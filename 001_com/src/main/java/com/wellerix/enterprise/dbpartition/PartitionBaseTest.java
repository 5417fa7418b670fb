package com.wellerix.enterprise.dbpartition;

import com.wellerix.enterprise.dbutil.DbCommonBaseTest;
import com.google.common.collect.ImmutableMap;

import org.junit.Before;

/**
 * Base class for partition tests that creates a non-partitioned prototype
 * table before each test.
 */
public class PartitionBaseTest extends DbCommonBaseTest {
  Class<?> clazz = DbPartitionInfo.class;
  static final String CLAZZ_BASE_TABLE_NAME = "PARTITION_INFO";
  String partitionName = "TEST_PART1";

  /**
   * The map is keyed by the partition entity class, so it maps that entity to the prototype
   * table TABLENAME.
   */
  ImmutableMap<Class<?>, String> map =
      ImmutableMap.<Class<?>, String>of(clazz, "TABLENAME");

  @Before
  public void createPrototypeTable() {
    PartitionEntityManager pem = new PartitionEntityManager(emf);
    try {
      pem.begin();
      // The table may already exist from an earlier test; that failure is rolled back and ignored
      // so every test can run.
      pem.createNativeQuery("CREATE TABLE TABLENAME(a INT)").executeUpdate();
      pem.commit();
    } catch (Exception e) {
      pem.rollback();
    } finally {
      pem.close();
    }
  }

}
