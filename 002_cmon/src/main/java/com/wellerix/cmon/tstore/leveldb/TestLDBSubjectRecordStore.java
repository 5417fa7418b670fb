/*
 * Exercises LDBSubjectRecordStore against real LevelDB-backed subject-timestamp and
 * timestamp-subject tables created under a temporary directory. It checks key encode/decode round
 * trips, the relative query costs of the two tables, which table serves reads and writes,
 * suppression of repeat writes within the validity period, the persisted-records listener, and
 * reads across several partitions. setupStores resets static partition-manager state and builds
 * one shared store. Most tests build their own store in a subdirectory, often wrapping one table
 * in a Mockito spy and replacing the other with a mock whose calculateCost returns Long.MAX_VALUE,
 * which steers reads to the spied table. The private testReadWriteFromStore helper writes and
 * reads a common data set that several tests reuse.
 */
package com.wellerix.cmon.tstore.leveldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyMap;
import static org.mockito.Matchers.anySet;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.nozzle.AvroRoleStatus;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore.SubjectRecord;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore.SubjectRecordsPersistedListener;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordTable.SubjectRecordKey;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.primitives.Longs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.commons.io.FileUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for the LDBSubjectRecordStore and the Tables it contains.
 * 
 * Because this is just exercising the LDBSubjectRecordStore, these tests mostly test the 
 * two tables and their encoding of keys into the store.
 */
public class TestLDBSubjectRecordStore {
  /**
   * Shared store built in setupStores with the validity period on. The key encoding, cost and
   * default-store tests use it directly, and closeStores closes it.
   */
  private LDBSubjectRecordStore srStore;
  /**
   * Temporary root created before each test. Test-specific stores live in named subdirectories
   * under it, and closeStores deletes the whole tree.
   */
  private File baseLdbDirectory;
  /**
   * Avro reader used by deserialize to turn stored record bytes back into AvroRoleStatus objects.
   * It is static and shared by every test.
   */
  private final static SpecificDatumReader<AvroRoleStatus> reader = 
      new SpecificDatumReader<AvroRoleStatus>(AvroRoleStatus.class);
  /**
   * Captured once per test in setupStores. It is passed to forcePartitionManagement and used as
   * the base for write timestamps, so partition setup and writes share one reference instant.
   */
  private Instant now;
  /**
   * Given to stores built with useValidityDuration true. Its 300000 ms also sets the spacing of
   * the second record per subject in testReadWriteFromStore.
   */
  private final static Duration TESTS_VALIDITY_PERIOD = Duration.standardMinutes(5);
  
  @Before
  public void setupStores() throws IOException {
    // LDBPartitionManager keeps a static registry and resource manager. Clearing and replacing
    // them before each test keeps managers from an earlier test's stores out of this test's
    // tables.
    LDBPartitionManager.allPartitionManagers.clear();
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    // Sets the global start time to the epoch instant before any table in this test is created.
    LDBPartitionManager.setGlobalStartTime(new Instant(0L));
    now = Instant.now();
    baseLdbDirectory = Files.createTempDir();
    LDBSubjectTSRecordTable subjectTsTable = createStsRecordTable(baseLdbDirectory);
    LDBTSSubjectRecordTable tsSubjectTable = createTssRecordTable(baseLdbDirectory);
    // Both tables share the base directory but use separate sts_rtable and tss_rtable
    // subdirectories. The store gets the validity period and partition management at now.
    srStore = createStoreWithProperties(baseLdbDirectory, subjectTsTable, tsSubjectTable,
        true, now);
  }
  
  /**
   * Creates a timestamp-subject table named "application" at <storeDir>/tss_rtable. The total
   * partition size and management period come from the CMONConfiguration singleton, and 10000L is
   * passed through unchanged.
   */
  LDBTSSubjectRecordTable createTssRecordTable(File storeDir) throws IOException {
    return LDBTSSubjectRecordTable.create("application", storeDir.getAbsolutePath()
        + "/tss_rtable", CMONConfiguration.getSingleton()
        .getSubjectRecordTotalPartitionSizeBytes(), 10000L, CMONConfiguration
        .getSingleton().getSubjectRecordPartitionManagementPeriod());
  }
  
  /**
   * Same as createTssRecordTable, but builds the subject-timestamp table in sts_rtable. The
   * differing subdirectories let both tables sit under one base directory without sharing files.
   */
  LDBSubjectTSRecordTable createStsRecordTable(File storeDir) throws IOException {
    return LDBSubjectTSRecordTable.create("application", storeDir.getAbsolutePath()
        + "/sts_rtable", CMONConfiguration.getSingleton()
        .getSubjectRecordTotalPartitionSizeBytes(), 10000L, CMONConfiguration
        .getSingleton().getSubjectRecordPartitionManagementPeriod());
  }
  
