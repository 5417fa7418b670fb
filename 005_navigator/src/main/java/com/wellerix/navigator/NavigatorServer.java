/*
 * Runs the audit server: it builds the database access, partitioning, purging and polling
 * services, then serves an Avro IPC endpoint and query servlets from one Jetty server. The
 * constructor runs initialize first, because the entity manager factory and data source it sets
 * are used by every later step. It then creates the audit tables and a PartitionDesignator shared
 * by the partition services, the IPC implementation and the servlets, and registers background
 * services with addDependency. startService registers JMX counters, starts HTTP and the CM poller,
 * then blocks; stopService stops the poller, the HTTP server and the IPC implementation, in that
 * order. main takes a properties file path and starts a debug server before this one.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.JmxUtil;
import com.wellerix.enterprise.SafeAvroResponderServlet;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionExpirationService;
import com.wellerix.enterprise.dbpartition.PartitionService;
import com.wellerix.enterprise.trace.AvroTracePlugin;
import com.wellerix.nav.actions.CharacterSetEncodingVerifier;
import com.wellerix.nav.actions.InitAction;
import com.wellerix.nav.actions.LogEnvironmentValues;
import com.wellerix.nav.actions.MySQLEngineTypeVerifier;
import com.wellerix.nav.analytics.QueryHandler;
import com.wellerix.nav.audit.AuditEventRegistry;
import com.wellerix.nav.security.CryptoUtil;
import com.wellerix.nav.server.NavServerUtil;
import com.wellerix.navigator.analytics.AnalyticsQueryManager;
import com.wellerix.navigator.analytics.AnalyticsServlet;
import com.wellerix.navigator.analytics.load.AnalyticsStagingService;
import com.wellerix.navigator.analytics.query.SqlHandlerFactory;
import com.wellerix.navigator.ipc.NavigatorIPC;
import com.wellerix.navigator.model.DbHBaseAuditEvent;
import com.wellerix.navigator.model.DbHdfsAuditEvent;
import com.wellerix.navigator.model.DbHiveAuditEvent;
import com.wellerix.navigator.model.DbImpalaAuditEvent;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.servlet.Servlet;
import javax.sql.DataSource;

import org.apache.avro.ipc.specific.SpecificResponder;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server for Cloudera Navigator Audit Server.
 */
public class NavigatorServer extends EnterpriseService {

  private static final Logger LOG = LoggerFactory.getLogger(NavigatorServer.class);
  /**
   * This table name is handed to the MySQL engine check and the character set check in initialize.
   */
  private static final String SCHEMA_VERSION_TABLE = "AUDIT_SCHEMA_VERSION";
  private EntityManagerFactory emf;
  private final NavigatorOptions opts;
  /**
   * The counters are created with the server and shared by the IPC implementation, the query
   * servlets and the JMX registration.
   */
  private final NavigatorCounters counters = new NavigatorCounters();
  private NavigatorIPCImpl ipcServer;
  private NavigatorScmProxy scmProxy;
  private PartitionDesignator designator;
  private Server httpServer;
  private DataSource ds;

