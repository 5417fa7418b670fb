/*
 * Checks how TsqueryUtilities.getServiceType takes a service type from a tsquery's WHERE clause:
 * from an explicit serviceType with its quotes removed, or from a YARN_POOL category mapped to
 * YARN, and null when neither gives a known type.
 */
package com.wellerix.cmon.firehose.tsquery;

import org.junit.Assert;
import org.junit.Test;

public class TestTsqueryUtilities {
  @Test
  public void testGetServiceType() {
    String serviceType = TsqueryUtilities.getServiceType("select 1 where serviceName = 'a' and " +
                                                         "serviceType = 'HDFS'");
    Assert.assertEquals("HDFS", serviceType);

    // A YARN_POOL category with no serviceType clause is expected to yield YARN.
    serviceType = TsqueryUtilities.getServiceType("select 1 where serviceName = 'a' and " +
                                                  "category = 'YARN_POOL'");
    Assert.assertEquals("YARN", serviceType);

    serviceType = TsqueryUtilities.getServiceType("select 1 where serviceName = 'a' and " +
                                                  "category = 'blah'");
    Assert.assertNull(serviceType);

    // A query without a WHERE clause, or with only serviceName in it, gives null.
    serviceType = TsqueryUtilities.getServiceType("select 1");
    Assert.assertNull(serviceType);

    serviceType = TsqueryUtilities.getServiceType("select 1 where serviceName = 'a'");
    Assert.assertNull(serviceType);

    // An unquoted SERVICE category alongside the clause does not stop serviceType from being read.
    serviceType = TsqueryUtilities.getServiceType("select 1 where category = SERVICE and serviceType = 'HDFS'");
    Assert.assertEquals("HDFS", serviceType);
  }
}