  /**
   * Builds a store whose validity period is TESTS_VALIDITY_PERIOD, or a zero Duration when
   * useValidityDuration is false. The constructor takes the timestamp-subject table first, the
   * reverse of this helper's parameter order. forcePartitionManagement(when) runs once at the
   * given instant before the store is handed back, so it happens before any test write.
   */
  private static LDBSubjectRecordStore
      createStoreWithProperties(File baseDirectory, LDBSubjectTSRecordTable stsTable,
          LDBTSSubjectRecordTable tssTable, boolean useValidityDuration,
          Instant when) throws IOException {
    LDBSubjectRecordStore ret =
        new LDBSubjectRecordStore(tssTable, stsTable,
            (useValidityDuration ? TESTS_VALIDITY_PERIOD : new Duration(0L)));
    ret.forcePartitionManagement(when);
    return ret;
  }
  
  @After
  public void closeStores() throws IOException {
    // The store is closed before its directory is deleted, so its files are released first.
    srStore.close();
    FileUtils.deleteDirectory(baseLdbDirectory);
  }
  
  @Test
  public void testKeyEncoding() throws UnsupportedEncodingException {
    String subjectId = "testSubjectId";
    Instant now = Instant.now();
    
    // One stream serves both encodings. The reset between them clears the first key's bytes so
    // they do not prefix the second key.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] subjectTsKey =
        srStore.subjectTsTable.encodeSubjectRecordKey(baos, subjectId, now);
    baos.reset();
    byte[] tsSubjectKey =
        srStore.tsSubjectTable.encodeSubjectRecordKey(baos, subjectId, now);
    
    // Check both the Subject-timestamp key and timestamp-subject key
    SubjectRecordKey decodedKey = srStore.tsSubjectTable.decodeSubjectRecordKey(tsSubjectKey);
    assertNotNull(decodedKey);
    assertEquals(subjectId, decodedKey.subjectId);
    assertEquals(now, decodedKey.timestamp);

    decodedKey = srStore.subjectTsTable.decodeSubjectRecordKey(subjectTsKey);
    assertNotNull(decodedKey);
    assertEquals(subjectId, decodedKey.subjectId);
    assertEquals(now, decodedKey.timestamp);
    
    // An empty key and an 8-byte key must make both tables return null rather than a key or an
    // exception.
    verifyBadKey(new byte[0]);
    verifyBadKey(new byte[8]);

    // Test unlikely keys - empty subject, all-zero timestamp
    Instant zeroTime = new Instant(Longs.fromByteArray(LDBUtils.encodeLongInReverse(0L)));
    // The expected subject is the string the test builds by decoding one zero byte as UTF-8.
    String zeroString = new String(new byte[1], "UTF-8");

    decodedKey = srStore.tsSubjectTable.decodeSubjectRecordKey(new byte[9]);
    assertNotNull(decodedKey);
    assertEquals(zeroTime, decodedKey.timestamp);
    assertEquals(zeroString, decodedKey.subjectId);

    decodedKey = srStore.subjectTsTable.decodeSubjectRecordKey(new byte[9]);
    assertNotNull(decodedKey);
    assertEquals(zeroTime, decodedKey.timestamp);
    assertEquals(zeroString, decodedKey.subjectId);
  }

  @Test
  public void testCalculateCost() {
    // Both tables price the same query: one subject over 30 minutes.
    long tsSubjectCost = srStore.tsSubjectTable.calculateCost(ImmutableSet.of("one_subject"), Duration.standardMinutes(30));
    long subjectTsCost = srStore.subjectTsTable.calculateCost(ImmutableSet.of("one_subject"), Duration.standardMinutes(30));

    // For a single subject, the subject-timestamp table must report the lower cost.
    assertTrue(subjectTsCost < tsSubjectCost);

    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    // Builds MAX_SUBJECT_NUM_MAGNITUDE distinct subjects ("subject0", "subject1", and so on). At
    // that count the ordering must flip so that the timestamp-subject table is cheaper.
    for (int ii = 0; ii < LDBSubjectRecordTable.MAX_SUBJECT_NUM_MAGNITUDE; ii++) {
      builder.add("subject" + ii);
    }
    ImmutableSet<String> lotsOfSubjects = builder.build();
    tsSubjectCost = srStore.tsSubjectTable.calculateCost(lotsOfSubjects, Duration.standardMinutes(30));
    subjectTsCost = srStore.subjectTsTable.calculateCost(lotsOfSubjects, Duration.standardMinutes(30));

    assertTrue(tsSubjectCost < subjectTsCost);
  }
  
