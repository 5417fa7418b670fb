/*
 * Checks how LDBTimeSeriesStore routes a write by data type. The store is built over mocked
 * tables, and each test calls checkWrite with a type or with null. checkWrite performs one write
 * and then verifies which table mocks received it. The expected routing is: null or REGULAR goes
 * to the regular raw and type tables, and REPORTS goes to the reports raw and type tables. In each
 * case the other pair must receive nothing.
 */
package com.wellerix.cmon.tstore.leveldb;

import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the write operation that takes care of decoding the tsDataType.
 */
public class LDBTimeSeriesStoreReportsTest {
  private LDBTimeSeriesStore store;
  private LDBTimeSeriesRawStreamTable rawTable;
  private LDBTimeSeriesRawTypeTable typeTable;
  private LDBTimeSeriesRawStreamTable reportsStreamTable;
  private LDBTimeSeriesRawTypeTable reportsTypeTable;
  private LDBTimeSeriesMetadataStore mdStore;
  private LDBTimeSeriesRollupManager rollupManager;

  @Before
  public void createStore() {
    rawTable = mock(LDBTimeSeriesRawStreamTable.class);
    // Only the regular raw table has its start time stubbed; the other mocks return Mockito
    // defaults.
    when(rawTable.getLdbTsStartTime()).thenReturn(Instant.now());
    typeTable = mock(LDBTimeSeriesRawTypeTable.class);
    reportsStreamTable = mock(LDBTimeSeriesRawStreamTable.class);
    reportsTypeTable = mock(LDBTimeSeriesRawTypeTable.class);
    mdStore = mock(LDBTimeSeriesMetadataStore.class);
    rollupManager = mock(LDBTimeSeriesRollupManager.class);
    // The argument order decides which mock the store treats as regular or reports: the regular
    // raw and type tables come first, then the reports pair.
    store = new LDBTimeSeriesStore("service-monitoring", rawTable, typeTable,
        reportsStreamTable, reportsTypeTable, mdStore, rollupManager);
  }

  @Test
  public void testWriteTsDataTypeRegular() {
    checkWrite(TimeSeriesDataStore.TsDataType.REGULAR);
  }

  @Test
  public void testWriteTsDataTypeReports() {
    checkWrite(TimeSeriesDataStore.TsDataType.REPORTS);
  }

  @Test
  public void testWriteWithoutTsDataType() {
    checkWrite(null);
  }

  /**
   * @param tsDataType if null, uses the write without tsDataType
   */
  private void checkWrite(TimeSeriesDataStore.TsDataType tsDataType) {
    TimeSeriesMetadataStore.TimeSeriesEntity entity = mock(TimeSeriesMetadataStore.TimeSeriesEntity.class);
    Instant instant = Instant.now();
    // Empty values; the verifications below compare against a fresh empty HashMap, which matches
    // by equals.
    Map<MetricDescription, Double> values = Maps.newHashMap();
    if (tsDataType != null) {
      store.write(entity, instant, values, tsDataType);
    } else {
      // A null type exercises the overload that takes no tsDataType, which the first branch below
      // expects to behave like REGULAR.
      store.write(entity, instant, values);
    }

    if (tsDataType == null || tsDataType == TimeSeriesDataStore.TsDataType.REGULAR) {
      verify(rawTable).write(eq(entity), eq(instant), eq(Maps.newHashMap()));
      verify(typeTable).write(eq(entity), eq(instant), eq(Maps.newHashMap()));
      // The never() checks make the test fail if a write reaches both table pairs, not just the
      // expected one.
      verify(reportsStreamTable, never()).write(eq(entity), eq(instant), eq(Maps.newHashMap()));
      verify(reportsTypeTable, never()).write(eq(entity), eq(instant), eq(Maps.newHashMap()));
    }

    // Any non-null type other than REGULAR, which here means REPORTS, must reach only the reports
    // tables.
    if (tsDataType != null && tsDataType != TimeSeriesDataStore.TsDataType.REGULAR) {
      verify(rawTable, never()).write(eq(entity), eq(instant), eq(Maps.newHashMap()));
      verify(typeTable, never()).write(eq(entity), eq(instant), eq(Maps.newHashMap()));
      verify(reportsStreamTable).write(eq(entity), eq(instant), eq(Maps.newHashMap()));
      verify(reportsTypeTable).write(eq(entity), eq(instant), eq(Maps.newHashMap()));
    }
  }
}
