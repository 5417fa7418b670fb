package com.wellerix.navigator.analytics;

import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionEntityManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.navigator.model.NavigatorAuditEvent;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Helper class to execute queries using Spring's JdbcTemplate.
 */
public class AnalyticsQueryManager {
  private static final Logger LOG = LoggerFactory.getLogger(AnalyticsQueryManager.class);

  private final EntityManagerFactory emf;
  private final DbType dbType;
  private final PartitionDesignator designator;
    
  private final DataSource ds;

  /**
   * Creates an {@link AnalyticsQueryManager} to execute queries.
   */
  public AnalyticsQueryManager(EntityManagerFactory emf, PartitionDesignator designator, DataSource ds) {
    this.emf = emf;
    this.dbType = DbType.getDatabaseType(emf);
    this.designator = designator;
    this.ds = ds;
  }

  /**
   * Returns the {@link DbType} associated with the datastore.
   */
  public DbType getDbType() {
    return dbType;
  }

  /**
   * Executes the given {@code query} with the given {@code params}. The
   * {@code rse} is responsible for extracting the results from the query
   * {@link ResultSet}.
   */
  public <T> T getResults(String query, Map<String, ?> params,
      ResultSetExtractor<T> rse) {
    NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(ds);
    return template.query(query, params, rse);
  }

  /**
   * Returns a collection of entities when queried by {@code query} and {@code mapper}.
   */
  public <T> Collection<T> getResults(String query, RowMapper<T> mapper) {
    JdbcTemplate template = new JdbcTemplate(ds);
    return template.query(query, mapper);
  }

  /**
   * Executes the given query, which is expected to have only one {@link Long}
   * column, and returns that value.
   */
  public Long getLong(String query) {
    JdbcTemplate template = new JdbcTemplate(ds);
    ResultSetExtractor<Long> rse = new ResultSetExtractor<Long>() {
      @Override
      public Long extractData(ResultSet resultSet) throws SQLException,
          DataAccessException {
        try {
          // The return of next() is ignored, so an empty result makes getLong(1) throw, which is
          // rethrown as a RuntimeException.
          resultSet.next();
          // A SQL NULL comes back as 0 from getLong, not null.
          return resultSet.getLong(1);
        } catch (SQLException e) {
          throw propagateSQLException(
              "Error encountered in extracting the long data. ", e);
        }
      }
    };
    return template.query(query, rse);
  }

  /**
   * Converts a {@link SQLException} to a {@link RuntimeException}. This is
   * needed because {@link SQLException} is a checked exception.
   */
  protected RuntimeException propagateSQLException(String baseMsg,
      SQLException e) {
    // Details and cause are kept only when TRACE is enabled; otherwise the returned exception
    // carries just the message and drops the cause.
    if (LOG.isTraceEnabled()) {
      LOG.error(baseMsg, e);
      return new RuntimeException(baseMsg, e.getCause() != null ? e.getCause()
          : e);
    } else {
      LOG.error(baseMsg
          + "Please enable TRACE level logging for SQL exception details.");
      return new RuntimeException(baseMsg);
    }
  }

  /**
   * Executes a collection of queries.
   */
  public void execute(Collection<String> queries) {
    // All queries share one connection, run in order, and each is committed on its own when
    // autocommit is off, so an earlier success stays committed if a later one fails.
    try (Connection conn = ds.getConnection()) {
      for (String q : queries) {
        LOG.trace(q);
        try (Statement st = conn.createStatement()) {
          st.execute(q);
        }
        if (!conn.getAutoCommit()) {
          conn.commit();
        }
      }
    } catch (SQLException e) {
      // The message text here matches getLong's, so logs cannot tell the two paths apart.
      throw propagateSQLException(
          "Error encountered in extracting the long data. ", e);
    }
  }

  /**
   * Executes a single query.
   */
  public void execute(String query) {
    execute(Collections.singleton(query));
  }
  
  /**
   * Narrows the designator's partitions for the window to those still available, using a read-only
   * transaction that is always closed.
   */
  public List<String> getPartitionRange(Class<? extends NavigatorAuditEvent> klass, Instant start, Instant end) {
    List<String> partitions = designator.getPartitionRange(klass, start, end);
    // Empty or null ranges skip the database lookup and are returned as they are.
    if (CollectionUtils.isNotEmpty(partitions)) {
      PartitionEntityManager pem = new PartitionEntityManager(emf);
      try {
        pem.beginForRollbackAndReadonly();
        partitions = pem.filterUnavailablePartitions(klass, partitions);
      } finally {
          pem.close();
      }
    }
    return partitions;
  }
  
  /**
   * Gets the list of partitions to query for the given time window.
   */
  public List<String> getPartitionRange(String table, Instant start, Instant end) {
    List<String> partitions = designator.getPartitionRange(table, start, end);
    if (CollectionUtils.isNotEmpty(partitions)) {
      PartitionEntityManager pem = new PartitionEntityManager(emf);
      try {
        pem.beginForRollbackAndReadonly();
        partitions = pem.filterUnavailablePartitions(table, partitions);
      } finally {
        pem.close();
      }
    }
    return partitions;
  }

  /**
   * Gets all the partitions available for the table.
   */
  public Set<String> getAllParitions(String tableName) {
    // Rejects null or empty names before any entity manager is opened.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(tableName),
        "Empty or null table name is not allowed.");
    PartitionEntityManager pem = null;
    try {
      pem = new PartitionEntityManager(emf);
      pem.beginForRollbackAndReadonly();
      return pem.getAllAvailablePartitions(tableName);
    } finally {
      if (pem != null) {
        pem.close();
      }
    }
  }
}
