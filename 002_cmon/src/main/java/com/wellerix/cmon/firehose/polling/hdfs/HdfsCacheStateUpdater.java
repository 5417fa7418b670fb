package com.wellerix.cmon.firehose.polling.hdfs;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.common.HdfsCacheDirectiveInfo;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsCachePoolInfo;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.polling.AbstractCdhWorkUsingClientConfigs;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers HDFS cache directive and cache pool states and stores them into the time series store.
 */
public class HdfsCacheStateUpdater extends AbstractCdhWorkUsingClientConfigs<Void> {

  private static final Logger LOG = LoggerFactory.getLogger(HdfsCacheStateUpdater.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));


  private final ReadOnlyServiceDescriptor service;
  private final ReadOnlyScmDescriptorPlus descriptor;

  private final TimeSeriesHelper tsHelper;

  private boolean isFederation;

  // Entity names kept across all name services of one run; null outside doWorkWithClientConfig.
  private Set<String> pendingDirectiveNames;
  private Set<String> pendingPoolNames;

  /**
   * The service type must be exactly "HDFS"; the federation flag is read once here and not re-read
   * on later runs.
   */
  public HdfsCacheStateUpdater(ReadOnlyServiceDescriptor hdfsService, ReadOnlyScmDescriptorPlus descriptor,
      TimeSeriesStore tstore) {
    super(hdfsService);
    Preconditions.checkNotNull(hdfsService);
    Preconditions.checkArgument("HDFS".equals(hdfsService.getServiceType()));
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(tstore);
    this.service = hdfsService;
    this.descriptor = descriptor;
    this.tsHelper = new TimeSeriesHelper(tstore);
    isFederation = checkForFederation();
  }

  @Override
  public Void doWorkWithClientConfig(FirehoseClientConfiguration hadoopConfig, boolean isNewClientState)
      throws Exception {
    Preconditions.checkNotNull(hadoopConfig);

    FileSystem fs = null;
    pendingDirectiveNames = Sets.newHashSet();
    pendingPoolNames = Sets.newHashSet();
    // Each name service gets its own file system. A null URL or a missing distributed file system
    // returns from the whole method, so the remaining name services are skipped this run.
    for (Map.Entry<String, Set<ReadOnlyRoleDescriptor>> entry : descriptor.getNameNodesByNameService(service)
        .entrySet()) {
      try {
        String nameService = entry.getKey();
        //NameServiceName could be ReadOnlyScmDescriptorPlus.NO_NAMESERVICE
        String nameserviceNameToUse = nameService;
        String fsName = null;
        if (nameService.equals(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE)) {
          // This special value marks the absence of a name service, so no name service
          // is used for the FS URL or the time series entities.
          nameserviceNameToUse = null;
        }
        // With federation off, every name service resolves to the same fs.defaultFS URL.
        fsName = generateFSURL(hadoopConfig, nameserviceNameToUse);

        if (null == fsName) {
          THROTTLED_LOG
              .info("Could not obtain the filesystem URI for " + nameService + " in service " + service.getName());
          return null;
        }

        fs = getFileSystem(fsName, hadoopConfig);
        Preconditions.checkNotNull(fs);
        DistributedFileSystem dfs = fs.safeGetDistributedFileSystem();

        if (null == dfs) {
          THROTTLED_LOG.info("Could not obtain distributed file system for " + fsName + " in service "
              + service.getName());
          return null;
        }

        // Directives are processed first because the pool update needs their per-pool counts.
        Map<String, Long> poolDirectiveCount = updateCacheDirectives(dfs, nameserviceNameToUse);
        updateHdfsPools(dfs, nameserviceNameToUse, poolDirectiveCount);
      } finally {
        // Runs on every iteration, including the early returns. fs still holds the previous
        // iteration's value when getFileSystem throws, so the same instance may be closed twice.
        IOUtils.closeQuietly(fs);
      }

    }

    this.tsHelper.deleteOldEntitiesWithinService(service.getName(), pendingDirectiveNames,
        MonitoringTypes.HDFS_CACHE_DIRECTIVE_ENTITY_TYPE.getCategory());
    this.tsHelper.deleteOldEntitiesWithinService(service.getName(), pendingPoolNames,
        MonitoringTypes.HDFS_CACHE_POOL_ENTITY_TYPE.getCategory());
    pendingDirectiveNames = null;
    pendingPoolNames = null;
    return null;
  }

  /**
   * Lists cache directives for the HDFS instance, then creates entities for them in the
   * TSDB.
   * Also builds and returns a map where the key is the cache pool name and the value is
   * the number of directives in the pool.
   */
  @VisibleForTesting
  Map<String, Long> updateCacheDirectives(DistributedFileSystem dfs, String nameserviceName) throws IOException {
    Map<String, Long> ret = Maps.newHashMap();
    // One timestamp is shared by every directive written in this pass.
    Instant now = Instant.now();
    List<HdfsCacheDirectiveInfo> pathInfos = dfs.listCacheDirectives();
    Set<String> directiveNames = Sets.newHashSet();
    List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals = Lists.newArrayList();

    for (HdfsCacheDirectiveInfo info : pathInfos) {
      TimeSeriesMetadataStore.TimeSeriesEntity cacheTsid =
          TimeSeriesEntityBuilder.getOrCreateHdfsCacheDirective(tsHelper.getTimeSeriesStore(),
              service.getName(), nameserviceName, info.getId(), info.getPool(),
              info.getPath(), info.isExpired());

      // Counting directives per pool as we go.
      Long count = ret.get(info.getPool());
      if (count == null) {
        count = 0L;
      }
      // For example, three directives in pool "p" and one in pool "q" give {p=3, q=1}.
      ret.put(info.getPool(), count + 1L);

      ImmutableMap.Builder<MetricEnum, Double> builder = ImmutableMap.builder();
      builder.put(MetricEnum.CACHE_USED, (double) info.getBytesCached());
      builder.put(MetricEnum.CACHE_NEEDED, (double) info.getBytesNeeded());
      builder.put(MetricEnum.FILES_CACHED, (double) info.getFilesCached());
      builder.put(MetricEnum.FILES_NEEDED, (double) info.getFilesNeeded());

      bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(cacheTsid, now, builder.build()));

      directiveNames.add(cacheTsid.getName());
    }

    // Directive entities not seen in this listing are removed. During a full run the names are
    // collected and pruning happens once all name services have been listed.
    if (pendingDirectiveNames != null) {
      pendingDirectiveNames.addAll(directiveNames);
    } else {
      this.tsHelper.deleteOldEntitiesWithinService(service.getName(), directiveNames,
          MonitoringTypes.HDFS_CACHE_DIRECTIVE_ENTITY_TYPE.getCategory());
    }
    this.tsHelper.getTimeSeriesStore().writeBulk(bulkVals);
    return ret;
  }

  @VisibleForTesting
  void updateHdfsPools(DistributedFileSystem dfs, String nameServiceName, Map<String, Long> poolDirectiveCount)
      throws IOException {
    Preconditions.checkNotNull(dfs);
    Preconditions.checkNotNull(poolDirectiveCount);
    Instant now = Instant.now();
    List<HdfsCachePoolInfo> poolInfos = dfs.listCachePools();
    Set<String> poolNames = Sets.newHashSet();
    List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals = Lists.newArrayList();
    for (HdfsCachePoolInfo info : poolInfos) {
      TimeSeriesMetadataStore.TimeSeriesEntity poolEntity =
          TimeSeriesEntityBuilder.getOrCreateHdfsCachePool(tsHelper.getTimeSeriesStore(),
              service.getName(), nameServiceName, info.getPool(), info.getGroup(), info.getOwner());
      poolNames.add(poolEntity.getName());
      // A pool with no directives has no entry in the map, so it is recorded as 0.
      Long directiveCount = poolDirectiveCount.get(info.getPool());
      if (directiveCount == null) {
        directiveCount = 0L;
      }
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(poolEntity, now,
          ImmutableMap.of(MetricEnum.NUM_CACHE_DIRECTIVES, directiveCount.doubleValue())));
    }

    // Stale pools are pruned the same way as directives, so a pool missing from the listing loses
    // its entity.
    if (pendingPoolNames != null) {
      pendingPoolNames.addAll(poolNames);
    } else {
      this.tsHelper.deleteOldEntitiesWithinService(service.getName(), poolNames,
          MonitoringTypes.HDFS_CACHE_POOL_ENTITY_TYPE.getCategory());
    }
    this.tsHelper.getTimeSeriesStore().writeBulk(bulkVals);
  }

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConfig) {
    // no-op
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConfig) {
    // no-op
  }

  /**
   * Returns the user to impersonate for this service.
   */
  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    return descriptor.getUserToImpersonateForService(service.getName());
  }

  @VisibleForTesting
  FileSystem getFileSystem(String fsName, FirehoseClientConfiguration hadoopConfig) throws IOException {
    return CdhContext.getCurrentContext().getHadoopFactory()
        .getFileSystem(URI.create(fsName), hadoopConfig.asStringMap());
  }

  /**
   * If HDFS is non-federation, then the URL is taken from "fs.defaultFS". In a federation
   * setup, the URL is read from the key <prefix><nameservice>.
   *
   * @param hadoopConfig The cdh config from which either fs.defaultFS or the
   *     configured key is used to provide the FS URL.
   * @param nameserviceName -- Can be null for non-HA.
   */
  @VisibleForTesting
  String generateFSURL(FirehoseClientConfiguration hadoopConfig, String nameserviceName) {
    if (!isFederation) {
      return hadoopConfig.getString("fs.defaultFS");
    }

    String fsURLKeyPrefix = descriptor.getConfigForService(service.getName(), service.getServiceType(),
        service.getServiceVersion(), "dfs.namenode.mounttable.keys.prefix");
    // The prefix is concatenated as is, so a null name service yields the text "null" as the key
    // suffix.
    String fsURLKey = fsURLKeyPrefix + nameserviceName;
    return hadoopConfig.getString(fsURLKey);
  }

  /**
   * Determines whether HDFS is configured as a federated setup.
   *
   * @return true if the HDFS is configured as a federated setup
   */
  @VisibleForTesting
  boolean checkForFederation() {
    // Defaults to "false" when the setting is absent. Boolean.parseBoolean treats anything other
    // than a case-insensitive "true" as false.
    String isFederation =
        descriptor.getConfigForService(service.getName(), service.getServiceType(), service.getServiceVersion(),
            "dfs.is_federation", Boolean.FALSE.toString());
    return Boolean.parseBoolean(isFederation);
  }

}
