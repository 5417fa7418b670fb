/*
 * Checks the query text that EntityDataTableHandler.buildQueryExpression builds from a root metric
 * and an entity, for both the REGULAR and REPORTS data types. The entity, entity type, root metric
 * and metric are Mockito mocks stubbed with fixed strings. The store, filter handler and query
 * context are unstubbed mocks passed to the constructor.
 */
package com.wellerix.cmon.tstore;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.firehose.tsquery.filter.TimeSeriesFilterHandler;

import org.junit.Before;
import org.junit.Test;

public class TestEntityDataTableHandler {
  private TimeSeriesStore tstore;
  private TimeSeriesFilterHandler filterHandler;
  private TimeSeriesQueryContext queryContext;

  /**
   * Fresh mocks are built before each test, so stubbing cannot carry over between tests.
   */
  @Before
  public void init() {
    tstore = mock(TimeSeriesStore.class);
    filterHandler = mock(TimeSeriesFilterHandler.class);
    queryContext = mock(TimeSeriesQueryContext.class);
  }

  @Test
  public void testBuildQueryExpression() {
    TimeSeriesMetadataStore.TimeSeriesEntity entity = mock(TimeSeriesMetadataStore.TimeSeriesEntity.class);
    TimeSeriesEntityType entityType = mock(TimeSeriesEntityType.class);
    doReturn("name-foo").when(entity).getName();
    doReturn(entityType).when(entity).getType();
    doReturn("category-foo").when(entityType).getCategory();

    RootMetricExpression rootMetric = mock(RootMetricExpression.class);
    // With a null alias the expected text has no alias part.
    doReturn(null).when(rootMetric).getAlias();
    Metric metric = mock(Metric.class);
    doReturn(metric).when(rootMetric).getMetric();
    doReturn("expression-foo").when(metric).getExpression();

    EntityDataTableHandler handler = new EntityDataTableHandler(tstore, TimeSeriesDataStore.TsDataType.REGULAR, filterHandler, queryContext);
    String queryExpression = handler.buildQueryExpression(rootMetric, entity);
    // The entity name is quoted while the category is not, and REGULAR adds no FROM clause.
    assertEquals(queryExpression, "SELECT expression-foo WHERE entityName = \"name-foo\" AND category = category-foo");

    handler = new EntityDataTableHandler(tstore, TimeSeriesDataStore.TsDataType.REPORTS, filterHandler, queryContext);
    queryExpression = handler.buildQueryExpression(rootMetric, entity);
    // The same inputs with REPORTS add FROM REPORTS between the selected expression and WHERE.
    assertEquals(queryExpression, "SELECT expression-foo FROM REPORTS WHERE entityName = \"name-foo\" AND category = category-foo");
  }
}