  /**
   * Write out-of-order records and ensure they are properly read.
   */
  @Test
  public void testOlderRecordWritten() throws Exception {
    File baseTestDir = new File(baseLdbDirectory.getAbsolutePath() 
        + "/olderRecordWritten");
    
    // Spies wrap real tables, so data is really stored while calls stay countable. The tables live
    // in their own subdirectory, separate from srStore's.
    LDBSubjectTSRecordTable stsSpy = 
        Mockito.spy(createStsRecordTable(baseTestDir));
    LDBTSSubjectRecordTable tssSpy =
        Mockito.spy(createTssRecordTable(baseTestDir));
    
    LDBSubjectRecordStore store =
        createStoreWithProperties(baseTestDir, stsSpy, tssSpy, true, now);
    
    try {
      // then is one second before now. The STOPPED record is written at then and the RUNNING
      // record at now.
      Instant then = now.minus(Duration.standardSeconds(1));
      
      RoleStatus roleStatus = RoleStatus.createUnknownRoleStatus();
      SubjectRecordId subjectId =
          SubjectRecordId.createForSubjectType("testRole", 
              MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE);

      roleStatus.setScmRoleState(RoleState.STOPPED);
      store.write(subjectId.toString(), then, roleStatus.encode());

      roleStatus.setScmRoleState(RoleState.RUNNING);
      store.write(subjectId.toString(), now, roleStatus.encode());
      
      // The query instant then+500ms is before the record at now (then+1000ms). Only the then
      // record falls inside the 5-minute lookback, so STOPPED must come back even though a newer
      // record exists.
      SubjectRecord record = store.read(subjectId.toString(), then.plus(500), 
          Duration.standardMinutes(5));
      assertEquals(then, record.timestamp);
      roleStatus = RoleStatus.createRoleStatus(record.record);
      assertEquals(RoleState.STOPPED, roleStatus.getScmRoleState());

      // At now+500ms both records are inside the window, and the one at now is expected, so a read
      // returns the latest record at or before the query instant.
      record = store.read(subjectId.toString(), now.plus(500), 
          Duration.standardMinutes(5));
      assertEquals(now, record.timestamp);
      roleStatus = RoleStatus.createRoleStatus(record.record);
      assertEquals(RoleState.RUNNING, roleStatus.getScmRoleState());
    } finally {
      // Runs in finally so the store is closed and its directory removed even when an assertion
      // fails.
      store.close();
      FileUtils.deleteDirectory(baseTestDir);
    }
  }
  
  
  /**
   * Test basic ability to read and write out of this table.
   */
  @Test
  public void testBasicReadWriteWithValidityDuration() throws Exception {
    File baseTestDir = new File(baseLdbDirectory.getAbsolutePath() 
        + "/basicRWwithValidityDuration");
    
    LDBSubjectTSRecordTable stsSpy = 
        Mockito.spy(createStsRecordTable(baseTestDir));
    LDBTSSubjectRecordTable tssSpy =
        Mockito.spy(createTssRecordTable(baseTestDir));
    
    // Validity period on, so an identical repeat write inside the period is expected to be
    // skipped.
    LDBSubjectRecordStore store =
        createStoreWithProperties(baseTestDir, stsSpy, tssSpy, true, now);
    
    try {
      RoleStatus roleStatus = RoleStatus.createUnknownRoleStatus();
  
      SubjectRecordId subjectId =
          SubjectRecordId.createForSubjectType("testRole", 
              MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE);
      // First write for this subject. It must reach each table exactly once.
      store.write(subjectId.toString(), now, roleStatus.encode());  
      
      // Verify each of the Subject<->Timestamp tables got a single write
      verify(stsSpy, times(1)).write(
          anyMap(), any(Instant.class));
      verify(tssSpy, times(1)).write(
          anyMap(), any(Instant.class));
      
      // Reading at exactly now with a 1-second lookback returns the record stamped now, so the
      // query instant itself is inside the window.
      SubjectRecord record =
          store.read(subjectId.toString(), now, Duration.standardSeconds(1));
      assertNotNull(record);
      assertEquals(now, record.timestamp);
  
      // The stored bytes are decoded and compared field by field with the Avro form of the
      // RoleStatus that was written.
      AvroRoleStatus recordRoleStatus = deserialize(record.record);
      compareStatus(
          roleStatus.getAvroRecord(AvroRoleStatus.class),
          recordRoleStatus);
      
      // Attempt to write the same single record.
      // Since this is within validity period and the first write, it should not happen.
      store.write(subjectId.toString(), now, roleStatus.encode());   
      
      // Verify no additional writes were made
      verify(stsSpy, times(1)).write(
          anyMap(), any(Instant.class));
      // times(1) counts every call since the spy was created. A count that is still 1 means
      // neither table saw the repeated write.
      verify(tssSpy, times(1)).write(
          anyMap(), any(Instant.class));
    } finally {
      store.close();
      FileUtils.deleteDirectory(baseTestDir);
    }
  }
  
