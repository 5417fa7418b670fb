/*
 * Runs as an init action that, on Oracle only, first checks whether the schema account may create
 * views by creating and dropping a throwaway view. It then upgrades the schema when the database
 * handler supports schema versions. The upgrade is told which version table covers which range of
 * versions and is given the navigator.schema.dir key. A failure in either step ends initialization
 * with an exception.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.enterprise.dbutil.SchemaVersionInfo;
import com.wellerix.nav.actions.InitAction;
import com.google.common.base.Throwables;
import com.google.common.collect.Range;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.apache.commons.dbutils.DbUtils;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade the Navigator and Audit tables schema.
 */
public class UpgradeSchema extends InitAction {
  private static final String SCHEMA_DIR = "navigator.schema.dir";
  private static final String SCHEMA_VERSION_TABLE1 = "AUDIT_SCHEMA_VERSION";
  private static final String SCHEMA_VERSION_TABLE2 = "GOV_SCHEMA_VERSION";
  private static final Logger LOG = LoggerFactory.getLogger(UpgradeSchema.class);

  private EntityManagerFactory emf;

  public UpgradeSchema(NavigatorServerInitContext initContext) {
    super(initContext);
    emf = initContext.getEntityManagerFactory();
  }

  @Override
  public void init() {
    // Runs before the upgrade, so a missing privilege stops initialization before any schema
    // change is attempted.
    verifyCreateViewPrivilegeForOracleDb(emf);

    try {
      // Upgrade the database schemas.
      DbType dbType = DbType.getDatabaseType(emf);
      if (dbType.getDbHandler().supportsSchemaVersions()) {
        try {
          // Versions 0 through 4699 are tied to GOV_SCHEMA_VERSION and versions from 4700 up to
          // AUDIT_SCHEMA_VERSION. Because Range.closedOpen excludes its upper bound, 4699 falls in
          // the first range and 4700 in the second.
          SchemaVersionInfo tableInfo = SchemaVersionInfo.builder()
            .add(Range.closedOpen(0, 4700), SCHEMA_VERSION_TABLE2)
            .add(Range.atLeast(4700), SCHEMA_VERSION_TABLE1)
            .build();
          DbUtil.upgradeSchema(emf, tableInfo, SCHEMA_DIR, "");
        } catch (Exception e) {
          LOG.error("Unable to upgrade schema to latest version", e);
          // Being a plain RuntimeException, this is not caught by the PersistenceException handler
          // below. That handler only sees failures from finding the database type or its handler.
          throw new RuntimeException(e);
        }
      }
    } catch (PersistenceException e) {
      LOG.error("Unable to access schema version in database", e);
      throw e;
    }
  }

  /**
   * Verifies that the Oracle schema account has the 'CREATE VIEW' privilege.
   */
  private void verifyCreateViewPrivilegeForOracleDb(EntityManagerFactory emf) {
    DbType dbType = DbType.getDatabaseType(emf);
    // Current privileges are presently tested on Oracle DB only.
    if (dbType.isOracle()) {
      // TMP_ plus the first 25 of the UUID's 32 hex digits gives a 29-character name that differs
      // on each run and stays within Oracle's 30-character identifier limit.
      final String viewName = String.format("TMP_%s", UUID.randomUUID().toString().replace("-", "").substring(0, 25));
      // Create a temporary view and drop it. This is to verify whether the user
      // has privilege to create the view.
      EntityManager em = null;
      try {
        em = emf.createEntityManager();
        ((Session) em).doWork(new Work() {
          @Override
          public void execute(Connection con) throws SQLException {
            Statement stmt = null;
            try {
              stmt = con.createStatement();
              String viewSql = String.format("CREATE VIEW %s (col1) as select 1 from dual", viewName);
              LOG.debug("Executing query: " + viewSql);
              // The view is dropped on the same statement right after it is created; only the
              // CREATE needs the privilege being checked.
              stmt.execute(viewSql);
              String dropViewSql = "DROP View " + viewName;
              LOG.debug("Executing query: " + dropViewSql);
              stmt.execute(dropViewSql);
            } catch (SQLException se) {
              final String msg = "Error encountered in creating the view.";
              // With TRACE enabled, the original SQLException is rethrown wrapped, and the
              // insufficient-privilege case gets an explicit log message. Otherwise only a generic
              // message is logged and thrown, with no SQL details.
              if (LOG.isTraceEnabled()) {
                // ORA-01031: insufficient privileges
                if (se.getErrorCode() == 1031) {
                  LOG.error(msg + " CREATE VIEW privilege isn't present. Failed to initialize database connection.", se);
                }
                throw Throwables.propagate(se);
              } else {
                LOG.error(msg + " Please enable TRACE level logging for SQL exception details.");
                throw new RuntimeException(msg);
              }
            } catch (Exception e) {
              throw Throwables.propagate(e);
            } finally {
              DbUtils.closeQuietly(stmt);
            }
          }
        });
      } finally {
        if (em != null) {
          // The entity manager is closed whether the check passed or threw.
          em.close();
        }
      }
    }
  }
}
