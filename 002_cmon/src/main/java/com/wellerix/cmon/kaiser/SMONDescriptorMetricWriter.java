/*
 * Turns one SCM monitoring descriptor snapshot into time-series metric entries for clusters,
 * services, HDFS name services and roles. All entries go into one list, which is written in a
 * single bulk call at the end. writeDescriptorMetrics walks the clusters and then the services. An
 * HDFS service takes one of two paths, chosen by whether its version supports federation. Any
 * other service counts its roles and adds one service entry. Every path reuses
 * updateRoleFromDescriptor for role entries and the getDescriptorMetrics helpers for value maps.
 * When the caller asks, TSID attributes are refreshed through the shared CachingTimeSeriesHelper
 * before the entries are added.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesAttributeName;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;

/**
 * Responsible for writing metrics captured in the
 * descriptors returned by SCM monitoring to the time series store
 */
public class SMONDescriptorMetricWriter implements MetricWritingPollingScmProxy.DescriptorMetricWriter {

    /**
     * Source tag passed with every bulk write, built from this class's simple name, so every write
     * from this class carries the same source.
     */
    private static final TimeSeriesSourceEvent SOURCE_EVENT =
            new TimeSeriesSourceEvent(SMONDescriptorMetricWriter.class.getSimpleName());
    // For deployments with HDFS service set up but no SECONDARY_NAMENODE role, expect
    // an HDFS_CHECKPOINT_PERIOD value of NO_HDFS_CHECKPOINTER_CONFIGURED
    public static final long NO_HDFS_CHECKPOINTER_CONFIGURED = -1;
    /**
     * Passed as the default to safeGetLong when reading checkpoint settings. It is kept distinct
     * from -1 so a stored value can separate an unreadable setting from an HDFS service that has
     * no checkpointing role at all.
     */
    public static final long METRIC_PARSE_ERROR = -2;

    /**
     * Single helper shared by all methods: entity lookup or creation, attribute updates and entry
     * building all go through it, and the final bulk write uses its store.
     */
    private final CachingTimeSeriesHelper tsHelper;

    /**
     * Construct instance backed by given TimeSeries Store
     * @param tstore
     */
    public SMONDescriptorMetricWriter(CachingTimeSeriesStore tstore) {
        // The helper is built once here and holds the store for the life of this writer.
        this.tsHelper = new CachingTimeSeriesHelper(tstore);
    }

    /**
     * Write metrics from the descriptor to the time series store.
     * @param descriptor
     * @param timestamp corresponding to descriptor values
     * @param updateAttributes if this is false, then the cluster/service/role TSID attributes will not be updated
     */
    @Override
    public void writeDescriptorMetrics(ReadOnlyScmDescriptorPlus descriptor, Instant timestamp, boolean updateAttributes) {
        // Both checks run before anything is queued, so a null argument fails with nothing
        // written.
        Preconditions.checkNotNull(descriptor);
        Preconditions.checkNotNull(timestamp);
        // Collects entries from every cluster, service and role in this pass. Nothing is written
        // until the end of the method.
        List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals = Lists.newArrayList();
        for (ReadOnlyClusterDescriptor cluster : descriptor.getClusters().values()) {
            // Each cluster contributes one entry, taken from the metrics of a subject status built
            // for that cluster.
            tsHelper.addBulkEntryForClusterIfWorthInserting(bulkVals,
                    cluster.getId(),
                    cluster.getName(),
                    KaiserSubjectStatusFactory.createForCluster(cluster).getMetrics(),
                    timestamp);
            // Attributes are refreshed after the cluster's entry is queued.
            // updateClusterAttributes may create the cluster entity if it does not exist yet.
            if (updateAttributes) {
                updateClusterAttributes(cluster);
            }
        }

        for (ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
            // A service type with health monitoring disabled is skipped whole: no attributes, no
            // service entry, and none of its roles are visited.
            if (!descriptor.healthMonitoringEnabled(service.getServiceType())) {
                // skip service insert
                continue;
            }

            // Service and name-service attributes are refreshed before any of this service's
            // entries are built.
            if (updateAttributes) {
                updateServiceAttributes(descriptor, service);
            }

            // Exact string match on the type. A federation-capable HDFS service gets
            // per-name-service entries; an older one is treated as a single namespace.
            if (service.getServiceType().equals("HDFS")) {
                if (CdhVersionUtils.supportsFederation(service.getServiceVersion())) {
                    updateFederationCapableHdfsFromScmDescriptor(descriptor, bulkVals, service, timestamp, updateAttributes);
                } else {
                    updateNonFederatedHdfsFromScmDescriptor(descriptor, bulkVals, service, timestamp, updateAttributes);
                }
            } else {
                // Get role counts for generic service
                RoleCounter rolesCounter =
                        RoleCounter.totalRolesForServiceType(service.getServiceType());
                // Every role is offered to both counters. Each counter's own rule decides whether
                // that role adds to its total.
                RoleCounter runningRolesCounter =
                        RoleCounter.totalRunningRolesForServiceType(service.getServiceType());

                for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
                    RoleCounter.countRole(rolesCounter, role);
                    RoleCounter.countRole(runningRolesCounter, role);
                    // Roles are counted even when updateRoleFromDescriptor later skips them
                    // because health monitoring is off for their role type.
                    updateRoleFromDescriptor(role, descriptor, updateAttributes, timestamp, bulkVals);
                }

                // The service entry is queued after its roles so that it can carry the finished
                // role counts.
                tsHelper.addBulkEntryForServiceIfWorthInserting(bulkVals,
                        service.getName(),
                        service.getServiceType(),
                        getDescriptorMetricsForService(service, rolesCounter, runningRolesCounter),
                        timestamp);
            }
        }