  /**
   * Test basic ability to read and write out of this table when validity duration not
   * used. 
   */
  @Test
  public void testBasicReadWriteWithoutValidityDuration() throws Exception {
    File baseTestDir = new File(baseLdbDirectory.getAbsolutePath() 
        + "/basicRWwoutValidityDuration");
    
    LDBSubjectTSRecordTable stsSpy = 
        Mockito.spy(createStsRecordTable(baseTestDir));
    LDBTSSubjectRecordTable tssSpy =
        Mockito.spy(createTssRecordTable(baseTestDir));
    
    // Validity off: the store gets a zero Duration, so repeat writes are not filtered.
    LDBSubjectRecordStore store =
        createStoreWithProperties(baseTestDir, stsSpy, tssSpy, false, now);
    
    try {
      RoleStatus roleStatus = RoleStatus.createUnknownRoleStatus();
  
      SubjectRecordId subjectId =
          SubjectRecordId.createForSubjectType("testRole", 
              MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE);
      store.write(subjectId.toString(), now, roleStatus.encode());  
      
      // Verify each of the Subject<->Timestamp tables got a single write
      verify(stsSpy, times(1)).write(
          anyMap(), any(Instant.class));
      verify(tssSpy, times(1)).write(
          anyMap(), any(Instant.class));
      
      SubjectRecord record =
          store.read(subjectId.toString(), now, Duration.standardSeconds(1));
      assertNotNull(record);
      assertEquals(now, record.timestamp);
  
      AvroRoleStatus recordRoleStatus = deserialize(record.record);
      compareStatus(
          roleStatus.getAvroRecord(AvroRoleStatus.class),
          recordRoleStatus);
      
      // Attempt to write the same single record.
      // Since validity duration is not used, this should still cause a write.
      store.write(subjectId.toString(), now, roleStatus.encode());   
      
      // Verify each of the Subject<->Timestamp tables got another write
      verify(stsSpy, times(2)).write(
          anyMap(), any(Instant.class));
      // The counts are cumulative, so times(2) means the identical second write reached both
      // tables again.
      verify(tssSpy, times(2)).write(
          anyMap(), any(Instant.class));
    } finally {
      store.close();
      FileUtils.deleteDirectory(baseTestDir);
    }
  }
  
  /**
   * Run the read/write tests using the normal store, which dynamically chooses between
   * the Subject<->Time and Time<->Subject tables for reads and writes.
   */
  @Test
  public void testReadWriteFromDefaultStore() throws Exception{
    // First pass uses the shared store, with both tables real and the validity period on. The
    // block below repeats the pass with the validity period off.
    testReadWriteFromStore(srStore);
    
    // Also test when not using validity duration -- because it changes the behavior of
    // the write() call.
    File baseTestDir = new File(baseLdbDirectory.getAbsolutePath() 
        + "/RWFromDefaultStore");
    
    LDBSubjectTSRecordTable stsSpy = 
        Mockito.spy(createStsRecordTable(baseTestDir));
    LDBTSSubjectRecordTable tssSpy =
        Mockito.spy(createTssRecordTable(baseTestDir));
    
    LDBSubjectRecordStore store =
        createStoreWithProperties(baseTestDir, stsSpy, tssSpy, false, now);
    
    try {
      testReadWriteFromStore(store);
    } finally {
      store.close();
      FileUtils.deleteDirectory(baseTestDir);
    }
  }
  
