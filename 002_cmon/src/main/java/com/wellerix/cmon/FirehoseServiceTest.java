/*
 * Checks that EnterpriseService.start and stop run the subclass hooks once each even when called
 * repeatedly. It uses a subclass whose startService and stopService do nothing but count calls.
 */
package com.wellerix.cmon;

import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;

import java.io.PrintWriter;

import org.junit.Assert;
import org.junit.Test;

public class FirehoseServiceTest {
  protected class TestService extends EnterpriseService {
    protected int starts = 0;
    protected int stops = 0;

    public TestService() {
      super("Test service");
    }

    @Override
    public void startService() throws EnterpriseServiceException {
      starts++;
    }

    @Override
    public void stopService() throws EnterpriseServiceException {
      stops++;
    }

    @Override
    public void reportState(PrintWriter writer) {
    }
  }

  @Test
  public void testStartStopOnce() throws EnterpriseServiceException {
    TestService service = new TestService();
    // Start three times - should only start once
    service.start();
    service.start();
    service.start();
    // Stop three times - should only stop once
    service.stop();
    service.stop();
    service.stop();

    // The 1l literal makes both arguments long, so assertEquals(long, long) compares the int
    // counter exactly.
    Assert.assertEquals(1l, service.starts);
    Assert.assertEquals(1l, service.stops);
  }
}
