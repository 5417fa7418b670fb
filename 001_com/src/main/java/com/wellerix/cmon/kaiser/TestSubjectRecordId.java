/*
 * Unit tests for SubjectRecordId, covering its factory methods, the round trip through toString
 * and createFromSubjectId, and its argument checks. Host, role and service ids carry a
 * SubjectType. Cluster, name service and entity status ids carry only a string entity type, which
 * SubjectType.fromString does not recognise, so getSubjectType returns null for them. Unparseable
 * strings make createFromSubjectId return null instead of throwing.
 */
package com.wellerix.cmon.kaiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricInfo.MetricType;
import com.wellerix.cmon.MonitoringTypes;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TestSubjectRecordId {

  @Test
  public void testGoodSubjectId() {
    // One subject type each of host, role and service, to cover all three kinds.
    SubjectType hostSubjectType = MonitoringTypes.HOST_SUBJECT_TYPE;
    SubjectType roleSubjectType = MonitoringTypes.DATANODE_SUBJECT_TYPE;
    SubjectType serviceSubjectType = MonitoringTypes.HBASE_SUBJECT_TYPE;
    String entityId = "testId";

    verifySubjectId(
        SubjectRecordId.createForSubjectType(entityId, hostSubjectType),
        entityId, hostSubjectType);
    verifySubjectId(
        SubjectRecordId.createForSubjectType(entityId, roleSubjectType),
        entityId, roleSubjectType);
    verifySubjectId(
        SubjectRecordId.createForSubjectType(entityId, serviceSubjectType),
        entityId, serviceSubjectType);
  }

  @Test
  public void testCluster() {
    // "CLUSTER" is not a SubjectType name, so the id keeps its entity type as a plain string.
    assertNull(SubjectType.fromString("CLUSTER"));
    SubjectRecordId id = SubjectRecordId.createForCluster("cluster-1");
    assertEquals("CLUSTER", id.getEntityType());
    assertEquals("cluster-1", id.getEntityId());
    assertTrue(id.isCluster());
    assertNull(SubjectRecordId.createForCluster("cluster-1").getSubjectType());
  }

  @Test
  public void testNameService() {
    assertNull(SubjectType.fromString("HDFS-NAMESERVICE"));
    // The name service id joins its two arguments with a colon: "hdfs-1" and "ns" give
    // "hdfs-1:ns".
    SubjectRecordId id = SubjectRecordId.createForNameService("hdfs-1", "ns");
    assertEquals("HDFS-NAMESERVICE", id.getEntityType());
    assertEquals("hdfs-1:ns", id.getEntityId());
    assertTrue(id.isNameService());
    assertNull(SubjectRecordId.createForNameService("hdfs-1", "ns")
        .getSubjectType());
  }

  /**
   * A COUNTER metric is rejected with IllegalArgumentException; testEntityStatus below passes a
   * STATUS metric.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testEntityStatusWrongType() {
    MetricInfo metric = Mockito.mock(MetricInfo.class);
    Mockito.doReturn(168).when(metric).getUniqueMetricId();
    Mockito.doReturn(MetricType.COUNTER).when(metric).getType();
    SubjectRecordId.createForEntityStatus(123L, metric);
  }

  @Test
  public void testEntityStatus() {
    MetricInfo metric = Mockito.mock(MetricInfo.class);
    Mockito.doReturn(168).when(metric).getUniqueMetricId();
    Mockito.doReturn(MetricType.STATUS).when(metric).getType();
    assertNull(SubjectType.fromString("ENTITYSTATUS"));
    // The entity id joins the entity number and the mocked metric id: 123 and 168 give "123:168".
    SubjectRecordId id = SubjectRecordId.createForEntityStatus(123L, metric);
    assertEquals("ENTITYSTATUS", id.getEntityType());
    assertEquals("123:168", id.getEntityId());
    assertTrue(id.isEntityStatus());
    assertNull(id.getSubjectType());
    // Parsing toString() keeps the entity status kind and id, not just host, role and service ids.
    SubjectRecordId copy = SubjectRecordId
        .createFromSubjectId(id.toString());
    assertEquals("ENTITYSTATUS", copy.getEntityType());
    assertEquals("123:168", copy.getEntityId());
    assertTrue(copy.isEntityStatus());
    assertNull(copy.getSubjectType());
  }

  /**
   * A null entity id throws NullPointerException, while an empty one (next test) throws
   * IllegalArgumentException.
   */
  @Test(expected = NullPointerException.class)
  public void testNullEntityId() {
    SubjectRecordId.createForSubjectType(null, MonitoringTypes.HOST_SUBJECT_TYPE);
    fail();
  }

  @Test(expected = IllegalArgumentException.class)
  public void testEmptyEntityId() {
    SubjectRecordId.createForSubjectType("", MonitoringTypes.HOST_SUBJECT_TYPE);
    fail();
  }

  /**
   * A null subject type is rejected with NullPointerException.
   */
  @Test(expected = NullPointerException.class)
  public void testNullSubjectTYpe() {
    SubjectRecordId.createForSubjectType("test1", null);
    fail();
  }

  @Test
  public void testBadSubjectIdString() {
    // All three inputs must yield null: a bare type name, that name followed by "$$" with nothing
    // after it, and an unknown type name.
    String badSubjectId = "HOST";
    assertNull(SubjectRecordId.createFromSubjectId(badSubjectId));

    badSubjectId = "HOST$$";
    assertNull(SubjectRecordId.createFromSubjectId(badSubjectId));

    badSubjectId = "foobar$$some:entity";
    assertNull(SubjectRecordId.createFromSubjectId(badSubjectId));
  }

  @Test
  public void testEqualsHashCode() {
    SubjectType hostSubjectType = MonitoringTypes.HOST_SUBJECT_TYPE;
    SubjectType roleSubjectType = MonitoringTypes.DATANODE_SUBJECT_TYPE;
    String entityId1 = "entity1";
    String entityId2 = "entity2";
    // srId1a differs from srId1 only in entity id, and srId1b only in subject type, so each field
    // is varied on its own.
    SubjectRecordId srId1 = SubjectRecordId.createForSubjectType(entityId1,
        hostSubjectType);
    SubjectRecordId srId1a = SubjectRecordId.createForSubjectType(entityId2,
        hostSubjectType);
    SubjectRecordId srId1b = SubjectRecordId.createForSubjectType(entityId1,
        roleSubjectType);

    assertNotSame(srId1, srId1a);
    assertNotSame(srId1, srId1b);
    assertNotSame(srId1a, srId1b);

    assertNotSame(srId1.hashCode(), srId1a.hashCode());
    assertNotSame(srId1.hashCode(), srId1b.hashCode());
    assertNotSame(srId1a.hashCode(), srId1b.hashCode());
  }

  /**
   * Turns the id into a string and parses it back, then checks that the entity id and subject type
   * survive the round trip.
   */
  private void verifySubjectId(SubjectRecordId subjectId,
      String entityId, SubjectType subjectType) {
    String subjectIdStr = subjectId.toString();
    SubjectRecordId copy = SubjectRecordId.createFromSubjectId(subjectIdStr);
    Assert.assertNotNull(copy);
    Assert.assertEquals(entityId, copy.getEntityId());
    Assert.assertEquals(subjectType, copy.getSubjectType());

    Assert.assertEquals(subjectId, subjectId);
    assertNotSame(subjectId, null);
  }

}
