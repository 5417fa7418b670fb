package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.plain.PlainHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.plain.PlainHbaseObjectFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.collect.Lists;

/**
 * Makes the executors of CDH work. Each CDH version has its client libraries in a folder of
 * jars; the folder's jars are loaded in a class loader of their own, and its
 * {@link CdhHadoopObjectFactory} and {@link CdhHbaseObjectFactory} implementations are found
 * through {@link ServiceLoader}. A version without jars (or without implementations in them)
 * gets the given default factories, or else the plain stand-ins of
 * {@code cdhclient.plain}.
 */
public class CdhExecutorFactory {
  private static final Logger LOG = LoggerFactory.getLogger(CdhExecutorFactory.class);

  /**
   * Copied at construction, so later changes to the caller's map are not seen.
   */
  private final ImmutableMap<CdhVersion, String> cdhJarDirs;
  private final CdhHadoopObjectFactory defaultHadoopFactory;
  private final CdhHbaseObjectFactory defaultHbaseFactory;
  /**
   * One context per CDH version, made on first use and kept; all executors of a version share its
   * factories and class loader.
   */
  private final Map<CdhVersion, CdhContext> contexts = Maps.newEnumMap(CdhVersion.class);
  private int executorCount;

  /**
   * @param cdhJarDirs the folder of client jars of each CDH version
   * @param defaultHadoopFactory the Hadoop factory of versions without one; null for the plain
   *     stand-in
   * @param defaultHbaseFactory the HBase factory of versions without one; null for the plain
   *     stand-in
   */
  public CdhExecutorFactory(Map<CdhVersion, String> cdhJarDirs,
      CdhHadoopObjectFactory defaultHadoopFactory, CdhHbaseObjectFactory defaultHbaseFactory) {
    Preconditions.checkNotNull(cdhJarDirs);
    this.cdhJarDirs = ImmutableMap.copyOf(cdhJarDirs);
    this.defaultHadoopFactory = defaultHadoopFactory;
    this.defaultHbaseFactory = defaultHbaseFactory;
  }

  /**
   * An empty client configuration; with {@code secure}, one that asks for Kerberos.
   */
  public Configuration createConfig(boolean secure) {
    HadoopConfiguration conf = new HadoopConfiguration();
    if (secure) {
      conf.setProperty("hadoop.security.authentication", "kerberos");
    }
    return conf;
  }

  /**
   * An executor of {@code threads} threads for work against a cluster of the given version.
   * With a principal and keytab, the login is renewed before each task.
   */
  public CdhExecutor createExecutor(CdhVersion version, Configuration conf, String principal,
      String keytab, int threads) {
    Preconditions.checkNotNull(version);
    Preconditions.checkNotNull(conf);
    // The configuration is only checked for null; it does not reach the executor or its context.
    return new CdhExecutor(getContext(version), nextName(version), principal, keytab, threads);
  }

  /**
   * As {@link #createExecutor(CdhVersion, Configuration, String, String, int)}, for work against
   * a service with the given client configuration; {@code isYarn} tells a YARN service.
   */
  public CdhExecutor createExecutor(CdhVersion version, boolean isYarn,
      HadoopConfiguration conf, String principal, String keytab, int threads) {
    Preconditions.checkNotNull(version);
    Preconditions.checkNotNull(conf);
    // Names look like "cdh-executor-cdh5-3-yarn"; the counter is shared by all versions.
    String name = nextName(version) + (isYarn ? "-yarn" : "");
    return new CdhExecutor(getContext(version), name, principal, keytab, threads);
  }

  /**
   * Synchronized so concurrent callers never get the same number.
   */
  private synchronized String nextName(CdhVersion version) {
    return "cdh-executor-" + version.name().toLowerCase() + "-" + (executorCount++);
  }

  protected synchronized CdhContext getContext(CdhVersion version) {
    CdhContext context = contexts.get(version);
    if (context == null) {
      ClassLoader loader = getClassLoader(version);
      // Only the first implementation each loader finds is used; a jar folder may supply one
      // factory and not the other.
      CdhHadoopObjectFactory hadoop = loader == null ? null
          : first(ServiceLoader.load(CdhHadoopObjectFactory.class, loader).iterator());
      CdhHbaseObjectFactory hbase = loader == null ? null
          : first(ServiceLoader.load(CdhHbaseObjectFactory.class, loader).iterator());
      if (hadoop == null) {
        hadoop = defaultHadoopFactory != null ? defaultHadoopFactory
            : new PlainHadoopObjectFactory();
      }
      if (hbase == null) {
        hbase = defaultHbaseFactory != null ? defaultHbaseFactory : new PlainHbaseObjectFactory();
      }
      context = new CdhContext(hadoop, hbase);
      contexts.put(version, context);
    }
    return context;
  }

  private ClassLoader getClassLoader(CdhVersion version) {
    String dir = cdhJarDirs.get(version);
    // listFiles gives null for a path that is not a folder or cannot be listed; such a version,
    // like one with no folder mapped, gets no class loader.
    File[] jars = dir == null ? null : new File(dir).listFiles();
    if (jars == null) {
      return null;
    }
    List<URL> urls = Lists.newArrayList();
    for (File jar : jars) {
      // Only files ending in .jar are used; subfolders are not searched.
      if (jar.getName().endsWith(".jar")) {
        try {
          urls.add(jar.toURI().toURL());
        } catch (MalformedURLException e) {
          LOG.warn("Skipping client jar " + jar, e);
        }
      }
    }
    if (urls.isEmpty()) {
      return null;
    }
    // The parent is this class's loader, so the factory interfaces the jars implement resolve to
    // the same classes this code uses.
    return new URLClassLoader(urls.toArray(new URL[urls.size()]),
        CdhExecutorFactory.class.getClassLoader());
  }

  private static <T> T first(Iterator<T> it) {
    return it.hasNext() ? it.next() : null;
  }
}
