/*
 * Keeps a periodically refreshed copy of the management server's descriptor, its credentials and,
 * optionally, its metric schema, all read through a BasicScmProxy. Every update goes through poll:
 * once the service starts, one daemon thread calls it at a fixed delay, and createAndPopulate
 * calls it once on the caller's thread. A fragment is fetched again only when the server's hash
 * for it differs from the held one. setFragments then rebuilds the whole descriptor, publishes it
 * through the volatile current field and records it in a bounded history that getConfigDescriptor
 * searches by instant. Readers never wait on a poll, and the fragments and history maps each have
 * their own lock.
 */
package com.wellerix.cmf;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentAndHash;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentName;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MetricsAndHash;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.MetricName;

import java.io.PrintWriter;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a current copy of the management server's descriptor: every poll interval it reads the
 * fragment hashes and fetches again the fragments whose hash changed (see {@link BasicScmProxy}).
 * It also keeps the Impala and ZooKeeper JMX credentials, read again once older than their
 * validity window, and, if asked to, the metric schema.
 */
public class PollingScmProxy extends EnterpriseService {
  private static final Logger LOG = LoggerFactory.getLogger(PollingScmProxy.class);
  /**
   * Credentials older than this are fetched again on the next poll; the constructors that take no
   * window use it.
   */
  private static final Duration DEFAULT_AUTH_INFO_VALIDITY_WINDOW = Duration.standardMinutes(10);
  /** How many earlier descriptors getConfigDescriptor can go back to. */
  private static final int DESCRIPTOR_HISTORY = 16;

  /** A descriptor with the hashes of the fragments it was built from. */
  public static class DescriptorAndFragmentHashes {
    public final ReadOnlyScmDescriptorPlus descriptorPlus;
    public final Map<FragmentName, String> fragmentHashes;

    public DescriptorAndFragmentHashes(ReadOnlyScmDescriptorPlus descriptorPlus,
        Map<FragmentName, String> fragmentHashes) {
      // A null descriptor is rejected, and the hashes are copied into an immutable map, so later
      // changes to the caller's map do not show here.
      this.descriptorPlus = Preconditions.checkNotNull(descriptorPlus);
      this.fragmentHashes = ImmutableMap.copyOf(fragmentHashes);
    }
  }

  private final BasicScmProxy proxy;
  private final Duration pollInterval;
  private final Duration impalaAuthInfoValidityWindow;
  private final Duration zkJmxAuthInfoValidityWindow;
  private final boolean fetchMetricSchema;
  /**
   * The fragments last read, by name, each with its hash; poll compares these hashes with the
   * server's. Its own monitor guards it, because both the constructor and polls write it.
   */
  private final Map<FragmentName, FragmentAndHash> fragments = Maps.newEnumMap(FragmentName.class);
  /**
   * Descriptors by the instant they were set, oldest first, trimmed to DESCRIPTOR_HISTORY entries;
   * its own monitor guards it.
   */
  private final NavigableMap<Instant, ReadOnlyScmDescriptorPlus> history = Maps.newTreeMap();
  /**
   * Created by startService and cleared by stopService, both of which synchronize on this proxy.
   */
  private ScheduledExecutorService executor;

  /**
   * setFragments replaces it as a whole, so a reader always sees a descriptor together with the
   * hashes it was built from.
   */
  private volatile DescriptorAndFragmentHashes current;
  /**
   * Set only after a poll whose descriptor step succeeded; while the server cannot be read, the
   * descriptorAge gauge keeps growing from it.
   */
  private volatile Instant lastDescriptorRefresh;
  private volatile Instant lastMetricSchemaRefresh;
  private volatile Map<String, Map<String, String>> impalaAuthCredentials;
  /**
   * Time of the last successful credential read; it is null until then, which makes expired return
   * true.
   */
  private volatile Instant impalaAuthRefresh;
  private volatile Map<String, Map<String, String>> zkJmxAuthCredentials;
  private volatile Instant zkJmxAuthRefresh;