  /**
   * Test scenarios when the normal Subject to/from Time table should be chosen.
   */
  @Test
  public void testReadWriteFromSubjectTsStore() throws Exception{
    // A mocked timestamp-subject table whose cost is Long.MAX_VALUE makes the store pick the
    // subject-timestamp table for reads. The mock's write calls are recorded but store nothing, so
    // returned data can only come from the spied table.
    LDBTSSubjectRecordTable mockTss = mock(LDBTSSubjectRecordTable.class);
    when(mockTss.calculateCost(anySet(), any(Duration.class)))
        .thenReturn(Long.MAX_VALUE);

    // Test when NOT using the validity duration - because it changes which Tables 
    // are used for which methods.
    File baseTestDir = new File(baseLdbDirectory.getAbsolutePath() 
        + "/RWFromStsStore");
    
    LDBSubjectTSRecordTable stsSpy = 
        Mockito.spy(createStsRecordTable(baseTestDir));
    
    // First round has the validity period off.
    LDBSubjectRecordStore store =
        createStoreWithProperties(baseTestDir, stsSpy, mockTss, false, now);
    
    try {
      testReadWriteFromStore(store);
    } finally {
      store.close();
      FileUtils.deleteDirectory(baseTestDir);
    }
  
    // Reads should go to Subject-Timestamp table
    verify(stsSpy, atLeastOnce())
        .readSeries(anySet(), any(Instant.class), any(Instant.class), anyBoolean());
    // The mock is shared by both rounds, so this never() check and the one in the second round
    // together cover every read made in the test.
    verify(mockTss, never())
      .readSeries(anySet(), any(Instant.class), any(Instant.class), anyBoolean());

    // Writes should go to all tables
    verify(stsSpy, atLeastOnce())
        .write(anyMap(), any(Instant.class));
    // Writes reach both tables regardless of which table has the lower read cost.
    verify(mockTss, atLeastOnce())
        .write(anyMap(), any(Instant.class));
    
    // Now redo the test with the validity period set.  This should still have reads
    // go to the Subject-Timestamp table.
    baseTestDir = new File(baseLdbDirectory.getAbsolutePath() 
        + "/RWFromStsStore");
    
    // The previous finally deleted this path, so a fresh table and spy are created there. mockTss
    // is reused, so its recorded write calls accumulate across both rounds.
    stsSpy = Mockito.spy(createStsRecordTable(baseTestDir));
    store =
        createStoreWithProperties(baseTestDir, stsSpy, mockTss, true, now);
    
    try {
      testReadWriteFromStore(store);
    } finally {
      store.close();
      FileUtils.deleteDirectory(baseTestDir);
    }
  
    // Reads should go to Subject-Timestamp table
    verify(stsSpy, atLeastOnce())
        .readSeries(anySet(), any(Instant.class), any(Instant.class), anyBoolean());
    // Even with the validity period on, reads must still avoid the high-cost timestamp-subject
    // table.
    verify(mockTss, never())
      .readSeries(anySet(), any(Instant.class), any(Instant.class), anyBoolean());

    // Writes should go to all tables
    verify(stsSpy, atLeastOnce())
        .write(anyMap(), any(Instant.class));
    verify(mockTss, atLeastOnce())
        .write(anyMap(), any(Instant.class));
  }
  
  /**
   * Test scenarios when the normal Time to/from Subject table should be chosen.
   */
  @Test
  public void testReadWriteFromTsSubjectStore() throws Exception{
    // Mirror of testReadWriteFromSubjectTsStore. Here the subject-timestamp table is mocked at
    // maximum cost, so reads must go to the spied timestamp-subject table.
    LDBSubjectTSRecordTable mockSts = mock(LDBSubjectTSRecordTable.class);
    when(mockSts.calculateCost(anySet(), any(Duration.class)))
        .thenReturn(Long.MAX_VALUE);

    // Test when NOT using the validity duration - because it changes which Tables 
    // are used for which methods.
    File baseTestDir = new File(baseLdbDirectory.getAbsolutePath() 
        + "/RWFromTssStore");
    
    LDBTSSubjectRecordTable tssSpy = 
        Mockito.spy(createTssRecordTable(baseTestDir));
    
    // First round has the validity period off. The mockSts instance is shared with the second
    // round below.
    LDBSubjectRecordStore store =
        createStoreWithProperties(baseTestDir, mockSts, tssSpy, false, now);
    
    try {
      testReadWriteFromStore(store);
    } finally {
      store.close();
      FileUtils.deleteDirectory(baseTestDir);
    }
  
    // Reads should go to Time-Subject table
    verify(tssSpy, atLeastOnce())
        .readSeries(anySet(), any(Instant.class), any(Instant.class), anyBoolean());
    // The never() checks on the shared mock cover reads from both rounds.
    verify(mockSts, never())
      .readSeries(anySet(), any(Instant.class), any(Instant.class), anyBoolean());

    // Writes should go to all tables
    verify(tssSpy, atLeastOnce())
        .write(anyMap(), any(Instant.class));
    // Writes still reach the high-cost mocked table, so every table receives each persisted write.
    verify(mockSts, atLeastOnce())
        .write(anyMap(), any(Instant.class));
    
    // Now redo the test with the validity period set.  This should still have reads
    // go to the Time-Subject table.
    baseTestDir = new File(baseLdbDirectory.getAbsolutePath() 
        + "/RWFromTssStore");
    
    // Recreates a real table and spy in the path the first round's finally removed.
    tssSpy = Mockito.spy(createTssRecordTable(baseTestDir));
    store =
        createStoreWithProperties(baseTestDir, mockSts, tssSpy, true, now);
    
    try {
      testReadWriteFromStore(store);
    } finally {
      store.close();
      FileUtils.deleteDirectory(baseTestDir);
    }
  
    // Reads should go to Time-Subject table
    verify(tssSpy, atLeastOnce())
        .readSeries(anySet(), any(Instant.class), any(Instant.class), anyBoolean());
    // With the validity period on, the read path must still use the cheaper timestamp-subject
    // table.
    verify(mockSts, never())
      .readSeries(anySet(), any(Instant.class), any(Instant.class), anyBoolean());

    // Writes should go to all tables
    verify(tssSpy, atLeastOnce())
        .write(anyMap(), any(Instant.class));
    verify(mockSts, atLeastOnce())
        .write(anyMap(), any(Instant.class));
  }
  
