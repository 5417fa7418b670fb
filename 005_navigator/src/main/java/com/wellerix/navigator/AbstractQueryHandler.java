package com.wellerix.navigator;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.nav.audit.model.DataType;
import com.wellerix.nav.audit.model.DbAuditEventColumn;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.navigator.ipc.Attribute;
import com.wellerix.navigator.ipc.AvroAuditEvent;
import com.wellerix.navigator.ipc.CompareType;
import com.wellerix.navigator.ipc.QAERequest;
import com.wellerix.navigator.ipc.QueryPart;
import com.wellerix.navigator.model.NavigatorAuditEvent;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.dbutils.DbUtils;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for per-service audit queries run as Hibernate Work; each result row is mapped by the
 * subclass and pushed onto the shared queue as an AvroAuditEvent.
 */
abstract class AbstractQueryHandler implements Work {
  protected final NavigatorEntityManager nem;
  protected final QAERequest request;
  protected final BlockingQueue<AvroAuditEvent> queue;
  protected final Class<? extends NavigatorAuditEvent> auditEventClass;
  protected final NavigatorScmProxy scmProxy;

  private static final Logger LOG = LoggerFactory.getLogger(AbstractQueryHandler.class);

  /**
   * Handles query on a specific entity manager.
   *
   * @param nem Per-role DB entity manager
   * @param request Incoming query request
   * @param queue query result queue
   * @param scmProxy SCM proxy
   * @param auditEventClass class of the VL-based audit event we're dealing with
   */
  public AbstractQueryHandler(NavigatorEntityManager nem,
      QAERequest request,
      BlockingQueue<AvroAuditEvent> queue,
      NavigatorScmProxy scmProxy,
      Class<? extends NavigatorAuditEvent> auditEventClass) {
    this.nem = nem;
    this.request = request;
    this.queue = queue;
    this.scmProxy = scmProxy;
    this.auditEventClass = auditEventClass;
  }

  /**
   * Extracts the requested service types from the request.
   */
  protected Collection<String> getRequestedServiceTypes() {
    // An empty name set means no SERVICE_NAME = filter, so every service type counts as requested.
    Set<String> requestedServiceNames = getRequestedServiceNames();
    if (requestedServiceNames.isEmpty()) {
      return Collections.emptySet();
    }

    Set<String> requestedTypes = Sets.newHashSet();
    try {
      // It'd be better if there was a call to fetch by name list, but oh well.
      CmApiClient client = scmProxy.getCmApiClient();
      // Matched names are removed from the set, so once it empties no further cluster is fetched;
      // names that match no service simply yield no type.
      for (ApiCluster cluster : client.getClusters()) {
        if (requestedServiceNames.isEmpty()) {
          // we are done already
          break;
        }
        for (ApiService service : client.getServicesSummary(cluster)) {
          // Both sides are lowercased, so "HDFS1" in the request matches a service named "hdfs1".
          if (requestedServiceNames.remove(service.getName().toLowerCase())) {
            requestedTypes.add(service.getType());
          }
        }
      }
    } catch (IOException ex) {
      // The IOException is rethrown unchecked; the return below is reached only when no exception
      // occurred.
      Throwables.propagate(ex);
    }
    return requestedTypes;
  }

  /**
   * Extracts the excluded service types from the request.
   */
  protected Collection<String> getExcludedServiceTypes() {
    // An empty set means nothing is excluded; the lookup mirrors getRequestedServiceTypes but for
    // SERVICE_NAME != parts.
    Set<String> excludedServiceNames = getExcludedServiceNames();
    if (excludedServiceNames.isEmpty()) {
      return Collections.emptySet();
    }

    Set<String> excludedTypes = Sets.newHashSet();
    try {
      // It'd be better if there was a call to fetch by name list, but oh well.
      CmApiClient client = scmProxy.getCmApiClient();
      for (ApiCluster cluster : client.getClusters()) {
        if (excludedServiceNames.isEmpty()) {
          // we are done already
          break;
        }
        for (ApiService service : client.getServicesSummary(cluster)) {
          if (excludedServiceNames.remove(service.getName().toLowerCase())) {
            excludedTypes.add(service.getType());
          }
        }
      }
    } catch (IOException ex) {
      Throwables.propagate(ex);
    }
    return excludedTypes;
  }

  private Set<String> getRequestedServiceNames() {
    Set<String> requestedServiceNames = Sets.newHashSet();
    List<QueryPart> parts = request.getParts();
    for (QueryPart part : parts) {
      if (part.getAttribute() == Attribute.SERVICE_NAME &&
          part.getCompareType() == CompareType.EQ) {
        // Assumes SERVICE_NAME values are Strings; any other value type fails this cast with
        // ClassCastException.
        requestedServiceNames.add(((String) part.getValue()).toLowerCase());
      }
    }
    return requestedServiceNames;
  }

