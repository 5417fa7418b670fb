/*
 * Stands in for a time-series store while keeping nothing. Every write discards its input. Looking
 * up an entity by category and name yields a fixed placeholder entity. Every other lookup, search,
 * read and accessor returns null, and the update, rename, delete and expiration-service calls do
 * nothing. StandaloneHBasePoller.run hands a new instance to each poller it builds, so whatever a
 * poller writes is dropped, while its events go to the console publisher instead.
 */
package com.wellerix.cmon.standalone;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadOptions;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.TsDataType;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.WriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesEntityStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.TsidExpirationService;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;

public class DummyTimeSeriesStore implements TimeSeriesStore {

  @Override
  public TimeSeriesEntity createTimeSeriesEntity(
    TimeSeriesEntityType category, String entityName,
    Map<String, String> attributes) {
    // Returns null rather than the placeholder, so lookupTimeSeriesEntity by category and name is
    // the only call here that yields an entity.
    return null;
  }

  @Override
  public void replaceTimeSeriesEntityAttributes(TimeSeriesEntityType category,
    String entityName, Map<String, String> attributes) {
  }

  @Override
  public void renameTimeSeriesEntity(TimeSeriesEntity tsId, String newName) {
  }

  @Override
  public void deleteTimeSeriesEntity(
    TimeSeriesEntity tsId) {

  }

  @Override
  public TimeSeriesEntity lookupTimeSeriesEntity(
    TimeSeriesEntityType category, String name) {
    // Builds a new placeholder on every call, whatever category or name is asked for. Every
    // instance reports the same type, name, id and attributes, so callers can't tell the requested
    // entities apart by those values.
    return new DummyTimeSeriesEntityId();
  }

  @Override
  public List<TimeSeriesEntity> lookupTimeSeriesEntity(
    String clusterDisplayName) {
    // Lookup by display name returns null, not an empty list, so a caller that iterates the result
    // without a null check gets a NullPointerException.
    return null;
  }

  @Override
  public List<TimeSeriesEntity> searchTimeSeriesEntities(
    String category, Map<String, String> attributes, int limit) {
    return null;
  }

  @Override
  public List<TimeSeriesEntity> searchTimeSeriesEntities(
    List<String> categories, Map<String, String> search,
    int limit) {
    return null;
  }

  /**
   * Data is dropped, so a later read never returns it; every read overload below returns null.
   */
  @Override
  public <U extends MetricDescription> void write(
    TimeSeriesEntity seriesId, Instant ts,
    Map<U, Double> data) {
  }

  @Override
  public <U extends MetricDescription> void write(
    TimeSeriesEntity seriesId, Instant ts,
    Map<U, Double> data, TsDataType dataType) {
  }

  /**
   * The list is never touched, so an empty or null list is accepted the same way as a full one.
   */
  @Override
  public <U extends MetricDescription> void writeBulk(
    List<WriteEntry<U>> data) {
  }

  @Override
  public <U extends MetricDescription> ReadResult<U> read(
    TimeSeriesEntity seriesId, Instant start, Instant end,
    Set<U> interestingFields) {
    return null;
  }

  @Override
  public <U extends MetricDescription> ReadResults<U> read(
    TimeSeriesEntity seriesId, Instant start, Instant end,
    Set<U> interestingFields, ReadOptions options) {
    return null;
  }

  @Override
  public <U extends MetricDescription> Map<TimeSeriesEntity, ReadResult<U>> read(
    List<TimeSeriesEntity> seriesIds, Instant start,
    Instant end, Set<U> interestingFields) {
    return null;
  }

  @Override
  public <U extends MetricDescription> ReadResults<U> read(
    List<TimeSeriesEntity> seriesIds, Instant start,
    Instant end, Set<U> interestingFields, ReadOptions options) {
    return null;
  }

  /**
   * Returns null for any starting id and batch size.
   */
  @Override
  public List<TimeSeriesEntity> getEntities(long firstId,
    int batchSize) {
    return null;
  }

  /**
   * Placeholder entity returned by lookupTimeSeriesEntity; every accessor returns a constant, so
   * all instances look identical.
   */
  public static class DummyTimeSeriesEntityId implements
    TimeSeriesEntity {

    public static final String DUMMY_NAME = "DummyTSID";
    /**
     * The largest long value, shared as the id of every placeholder.
     */
    public static final long DUMMY_ID = Long.MAX_VALUE;
    /**
     * Immutable, so the one map shared by all placeholders can't be changed by a caller; put or
     * remove throws UnsupportedOperationException.
     */
    public static final Map<String, String> EMPTY_ATTRIBUTES = ImmutableMap
      .of();

    @Override
    public TimeSeriesEntityType getType() {
      // Always the role entity type, even when the lookup asked for another category.
      return MonitoringTypes.ROLE_ENTITY_TYPE;
    }

    @Override
    public String getName() {
      return DUMMY_NAME;
    }

    @Override
    public long getId() {
      return DUMMY_ID;
    }

    @Override
    public Map<String, String> getAttributes() {
      return EMPTY_ATTRIBUTES;
    }
  }

  @Override
  public TimeSeriesEntityStore getTimeSeriesEntityStore() {
    return null;
  }

  /**
   * Nothing is stored, so nothing expires.
   */
  @Override
  public void setTsidExpirationService(TsidExpirationService expirationService) {
  }

}