  /**
   * Tests reading and writing -- this may be to any chosen of the underlying time series
   * tables. 
   */
  private void testReadWriteFromStore(LDBSubjectRecordStore store) throws Exception {
    // Shared scenario: 100 subjects, two records each, then one point read, one single-subject
    // series and one series over all subjects.
    SubjectRecordId subjectId = null;
    Set<String> allSubjectIds = Sets.newHashSet();
    RoleStatus roleStatus = RoleStatus.createUnknownRoleStatus();
    // when is now minus 110 validity periods, that is 110 × 300000 = 33,000,000 ms (550 minutes)
    // before now.
    Instant when =
        now.minus(110L  *  TESTS_VALIDITY_PERIOD.getMillis());
    // ii runs from 100 down to 1. The one RoleStatus is mutated through getAvroRecord before each
    // encode, so each subject's records carry commission state ii.
    for (int ii = 100; ii > 0; ii--) {
      subjectId = SubjectRecordId.createForSubjectType("testRole" + ii,
          MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE);
      allSubjectIds.add(subjectId.toString());
      roleStatus.getAvroRecord(AvroRoleStatus.class)
          .setCommissionState(ii);
      // The first record is at when+ii ms. The second is at when+300001+ii; for ii=50 those are
      // when+50 and when+300051, 300001 ms apart. That is just over the 300000 ms validity period,
      // so the validity check does not skip the second write.
      store.write(subjectId.toString(), when.plus(ii), roleStatus.encode());  
      
      // Also write a second record outside the validity period for each role
      store.write(subjectId.toString(),
          when.plus(TESTS_VALIDITY_PERIOD.getMillis() + 1 + ii),
          roleStatus.encode());
    }

    // Test fetching a single record
    subjectId =
        SubjectRecordId.createForSubjectType("testRole" + 50,
            MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE);
    // Reading at when+1000 with a 1-second lookback spans when to when+1000. The record at when+50
    // is the latest one there, because the second record at when+300051 is after the query
    // instant.
    SubjectRecord record =
        store.read(subjectId.toString(), when.plus(1000), Duration.standardSeconds(1));
    validateRoleStatusRecord(record, when.plus(50), 50);

    // Test fetching a single series - should have both records from above
    List<SubjectRecord> results =
        store.readSeries(subjectId.toString(),
            when, when.plus(TESTS_VALIDITY_PERIOD.getMillis() + 51));
    // The range ends exactly at the second record's timestamp (when+300051), so the end bound is
    // inclusive. Results come back oldest first.
    assertEquals(2, results.size());
    validateRoleStatusRecord(results.get(0), when.plus(50), 50);
    validateRoleStatusRecord(results.get(1),
        when.plus(TESTS_VALIDITY_PERIOD.getMillis() + 51), 50);
    
    // The end when+300150 covers every subject's second record; the latest is ii=100 at
    // when+300101. The result therefore has 100 entries with two records each.
    Map<String, List<SubjectRecord>> allResults =
        store.readSeries(allSubjectIds, when, when.plus(TESTS_VALIDITY_PERIOD.getMillis() + 150));
    assertEquals(100, allResults.size());
    for (Entry<String, List<SubjectRecord>> entry : allResults.entrySet()) {
      assertEquals(entry.getKey(), 2, entry.getValue().size());
    }
  }
  
  /**
   * Asserts a record exists, has the expected timestamp, and decodes to the expected commission
   * state.
   */
  private void validateRoleStatusRecord(SubjectRecord record, Instant expectedTimestamp,
      int expectedCommissionState) throws IOException {
    assertNotNull(record);
    assertEquals(expectedTimestamp, record.timestamp);

    AvroRoleStatus recordRoleStatus = deserialize(record.record);
    assertEquals(expectedCommissionState, recordRoleStatus.getCommissionState().intValue());
  }
  
  /**
   * Compares the fields of two role statuses one by one. Health results use Objects.equal, which
   * also treats two nulls as equal.
   */
  private void compareStatus(AvroRoleStatus expected, AvroRoleStatus other) {
    assertEquals(expected.getCommissionState(), other.getCommissionState());
    assertEquals(expected.getConfigStalenessStatus(), other.getConfigStalenessStatus());
    assertEquals(expected.getProcessState(), other.getProcessState());
    assertEquals(expected.getRoleHealthSummary(), other.getRoleHealthSummary());
    assertEquals(expected.getScmRoleState(), other.getScmRoleState());
    assertTrue(Objects.equal(expected.getHealthResults().getResults(),
            other.getHealthResults().getResults()));
    assertEquals(expected.getMaintenanceModeStatus().getInActualMaintenanceMode(),
      other.getMaintenanceModeStatus().getInActualMaintenanceMode());
    assertEquals(expected.getMaintenanceModeStatus().getInEffectiveMaintenanceMode(),
      other.getMaintenanceModeStatus().getInEffectiveMaintenanceMode());
  }
  