        // Skips the store call when nothing was queued, for example when there are no clusters and
        // every service was skipped.
        if (!bulkVals.isEmpty()) {
            tsHelper.getTimeSeriesStore().writeBulk(bulkVals, SOURCE_EVENT);
        }
    }

    /**
     * Builds display-name and version attributes, finds or creates the cluster entity by id and
     * name, and passes both to the helper. ImmutableMap.Builder rejects null values, so a null
     * cluster name would throw here.
     */
    private void updateClusterAttributes(ReadOnlyClusterDescriptor cluster) {
        // Update TSID attributes for display name, version
        // of this cluster
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put(TimeSeriesAttributeName.DISPLAY_NAME.toString(), cluster.getName());
        builder.put(TimeSeriesAttributeName.VERSION.toString(), String.valueOf(cluster.getVersion()));

        TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> desc =
                this.tsHelper.getOrCreateCluster(cluster.getId(), cluster.getName());
        tsHelper.updateAttributesIfNecessary(desc, builder.build());
    }

    private void updateServiceAttributes(ReadOnlyScmDescriptorPlus descriptor, ReadOnlyServiceDescriptor service) {
        // The cluster id is optional. It stays null when absent so that the attribute is left out;
        // a null value would be rejected by the ImmutableMap builder.
        String clusterID = null;
        if (null != service.getClusterId()) {
            clusterID = String.valueOf(service.getClusterId());
        }

        updateServiceAttributes(service.getName(), service.getServiceType(), service.getDisplayName(), clusterID);

        // For federation-capable HDFS, each name service also gets its own service entity. Its
        // display name is the service display name plus the name-service name, so "HDFS-1" and
        // "ns1" give "HDFS-1 ns1".
        if (service.getServiceType().equals("HDFS") && CdhVersionUtils.supportsFederation(service.getServiceVersion())) {
            for (String nameServiceName : descriptor.getNameServices(service)) {
                String nameServiceID = ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(service.getName(), nameServiceName);
                // When the constructed name-service id equals the plain service name, this skip
                // keeps the service's own attributes, just written above, from being overwritten
                // with the name-service display name.
                if (nameServiceID.equals(service.getName())) {
                    // skip duplicate service addition
                    continue;
                }
                updateServiceAttributes(nameServiceID, service.getServiceType(), service.getDisplayName() + " " + nameServiceName, clusterID);
            }
        }
    }

    /**
     * Shared by a service and its name services. Both use the same service type and cluster id,
     * but each uses its own name and display name.
     */
    private void updateServiceAttributes(String serviceName, String serviceType, String displayName, String clusterID) {
        // Update TSID attributes for cluster id if available, serviceName, serviceType
        // of this service
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put(TimeSeriesAttributeName.SERVICE_NAME.toString(), serviceName);
        builder.put(TimeSeriesAttributeName.SERVICE_TYPE.toString(), serviceType);
        builder.put(TimeSeriesAttributeName.DISPLAY_NAME.toString(), displayName);
        if (null != clusterID) {
            builder.put(TimeSeriesAttributeName.CLUSTER_ID.toString(), clusterID);
        }

        TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> tsid =
                this.tsHelper.getOrCreateService(serviceName, serviceType);
        tsHelper.updateAttributesIfNecessary(tsid, builder.build());
    }

    /*
     * Update TSID entry for a role.
     */
    private void updateRoleAttributes(ReadOnlyRoleDescriptor role,
                                      ReadOnlyScmDescriptorPlus descriptor) {
        // Update TSID attributes for this role
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        // The hostname is looked up once and used for both the attribute and the entity lookup. A
        // null hostname would make the builder throw.
        String hostname = descriptor.getHostnameForRole(role);

        builder.put(TimeSeriesAttributeName.ROLE_TYPE.toString(), role.getRoleType());
        builder.put(TimeSeriesAttributeName.HOSTNAME.toString(), hostname);
        builder.put(TimeSeriesAttributeName.SERVICE_NAME.toString(), role.getServiceName());
        builder.put(TimeSeriesAttributeName.ROLE_NAME.toString(), role.getName());

        TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> desc =
                this.tsHelper.getOrCreateRole(hostname,
                        role.getHostId(),
                        role.getName(),
                        role.getRoleType());
        tsHelper.updateAttributesIfNecessary(desc, builder.build());
    }

    /**
     * Makes one pass over the roles. It counts all datanodes and the metric-generating namenodes,
     * reads the checkpoint period from a secondary namenode, and queues each role's own entry.
     * Afterwards it adds a service entry with the counts and a separate namenode entry holding the
     * checkpoint period.
     */
    private void updateNonFederatedHdfsFromScmDescriptor(
            ReadOnlyScmDescriptorPlus descriptor,
            List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories,MetricEnum>> bulkVals,
            ReadOnlyServiceDescriptor service,
            Instant timestamp,
            boolean updateAttributes) {
        Preconditions.checkNotNull(descriptor);
        Preconditions.checkNotNull(bulkVals);
        Preconditions.checkNotNull(service);
        Preconditions.checkState(service.getServiceType().equals("HDFS"));
        Preconditions.checkNotNull(timestamp);
        int dataNodes = 0;
        int runningNameNodes = 0;

        // Holds the last NAMENODE met in the loop. Only that namenode receives the
        // checkpoint-period entry.
        ReadOnlyRoleDescriptor namenode = null;
        // Stays at -1 when there is no SECONDARYNAMENODE role. With several secondaries, the last
        // one read wins.
        long hdfsCheckpointPeriod = NO_HDFS_CHECKPOINTER_CONFIGURED;

        for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
            if (role.getRoleType().equals("DATANODE")) {
                dataNodes++;
            } else if (role.getRoleType().equals("NAMENODE")) {
                namenode = role;
                // Only namenodes whose configured status generates metrics count as running.
                // Datanodes are counted whatever their status.
                if (role.getConfiguredStatus().generatesMetrics()) {
                    runningNameNodes++;
                }
            } else if (role.getRoleType().equals("SECONDARYNAMENODE")) {
                hdfsCheckpointPeriod =
                        descriptor.safeGetLong(role, "fs_checkpoint_period", METRIC_PARSE_ERROR);
            }
            
            // Every role, including those counted above, still gets its standard entry, subject to
            // the health-monitoring check.
            updateRoleFromDescriptor(role, descriptor, updateAttributes, timestamp, bulkVals);
        }

        // A fresh map is built for each call, so adding the counts does not touch any other entry.
        // This path sets no DFS_NUM_NAMENODES.
        Map<MetricEnum, Double> serviceMetrics = getDescriptorMetricsForService(service);
        serviceMetrics.put(MetricEnum.DFS_NUM_DATANODES, (double)dataNodes);
        serviceMetrics.put(MetricEnum.NUM_RUNNING_MASTER_ROLE, (double)runningNameNodes);
        tsHelper.addBulkEntryForServiceIfWorthInserting(bulkVals,
                service.getName(),
                service.getServiceType(),
                serviceMetrics,
                timestamp);


        // With no NAMENODE role, the computed checkpoint period is dropped. Otherwise the namenode
        // gets a second entry, separate from the one queued in the role loop.
        if (namenode != null) {
            tsHelper.addBulkEntryForRoleIfWorthInserting(bulkVals,
                    descriptor.getHostnameForRole(namenode),
                    namenode.getHostId(),
                    namenode.getName(),
                    namenode.getRoleType(),
                    ImmutableMap.of(MetricEnum.HDFS_CHECKPOINT_PERIOD, (double) hdfsCheckpointPeriod),
                    timestamp
            );
        }
    }

    /**
     * Common per-role step: stop if health monitoring is off for the role type, refresh attributes
     * if asked, then queue the role's state and health metrics.
     */
    private void updateRoleFromDescriptor(ReadOnlyRoleDescriptor role, ReadOnlyScmDescriptorPlus descriptor,
                                          boolean updateAttributes, Instant timestamp,
                                          List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories,MetricEnum>> bulkVals) {
        if (!descriptor.healthMonitoringEnabled(role.getRoleType())) {
            // skip role insert
            return;
        }

        if (updateAttributes) {
            updateRoleAttributes(role, descriptor);
        }

        tsHelper.addBulkEntryForRoleIfWorthInserting(bulkVals,
                descriptor.getHostnameForRole(role),
                role.getHostId(),
                role.getName(),
                role.getRoleType(),
                getDescriptorMetricsForRole(role),
                timestamp);
    }

    /**
     * Per-name-service accumulator, filled while scanning roles and read once the scan is done.
     * The checkpoint fields start at -1 and take the values of the last role chosen for
     * checkpointing configs.
     */
    private static class NameServiceDescriptorMetrics {
        final Set<ReadOnlyRoleDescriptor> nameNodes = Sets.newHashSet();
        int runningNameNodes = 0;
        long hdfsCheckpointPeriod = NO_HDFS_CHECKPOINTER_CONFIGURED;
        long hdfsCheckpointTransactionLimit = NO_HDFS_CHECKPOINTER_CONFIGURED;
    }

    /**
     * Groups NAMENODE and SECONDARYNAMENODE roles by name service. Each name service gets its own
     * service entry with counts, and each of its namenodes gets checkpoint entries. A final entry
     * with state only covers the whole HDFS service.
     */
    private void updateFederationCapableHdfsFromScmDescriptor(
            ReadOnlyScmDescriptorPlus descriptor,
            List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories,MetricEnum>> bulkVals,
            ReadOnlyServiceDescriptor service,
            Instant timestamp,
            boolean updateAttributes) {
        Preconditions.checkNotNull(descriptor);
        Preconditions.checkNotNull(bulkVals);
        Preconditions.checkNotNull(service);
        Preconditions.checkState(service.getServiceType().equals("HDFS"));
        Preconditions.checkNotNull(timestamp);

        int dataNodes= 0;
        Map<String,NameServiceDescriptorMetrics> nameServiceMetrics = Maps.newHashMap();

        for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
            if (role.getRoleType().equals("DATANODE")) {
                dataNodes++;
            } else if (role.getRoleType().equals("NAMENODE") ||
                    role.getRoleType().equals("SECONDARYNAMENODE")) {
                // A secondary namenode also creates its name service's bucket. A name service with
                // only a secondary therefore gets a service entry with zero namenodes, and its
                // checkpoint values are never attached to any role.
                String nameServiceName = descriptor.getNameServiceName(role);
                NameServiceDescriptorMetrics metrics = nameServiceMetrics.get(nameServiceName);
                if (metrics == null) {
                    metrics = new NameServiceDescriptorMetrics();
                    nameServiceMetrics.put(nameServiceName, metrics);
                }

                if (role.getRoleType().equals("NAMENODE")) {
                    metrics.nameNodes.add(role);
                    if (role.getConfiguredStatus().generatesMetrics()) {
                        metrics.runningNameNodes++;
                    }
                }

                // Checkpoint settings can come from either role type, whichever the descriptor
                // selects. If several roles qualify in one name service, the last one iterated
                // wins.
                if (descriptor.useRoleForCheckpointingConfigs(service, role)) {
                    // rolling up role group values to name service values here
                    metrics.hdfsCheckpointPeriod =
                            descriptor.safeGetLong(role, "fs_checkpoint_period", METRIC_PARSE_ERROR);
                    metrics.hdfsCheckpointTransactionLimit =
                            descriptor.safeGetLong(role, "fs_checkpoint_txns", METRIC_PARSE_ERROR);
                }
            }

            updateRoleFromDescriptor(role, descriptor, updateAttributes, timestamp, bulkVals);
        }

        // The datanode count is for the whole service and is repeated in every name service. For
        // example, with 5 datanodes and two name services of 2 namenodes each, both entries get
        // DFS_NUM_DATANODES 5 and DFS_NUM_NAMENODES 2.
        for (Map.Entry<String, NameServiceDescriptorMetrics> entry : nameServiceMetrics.entrySet()) {
            String nameServiceName = entry.getKey();
            NameServiceDescriptorMetrics metrics = entry.getValue();
            Map<MetricEnum, Double> metricsMap = getDescriptorMetricsForService(service);
            metricsMap.put(MetricEnum.DFS_NUM_DATANODES, (double) dataNodes);
            metricsMap.put(MetricEnum.DFS_NUM_NAMENODES, (double) metrics.nameNodes.size());
            metricsMap.put(MetricEnum.NUM_RUNNING_MASTER_ROLE, (double) metrics.runningNameNodes);

            String nameServiceID = ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(service.getName(), nameServiceName);
            tsHelper.addBulkEntryForServiceIfWorthInserting(bulkVals, nameServiceID, service.getServiceType(),
                    metricsMap, timestamp);

            // Every namenode in the name service gets the same period and transaction-limit
            // values. HashSet order does not matter because all entries are written together.
            for (ReadOnlyRoleDescriptor namenode : metrics.nameNodes) {
                // For Namenode roles only, add metrics for HDFS checkpoint properties
                tsHelper.addBulkEntryForRoleIfWorthInserting(bulkVals,
                        descriptor.getHostnameForRole(namenode),
                        namenode.getHostId(),
                        namenode.getName(),
                        namenode.getRoleType(),
                        ImmutableMap.of(MetricEnum.HDFS_CHECKPOINT_PERIOD, (double) metrics.hdfsCheckpointPeriod,
                                MetricEnum.HDFS_CHECKPOINT_TRANSACTION_LIMIT, (double) metrics.hdfsCheckpointTransactionLimit),
                        timestamp);
            }
        }

        // The parent HDFS service entry carries only the service state. Counts live on the
        // name-service entries.
        tsHelper.addBulkEntryForServiceIfWorthInserting(bulkVals,
                service.getName(),
                service.getServiceType(),
                getDescriptorMetricsForService(service),
                timestamp);
    }

    /**
     * Process state, configured state and start time are always present. Health and health reason
     * are added only when health is not PENDING, so a pending role records no health point.
     */
    private Map<MetricEnum, Double> getDescriptorMetricsForRole(ReadOnlyRoleDescriptor role) {
        Map<MetricEnum, Double> metrics = Maps.newHashMap();
        metrics.put(MetricEnum.SCM_PROCESS_STATE, (double)role.getProcessState().value);
        metrics.put(MetricEnum.SCM_ROLE_STATE, (double)role.getConfiguredStatus().value);
        metrics.put(MetricEnum.ROLE_START_TIME, (double)role.getStartTimeMs());
        Enums.ScmHealth health = role.getHealth();
        if (health != Enums.ScmHealth.PENDING) {
            metrics.put(MetricEnum.SCM_HEALTH, (double)health.value);
            metrics.put(MetricEnum.SCM_HEALTH_REASON, (double)role.getHealthReason().value);
        }
        return metrics;
    }

    /**
     * Used by the HDFS paths, which add their own counts afterwards.
     */
    private Map<MetricEnum, Double> getDescriptorMetricsForService(ReadOnlyServiceDescriptor service) {
        return getDescriptorMetricsForService(service, null, null);
    }

    /*
     * Role counters are optional; when given, their count metrics are added.
     */
    private Map<MetricEnum, Double> getDescriptorMetricsForService(ReadOnlyServiceDescriptor service,
                                                                  RoleCounter rolesCounter,
                                                                  RoleCounter runningRolesCounter) {
        // The service state is always present. If both counters return the same key, the running
        // counter's value wins because it is added second.
        Map<MetricEnum, Double> metrics = Maps.newHashMap();
        metrics.put(MetricEnum.SCM_SERVICE_STATE, (double)service.getConfiguredStatus().value);
        if (rolesCounter != null) {
            metrics.putAll(rolesCounter.getCountMetrics(service.getName(), service.getServiceType()));
        }
        if (runningRolesCounter != null) {
            metrics.putAll(runningRolesCounter.getCountMetrics(service.getName(), service.getServiceType()));
        }

        return metrics;
    }

}
