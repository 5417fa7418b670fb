package com.wellerix.enterprise;

import com.wellerix.cmf.Environment;
import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.debug.JmxJsonWriter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.management.ManagementService;
import net.sf.ehcache.management.sampled.SampledCache;

import org.apache.commons.io.IOUtils;
import org.jamon.AbstractTemplateProxy;
import org.jamon.TemplateManager;
import org.jamon.TemplateManagerSource;
import org.jamon.compiler.RecompilingTemplateManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonMain {

  private static Logger LOG = LoggerFactory.getLogger(CommonMain.class);

  /**
   * Create an {@link EntityManagerFactory} based on the ORM
   * properties and database handler specified.
   *
   * @param persistenceUnitName   The persistence unit name
   * @param ormConfigPrefix       The prefix for configuring the ORM properties in
   *                              the database configuration file
   * @param javaMelodyName        The name to associate with the java melody
   *                              profiling folder. Set to null to disable
   *                              java melody profiling
   * @param dbConfigDir           The directory in which the database
   *                              configuration file is located.
   * @param dbConfigFilename      The filename of the database properties file
   * @param moreConfigs           Any additional ORM configurations to merge into
   *                              the final configuration
   * @return An EntityManagerFactory for the configured database
   */
  public EntityManagerFactory setupHibernate(String persistenceUnitName,
      String ormConfigPrefix, String javaMelodyName,
      String dbConfigDir, String dbConfigFilename,
      Map<String,String> moreConfigs) {
    // Copies moreConfigs so the caller's map is not changed; defaults set below overwrite any of
    // the same keys in it.
    Map<String, String> configs = Maps.newHashMap(moreConfigs);

    // Set up some good defaults for the connection pool
    setupConnectionPoolDefaults(configs);
    setupEntityCacheDefaults(configs);

    configs.put("hibernate.jdbc.batch_size", "50");
    configs.put("hibernate.default_batch_fetch_size", "8");
    // Keep the old identifier generator mappings.
    configs.put("hibernate.id.new_generator_mappings", "false");

    File dbConfigFile = null;
    InputStream inStream = null;
    try {
      dbConfigFile = new File(dbConfigDir, dbConfigFilename);
      inStream = new FileInputStream(dbConfigFile);
      ORMProperties properties =
          new ORMProperties(ormConfigPrefix, inStream);
      LOG.info("Reading database properties from " + dbConfigFile);

      DbType dbType = properties.getType();

      // Oracle lowers max_statements from the default 2500 to 250, put before the handler so the
      // handler can still override it.
      if (dbType.isOracle()) {
        // Oracle-specific c3p0 pool settings.
        configs.put("hibernate.c3p0.max_statements", "250");
        configs.put("hibernate.c3p0.statementCacheNumDeferredCloseThreads", "1");
        configs.put("hibernate.c3p0.numHelperThreads", "4");
      }

      // Configure Hibernate with database-specific configuration
      DatabaseHandler dbHandler = dbType.getDbHandler();
      // The handler runs after the defaults and can overwrite them; passthrough properties are
      // added last and so win over everything.
      dbHandler.setupHibernateConfig(configs, properties);

      if (javaMelodyName != null) {
        // Captured before the overwrite below, since JavaMelody needs the real driver class under
        // "hibernate.connection.driver".
        String driverClass = configs.get("hibernate.connection.driver_class");
        // Wrap the real JDBC driver with the JavaMelody driver.
        configs.put("hibernate.connection.driver_class", "net.bull.javamelody.JdbcDriver");
        configs.put("hibernate.connection.driver", driverClass);
        setJavaMelodyStorageDirectoryProperty(javaMelodyName);
      }
      configs.putAll(properties.getPassthroughProperties());
    } catch (IllegalArgumentException e) {
      // Catch the case where we have been configured to use an unrecognized
      // dbType
      throw new RuntimeException("Unrecognised database type. Cannot initialize database.", e);
    } catch (IOException e) {
      throw new RuntimeException(
          String.format("Could not find or parse database configuration file: '%s'.",
              dbConfigFilename), e);
    } finally {
      IOUtils.closeQuietly(inStream);
    }

    // c3p0 JMX registration is switched off unless statistics are exactly "true", matching the
    // check in setupHibernateJMX.
    if (!"true".equals(configs.get("hibernate.generate_statistics"))) {
      LOG.info("Statistics not enabled, c3p0 JMX disabled");
      configs.put("com.mchange.v2.c3p0.management.ManagementCoordinator",
          "com.mchange.v2.c3p0.management.NullManagementCoordinator");
    }

    LOG.debug("Using database configs: {}", configs);
    return Persistence.createEntityManagerFactory(persistenceUnitName, configs);
  }

  /**
   * Sets the java melody storage directory to a name built from the daemon
   * name and the current user name.
   */
  public static void setJavaMelodyStorageDirectoryProperty(String daemonName) {
    // Example: daemon "scm" run by user "cm" gives "scm_cm_javaMelody"; "nouser" is used when
    // user.name is unset.
    System.setProperty("javamelody.storage-directory", Joiner.on("_").join(daemonName,
        System.getProperty("user.name", "nouser"), "javaMelody"));
  }

  private void setupConnectionPoolDefaults(Map<String, String> configs) {
    // Pool grows from 5 to 100 connections.
    configs.put("hibernate.c3p0.max_size", "100");
    configs.put("hibernate.c3p0.min_size", "5");
    configs.put("hibernate.c3p0.max_statements", "2500");
    // Test idle connections every 300 seconds
    configs.put("hibernate.c3p0.idle_test_period", "300");
    // Retry acquiring a connection up to 5 times, 1 second apart.
    configs.put("hibernate.c3p0.acquireRetryAttempts", "5");
    configs.put("hibernate.c3p0.acquireRetryDelay", "1000");
    // Timeout after 20 seconds when unable to acquire DB connection
    configs.put("hibernate.c3p0.checkoutTimeout", "20000");
  }

  /**
   * Setup the global entity cache defaults so that further configuration can be done by
   * callers. By default the second level cache is disabled, and query cache is enabled.
   */
  @VisibleForTesting
  public static void setupEntityCacheDefaults(Map<String, String> configs) {
    // Only use the ehcache singleton.
    configs.put("hibernate.cache.region.factory_class",
        "org.hibernate.cache.ehcache.SingletonEhCacheRegionFactory");
    // Turn off entity cache by default
    configs.put("hibernate.cache.use_second_level_cache", "false");
    // Turn on query cache by default
    configs.put("hibernate.cache.use_query_cache", "true");
  }

  /**
   * Enable constant recompilation of all Jamon templates from a source path.
   *
   * The recompilation is serialized across all threads of the process, so this
   * is meant for development only, not for production environments.
   */
  public void setupDevelopmentJamonTemplateRecompilation(String srcDir) {
    System.err.println("*DEVELOPMENT ONLY* Using recompiling template manager with source dir " + srcDir);
    // Turns on trace output for the recompiling manager.
    System.setProperty(RecompilingTemplateManager.class.getName() + ".trace", "true");
    RecompilingTemplateManager.Data opts = new RecompilingTemplateManager.Data();
    opts.setSourceDir(srcDir);

    final RecompilingTemplateManager mgr = new RecompilingTemplateManager(opts);

    // Serialize all access to the RecompilingTemplateManager.
    TemplateManager synchronizedTemplateManager = new TemplateManager() {
      @Override
      public synchronized AbstractTemplateProxy.Intf constructImpl(AbstractTemplateProxy p_proxy) {
        return mgr.constructImpl(p_proxy);
      }
      @Override
      public synchronized AbstractTemplateProxy.Intf constructImpl(AbstractTemplateProxy p_proxy,
          Object p_jamonContext) {
        return mgr.constructImpl(p_proxy, p_jamonContext);
      }
      @Override
      public synchronized AbstractTemplateProxy constructProxy(String p_path) {
        return mgr.constructProxy(p_path);
      }
    };
    TemplateManagerSource.setTemplateManager(synchronizedTemplateManager);
  }

  /**
   * Set up the JMX beans for the ehcache caches, if statistics are enabled
   * for the given {@link EntityManagerFactory}.
   *
   * @param emf the {@link EntityManagerFactory} whose properties decide whether
   *            statistics are enabled.
   */
  public void setupHibernateJMX(EntityManagerFactory emf) {
    if (!"true".equals(emf.getProperties().get("hibernate.generate_statistics"))) {
      LOG.info("Statistics not enabled, JMX will not be registered");
      return;
    }

    LOG.info("Statistics enabled, registering JMX");
    try {
      MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
      // Register an MBean for each cache in the set of caches currently managed by the
      // CacheManager.
      Hashtable<String, String> tb = new Hashtable<String, String>();
      tb.put("type", "statistics");
      tb.put("sessionFactory", "all");

      CacheManager cacheManager = net.sf.ehcache.CacheManager.getInstance();
      String[] cacheNames = cacheManager.getCacheNames();
      for (String cacheName : cacheNames) {
        Cache cache = cacheManager.getCache(cacheName);
        cache.getCacheConfiguration();
        SampledCache sampledCache = new SampledCache(cache);
        // Each cache is registered under its own ObjectName, keyed by the cache name.
        tb.put("cache", ObjectName.quote(cacheName));
        ObjectName on = new ObjectName("hibernate", tb);
        mbeanServer.registerMBean(sampledCache, on);
      }

      // Register more MBeans for the whole cache manager
      // Registers MBeans for the cache manager, caches, configurations and statistics.
      ManagementService.registerMBeans(CacheManager.getInstance(), mbeanServer, true, true, true, true);

    } catch (Exception e) {
      // Failure is logged only; JMX registration never stops startup.
      LOG.warn("Unable to register hibernate mbeans", e);
    }
  }

  /**
   * Disables the automatic EhCache update check.
   */
  public void disableEhCacheAutoupdate() {
    // Disable automatic EhCache update checks.
    System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
  }

  /**
   * Get the EMF properties for the given database connection specification.
   */
  public static ORMProperties getDbProperties(String ormConfigPrefix,
      String dbConfigFile, boolean fatal) {
    File dbConfigFileObject = null;
    InputStream inStream = null;
    try {
      // Read in the configuration file from the environment
      dbConfigFileObject = new File(Environment.getConfDir(), dbConfigFile);
      // A missing file gives null whatever the value of fatal.
      if (!dbConfigFileObject.exists()) {
        return null;
      }
      LOG.info("Reading database properties from " + dbConfigFileObject);
      inStream = new FileInputStream(dbConfigFileObject);
      return new ORMProperties(ormConfigPrefix, inStream);
    } catch (IOException e) {
      String message =
          String.format("Could not find or parse database configuration file: '%s'.",
              dbConfigFileObject);
      if (fatal) {
        throw new RuntimeException(message, e);
      } else {
        LOG.warn(message, e);
        return null;
      }
    } catch (RuntimeException e) {
      String message =
          String
          .format(
              "Could not parse embedded database configuration for '%s' from file: '%s'."
                  + " Please ensure the embedded database has been upgraded and restarted",
                  ormConfigPrefix, dbConfigFileObject);
      if (fatal) {
        throw new RuntimeException(message, e);
      } else {
        LOG.warn(message);
        return null;
      }
    } finally {
      IOUtils.closeQuietly(inStream);
    }
  }


  /**
   * Get the SCM properties from the db.properties file in the configuration
   * directory. Failures are fatal.
   */
  public static ORMProperties getScmDbProperties(String ormConfigPrefix) {
    return getDbProperties(ormConfigPrefix, "db.properties", true);
  }

  /**
   * Periodically log all JMX data to the "com.wellerix.enterprise.PeriodicJmx"
   * logger. The period in seconds is read from the system property
   * "com.wellerix.enterprise.PeriodicJmx.PERIOD_SECONDS"; a value of 0 or less
   * disables the logging.
   */
  public void setupJmxPeriodicLogging() {
    final JmxJsonWriter jjw = new JmxJsonWriter(false);

    final Logger LOG = LoggerFactory.getLogger("com.wellerix.enterprise.PeriodicJmx");

    // Default is 3600 seconds; the first dump runs at once because the initial delay is 0.
    long period = Long.getLong("com.wellerix.enterprise.PeriodicJmx.PERIOD_SECONDS", 3600);
    if (period > 0) {
      ScheduledExecutorService e =
          Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
              .setDaemon(true)
              .setNameFormat("JmxPeriodicLogging-%d").build());

      e.scheduleWithFixedDelay(new Runnable() {
        @Override
        public void run() {
          try {
            StringWriter sw = new StringWriter();

            sw.append("JMX: ");
            jjw.getAll(sw);

            LOG.info(sw.toString());
          } catch (Exception e) {
            LOG.warn("Failed to dump JMX.", e);
          }
        }
      }, 0, period, TimeUnit.SECONDS);
    }
  }
}
