/*
 * Runs HsqlSchemaExportUtil's schema export check against the default persistence unit of the
 * "firehose" context.
 */
package com.wellerix.cmon;

import com.wellerix.enterprise.HsqlSchemaExportUtil;
import com.wellerix.enterprise.dbutil.DbCommonBaseTest;

import org.junit.Test;

public class Hbm2DdlSchemaExportTest {

  @Test
  public void testSchemaExport() {
    HsqlSchemaExportUtil.checkSchemaExport(DbCommonBaseTest.getDefaultPersistenceUnit("firehose"));
  }
}
