package com.wellerix.cmon.firehose;

import com.wellerix.cmon.DBQuery;
import com.wellerix.cmon.DatabaseManager;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.domain.MetricContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General-purpose cache of metric values. It hides the details of deciding
 * when to fetch values or "flush" values on a "timer", and evicts entries
 * according to an EvictionPolicy. It stores ContextReport objects. <br>
 * MetricCache has a cached object and a "real" object. The "real" object can be
 * different from the cached object only in that the cached object is less
 * fresh. So a change to a cached object suffices to update the "real" object.
 */
public class MetricCache<CtxType extends MetricContext, MetricType extends FhMetric> {
  final EvictionPolicy<CtxType, MetricType> evictionEval;

  /**
   * A rather loose but proper ordering on QueueEntrys by their score
   */
  final Comparator<QueueEntry> queueComparator = new Comparator<QueueEntry>() {

    // Identity on the report comes first, so TreeSet.remove finds the entry even after its score
    // changed while it was queued.
    @Override
    public int compare(QueueEntry first, QueueEntry second) {
      // Entries holding the same report instance are treated as equal
      if (first.report == second.report) {
        return 0;
      }

      // A lower score sorts first, so queue.first() is the next entry evicted.
      int dblcmp = Double.compare(first.score, second.score);
      if (dblcmp != 0) {
        return dblcmp;
      }
      // Equal scores are ordered by hash code
      return new Integer(first.hashCode()).compareTo(second.hashCode());
    }

  };

  final static float HASH_LOAD_FACTOR = 0.75F;

  final static int CONCURRENCY_LEVEL = 4;

  // An element of the eviction-queue and cache data structures
  final class QueueEntry {
    double score;
    final ContextReport<CtxType, MetricType> report;

    QueueEntry(double initialScore, ContextReport<CtxType, MetricType> report) {
      Preconditions.checkNotNull(report);
      score = initialScore;
      this.report = report;
    }

    void setScore(double newScore) {
      score = newScore;
    }
  }

  // The eviction queue, ordered by score
  final SortedSet<QueueEntry> queue = new TreeSet<QueueEntry>(queueComparator);

  // The data-structure cache: map from contextKeys to QueueEntrys
  final ConcurrentHashMap<String, QueueEntry> cache;

  /**
   * Re-add this cache entry to the eviction queue with a fresh score. If an
   * entry for the name is already cached, that entry is kept and rescored.
   * 
   * @param name
   * @param report
   */
  synchronized private QueueEntry cacheEntry(String name,
      ContextReport<CtxType, MetricType> report) {
    double score = evictionEval.eval(name, report);
    QueueEntry newEntry = new QueueEntry(score, report);
    // putIfAbsent keeps the cached copy when two threads race to insert, so every caller ends up
    // holding the same report.
    QueueEntry currEntry = cache.putIfAbsent(name, newEntry);
    if (currEntry != null) {
      // Update the existing entry
      queue.remove(currEntry);
      currEntry.setScore(score);
      queue.add(currEntry);
      // Return
      return currEntry;
    }

    // inserted a completely new entry into the cache
    queue.add(newEntry);
    return newEntry;
  }

  /**
   * Save and remove the entry with the lowest score.
   * 
   * @return false if the queue is empty or the entry was already removed
   * @see #getMaxCacheSize()
   */
  boolean evictEntry() {
    if (queue.isEmpty()) {
      return false;
    }
    // Eviction goes by score alone, not by age or key.
    QueueEntry evictee = queue.first();
    String ctxKey = evictee.report.getContextKey();

    // There is a race condition here: a thread could cache a new version of
    // an entry after this method calls saveOneEntry() and before it calls
    // removeFromCacheAndQueue().
    // This will result in the new value not getting saved to the DB before the
    // entry is evicted.
    saveOneEntry(evictee);
    // False here means another thread already removed the key; doWork then stops evicting for this
    // run.
    return removeFromCacheAndQueue(ctxKey) != null;
  }