  private Set<String> getExcludedServiceNames() {
    Set<String> excludedServiceNames = Sets.newHashSet();
    List<QueryPart> parts = request.getParts();
    for (QueryPart part : parts) {
      if (part.getAttribute() == Attribute.SERVICE_NAME &&
          part.getCompareType() == CompareType.NE) {
        excludedServiceNames.add(((String) part.getValue()).toLowerCase());
      }
    }
    return excludedServiceNames;
  }

  /**
   * Executes a partitioned query, adds results to the passed-in queue.
   * @param sql The partitioned SQL to run
   * @param serviceType the service type of the service we're querying on
   * @param connection the JDBC connection
   * @param stream Whether we can be streaming or not
   * @throws SQLException If anything unexpected happens
   * @return Number of entries fetched.
   */
  private int executeSql(PartitionedReadQueryIterator readQueryIterator, String sql,
                         String serviceType, Connection connection, boolean stream) throws SQLException {
    int fetchedRows = 0;
    PreparedStatement st = null;
    try {
      // On MySQL, a forward-only read-only statement with fetch size Integer.MIN_VALUE makes the
      // driver stream rows instead of loading the whole result into memory.
      if (stream && nem.getDbType().isMySQL()) {
        st = connection.prepareStatement(sql,
            ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_READ_ONLY);
        st.setFetchSize(Integer.MIN_VALUE); // fetch one row at a time
      } else {
        st = connection.prepareStatement(sql);
      }
    } catch (Exception e) {
      // Close safely in case an exception happens in the preparing the statement
      // for now.
      DbUtils.closeQuietly(st);
      // A failed prepare is rethrown here, so st is never null past this block.
      Throwables.propagate(e);
    }
    ResultSet rs = null;
    try {
      bindParams(readQueryIterator, st);
      long t1 = System.currentTimeMillis();
      rs = st.executeQuery();
      LOG.debug("Query {} took {}ms.", sql, System.currentTimeMillis()-t1);
      // One array is reused for every row, so mapResultRowToEvent must copy what it keeps rather
      // than hold the array.
      Object[] props = new Object[rs.getMetaData().getColumnCount()];
      while (rs.next()) {
        for (int i = 0; i < props.length; i++) {
          props[i] = rs.getObject(i+1);
        }
        Object event = mapResultRowToEvent(props);
        fetchedRows++;
        try {
          // put blocks while the queue is full, giving backpressure from the consumer; an
          // interrupt aborts the query.
          queue.put(newAuditEvent(event));
        } catch (InterruptedException ie) {
          throw Throwables.propagate(ie);
        }
      }
    } catch (Exception e) {
      LOG.error("Failed to query for "+serviceType, e);
      Throwables.propagate(e);
    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(st);
    }
    return fetchedRows;
  }

  /**
   * Binds one parameter per request part in order, so the SQL must hold exactly one placeholder
   * per part in the same order.
   */
  private void bindParams(PartitionedReadQueryIterator readQueryIterator, PreparedStatement st) throws SQLException {
    List<QueryPart> queryParts = request.getParts();
    for (int j = 0; j < queryParts.size(); j++) {
      String columnName  = nem.getAttributeName(queryParts.get(j));
      DbAuditEventColumn column = readQueryIterator.columnNamesTodbColumn.get(columnName);
      // Oracle LONG_TEXT LIKE values have their first and last characters stripped, so the value
      // must be at least two characters long.
      if (nem.getDbType().isOracle() &&
              readQueryIterator.columnNamesTodbColumn.containsKey(columnName.toUpperCase()) &&
              readQueryIterator.columnNamesTodbColumn.get(columnName.toUpperCase()).getType() == DataType.LONG_TEXT &&
              (queryParts.get(j).getCompareType() == CompareType.LIKE ||
                      queryParts.get(j).getCompareType() == CompareType.NOTLIKE)) {
        String value = queryParts.get(j).getValue().toString();
        st.setObject(j + 1, value.substring(1, value.length() - 1));
      } else if (nem.getDbType().isPostgreSQL() &&
              (column.getType() == DataType.VAR_CHAR || column.getType() == DataType.LONG_TEXT)) {
        st.setObject(j + 1, queryParts.get(j).getValue().toString().toLowerCase());
      } else {
        st.setObject(j + 1, queryParts.get(j).getValue());
      }
    }
  }

  private int executeCountSql(PartitionedReadQueryIterator readQueryIterator,
                              String sql, Connection connection) throws SQLException {
    LOG.debug("Query: {}", sql);
    PreparedStatement st = connection.prepareStatement(sql);
    ResultSet rs = null;
    try {
      bindParams(readQueryIterator, st);
      long t1 = System.currentTimeMillis();
      rs = st.executeQuery();
      LOG.debug("Query {} took {}ms.", sql, System.currentTimeMillis()-t1);
      // A count query always returns one row, so the result of next() is not checked.
      rs.next();
      return rs.getInt(1);
    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(st);
    }
  }

