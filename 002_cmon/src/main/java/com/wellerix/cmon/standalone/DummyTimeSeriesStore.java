package com.wellerix.cmon.standalone;

import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.WriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesEntityStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;

/**
 * Store handed to pollers when run standalone: every write is dropped and every lookup or read
 * answers null, except single-entity lookup.
 */
public class DummyTimeSeriesStore implements
  TimeSeriesStore<TimeSeriesCategories> {

  @Override
  public TimeSeriesEntity<TimeSeriesCategories> createTimeSeriesEntity(
    TimeSeriesCategories category, String entityName,
    Map<String, String> attributes) {
    // Creation yields null rather than an entity, so callers must not use the result.
    return null;
  }

  @Override
  public void replaceTimeSeriesEntityAttributes(TimeSeriesCategories category,
    String entityName, Map<String, String> attributes) {
  }

  @Override
  public void deleteTimeSeriesEntity(
    TimeSeriesEntity<TimeSeriesCategories> tsId) {

  }

  @Override
  public TimeSeriesEntity<TimeSeriesCategories> lookupTimeSeriesEntity(
    TimeSeriesCategories category, String name) {
    // The only lookup that returns non-null, so a poller resolving one entity by category and name
    // always gets the same placeholder, whatever was asked.
    return new DummyTimeSeriesEntityId();
  }

  @Override
  public List<TimeSeriesEntity<TimeSeriesCategories>> lookupTimeSeriesEntity(
    String clusterDisplayName) {
    return null;
  }

  @Override
  public List<TimeSeriesEntity<TimeSeriesCategories>> searchTimeSeriesEntities(
    TimeSeriesCategories category, Map<String, String> attributes, int limit) {
    return null;
  }

  @Override
  public List<TimeSeriesEntity<TimeSeriesCategories>> searchTimeSeriesEntities(
    List<TimeSeriesCategories> categories, Map<String, String> search,
    int limit) {
    return null;
  }

  @Override
  public <U extends MetricDescription> void write(
    TimeSeriesEntity<TimeSeriesCategories> seriesId, Instant ts,
    Map<U, Double> data) {
  }

  @Override
  public <U extends MetricDescription> void write(
    TimeSeriesEntity<TimeSeriesCategories> seriesId, Instant ts,
    Map<U, Double> data, Object stats) {
  }

  @Override
  public <U extends MetricDescription> void writeBulk(
    List<WriteEntry<TimeSeriesCategories, U>> data) {
  }

  @Override
  public <U extends MetricDescription> void writeBulk(
    List<WriteEntry<TimeSeriesCategories, U>> data, Object stats) {
  }

  /**
   * Reads never return data; callers receive null, not an empty result.
   */
  @Override
  public <U extends MetricDescription> ReadResult<U> read(
    TimeSeriesEntity<TimeSeriesCategories> seriesId, Instant start, Instant end,
    Set<U> interestingFields) {
    return null;
  }

  @Override
  public <U extends MetricDescription> Map<TimeSeriesEntity<TimeSeriesCategories>, ReadResult<U>> read(
    List<TimeSeriesEntity<TimeSeriesCategories>> seriesIds, Instant start,
    Instant end, Set<U> interestingFields) {
    return null;
  }

  /**
   * Paging over ids returns null for every firstId and batchSize.
   */
  @Override
  public List<TimeSeriesEntity<TimeSeriesCategories>> getTsIds(long firstId,
    int batchSize) {
    return null;
  }

  /**
   * Single shared placeholder identity: fixed name, ROLE category, no attributes.
   */
  public static class DummyTimeSeriesEntityId implements
    TimeSeriesEntity<TimeSeriesCategories> {

    public static final String DUMMY_NAME = "DummyTSID";
    /**
     * Largest long, so it stands apart from ordinary small ids.
     */
    public static final long DUMMY_ID = Long.MAX_VALUE;
    /**
     * Immutable, so the one shared map cannot be changed through any placeholder.
     */
    public static final Map<String, String> EMPTY_ATTRIBUTES = ImmutableMap
      .of();

    @Override
    public TimeSeriesCategories getCategory() {
      return TimeSeriesCategories.ROLE;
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

  /**
   * No entity store backs this class; callers get null.
   */
  @Override
  public TimeSeriesEntityStore getTimeSeriesEntityStore() {
    return null;
  }

}
