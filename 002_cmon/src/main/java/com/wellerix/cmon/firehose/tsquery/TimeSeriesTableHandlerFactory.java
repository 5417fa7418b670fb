/*
 * Chooses the TimeSeriesTableHandler implementation from the table named in the query's spec. The
 * entity data and reports tables share EntityDataTableHandler and differ only in the TsDataType
 * passed. The Impala and YARN tables get handlers built from managers held by the query context.
 * The two attribute getters are static, so every handler created here shares them.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.tsquery.TimeSeriesQuery;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.ImpalaQueryAttributeGetter;
import com.wellerix.cmon.firehose.ImpalaQueryDetailsTableHandler;
import com.wellerix.cmon.firehose.WorkItemsTableHandler;
import com.wellerix.cmon.firehose.YarnApplicationAttributeGetter;
import com.wellerix.cmon.firehose.YarnApplicationsTableHandler;
import com.wellerix.cmon.firehose.tsquery.filter.TimeSeriesFilterHandler;
import com.wellerix.cmon.tstore.EntityDataTableHandler;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.base.Preconditions;

public class TimeSeriesTableHandlerFactory {

  private static final ImpalaQueryAttributeGetter impalaGetter = new ImpalaQueryAttributeGetter();
  private static final YarnApplicationAttributeGetter yarnGetter = new YarnApplicationAttributeGetter();

  public static TimeSeriesTableHandler createTableHandler(TimeSeriesQueryContext context,
      TimeSeriesStore timeSeriesStore, TimeSeriesFilterHandler filterHandler) {
    // All inputs are checked before any handler is built, so a null context, query, store or
    // filter handler fails immediately.
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(context.getQuery());
    Preconditions.checkNotNull(timeSeriesStore);
    Preconditions.checkNotNull(filterHandler);

    TimeSeriesQuery query = context.getQuery();
    switch (query.getSpec().getTable()) {
    case ENTITY_DATA:
      return new EntityDataTableHandler(timeSeriesStore, TimeSeriesDataStore.TsDataType.REGULAR, filterHandler,
          context);
    case REPORTS:
      return new EntityDataTableHandler(timeSeriesStore, TimeSeriesDataStore.TsDataType.REPORTS, filterHandler,
          context);
    case IMPALA_QUERY_DETAILS:
      return new ImpalaQueryDetailsTableHandler(context.getImpalaQueryManager(), context,
          impalaGetter);
    case IMPALA_QUERIES:
      // IMPALA_QUERIES uses the generic WorkItemsTableHandler with the Impala query entity type
      // and the table value, while IMPALA_QUERY_DETAILS has its own handler; both use the same
      // Impala manager and getter.
      return new WorkItemsTableHandler<>(context.getImpalaQueryManager(), context,
          MonitoringTypes.IMPALA_QUERY_ENTITY_TYPE, query.getSpec().getTable(), impalaGetter);
    case YARN_APPLICATIONS:
      return new YarnApplicationsTableHandler(context.getYarnApplicationManager(), context, yarnGetter);
    // Any table without a case here fails with a RuntimeException that names the table.
    default:
      throw new RuntimeException("Table handler not implemented for table " + query.getSpec().getTable());
    }
  }
}