  /**
   * Executes a query. Only a supplied list of columns is used in the query.
   * Result set mapped to a specific class.
   *
   * @param columns list of DB columns fetched in a query
   * @param auditEventClass class of the resulting audit event
   * @param request Query request
   * @param connection the JDBC connection to use
   * @param serviceType the service type of the service we're querying on.
   */
  protected void executeQuery(List<DbAuditEventColumn> columns, Class<?> auditEventClass,
                              QAERequest request, Connection connection, String serviceType) {
    PartitionedReadQueryIterator readQueryIterator = new PartitionedReadQueryIterator(request, auditEventClass, serviceType, columns, nem);
    int fetchedRows = 0;
    int offset = request.getOffset();
    int limit = request.getLimit();
    // Requests over 10000 rows are streamed to keep memory bounded.
    boolean stream = limit > 10000;
    try {
      // Loops over partitions until the limit is reached or the iterator runs out, signalled by a
      // null query.
      while (fetchedRows < request.getLimit()) {
        String sql = readQueryIterator.next(offset, limit);
        if (sql == null) {
          return;
        }
        int newFetchedRows = executeSql(readQueryIterator, sql, serviceType, connection, stream);
        fetchedRows += newFetchedRows;
        if (newFetchedRows == 0 && offset != 0) {
          // this could be due to we are using a range, and the ids are not contiguous. Execute count query
          // on previous partition to move forward.
          String countSql = readQueryIterator.getCountQueryOnPreviousPartition();
          int count = executeCountSql(readQueryIterator, countSql, connection);
          // Skips the rows the empty partition held; e.g. offset 50 with count 30 leaves offset 20
          // for the next partition.
          offset = Math.max(0, offset - count);
        } else if (newFetchedRows != 0) {
          // Rows returned mean the offset was used up, so it resets to zero and the limit
          // shrinks by the rows fetched.
          offset = 0;
          limit -= newFetchedRows;
        }
      }
    } catch (SQLException e) {
      String msg = "SQL Error encountered in fetching the data.";
      if (LOG.isTraceEnabled()) {
        LOG.error(msg, e);
        // The SQL exception detail is passed on only when TRACE is enabled; otherwise only a
        // generic message is thrown.
        throw new RuntimeException(msg, e.getCause() != null ? e.getCause() : e);
      } else {
        LOG.error(msg + "Please enable TRACE level logging for SQL exception details.");
        throw new RuntimeException(msg);
      }
    } catch (Exception e) {
      LOG.error("Error encountered in fetching the data.", e);
      throw Throwables.propagate(e);
    }
  }

  abstract Object mapResultRowToEvent(Object[] row);

  private static AvroAuditEvent newAuditEvent(Object event) {
    return AvroAuditEvent.newBuilder()
        .setEvent(event)
        .build();
  }

  /**
   * Whether or not this request applies to the specified service type.
   * @param serviceType Relevant service type
   * @return Whether or not this request applies to the provided service type
   */
  protected boolean isRequestApplicableForServiceType(
      String serviceType,
      Collection<String> requestedServiceTypes,
      Collection<String> excludedServiceTypes) {
    return !isExcludedServiceType(serviceType, excludedServiceTypes) &&
        isIncludedServiceType(serviceType, requestedServiceTypes);
  }

  private boolean isExcludedServiceType(
      String serviceType,
      Collection<String> excludedServiceTypes) {
    return excludedServiceTypes.contains(serviceType);
  }

  private boolean isIncludedServiceType(
      String serviceType,
      Collection<String> requestedServiceTypes) {
    // No requested types means every type is included; exclusion still applies first in
    // isRequestApplicableForServiceType.
    return requestedServiceTypes.isEmpty() ||
        requestedServiceTypes.contains(serviceType);
  }

  /**
   * Whether or not this request applies to the supplied columns.
   * This handles various cases, e.g. we do not want to serve
   * a request which is supposed to filter on a field which
   * is not in the audit event.
   * @param columns columns we want to fetch
   * @return Whether or not this request applies to the provided columns
   */
  protected boolean isRequestForSupportedColumns(List<DbAuditEventColumn> columns) {
    Set<String> lowercaseColumns = Sets.newHashSet();
    for (DbAuditEventColumn column : columns) {
      lowercaseColumns.add(column.name().toLowerCase());
    }

    for (QueryPart part : request.getParts()) {
      String column = nem.getAttributeName(part).toLowerCase();
      if (!lowercaseColumns.contains(column)) {
        return false;
      }
    }

    return true;
  }
}