  public NavigatorServer(NavigatorOptions opts)
      throws IOException, GeneralSecurityException {
    super(NavigatorServer.class.getSimpleName());

    // Store options
    this.opts = opts;

    // Perform required initialization steps that must be done before any other
    // operation.
    initialize();

    // Initialize audit models
    NavServerUtil.loadAuditModels();

    // This uses the emf that initialize has just set. Tables are created and their character set
    // altered before any of the services below are built.
    NavigatorEntityManager navEntityManager = new NavigatorEntityManager(emf);
    navEntityManager.createAuditTables();
    navEntityManager.alterAuditTablesCharacterSet();

    // Initialize the partition designator shared by the partitioning
    // services, the IPC server and the query servlets.
    PartitionDesignator.PartitionRollup rollup = PartitionDesignator.PartitionRollup
        .valueOf(opts.partitionRollup);
    // rollup comes from PartitionRollup.valueOf, which throws IllegalArgumentException unless
    // opts.partitionRollup exactly matches a constant name. The four entity classes and every
    // registry table name all get that same rollup.
    Map<Class<?>, PartitionDesignator.PartitionRollup> classRollups = ImmutableMap
        .of(DbHdfsAuditEvent.class, rollup, DbHBaseAuditEvent.class, rollup,
            DbHiveAuditEvent.class, rollup, DbImpalaAuditEvent.class, rollup);
    Map<String, PartitionDesignator.PartitionRollup> tableNameRollups = Maps
        .newHashMap();

    for (String tableName : AuditEventRegistry.getInstance()
        .getEventTableNames()) {
      tableNameRollups.put(tableName, rollup);
    }
    // The designator is built before setupPartitioningServices and the IPC implementation, both of
    // which read this field.
    designator = new PartitionDesignator(classRollups, tableNameRollups);

    // Set up partitioning
    setupPartitioningServices();
    // This is created after the partition services are registered and before the SCM proxy, which
    // uses it as the target for tracker and filter updates.
    ipcServer = new NavigatorIPCImpl(emf, opts, counters, designator);

    // Create the ScmProxy to monitor changes from CM
    scmProxy = NavigatorScmProxy.getInstance(opts, ipcServer);

    // Set up a CM poller
    addDependency(new ActivityPollingService(emf, scmProxy));

    // Enable audit purging
    addDependency(new ActivityAuditPurgeService(emf,
        opts.expirationInterval, opts.hoursRetained));

    // Add the AnalyticsStagingService if the feature is enabled.
    if (opts.analyticsEnabled) {
      // This query manager is separate from the one newAnalyticsServlet builds, though both use
      // the same emf, designator and ds.
      AnalyticsQueryManager analyticsQueryManager = new AnalyticsQueryManager(
          emf, designator, ds);
      AnalyticsStagingService analyticsStagingService = new AnalyticsStagingService(
          analyticsQueryManager,
          opts.analyticsLoadInterval,
          opts.analyticsLoadDataLimit,
          opts.analyticsLoadWindowSize);
      // The staging service is registered only when analyticsEnabled is set, but the analytics
      // servlet is registered in startHttpServer either way.
      addDependency(analyticsStagingService);
    }
  }