  /**
   * Update the entry's context and save its report if it is dirty
   */
  private void saveOneEntry(QueueEntry entry) {
    ContextReport<CtxType, MetricType> report = entry.report;
    // Make sure context is saved, as well
    CtxType contextObj = report.getContext();
    if (contextObj != null) {
      // The context is refreshed even for clean reports, so it is written on every archive pass.
      contextObj.updateReport();
    } else {
      LOG.warn("Trying to update context " + entry.report.getContextKey()
          + " but cannot find the ContextObject");
    }

    // Flush to DB only the entries that have something new to flush
    if (report.isDirty()) {
      report.save();
    }

  }

  ContextReport<CtxType, MetricType> removeFromCacheAndQueue(String contextKey) {
    QueueEntry entry;
    // Map and queue are changed under one lock so they always hold the same entries; checkArgument
    // enforces that.
    synchronized (this) {
      entry = cache.remove(contextKey);
      if (entry == null) {
        return null;
      }
      evictionEval.evictHook(contextKey, entry.report);
      boolean ok = queue.remove(entry);
      Preconditions.checkArgument(ok);
      ++entriesEvicted;
    }
    // Saving happens outside the lock so slow database writes do not block cache readers and
    // writers.
    if (entry.report.isDirty()) {
      entry.report.save();
    }
    return entry.report;
  }

  // ----- Cache itself -----
  protected Archiver archiver = null;

  /**
   * Only ever incremented, and only inside removeFromCacheAndQueue, so it counts every removal
   * whatever its cause.
   */
  long entriesEvicted = 0;

  final static org.slf4j.Logger LOG = LoggerFactory.getLogger(MetricCache.class);

  final static int RECENT_HIT_RATE_INTERVAL_MS = 180 * 1000;

  private int maxCacheSize;

  private final ContextReportFactory<CtxType, MetricType> factory;

  private String name;

  /**
   * Constructor
   *
   * @param name Arbitrary name, for logging
   * @param factory Given Class instances and a contextKeyName, can produce a
   *          corresponding ContextReport object
   * @param cacheSizeHint The concurrentHashMap optimizes concurrency by
   *          splitting itself up into CONCURRENCY_LEVEL sub-tables. If you know
   *          exactly the maximum number of entries the cache will have, set
   *          that as the max cache size and set cacheSizeHint to
   *          (maxCacheSize/HASH_LOAD_FACTOR). Otherwise, set the hint to your
   *          "best guess" for the same value.
   */
  protected MetricCache(String name,
                        ContextReportFactory<CtxType, MetricType> factory,
                        int cacheSizeHint,
                        EvictionPolicy<CtxType, MetricType> policy) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(factory);
    Preconditions.checkNotNull(policy);

