package com.wellerix.enterprise;

import com.wellerix.enterprise.dbutil.DbType;

import java.util.Collections;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.log4j.Level;
import org.hibernate.tool.schema.internal.ExceptionHandlerLoggedImpl;

/**
 * Utility class for ensuring that hbm2ddl can successfully create a schema in an
 * embedded HSQL database for a persistence unit.
 */
public class HsqlSchemaExportUtil {
  /**
   * Checks schema can be exported to an hsql with hibernate's hbm2ddl utility.
   */
  public static void checkSchemaExport(String persistenceUnitName){
    checkSchemaExport(persistenceUnitName, Collections.<String, String>emptyMap());
  }


  /**
   * Checks schema can be exported to an hsql with hibernate's hbm2ddl utility.
   */
  public static void checkSchemaExport(String persistenceUnitName, Map<String, String> properties){
    // Capture starts before the factory is built, because that is when hbm2ddl runs; Hibernate
    // logs each failed DDL statement as a warning of its schema tool's exception handler.
    LogStreamCapture log = LogStreamCapture.create(ExceptionHandlerLoggedImpl.class.getName(),
        Level.WARN);
    try {
      EntityManagerFactory emf = Persistence.createEntityManagerFactory(persistenceUnitName, properties);
      try {
        DbType dbType = DbType.getDatabaseType(emf);
        // The "create" setting is only enforced when the resolved database is HSQL; other types
        // skip that check but still fail on logged errors.
        if (dbType.isHSQL()) {
          // A schema was exported, verify the hibernate config used "create" action.
          Object hbm2ddlAuto = emf.getProperties().get("hibernate.hbm2ddl.auto");
          if (!"create".equals(hbm2ddlAuto)) {
            throw new RuntimeException(String.format("hibernate.hbm2ddl.auto is set to %s, expected 'create'.", hbm2ddlAuto));
          }
        }
        String output = log.read();
        // Any captured ERROR output counts as failure, even if the factory was built without
        // throwing.
        if (!output.isEmpty()) {
          throw new RuntimeException(String.format("hbm2ddl schema export encountered errors:\n%s", output));
        }
      } finally {
        // Nested finally blocks close the factory before the log capture, and the capture is
        // closed even when creating the factory throws.
        emf.close();
      }
    } finally {
      log.close();
    }
  }
}