  public PollingScmProxy(String url, String user, String password, Duration timeout,
      Duration pollInterval, Map<FragmentName, FragmentAndHash> initialFragments,
      HttpConnectionConfigurator httpConnectionConfigurator, boolean fetchMetricSchema) {
    this(url, user, password, timeout, pollInterval, DEFAULT_AUTH_INFO_VALIDITY_WINDOW,
        DEFAULT_AUTH_INFO_VALIDITY_WINDOW, initialFragments, httpConnectionConfigurator,
        fetchMetricSchema);
  }

  public PollingScmProxy(String url, String user, String password, Duration timeout,
      Duration pollInterval, Duration impalaAuthInfoValidityWindow,
      Duration zkJmxAuthInfoValidityWindow, Map<FragmentName, FragmentAndHash> initialFragments,
      HttpConnectionConfigurator httpConnectionConfigurator, boolean fetchMetricSchema) {
    // Seeded fragments mean the first poll fetches only those whose server hash differs from the
    // given ones.
    this(new BasicScmProxy(url, user, password, timeout), pollInterval,
        impalaAuthInfoValidityWindow, zkJmxAuthInfoValidityWindow, fetchMetricSchema);
    if (initialFragments != null && !initialFragments.isEmpty()) {
      try {
        setFragments(initialFragments);
      } catch (Exception e) {
        // A seed that cannot be built into a descriptor, for instance one without the
        // SCM_DESCRIPTOR or CONFIG_DEFAULTS fragment, fails construction.
        throw new IllegalArgumentException("Cannot read the initial descriptor fragments", e);
      }
    }
  }

  protected PollingScmProxy(BasicScmProxy proxy, Duration pollInterval) {
    // Subclasses get the default credential windows and always fetch the metric schema.
    this(proxy, pollInterval, DEFAULT_AUTH_INFO_VALIDITY_WINDOW, DEFAULT_AUTH_INFO_VALIDITY_WINDOW,
        true);
  }

  private PollingScmProxy(BasicScmProxy proxy, Duration pollInterval,
      Duration impalaAuthInfoValidityWindow, Duration zkJmxAuthInfoValidityWindow,
      boolean fetchMetricSchema) {
    super("PollingScmProxy");
    this.proxy = Preconditions.checkNotNull(proxy);
    this.pollInterval = Preconditions.checkNotNull(pollInterval);
    this.impalaAuthInfoValidityWindow = impalaAuthInfoValidityWindow;
    this.zkJmxAuthInfoValidityWindow = zkJmxAuthInfoValidityWindow;
    this.fetchMetricSchema = fetchMetricSchema;
    // The gauges read the volatile refresh instants, so they report null before the first
    // successful read and a growing age after it.
    Metrics.newGauge(new MetricName(PollingScmProxy.class, "descriptorAge"), new Gauge<Long>() {
      @Override
      public Long value() {
        return ageMs(lastDescriptorRefresh);
      }
    });
    Metrics.newGauge(new MetricName(PollingScmProxy.class, "metricSchemaGauge"),
        new Gauge<Long>() {
          @Override
          public Long value() {
            return ageMs(lastMetricSchemaRefresh);
          }
        });
  }

  /** A proxy that has read the descriptor once; it polls once started. */
  public static PollingScmProxy createAndPopulate(String url, String user, String password,
      Duration timeout, Duration pollInterval) throws Exception {
    PollingScmProxy ret = new PollingScmProxy(new BasicScmProxy(url, user, password, timeout),
        pollInterval);
    // Runs on the caller's thread. poll catches its own failures, so a server that cannot be read
    // leaves getScmDescriptor returning null instead of throwing.
    ret.poll();
    return ret;
  }