  private void setupPartitioningServices() {
    // Set up partitioning
    List<String> indexSet = Lists.newArrayList("EVENT_TIME");
    // Every table is partitioned on one index column, EVENT_TIME, and the same list instance
    // serves every entry.
    Map<Class<?>, List<String>> classTableDefinitions = ImmutableMap.of(
        DbHdfsAuditEvent.class, indexSet,
        DbHBaseAuditEvent.class, indexSet,
        DbHiveAuditEvent.class, indexSet,
        DbImpalaAuditEvent.class, indexSet
    );
    // Registry tables are addressed by name, alongside the four entity classes addressed by type.
    Map<String, List<String>> tableDefinitions = Maps.newHashMap();
    for (String tableName : AuditEventRegistry.getInstance()
        .getEventTableNames()) {
      tableDefinitions.put(tableName, indexSet);
    }
    addDependency(new PartitionService(emf, classTableDefinitions,
        tableDefinitions, designator));
    // Every table gets the same opts.hoursRetained, passed with opts.expirationInterval, which are
    // the same two values given to ActivityAuditPurgeService.
    Map<Class<?>, Duration> classTableExpirations = ImmutableMap.of(
        DbHdfsAuditEvent.class, opts.hoursRetained,
        DbHBaseAuditEvent.class, opts.hoursRetained,
        DbHiveAuditEvent.class, opts.hoursRetained,
        DbImpalaAuditEvent.class, opts.hoursRetained
    );
    Map<String, Duration> tableExpirations = Maps.newHashMap();
    for (String tableName : AuditEventRegistry.getInstance()
        .getEventTableNames()) {
      tableExpirations.put(tableName, opts.hoursRetained);
    }
    addDependency(new PartitionExpirationService(emf,
        classTableExpirations, tableExpirations, opts.expirationInterval));
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    try {
      // The order is JMX counters, then the HTTP server, then the CM poller, so the poller starts
      // only after the HTTP server has started without error.
      JmxUtil.register(counters, "com.wellerix.navigator:type=NavigatorCountersMXBean");
      startHttpServer();
      scmProxy.start();
      // This blocks the calling thread for the life of the service. It leaves only on
      // interruption, which is rethrown as a RuntimeException.
      while (true) {
        Thread.sleep(1000);
      }
    } catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public void stopService() throws EnterpriseServiceException {
    // A failure in httpServer.stop is wrapped and thrown before ipcServer.stop runs.
    scmProxy.stop();
    // httpServer is null if startHttpServer never ran or failed inside createAvroServer.
    if (httpServer != null) {
      try {
        httpServer.stop();
      } catch (Exception e) {
        throw new EnterpriseServiceException(e);
      }
    }
    ipcServer.stop();
  }

  @Override
  public void reportState(PrintWriter writer) {
  }

  /**
   * Start the http server.
   *
   * @throws EnterpriseServiceException on error
   */
  private void startHttpServer()
      throws EnterpriseServiceException {
    try {
      // Through this responder, Avro dispatches NavigatorIPC calls to ipcServer.
      SpecificResponder ipcResponder = new SpecificResponder(
          NavigatorIPC.class, ipcServer);
      ipcResponder.addRPCPlugin(new AvroTracePlugin());
      httpServer =
          createAvroServer(opts.serverPort,
              getName(), opts.serverMaxThreads,
              opts.serverIdleTimeMs,
              ipcResponder, opts.maxConnectionIdleTimeout);
      // The cast relies on createAvroServer installing a ServletContextHandler as the server's
      // handler.
      ServletContextHandler handler =
          (ServletContextHandler) httpServer.getHandler();

      for (QueryServlet.QueryServletEnum serviceType : QueryServlet.QueryServletEnum.values()) {
        QueryServlet servlet
            = new QueryServlet(emf, designator, counters, serviceType, scmProxy);
        handler.addServlet(new ServletHolder(servlet),
            "/query/" + serviceType.name().toLowerCase());
      }

      // Add analytics servlet
      AnalyticsServlet analyticsServlet = newAnalyticsServlet(emf, designator);
      handler.addServlet(new ServletHolder(analyticsServlet), "/query/analytics");

      // All servlets are added before the server starts.
      httpServer.start();
    } catch (Exception e) {
      LOG.info("Error encountered in setting up the Navigator Audit Server."
          + opts.serverPort);
      throw new EnterpriseServiceException(e);
    }
    LOG.info("Running NavigatorIPC on port " + opts.serverPort);
  }

  public Server createAvroServer(int port, String name,
      int maxThreads, int maxIdleTimeMs,
      SpecificResponder responder, int maxJettyConnectionIdleTime)
      throws EnterpriseServiceException {
    try {
      // Pool threads are daemons named after the service. maxIdleTimeMs is how long an idle pool
      // thread is kept, which is separate from the connection idle timeout set below.
      QueuedThreadPool qtp = new QueuedThreadPool();
      qtp.setName(name);
      qtp.setDaemon(true);
      qtp.setMaxThreads(maxThreads);
      qtp.setIdleTimeout(maxIdleTimeMs);

      Server httpServer = new Server(qtp);
      ServerConnector connector = null;
      if (opts.isSSLEnabled()) {
        LOG.info("Enabling SSL");
        SslContextFactory ctxFactory = new SslContextFactory();
        // SSLv3 is excluded before the nav.ssl options are applied to the factory.
        ctxFactory.addExcludeProtocols("SSLv3");
        populate("nav.ssl", ctxFactory);
        // The connector uses one acceptor thread and one selector thread.
        connector = new ServerConnector(httpServer, 1, 1, ctxFactory);
      } else {
        connector = new ServerConnector(httpServer, 1, 1);
      }
      connector.setPort(port);
      // Idle connections are closed after maxJettyConnectionIdleTime milliseconds.
      connector.setIdleTimeout(maxJettyConnectionIdleTime);
      httpServer.setConnectors(new Connector[]{connector});

      // This statistics MBean lets us investigate various informative and
      // performance-affecting statistics.
      connector.addBean(new ConnectionStatistics());
      responder.addRPCPlugin(new AvroTracePlugin());
      // Every path goes to the Avro responder unless a more specific mapping is added later, as
      // startHttpServer does for /query.
      Servlet servlet = new SafeAvroResponderServlet(responder);
      ServletContextHandler context =
          new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
      context.setContextPath("/");
      httpServer.setHandler(context);
      context.addServlet(new ServletHolder(servlet), "/*");
      // Constraint /* for TRACE and OPTIONS methods
      constrainHttpMethods(context);
      return httpServer;
    } catch (Exception e) {
      throw new EnterpriseServiceException(e);
    }
  }

  /**
   * Each SSL option is copied onto the bean property named by the option minus the prefix and its
   * separator. With prefix 'nav.ssl' (7 characters), 'nav.ssl.keyStorePassword' becomes
   * substring(8), which is 'keyStorePassword'.
   */
  private void populate(String prefix, Object bean) {
    Iterator<String> iter = opts.getSSLServiceConfigs();
    while (iter.hasNext()) {
      String name = iter.next();
      String propertyName = name.substring(prefix.length() + 1);
      // An option with no writable property fails here with IllegalArgumentException, outside the
      // try, so it is not logged below.
      Preconditions.checkArgument(PropertyUtils.isWriteable(bean, propertyName),
          "Object of type %s has no property named %s.",
          bean.getClass().getName(), propertyName);

      try {
        Object configValue = opts.getLastConfig(name);
        // Password values are decrypted before being set
        if ("nav.ssl.keyStorePassword".equals(name) || "nav.ssl.keyManagerPassword"
            .equals(name)) {
          // Only these two password options are turned into clear text before being set.
          configValue = CryptoUtil.getClearText((String) configValue);
        }
        // BeanUtils converts the value to the property's type.
        BeanUtils.setProperty(bean, propertyName, configValue);
      } catch (Throwable ite) {
        LOG.error("Error encountered in setting up the connection factory for " +
            "Navigator Audit Server", ite);
        // Any error stops populate, and checked exceptions come out wrapped in a RuntimeException.
        Throwables.propagate(ite);
      }
    }
  }

  /**
   * Constrain http methods.
   *
   * @param context Servlet context handler.
   */
  public void constrainHttpMethods(ServletContextHandler context) {
    // Require authentication for the TRACE and OPTIONS http verbs
    Constraint c = new Constraint();
    c.setAuthenticate(true);

    ConstraintMapping cmt = new ConstraintMapping();
    cmt.setConstraint(c);
    cmt.setMethod("TRACE");
    cmt.setPathSpec("/*");

    ConstraintMapping cmo = new ConstraintMapping();
    cmo.setConstraint(c);
    cmo.setMethod("OPTIONS");
    cmo.setPathSpec("/*");

    ConstraintSecurityHandler sh = new ConstraintSecurityHandler();
    sh.setConstraintMappings(new ConstraintMapping[]{cmt, cmo});

    context.setSecurityHandler(sh);
  }

  private AnalyticsServlet newAnalyticsServlet(EntityManagerFactory emf,
      PartitionDesignator designator) {
    // This relies on ds, which initialize sets.
    AnalyticsQueryManager analyticsQueryManager = new AnalyticsQueryManager(
        emf, designator, ds);
    SqlHandlerFactory factory = new SqlHandlerFactory(analyticsQueryManager);
    QueryHandler handler = factory.newHandler();
    return new AnalyticsServlet(handler);
  }

  /**
   * Starts the audit server (and its debug web server) with the settings of the properties file
   * named by the only argument; runs until the process is stopped.
   */
  public static void main(String[] args) throws Exception {
    // Any other argument count fails with the usage message as an IllegalArgumentException.
    Preconditions.checkArgument(args.length == 1, "Usage: NavigatorServer <navigator.properties>");
    NavigatorOptions opts = NavigatorOptions.fromFile(args[0]);
    NavigatorServer server = new NavigatorServer(opts);
    // The debug server is started before the audit server.
    new NavigatorDebugServer(opts, server).start();
    server.start();
  }

  /**
   * Perform required initialization tasks
   */
  public void initialize() {
    // Creating the context sets up Hibernate and the data source before any action runs.
    NavigatorServerInitContext initContext = new NavigatorServerInitContext(opts);
    LOG.info("Navigator Audit Server initialization context is created " +
        "successfully.");

    // The actions run in list order, so UpgradeSchema comes after the engine and character set
    // checks.
    List<? extends InitAction> initActions = ImmutableList.of(
        new LogEnvironmentValues(initContext),
        new MySQLEngineTypeVerifier(initContext,
            opts.skipMysqlEngineCheck, SCHEMA_VERSION_TABLE),
        new CharacterSetEncodingVerifier(initContext,
            opts.skipCharacterSetCheck, SCHEMA_VERSION_TABLE),
        new UpgradeSchema(initContext));

    for (InitAction initAction : initActions) {
      // A disabled action is logged and skipped. The first enabled action that fails is logged and
      // rethrown unchecked, and no later action runs.
      if (initAction.isEnabled()) {
        try {
          LOG.info("Executing the initialization routine {}",
              initAction.getClass().getName());
          initAction.init();
        } catch (Throwable t) {
          LOG.error("Error encountered in initialization of {}.",
              initAction.getClass().getName(), t);
          Throwables.propagate(t);
        }
      } else {
        LOG.info("Skipping the initialization routine {} as it is disabled.",
            initAction.getClass().getName());
      }
    }
    // These are assigned only after every enabled action has succeeded.
    ds = initContext.getDataSource();
    emf = initContext.getEntityManagerFactory();
  }
}