    // default load factor, tune for better concurrency
    this.cache = new ConcurrentHashMap<String, QueueEntry>
             (cacheSizeHint, HASH_LOAD_FACTOR, CONCURRENCY_LEVEL);
    this.name = name;
    this.factory = factory;
    this.archiver = new Archiver();
    // The size hint also serves as the eviction limit until setMaxCacheSize changes it.
    this.maxCacheSize = cacheSizeHint;
    this.evictionEval = policy;
    this.hitRateRecorder = new HitRateRecorder(RECENT_HIT_RATE_INTERVAL_MS);
  }

  public int getMaxCacheSize() {
    return maxCacheSize;
  }

  public void setMaxCacheSize(int maxCacheSize) {
    this.maxCacheSize = maxCacheSize;
  }

  public void setStatMapSizeHint(int statMapSizeHint) {
    factory.setStatMapSizeHint(statMapSizeHint);
  }

  public void setInterval(long intervalMs) {
    archiver.setInterval(intervalMs);
  }

  public String toString() {
    return this.name + " MetricCache";
  }

  // ----- Public API -----

  public ContextReportFactory<CtxType, MetricType> getFactory() {
    return factory;
  }

  /**
   * Public API to put a MetricContext into the MetricCache. Entries are just
   * added; the archiver evicts them when the cache grows too large.
   * 
   * @param ctx
   */
  public void putMetricContext(CtxType ctx) {
    String contextKey = ctx.getContextKey();
    // The lookup may hit the database and runs before the lock, so it does not hold up other
    // threads; cacheEntry then decides which copy wins.
    ContextReport<CtxType, MetricType> report = lookupOrCreate(contextKey);

    // Co-ordinate the setting of the context object in the report, with the
    // placement of the report in the queue
    synchronized (this) {
      evictionEval.putHook(contextKey, report);
      QueueEntry entry = cacheEntry(contextKey, report);
      // The context is set on the copy that stayed cached, which may not be the report just looked
      // up.
      entry.report.setContext(ctx);
    }
  }

  /**
   * Get a report from the MetricCache, without hitting the DB
   * 
   * @param contextKey
   * @return the cached report, or null if it is not cached
   */
  public ContextReport<CtxType, MetricType> getFromCacheOnly(String contextKey) {
    // Just see if the cached copy exists
    ContextReport<CtxType, MetricType> report = lookupMem(contextKey);
    if (report == null) {
      return null;
    }
    // Co-ordinate the eviction hook with the placement of the report in the
    // queue
    synchronized (this) {
      evictionEval.getHook(contextKey, report);
      // The hit also rescores the entry, so reads count toward keeping it cached, not only writes.
      QueueEntry entry = cacheEntry(contextKey, report);
      return entry.report;
    }
  }

  /**
   * Getter API into the MetricCache. If the context_key isn't cached, the
   * value is retrieved from the database and cached.
   * 
   * @param contextKey
   * @return The latest entry from the cache, or null if it is neither cached
   *         nor in the database.
   */
  public ContextReport<CtxType, MetricType> getMetricContext(String contextKey) {
    // Look in the cache first, then in the database
    ContextReport<CtxType, MetricType> report = lookupMemThenDB(contextKey);
    if (report == null) {
      return null;
    }
    // Co-ordinate the eviction hook with the placement of the report in the
    // queue
    synchronized (this) {
      evictionEval.getHook(contextKey, report);
      QueueEntry entry = cacheEntry(contextKey, report);
      return entry.report;
    }
  }

  /**
   * Add a new metric value to the cache, merging it into the report. Doesn't
   * guarantee that this value is persisted to the database.
   * 
   * @param stat
   */
  public boolean mergeMetric(MetricType stat) {
    final boolean MERGE = true;
    return putMetric(stat, MERGE);
  }

  /**
   * Add a new metric value to the cache without merging. Doesn't guarantee
   * that this value is persisted to the database.
   * 
   * @param stat
   */
  public boolean storeMetric(MetricType stat) {
    final boolean NO_MERGE = false;
    return putMetric(stat, NO_MERGE);
  }

  /**
   * Internal common version of mergeMetric and storeMetric
   */
  private boolean putMetric(MetricType stat, boolean doMerge) {
    String contextKey = stat.getContextKey();
    ContextReport<CtxType, MetricType> report = lookupOrCreate(contextKey);

    // Co-ordinate the update of the metric in the report, with the
    // placement of the report in the queue
    synchronized (this) {
      evictionEval.putHook(contextKey, report);
      // The local report may have lost a race, so it is cleared and all later work goes through
      // entry.report.
      QueueEntry entry = cacheEntry(contextKey, report);
      report = null;
      if (doMerge) {
        return entry.report.mergeMetric(stat);
      } else {
        return entry.report.storeMetric(stat);
      }
    }
  }

  // ----- Lookup -----

  protected final HitRateRecorder hitRateRecorder;

  /**
   * Check to see if the contextKey is in memory
   */
  protected ContextReport<CtxType, MetricType> lookupMem(String contextKey) {
    QueueEntry entry = cache.get(contextKey);
    // Every lookup is counted, both hits and misses, so the hit rate covers all reads.
    hitRateRecorder.recordLookup(entry != null);
    if (entry == null) {
      return null;
    }
    return entry.report;
  }

  /**
   * First see if the context is in memory, but if it is not check the DB
   */
  protected ContextReport<CtxType, MetricType> lookupMemThenDB(String contextKey) {
    // Just see if the cached copy exists
    ContextReport<CtxType, MetricType> report = lookupMem(contextKey);

    if (report == null) {
      // Look up in the database
      // Creates a new report, and populated with values from the DB
      // If a copy gets cached meanwhile, cacheEntry() keeps that copy.
      report = lookupDirectlyFromDB(contextKey);
    }
    return report;
  }

  /**
   * Lookup a report directly from the DB, attaching its context if the
   * context is found. If neither the context nor any metrics can be found in
   * the DB, then nothing is returned.
   * 
   * @param contextKey
   * @return the report, or null
   */
  ContextReport<CtxType, MetricType> lookupDirectlyFromDB(String contextKey) {
    // A fresh report is always built here, even if another thread has already cached one for the
    // same key.
    ContextReport<CtxType, MetricType> res = factory.makeReport(contextKey);
    CtxType ctxObj = lookupContextFromDB(contextKey);
    if(ctxObj != null){
      res.setContext(ctxObj);
    }
    Class<MetricType> klass = factory.getMetricClass();
    EntityManager em = DatabaseManager.getSingleton().createEntityManager();
    // A new EntityManager is created for each lookup.
    try {
      List<MetricType> metrics = (List<MetricType>) (List) DBQuery.getLatestStats(
              em, klass, contextKey);
      // A key with neither a context nor metrics is treated as unknown; a context alone, or metrics
      // alone, is enough to return a report.
      if (metrics.isEmpty() && ctxObj == null) {
        return null;
      }
      res.populateFromDB(metrics);
    } finally {
      em.close();
    }
    return res;
  }

  /**
   * Lookup the context for this contextKey from the database.
   * 
   * @param contextKey
   * @return context object looked up, or null if it doesn't exist
   */
  protected CtxType lookupContextFromDB(String contextKey) {
    Class<CtxType> klass = factory.getContextClass();
    return (CtxType) DatabaseManager.getSingleton().find(klass, contextKey);
  }

  /**
   * Lookup the desired MetricContext. If it isn't known to the cache, or the DB
   * or couldn't be retrieved, creates a new ContextReport
   * 
   * @param contextKey
   * @return the found or newly created report
   */
  private ContextReport<CtxType, MetricType> lookupOrCreate(String contextKey) {
    ContextReport<CtxType, MetricType> entry = lookupMemThenDB(contextKey);
    if (entry == null) {
      // An empty report is made when the key is unknown everywhere, so putMetric always has a
      // report to write into.
      entry = factory.makeReport(contextKey);
    }

    return entry;
  }

  /**
   * Clear the cache
   */
  public synchronized void clear() {
    LOG.info("Clearing cache " + this);
    // Entries are dropped without being saved, so dirty reports are discarded.
    this.cache.clear();
    this.queue.clear();
  }

  /**
   * Get all known context keys
   */
  public Set<String> keys() {
    // Returns a live view of the map's keys, which changes as entries are added and evicted.
    return this.cache.keySet();
  }

  // ----- Archiver -----

  /**
   * Regular "save to disk" activity for the cache
   */
  public class Archiver extends FirehoseService implements Runnable {
    private volatile Thread archiverThread = null;
    private long archiveInterval;

    /** Text of last exception, if any, else null */
    protected String lastExceptionMsg = null;
    /** Time of last exception, or 0 */
    protected long lastExceptionTime = 0;

    /* Timing statistics */
    /** Start time of last run */
    protected long lastStart = 0;
    /** Duration spent syncing - milli seconds */
    protected long lastSync = 0;
    /** Duration of last run */
    protected long lastDuration = 0;
    /** Number of runs */
    protected long runCount = 0;
    /** Entries evicted during last run */
    protected long lastEvicted = 0;

    public Archiver() {
      super("CacheArchiver-" + name);

      archiveInterval = CMONConfiguration.getSingleton()
          .getCacheArchiveInterval();
    }

    public void setInterval(long intervalMs) {
      archiveInterval = intervalMs;
    }

    public String toString() {
      return "Archiver for " + name + " cache";
    }

    /**
     * Run a single iteration of the "do work" method.
     */
    public void forceDoWork() {
      doWork();
    }

    /**
     * Store any dirty contexts to the DB
     */
    protected void doWork() {
      lastStart = System.currentTimeMillis();

      int nEvicted = 0;
      // First evict entries until this cache within the maxCacheSize
      while (cache.size() > maxCacheSize && evictEntry()) {
        ++nEvicted;
      }

      // Iterates over all entries and saves them to the DB
      for (QueueEntry entry : ImmutableList.copyOf(cache.values())) {
        // Updates the context and saves the report if it is dirty
        saveOneEntry(entry);
      }

      lastEvicted = nEvicted;
      lastDuration = System.currentTimeMillis() - lastStart;
      ++runCount;
    }

    /**
     * @return The elapsed time in ms that it took to archive the entire cache
     *         last time.
     */
    public long getLastDuration() {
      return this.lastDuration;
    }

    /**
     * @return The time when the last archive started
     */
    public long getLastRun() {
      return this.lastStart;
    }

    public void run() {
      Thread thisThread = Thread.currentThread();

      // The loop runs only while this thread is still the registered one; stopService or a restart
      // replaces it and ends this loop after its current sleep.
      while (archiverThread == thisThread) {
        try {
          this.doWork();
        } catch (RuntimeException ex) {
          // Runtime failures are recorded and the loop goes on, so one bad pass does not stop
          // archiving.
          lastExceptionTime = System.currentTimeMillis();
          LOG.error(getName() + " archiver thread failed with runtime exception", ex);
          StringBuilder s = new StringBuilder(ex.toString());
          for (StackTraceElement e : ex.getStackTrace()) {
            s.append("at " + e.toString() + "\n");
          }
          lastExceptionMsg = s.toString();
        }

        try {
          Thread.sleep(archiveInterval);
        } catch (InterruptedException e) {
          LOG.info(this + " interrupted. Stopping.");
          // An interrupt ends the thread for good; it does not just skip one sleep.
          return;
        }
      }
    }

    @Override
    public void startService() {
      archiverThread = new Thread(this);
      archiverThread.setName(getName());
      // As a daemon thread it does not keep the JVM alive, so dirty entries not yet saved can be
      // lost at exit.
      archiverThread.setDaemon(true);
      archiverThread.start();
    }

    @Override
    public void stopService() {
      // Clear reference to archiverThread, which will cause run() to exit
      // cleanly
      archiverThread = null;
      hitRateRecorder.stop();
    }

    @Override
    public void reportState(PrintWriter writer) {
      writer.println("Archive interval is " + archiveInterval + " ms.<br />");
      writer.println("Max cache size is set to " + maxCacheSize + ".<br />");
      writer.println("Current size is " + cache.size() + ".<br />");
      writer.println(entriesEvicted + " entries evicted from cache.<br />");

      // Report on hit rate
      if (hitRateRecorder.getTotal() > 0) {
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        writer.println("Overall cache hit rate is "
            + percentFormat.format(hitRateRecorder.getTotalHitRate()) + " ("
            + hitRateRecorder.getTotal() + " lookups).<br />");
        
        if (hitRateRecorder.getRecent() > 0 && hitRateRecorder.getRecentSinceTime() != null) {
          DateFormat df = DateFormat.getTimeInstance();
          writer.println("Hit rate since " + df.format(hitRateRecorder.getRecentSinceTime())
              + " is " + percentFormat.format(hitRateRecorder.getRecentHitRate())
              + " (" + hitRateRecorder.getRecent() + " lookups).<br/>");
        }
      } else {
        writer.println("No cache lookups yet.<br />");
      }

      writer.println(
          "Archiver thread state: " + threadState(archiverThread));
      
      if (lastExceptionMsg != null) {
        writer.println("<br/>Archiver thread last exception at: " + new Date(lastExceptionTime));
        writer.println("<pre>");
        writer.println(lastExceptionMsg);
        writer.println("</pre>");
      }
      
      // Timing stats
      if (runCount > 0) {
        writer.println("Last archival at " + new Date(getLastRun()) + "<br/>");
        long lastDuration = getLastDuration();
        writer.println("Last archival took " + lastDuration + "ms<br/>");
        // Rate from the last run, e.g. 50 evicted in 200 ms gives 250/s; a zero duration is
        // reported as 0 rather than dividing by zero.
        long itemsPerSecond = lastDuration == 0 ? 0
            : (lastEvicted * 1000) / lastDuration;
        writer.println("Last archival evicted " + lastEvicted + " items ("
            + itemsPerSecond + "/s).<br/>");
      } else {
        writer.println("<font color=\"red\"><b>");
        writer.println("Archiver has not yet run.");
        writer.println("</b></font><br/>");
      }

    }
  } // end Archiver

  /** Get the archiver that evicts and saves the cache's entries */
  public Archiver getArchiver() {
    return archiver;
  }

}
