/*
 * Runs the inherited SCM descriptor polling and adds a daemon writer thread that periodically
 * hands the current descriptor to a DescriptorListener together with a timestamp. The writer loop
 * in PeriodicDescriptorWriterRunnable waits on a private monitor until either request() is called
 * through notifyDescriptorChanged or the configured write interval elapses, then reads the
 * descriptor from this proxy and calls the listener. Timing of each write is recorded under the
 * runnable's own lock, and reportState prints a copy of those statistics. startService must run
 * before stopService, because stopping dereferences the thread that starting creates.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.BasicScmProxy;
import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.JodaUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.PrintWriter;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricWritingPollingScmProxy extends PollingScmProxy {

  private static Logger LOG = LoggerFactory.getLogger(MetricWritingPollingScmProxy.class);

  /**
   * Errors from the writer loop go through this wrapper, built over LOG with a 30-minute duration,
   * because a persistent failure is hit again on every pass of the loop.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * One runnable is created per proxy and reused by whatever thread startMetricWriterThread
   * creates; its stop flag is shared state between this class and that thread.
   */
  private final PeriodicDescriptorWriterRunnable writerRunnable;
  /**
   * Null until startMetricWriterThread runs and reset to null by stopMetricWriterThread.
   */
  private Thread metricWriterThread;

  /**
   * Callback mechanism used to receive metric writing requests.
   */
  public interface DescriptorListener {
    /**
     * Send notification of metric writing request.
     *
     * @param descriptor
     *          the descriptor which needs to be processed.
     * @param instant
     *          the time stamp to be used in the metric create.
     */
    void processDescriptor(ReadOnlyScmDescriptorPlus descriptor, Instant instant);
  }

  /**
   * Pulls the server URL, user and password from the raw configuration keys and every duration
   * from CMONConfiguration getters, then delegates to the full constructor.
   */
  public MetricWritingPollingScmProxy(CMONConfiguration cmonConf, DescriptorListener metricWriter,
      Map<AbstractDescriptorFragment.FragmentName, AbstractDescriptorFragment.FragmentAndHash> groupNameToFragments,
      HttpConnectionConfigurator httpConnectionConfigurator) {
    this(
        cmonConf.getConfig().getString("scm.server.url"),
        cmonConf
          .getConfig().getString("scm.server.user"),
        cmonConf
          .getConfig().getString("scm.server.password"),
        cmonConf.getScmProxyTimeout(), cmonConf.getScmProxyPollInterval(),
        cmonConf.getImpalaAuthInfoValidityWindow(), cmonConf.getZkJmxAuthInfoValidityWindow(),
        cmonConf.getScmMetricsWriteInterval(), metricWriter, groupNameToFragments,
        httpConnectionConfigurator);
  }

  @VisibleForTesting
  public MetricWritingPollingScmProxy(String url, String user, String password, Duration timeout,
      Duration pollInterval, Duration impalaAuthInfoValidityWindow,
      Duration zkJmxAuthInfoValidityWindow, Duration metricWriteInterval,
        DescriptorListener metricWriter,
      Map<AbstractDescriptorFragment.FragmentName, AbstractDescriptorFragment.FragmentAndHash> fragments,
      HttpConnectionConfigurator httpConnectionConfigurator) {
    // TODO: Should we make this be an ordered callback?
    super(url, user, password, timeout, pollInterval, impalaAuthInfoValidityWindow,
        zkJmxAuthInfoValidityWindow, fragments, httpConnectionConfigurator, true);
    Preconditions.checkNotNull(metricWriter);
    // Passing this as the scmProxy means each write reads the descriptor most recently fetched by
    // this same polling proxy.
    this.writerRunnable = new PeriodicDescriptorWriterRunnable(this, metricWriter,
        metricWriteInterval);
  }

  @VisibleForTesting
  protected MetricWritingPollingScmProxy(BasicScmProxy scmProxy,
      Duration pollInterval, PeriodicDescriptorWriterRunnable writerRunnable) throws Exception {
    // The superclass constructor can throw, hence the checked Exception on this test-only
    // constructor.
    super(scmProxy, pollInterval);
    Preconditions.checkNotNull(writerRunnable);
    this.writerRunnable = writerRunnable;
  }

  @Override
  public synchronized void startService() throws EnterpriseServiceException {
    // Polling is started first, so the writer thread never runs against a proxy whose service has
    // not started.
    super.startService();
    startMetricWriterThread();
  }

  @Override
  public synchronized void stopService() throws EnterpriseServiceException {
    super.stopService();
    stopMetricWriterThread();
  }

  @VisibleForTesting
  void startMetricWriterThread() {
    metricWriterThread = new Thread(writerRunnable);
    metricWriterThread.setName(PeriodicDescriptorWriterRunnable.class.getName());
    // A daemon thread does not keep the JVM alive if stopService is never called.
    metricWriterThread.setDaemon(true);
    metricWriterThread.start();
  }

  @VisibleForTesting
  void stopMetricWriterThread() {
    // The flag is set before the interrupt so that, once the waiting writer wakes, its shouldStop
    // check returns without writing; a prior startMetricWriterThread is required, since t is
    // dereferenced.
    writerRunnable.setShouldStop(true);
    Thread t = metricWriterThread;
    metricWriterThread = null;
    t.interrupt();
  }

  protected void notifyDescriptorChanged() {
    // Wakes the writer for an immediate write instead of waiting out the remainder of the
    // interval.
    writerRunnable.request();
  }

  @Override
  public synchronized void reportState(PrintWriter writer) {
    super.reportState(writer);
    // getMetrics returns a copy taken under the runnable's lock, so the four printed values come
    // from the same moment.
    PeriodicDescriptorWriterStatistics writerMetrics = writerRunnable.getMetrics();
    writer.println("<br>Last metric write duration (milliseconds): "
        + (writerMetrics.lastWrite == null ? "n/a" : writerMetrics.lastWrite.getMillis())
        + "</br>");
    writer.println("<br>Number metric writes: " + writerMetrics.numWrites);
    writer.println("<br>Time of last write: " + writerMetrics.lastWriteStartTime + "</br>");
    // Prints n/a before the second write, while elapsedBetweenWrites is still null; lastWrite is
    // likewise null before the first write.
    writer.println("<br>Elapsed time since previous write: "
        + (writerMetrics.elapsedBetweenWrites == null ? "n/a"
            : writerMetrics.elapsedBetweenWrites.getStandardSeconds() + "sec") + "</br>");
  }

  static class PeriodicDescriptorWriterRunnable implements Runnable {
    private final Object notificationMonitor;
    private final Duration metricWriteInterval;
    private final DescriptorListener descriptorListener;
    private final PollingScmProxy scmProxy;
    /**
     * Guarded by notificationMonitor rather than volatile; every read and write of it happens
     * inside a synchronized block on that monitor.
     */
    private boolean request;
    /**
     * Volatile because it is written by the stopping thread and read by the writer thread outside
     * any lock.
     */
    private volatile boolean shouldStop = false;
    private final PeriodicDescriptorWriterStatistics stats;

    public PeriodicDescriptorWriterRunnable(PollingScmProxy scmProxy,
        DescriptorListener metricWriter,
        Duration metricWriteInterval) {
      this.metricWriteInterval = metricWriteInterval;
      this.descriptorListener = metricWriter;
      this.scmProxy = scmProxy;
      this.notificationMonitor = new Object();
      this.stats = new PeriodicDescriptorWriterStatistics();
    }

    public void setShouldStop(boolean shouldStop) {
      this.shouldStop = shouldStop;
    }

    @Override
    public void run() {
      // Any exception from one pass is logged and the loop continues, so a failing listener does
      // not end the writer thread.
      while (!shouldStop) {
        try {
          waitAndWriteMetricsOnce();
        } catch (Exception ex) {
          THROTTLED_LOG.error("Error writing metrics: " + ex.getMessage(), ex);
        }
      }
    }

    /**
     * Request immediate processing of the descriptor.
     */
    public void request() {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Received write notification request at " + new Instant());
      }
      synchronized (notificationMonitor) {
        // The flag is set before notify so a request made while the writer is busy writing is not
        // lost: the wait loop checks request before it ever waits.
        request = true;
        notificationMonitor.notify();
      }
    }

    /**
     * Waits until either a write is requested or the write interval elapses, then hands the
     * current descriptor to the listener. Returns without writing if stopped while waiting.
     */
    @VisibleForTesting
    protected void waitAndWriteMetricsOnce() {
      // A zero or negative interval skips the wait loop entirely, so each pass writes immediately.
      long remainingWaitMillis = metricWriteInterval.getMillis();
      synchronized (notificationMonitor) {
        Instant start = new Instant();
        while (!request && remainingWaitMillis > 0) {
          try {
            // Waits only for what is left of the interval, so spurious wakeups do not extend the
            // period.
            notificationMonitor.wait(remainingWaitMillis);
            if (request) {
              break;
            }
          } catch (InterruptedException interuptEx) {
            LOG.debug("interrupted!");
          }
          // An interrupt is only logged; leaving is decided solely by shouldStop, checked after
          // every wakeup.
          if (shouldStop) {
            return;
          }
          // Joda treats a null end as now; with a 60000 ms interval and a wakeup 20000 ms after
          // start, 40000 ms remain for the next wait.
          remainingWaitMillis = metricWriteInterval.minus(new Duration(start, null)).getMillis();
        }
        // Consumes the request, so several requests arriving before the writer takes the monitor
        // collapse into one write.
        request = false;
      }

      // remainingWaitMillis stays positive when a request broke the loop, so this fires only for
      // writes caused by the interval running out.
      if ((remainingWaitMillis <= 0) && LOG.isDebugEnabled()) {
        LOG.debug(
            "Writing descriptor metrics due to timeout at: {}",
            JodaUtil.FORMATTER.print(new Instant()));
      }

      // Done outside the monitor so request() callers are not blocked while the listener processes
      // the descriptor.
      ReadOnlyScmDescriptorPlus d = scmProxy.getScmDescriptor();
      Instant instant = new Instant();
      descriptorListener.processDescriptor(d, instant);

      Instant finished = new Instant();
      updateWriteStatistics(instant, finished);
    }

    /**
     * @return a copy of the current statistics for this descriptor writer.
     */
    public synchronized PeriodicDescriptorWriterStatistics getMetrics() {
      // Shallow copy; the Instant and Duration fields are immutable Joda values, so sharing them
      // is harmless.
      return new PeriodicDescriptorWriterStatistics(stats);
    }

    /**
     * Synchronized on the runnable, like getMetrics, so readers never see a partly updated object.
     */
    private synchronized void updateWriteStatistics(Instant writeStartTime, Instant writeEndTime) {
      if (stats.lastWriteStartTime != null) {
        // Measured start to start: writes starting at t=0s and t=60s give 60 sec regardless of how
        // long each write took.
        stats.elapsedBetweenWrites = new Duration(stats.lastWriteStartTime, writeStartTime);
      }
      stats.lastWriteStartTime = writeStartTime;
      stats.lastWrite = new Duration(writeStartTime, writeEndTime);
      stats.numWrites++;

      if (LOG.isDebugEnabled()) {
        StringBuilder sb = new StringBuilder();
        sb.append("Descriptor write metrics:\n");
        if (stats.elapsedBetweenWrites != null) {
          final long elapsed = stats.elapsedBetweenWrites.getStandardSeconds();
          sb.append("Elapsed between writes: ").append(elapsed).append("sec\n");
        }
        sb.append("Last write start time: ").append(stats.lastWriteStartTime).append("\n");
        sb.append("Last write duration: ").append(stats.lastWrite.getMillis()).append("ms\n");
        LOG.debug(sb.toString());
      }
    }
  }

  /**
   * Statistics object for monitoring the recent descriptor metric writes.
   */
  static class PeriodicDescriptorWriterStatistics {
    /**
     * Public mutable fields; callers outside the runnable receive copies from getMetrics, so
     * changing them does not affect the live statistics.
     */
    public Instant lastWriteStartTime;
    public Duration lastWrite;
    public Duration elapsedBetweenWrites;
    public int numWrites;

    public PeriodicDescriptorWriterStatistics() {
    }

    public PeriodicDescriptorWriterStatistics(PeriodicDescriptorWriterStatistics copy) {
      this.lastWriteStartTime = copy.lastWriteStartTime;
      this.lastWrite = copy.lastWrite;
      this.elapsedBetweenWrites = copy.elapsedBetweenWrites;
      this.numWrites = copy.numWrites;
    }
  }
}