  /**
   * Expects both tables to reject the key by returning null.
   */
  private void verifyBadKey(byte[] badKey) throws UnsupportedEncodingException{
    assertNull(srStore.subjectTsTable.decodeSubjectRecordKey(badKey));
    assertNull(srStore.tsSubjectTable.decodeSubjectRecordKey(badKey));
  }
  
  /**
   * Fails fast on null input. Avro's reader.read with a null reuse argument returns a newly built
   * object decoded from the whole byte array.
   */
  private AvroRoleStatus deserialize(byte[] value) throws IOException {
    Preconditions.checkNotNull(value);
    Preconditions.checkNotNull(reader);
    BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(value, null);
    return reader.read(null, decoder);
  }
  
  /**
   * Counts processRecords calls and ignores their arguments, so tests can assert how many batches
   * the store reported as persisted.
   */
  private class TestListender implements SubjectRecordsPersistedListener {
    public int calls = 0;
    
    @Override
    public void processRecords(Map<String, byte[]> records, Instant timestamp) {
      ++calls;
    }
  }
  
  /**
   * Tests invocation of callback after writes take place.
   */
  @Test
  public void testRecordsPersistedListener() throws Exception {
    
    TestListender listener = new TestListender();
  
    File baseTestDir = new File(baseLdbDirectory.getAbsolutePath()
        + "/recordsPersistedListener");

    LDBSubjectTSRecordTable stsSpy =
        Mockito.spy(createStsRecordTable(baseTestDir));
    LDBTSSubjectRecordTable tssSpy =
        Mockito.spy(createTssRecordTable(baseTestDir));

    LDBSubjectRecordStore store =
        createStoreWithProperties(baseTestDir, stsSpy, tssSpy, true, now);

    // Registered before any write, so the first persisted write is counted.
    store.registerPersistedListener(listener);
    
    try {
      RoleStatus roleStatus = RoleStatus.createUnknownRoleStatus();
  
      // Write a record that should persist to the DB
      SubjectRecordId subjectId =
          SubjectRecordId.createForSubjectType("testRole",
              MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE);
      // The first write must reach both tables and invoke the listener once.
      store.write(subjectId.toString(), now, roleStatus.encode());  
  
      // Verify each of the Subject<->Timestamp tables got a single write
      verify(stsSpy, times(1)).write(anyMap(), any(Instant.class));
      verify(tssSpy, times(1)).write(anyMap(), any(Instant.class));
      
      // Verify the callback was invoked once.
      assertEquals(1, listener.calls);
      
      // Now write the same record again -- should not result in an additional write
      store.write(subjectId.toString(), now, roleStatus.encode());

      // Verify no additional writes were made
      verify(stsSpy, times(1)).write(anyMap(), any(Instant.class));
      verify(tssSpy, times(1)).write(anyMap(), any(Instant.class));
      
      // Verify the callback was invoked only once still.
      assertEquals(1, listener.calls);
    } finally {
      store.close();
      FileUtils.deleteDirectory(baseTestDir);
    }
  }
  