  @Override
  public synchronized void startService() throws EnterpriseServiceException {
    executor = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat("PollingScmProxy").build());
    // The zero initial delay polls at once. A fixed delay counts the interval from the end of one
    // poll, and the single thread keeps polls from overlapping, so a slow server stretches the
    // cycle rather than stacking polls.
    executor.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        poll();
      }
    }, 0, pollInterval.getMillis(), TimeUnit.MILLISECONDS);
  }

  @Override
  public synchronized void stopService() throws EnterpriseServiceException {
    if (executor != null) {
      // Interrupts a poll that is running and drops the executor, so startService can create a
      // fresh one.
      executor.shutdownNow();
      executor = null;
    }
  }

  @Override
  public synchronized void reportState(PrintWriter writer) {
    writer.println("<br>Descriptor age (ms): " + ageMs(lastDescriptorRefresh) + "</br>");
    writer.println("<br>Metric schema age (ms): " + ageMs(lastMetricSchemaRefresh) + "</br>");
    // Read once into a local, so the null check and the print use the same value.
    DescriptorAndFragmentHashes c = current;
    writer.println("<br>Fragment hashes: " + (c == null ? "none" : c.fragmentHashes) + "</br>");
    reportLastException(writer);
  }

  /** Called after a poll found a changed descriptor. */
  protected void notifyDescriptorChanged() {
  }

  /** The current descriptor, or null before the first successful read. */
  public ReadOnlyScmDescriptorPlus getScmDescriptor() {
    // A local copy, because current may be replaced between the check and the dereference.
    DescriptorAndFragmentHashes c = current;
    return c == null ? null : c.descriptorPlus;
  }

  /** The descriptor that was current at the instant, or null when that is too far back. */
  public ReadOnlyScmDescriptorPlus getConfigDescriptor(Instant instant) {
    synchronized (history) {
      // floorEntry picks the latest descriptor set at or before the instant. With entries at 100
      // and 200, instant 150 gives the one from 100, and instant 50, before the oldest entry kept,
      // gives null.
      Map.Entry<Instant, ReadOnlyScmDescriptorPlus> e = history.floorEntry(instant);
      return e == null ? null : e.getValue();
    }
  }

  public DescriptorAndFragmentHashes getDescriptorAndFragmentHashes() {
    return current;
  }

  public Map<String, Map<String, String>> getImpalaAuthCredentials() {
    return impalaAuthCredentials;
  }

  /** The Impala web server credentials of the role, or null. */
  public Map<String, String> getImpalaAuthCredentials(String roleName) {
    // A snapshot of the volatile map; the result is null before the first successful credential
    // read or when the role has no entry.
    Map<String, Map<String, String>> c = impalaAuthCredentials;
    return c == null ? null : c.get(roleName);
  }

  public Map<String, Map<String, String>> getZkJmxAuthCredentials() {
    return zkJmxAuthCredentials;
  }

  /** The ZooKeeper JMX credentials of the role, or null. */
  public Map<String, String> getZkJmxAuthCredentials(String roleName) {
    Map<String, Map<String, String>> c = zkJmxAuthCredentials;
    return c == null ? null : c.get(roleName);
  }

  /** One poll: the descriptor's changed fragments, expired credentials and the metric schema. */
  void poll() {
    // The descriptor, the credentials and the metric schema each have their own try, so a failure
    // in one still lets the others run in the same poll.
    try {
      Map<FragmentName, String> hashes = proxy.getFragmentHashes();
      Map<FragmentName, FragmentAndHash> changed = Maps.newEnumMap(FragmentName.class);
      synchronized (fragments) {
        for (FragmentName name : FragmentName.values()) {
          FragmentAndHash have = fragments.get(name);
          // A fragment not yet held, or one whose hash differs from the server's, is fetched; for
          // example, held hash a1 against server hash b2 triggers a fetch, and equal hashes skip
          // it. A name missing from the server's hash list gives null here, so a fragment held
          // under that name is fetched again.
          if (have == null || !Objects.equal(have.hash, hashes.get(name))) {
            changed.put(name, proxy.getFragment(name));
          }
        }
      }
      // Unchanged fragments come from the held map and the changed ones overlay them, so
      // setFragments always receives a full set; nothing is rebuilt when no hash changed.
      if (!changed.isEmpty()) {
        Map<FragmentName, FragmentAndHash> all = Maps.newEnumMap(FragmentName.class);
        synchronized (fragments) {
          all.putAll(fragments);
        }
        all.putAll(changed);
        setFragments(all);
        LOG.info("Read the descriptor fragments {}", changed.keySet());
        notifyDescriptorChanged();
      }
      // Set even when nothing changed, because the age measures how long ago the server was last
      // checked successfully.
      lastDescriptorRefresh = Instant.now();
    } catch (Exception e) {
      LOG.warn("Unable to refresh the descriptor", e);
      captureException(e);
    }
    try {
      // Impala and ZooKeeper share one try. If the Impala read fails, the ZooKeeper read waits for
      // the next poll, and the unchanged refresh instant makes that poll retry.
      if (expired(impalaAuthRefresh, impalaAuthInfoValidityWindow)) {
        impalaAuthCredentials = proxy.getImpalaAuthCredentials();
        impalaAuthRefresh = Instant.now();
      }
      if (expired(zkJmxAuthRefresh, zkJmxAuthInfoValidityWindow)) {
        zkJmxAuthCredentials = proxy.getZkJmxAuthCredentials();
        zkJmxAuthRefresh = Instant.now();
      }
    } catch (Exception e) {
      LOG.warn("Unable to refresh the credentials", e);
      captureException(e);
    }
    if (fetchMetricSchema) {
      try {
        MetricsAndHash schema =
            JsonUtil2.valueFromString(MetricsAndHash.class, proxy.getMetricSchema());
        // The schema is installed only when its hash differs from the one MetricSchema holds now.
        if (!Objects.equal(schema.getMetricsHash(), MetricSchema.getCurrentMetricsHash())) {
          MetricSchema.updateSchema(schema);
        }
        lastMetricSchemaRefresh = Instant.now();
      } catch (Exception e) {
        LOG.warn("Unable to refresh the metric schema", e);
        captureException(e);
      }
    }
  }

  private void setFragments(Map<FragmentName, FragmentAndHash> all) throws Exception {
    // All fragments are parsed first; if that throws, the held fragments, current and history all
    // stay as they were.
    DescriptorAndFragments df = new DescriptorAndFragments(all);
    Map<FragmentName, String> hashes = Maps.newEnumMap(FragmentName.class);
    for (Map.Entry<FragmentName, FragmentAndHash> e : all.entrySet()) {
      hashes.put(e.getKey(), e.getValue().hash);
    }
    ReadOnlyScmDescriptorPlus plus = new ReadOnlyScmDescriptorPlus(df.scmDescriptor);
    // The fragments and current change under the same lock, so the next comparison in poll sees
    // the hashes of the published descriptor.
    synchronized (fragments) {
      fragments.clear();
      fragments.putAll(all);
      current = new DescriptorAndFragmentHashes(plus, hashes);
    }
    synchronized (history) {
      // Keyed by the wall-clock instant, so two sets in the same millisecond keep only the later
      // one. Once there are more than 16 entries, the oldest ones are removed first.
      history.put(Instant.now(), plus);
      while (history.size() > DESCRIPTOR_HISTORY) {
        history.pollFirstEntry();
      }
    }
  }

  private static boolean expired(Instant refresh, Duration validity) {
    // Null means never read, which counts as expired. For example, credentials read at t with a
    // 10-minute window expire once the current time passes t plus 10 minutes.
    return refresh == null || refresh.plus(validity).isBeforeNow();
  }

  private static Long ageMs(Instant refresh) {
    // Milliseconds since the refresh, or null before the first refresh.
    return refresh == null ? null : System.currentTimeMillis() - refresh.getMillis();
  }
}
