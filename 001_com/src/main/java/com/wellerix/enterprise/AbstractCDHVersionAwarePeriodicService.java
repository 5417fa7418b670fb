package com.wellerix.enterprise;

import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.enterprise.config.ConfigUtil;
import com.wellerix.enterprise.config.EnterpriseServiceConfig;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import org.apache.commons.configuration.MapConfiguration;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enterprise service that is aware of the CDH version that it will be interacting with.
 * The service fails on construction if security is requested but not configured globally.
 */
public abstract class AbstractCDHVersionAwarePeriodicService extends PeriodicEnterpriseService {
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractCDHVersionAwarePeriodicService.class);

  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * The version (of CDH) of this service.
   */
  protected final CdhVersion version;
  /**
   * The security setting for polling.
   * If true, security is enabled. If false, security is disabled.
   */
  protected final boolean pollSecurely;

  private final EnterpriseServiceConfig config;
  private final CdhExecutor executor;

  /**
   * Constructor.
   * @param period Period for {@link PeriodicEnterpriseService}
   * @param name Name of service.
   * @param version CDH version for this service.
   * @param usingSecurity Whether or not security is enabled.
   * @param config The global enterprise service configuration, including factories for
   *               service running.
   */
  public AbstractCDHVersionAwarePeriodicService(Duration period, String name, CdhVersion version,
      boolean usingSecurity, EnterpriseServiceConfig config) {
    // The suffix keeps a secured and a simple instance of the same service apart by name, e.g.
    // "poller" becomes "poller-secured" or "poller-simple".
    super(period, name + (usingSecurity ? "-secured" : "-simple"));
    Preconditions.checkNotNull(version);
    this.version = version;
    this.pollSecurely = usingSecurity;
    this.config = config;

    // Read before building the executor so a secured request without global security fails before
    // any executor or thread is created.
    boolean isSecurityEnabled = config.getSecurityEnabled();

    // Only the secured-without-global-security case is rejected; an unsecured service may run when
    // security is globally enabled.
    if (!isSecurityEnabled && usingSecurity) {
      LOG.error("Cannot start secured cdh enterprise service. Missing security configuration");
      throw new UnsupportedOperationException("Enterprise service global security is not set.");
    }

    MapConfiguration conf;
    // An unsecured service gets an empty configuration, so the principal and keytab lookups below
    // return null.
    if (usingSecurity) {
      conf = ConfigUtil.loadConfig(config.getSecurityResourceName());
    } else {
      conf = new MapConfiguration(ImmutableMap.of());
    }

    // Only run one task in this executor at a time.
    this.executor = config.getExecutorFactory().createExecutor(version, conf,
        conf.getString(config.getEnterpriseServicePrincipalKey()),
        conf.getString(config.getEnterpriseServiceKeytabFileKey()),
        1);
  }

  /**
   * Wraps the internal runnable in a simple runnable that uses the task
   * executor to handle the task execution. The subclass's interactions will
   * have been configured to run in the desired CDH version.
   */
  @Override
  protected Runnable getRunnable() {
    return new Runnable() {
      @Override
      public void run() {
        try {
          // Blocks until this service's task finishes, so each period runs its work on the
          // executor and waits for the result rather than overlapping.
          executor.runTask(AbstractCDHVersionAwarePeriodicService.this).get();
        } catch (Exception e) {
          // The exception is recorded first, so it is kept even when handleExecutionError
          // rethrows.
          captureException(e);
          handleExecutionError(e);
        }
      }
    };
  }

  /**
   * Default rethrows unchecked; subclasses may override to swallow or translate failures so the
   * periodic runnable keeps going.
   */
  protected void handleExecutionError(Exception e) {
    throw Throwables.propagate(e);
  }


  /**
   * Disposes the executor before the superclass stops, so no queued task runs against interactions
   * being shut down.
   */
  @Override
  public synchronized void stopService() throws EnterpriseServiceException {
    // Dispose of all tasks and shutdown the underlying interactions thread.
    executor.dispose(true);
    super.stopService();
  }

  /**
   * Helper method to use for child implementations to check if their
   * security mode (enabled/not enabled) matches this base class's security
   * mode setting.
   * @param serviceIsSecured boolean denoting the security setting of the subclass.
   * @return true if {@code serviceIsSecured} matches this base class's security mode.
   * false otherwise.
   */
  protected boolean securityMatching(boolean serviceIsSecured) {
    // Equality check: true when both are secured or both are unsecured.
    return (serviceIsSecured == this.pollSecurely);
  }
}