  /**
   * Tests reading and writing when multiple partitions exist, the subject-timestamp table
   * should be used since there is a lower query cost.
   */
  @Test
  public void testMultiplePartitionsSubjectTsStore() throws Exception{
    File baseTestDir = new File(baseLdbDirectory.getAbsolutePath() 
        + "/multiplePartitionsSubjectTsStore");
    // Real subject-timestamp table, not a spy. Two extra partitions are added to it before the
    // store is built: partition-1 covers 1000000 to 2000000 ms, and partition-2 starts at 2000000
    // ms with a null end. The values 9 and "__CUSTOM_SCHEMA__" are passed as given.
    LDBSubjectTSRecordTable sts = createStsRecordTable(baseTestDir);
    
    // Force the creation of a partition that ends before the pre-configured partition.
    sts.partitionManager.createAndAddPartitions(ImmutableList.of(
        new LDBPartitionMetadataWrapper(sts.tableInfo.getTableName(), "partition-1",
            new Instant(1000000L), new Instant(2000000L), 9, "__CUSTOM_SCHEMA__")
    ,        
        new LDBPartitionMetadataWrapper(sts.tableInfo.getTableName(), "partition-2",
            new Instant(2000000L), null, 9, "__CUSTOM_SCHEMA__")
    ));
    
    // Maximum cost on the mocked timestamp-subject table steers reads to the real
    // subject-timestamp table and its partitions.
    LDBTSSubjectRecordTable mockTss = mock(LDBTSSubjectRecordTable.class);
    when(mockTss.calculateCost(anySet(), any(Duration.class)))
        .thenReturn(Long.MAX_VALUE);
    
    // Validity on. The two writes below are 500000 ms apart, more than the 300000 ms period, so
    // neither is skipped.
    LDBSubjectRecordStore store =
        createStoreWithProperties(baseTestDir, sts, mockTss, true, now);
    
    try {
      RoleStatus roleStatus = RoleStatus.createUnknownRoleStatus();
  
      SubjectRecordId subjectId =
          SubjectRecordId.createForSubjectType("testRole", 
              MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE);
      // Write records for two partitions -- one older and one newer.
      store.write(subjectId.toString(), new Instant(1500000L), roleStatus.encode());  
      // This instant is exactly the boundary shared by partition-1's end and partition-2's start.
      store.write(subjectId.toString(), new Instant(2000000L), roleStatus.encode());
      
      // A 2000000 ms lookback from 2500000 reaches back to 500000, so both records are in the
      // window. The newer one at 2000000 must be returned.
      SubjectRecord record = 
          store.read(subjectId.toString(), new Instant(2500000L), new Duration(2000000L));
      assertNotNull(record);
      assertEquals(new Instant(2000000L), record.timestamp);
      
      // The range 0 to 2500000 spans both partitions, so it must return both records in ascending
      // timestamp order.
      List<SubjectRecord> records = store.readSeries(subjectId.toString(),
          new Instant(0L), new Instant(2500000L));
      assertEquals(2, records.size());
      assertTrue(records.get(0).timestamp.isBefore(records.get(1).timestamp));
    } finally {
      store.close();
      FileUtils.deleteDirectory(baseTestDir);
    }
  }

  /**
   * Tests reading and writing when multiple partitions exist, the timestamp-subject table
   * should be used since there is a lower query cost.
   */
  @Test
  public void testMultiplePartitionsTsSubjectStore() throws Exception{
    File baseTestDir = new File(baseLdbDirectory.getAbsolutePath() 
        + "/multiplePartitionsTsSubjectStore");
    // Mirror of testMultiplePartitionsSubjectTsStore. The subject-timestamp table is mocked at
    // maximum cost, so reads go to the real timestamp-subject table.
    LDBSubjectTSRecordTable mockSts = mock(LDBSubjectTSRecordTable.class);
    when(mockSts.calculateCost(anySet(), any(Duration.class)))
        .thenReturn(Long.MAX_VALUE);
    
    // Real timestamp-subject table. The same two partitions are added to it, split at 2000000 ms
    // with partition-2 open-ended.
    LDBTSSubjectRecordTable tss = createTssRecordTable(baseTestDir);
    
    // Force the creation of a partition that ends before the pre-configured partition.
    tss.partitionManager.createAndAddPartitions(ImmutableList.of(
        new LDBPartitionMetadataWrapper(tss.tableInfo.getTableName(), "partition-1",
            new Instant(1000000L), new Instant(2000000L), 9, "__CUSTOM_SCHEMA__")
    ,        
        new LDBPartitionMetadataWrapper(tss.tableInfo.getTableName(), "partition-2",
            new Instant(2000000L), null, 9, "__CUSTOM_SCHEMA__")
    ));
    
    LDBSubjectRecordStore store =
        createStoreWithProperties(baseTestDir, mockSts, tss, true, now);
    
    try {
      RoleStatus roleStatus = RoleStatus.createUnknownRoleStatus();
  
      SubjectRecordId subjectId =
          SubjectRecordId.createForSubjectType("testRole", 
              MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE);
      // Write records for two partitions -- one older and one newer.
      store.write(subjectId.toString(), new Instant(1500000L), roleStatus.encode());  
      // The first write falls inside partition-1. This one is at the 2000000 ms boundary where
      // partition-2 starts.
      store.write(subjectId.toString(), new Instant(2000000L), roleStatus.encode());
      
      // The window from 500000 to 2500000 holds both records, and the later one is expected.
      SubjectRecord record = 
          store.read(subjectId.toString(), new Instant(2500000L), new Duration(2000000L));
      assertNotNull(record);
      assertEquals(new Instant(2000000L), record.timestamp);
      
      List<SubjectRecord> records = store.readSeries(subjectId.toString(),
          new Instant(0L), new Instant(2500000L));
      // Both partitions contribute one record each, and the merged series must stay in ascending
      // timestamp order.
      assertEquals(2, records.size());
      assertTrue(records.get(0).timestamp.isBefore(records.get(1).timestamp));
    } finally {
      store.close();
      FileUtils.deleteDirectory(baseTestDir);
    }
  }
}
