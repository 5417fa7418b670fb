/*
 * Stage receiver that turns each agent firehose message into time-series writes for services,
 * roles, role directories and Flume components. It also feeds role metrics into a rolling
 * aggregation processor. The constructor builds the store helper and the processor, registers
 * every rollup, then starts the processor. receiveItem collects all entries for one message into a
 * list and writes them in a single bulk call, then returns the same item unchanged. recentItemTime
 * is written on the receiving thread and read through getTimeOfRecentItem. stop shuts the
 * processor down before the base stage.
 */
package com.wellerix.cmon.firehose;

import static com.wellerix.cmon.firehose.ValueAggregatorGroup.Type.COUNTER;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.ValueAggregationProcessor.RollupCategory;
import com.wellerix.cmon.firehose.event.FlumeUpdate;
import com.wellerix.cmon.firehose.event.RoleDirUpdate;
import com.wellerix.cmon.firehose.event.RoleUpdate;
import com.wellerix.cmon.firehose.event.ServiceUpdate;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.TimeSeriesSourceEvent;
import com.wellerix.cmon.pipeline.PipelineStage.ItemReceiver;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesStore.TimeSeriesGroupId;
import com.wellerix.cmon.tstore.TimeSeriesStore.WriteEntry;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleStageReceiver2 extends ItemReceiver<FhMessage> {

  private static final Logger LOG = LoggerFactory.getLogger(RoleStageReceiver2.class);
  /**
   * Wraps LOG with a thirty-minute duration; it is used for warnings that can repeat on every
   * message, such as a missing host ID or an unknown Flume component type.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * A single shared source event, tagged with this class's simple name, accompanies every bulk
   * write.
   */
  private static final TimeSeriesSourceEvent SOURCE_EVENT = new TimeSeriesSourceEvent(
      RoleStageReceiver2.class.getSimpleName());

  private final ValueAggregationProcessor aggProcessor;
  private final TimeSeriesHelper tsHelper;
  private final PollingScmProxy scmProxy;

  /**
   * Latest role-metric timestamp from the last message that carried a role-metrics list; it is
   * null until then. It is volatile because getTimeOfRecentItem may be read from other threads.
   */
  private volatile Instant recentItemTime;

  public RoleStageReceiver2(TimeSeriesStore<TimeSeriesCategories> timeSeriesStore,
      PollingScmProxy scmProxy) {
    tsHelper = new TimeSeriesHelper(timeSeriesStore);
    recentItemTime = null;
    this.scmProxy = scmProxy;
    // Integer division truncates the millisecond setting to whole seconds, so 2500 ms gives 2 s
    // and any value under 1000 gives zero tolerance.
    Duration tolernace = Duration.standardSeconds(CMONConfiguration.getSingleton()
        .getFirehoseAggregationGapToleranceMs() / 1000);
    aggProcessor = new ValueAggregationProcessor("Aggregator for "
        + RoleStageReceiver2.class.getSimpleName(), timeSeriesStore, tolernace);
    // This must run after aggProcessor is assigned, because it registers rollups on the processor
    // and then starts it.
    initAggregation();
  }

  /**
   * Registers counter rollups for HDFS DataNode, HBase operation and Impala metrics. It pairs each
   * HBase latency with its own operation count for averaging, then starts the processor at the
   * health-check interval.
   */
  private void initAggregation() {
    // HDFS metrics.
    aggProcessor.enableRollup(RollupCategory.HDFS, MetricEnum.DN_BYTES_READ, COUNTER);
    aggProcessor.enableRollup(RollupCategory.HDFS, MetricEnum.DN_BYTES_WRITTEN, COUNTER);
    aggProcessor.enableRollup(RollupCategory.HDFS, MetricEnum.DN_NUM_LOCAL_READS, COUNTER);
    aggProcessor.enableRollup(RollupCategory.HDFS, MetricEnum.DN_NUM_LOCAL_WRITES, COUNTER);
    aggProcessor.enableRollup(RollupCategory.HDFS, MetricEnum.DN_NUM_REMOTE_READS, COUNTER);
    aggProcessor.enableRollup(RollupCategory.HDFS, MetricEnum.DN_NUM_REMOTE_WRITES, COUNTER);

    // HBase metrics.
    aggProcessor.enableRollup(RollupCategory.HBASE, MetricEnum.HBASE_OP_PUT_COUNT,
        ValueAggregatorGroup.Type.COUNTER);
    aggProcessor.enableRollup(RollupCategory.HBASE, MetricEnum.HBASE_OP_CHECKANDPUT_COUNT,
        ValueAggregatorGroup.Type.COUNTER);
    aggProcessor.enableRollup(RollupCategory.HBASE, MetricEnum.HBASE_OP_MULTIPUT_COUNT,
        ValueAggregatorGroup.Type.COUNTER);
    aggProcessor.enableRollup(RollupCategory.HBASE, MetricEnum.HBASE_OP_MULTI_COUNT,
        ValueAggregatorGroup.Type.COUNTER);
    aggProcessor.enableRollup(RollupCategory.HBASE, MetricEnum.HBASE_OP_GET_COUNT,
        ValueAggregatorGroup.Type.COUNTER);
    aggProcessor.enableRollup(RollupCategory.HBASE, MetricEnum.HBASE_OP_ICV_COUNT,
        ValueAggregatorGroup.Type.COUNTER);

    // Each latency metric is given the count metric of the same operation, so PUT latency goes
    // with PUT count.
    aggProcessor.enableHadoopAverageRollup(RollupCategory.HBASE,
        MetricEnum.HBASE_OP_PUT_LATENCY, Arrays.asList(MetricEnum.HBASE_OP_PUT_COUNT),
        ValueAggregatorGroup.Type.AVERAGE);
    aggProcessor.enableHadoopAverageRollup(RollupCategory.HBASE,
        MetricEnum.HBASE_OP_CHECKANDPUT_LATENCY,
        Arrays.asList(MetricEnum.HBASE_OP_CHECKANDPUT_COUNT), ValueAggregatorGroup.Type.AVERAGE);
    aggProcessor.enableHadoopAverageRollup(RollupCategory.HBASE,
        MetricEnum.HBASE_OP_MULTIPUT_LATENCY, Arrays.asList(MetricEnum.HBASE_OP_MULTIPUT_COUNT),
        ValueAggregatorGroup.Type.AVERAGE);
    aggProcessor.enableHadoopAverageRollup(RollupCategory.HBASE,
        MetricEnum.HBASE_OP_MULTI_LATENCY, Arrays.asList(MetricEnum.HBASE_OP_MULTI_COUNT),
        ValueAggregatorGroup.Type.AVERAGE);
    aggProcessor.enableHadoopAverageRollup(RollupCategory.HBASE,
        MetricEnum.HBASE_OP_GET_LATENCY, Arrays.asList(MetricEnum.HBASE_OP_GET_COUNT),
        ValueAggregatorGroup.Type.AVERAGE);
    aggProcessor.enableHadoopAverageRollup(RollupCategory.HBASE,
        MetricEnum.HBASE_OP_ICV_LATENCY, Arrays.asList(MetricEnum.HBASE_OP_ICV_COUNT),
        ValueAggregatorGroup.Type.AVERAGE);

    // Impala metrics.
    aggProcessor.enableRollup(RollupCategory.IMPALA, MetricEnum.TOTAL_ASSIGNMENTS,
        ValueAggregatorGroup.Type.COUNTER);
    aggProcessor.enableRollup(RollupCategory.IMPALA, MetricEnum.LOCAL_ASSIGNMENTS,
        ValueAggregatorGroup.Type.COUNTER);
    aggProcessor.enableRollup(RollupCategory.IMPALA, MetricEnum.NUM_QUERIES,
        ValueAggregatorGroup.Type.COUNTER);

    // Start comes last so that every rollup is registered before the processor begins running.
    aggProcessor.start(CMONConfiguration.getSingleton().getHealthCheckInterval());
  }

  @Override
  public FhMessage receiveItem(FhMessage item) {
    // Non-agent messages pass through untouched; this stage never drops or replaces an item.
    if (item.agentMsg == null) {
      return item;
    }

    // Without a host ID nothing from the message is written; the hostname is logged only to help
    // identify the sender.
    if (StringUtils.isEmpty(item.getAgentMsg().getHostId())) {
      THROTTLED_LOG.warn(
          "Received agent message without a valid host ID. Sending agent hostname: "
              + item.getAgentMsg().getHostname());
      return item;
    }

    // Service and role entries share one list so the store receives the whole message in one
    // writeBulk call.
    List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals = Lists.newArrayList();

    handleServiceUpdate(item, bulkVals);
    handleRoleUpdate(item, bulkVals);

    // This is reached even when both update lists are null, in which case an empty list is
    // written.
    tsHelper.getTimeSeriesStore().writeBulk(bulkVals, SOURCE_EVENT);
    return item;
  }

  public void reportState(PrintWriter writer) {
    aggProcessor.reportState(writer);
  }

  public Instant getTimeOfRecentItem() {
    return recentItemTime;
  }

  /**
   * Adds one service entry per update, keyed by service name and type, at that update's own
   * timestamp.
   */
  private void handleServiceUpdate(FhMessage item,
      List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {
    if (item.agentMsg.getServiceUpdates() == null) {
      return; // be defensive...
    }

    for (ServiceUpdate update : item.agentMsg.getServiceUpdates()) {
      Map<MetricEnum, Double> values = MetricPipelineUtilities.extractMetricValues(update
          .getMetrics());
      // The 1000L literal forces long arithmetic; 3,000,000 seconds times 1000 exceeds the int
      // range and would otherwise overflow.
      Instant timestamp = new Instant(1000L * update.getTsSecs());
      bulkVals.add(tsHelper.bulkEntryForService(update.getServiceName().toString(), update
          .getServiceType().toString(), values, timestamp));
    }
  }

  /**
   * For each role update, adds a base role entry, pushes aggregates, and adds one entry per
   * directory and per recognised Flume component. All of these use the update's timestamp. It also
   * tracks the newest timestamp across updates.
   */
  private void handleRoleUpdate(FhMessage item,
      List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {
    if (item.agentMsg.getRoleMetrics() == null) {
      return; // be defensive...
    }

    Instant recentMetricTime = null;
    for (RoleUpdate update : item.agentMsg.getRoleMetrics()) {
      String roleName = update.getRolename().toString();
      String roleType = update.getRoletype().toString();
      Instant timestamp = new Instant(1000L * update.getTsSecs());

      // Keeps the maximum rather than the last timestamp, so the order of updates in the message
      // does not matter.
      if ((recentMetricTime == null) || timestamp.isAfter(recentMetricTime)) {
        recentMetricTime = timestamp;
      }

      Map<MetricEnum, Double> values = MetricPipelineUtilities.extractMetricValues(update
          .getMetrics());

      // basics
      TimeSeriesGroupId<TimeSeriesCategories> id = tsHelper.getOrCreateRole(item.agentMsg
          .getHostname().toString(), roleName, roleType);
      // Base role series are keyed by hostname, role name and role type.
      bulkVals.add(new WriteEntry<TimeSeriesCategories, MetricEnum>(id, timestamp, values));

      // Aggregation.
      pushAggregates(update, timestamp, values);

      // Directories
      if (update.getDirUpdates() != null) {
        for (RoleDirUpdate dirUpdate : update.getDirUpdates()) {
          // Directory series are keyed by path, role name and role type, without the host.
          id = tsHelper
              .getOrCreateRoleDirectory(dirUpdate.getPath(), roleName, roleType);
          bulkVals.add(new WriteEntry<TimeSeriesCategories, MetricEnum>(id, timestamp,
              MetricPipelineUtilities.extractMetricValues(dirUpdate.getMetrics())));
        }
      }

      // Flume source/channel/sink.
      if (update.getFlumeUpdates() != null) {
        for (FlumeUpdate flumeUpdate : update.getFlumeUpdates()) {
          TimeSeriesCategories category;
          String componentType = flumeUpdate.getComponentType();
          // Matching is exact and case-sensitive. Any other type is logged and skipped, and the
          // remaining components of the same role still get processed.
          if (componentType.equals("source")) {
            category = TimeSeriesCategories.FLUME_SOURCE;
          } else if (componentType.equals("channel")) {
            category = TimeSeriesCategories.FLUME_CHANNEL;
          } else if (componentType.equals("sink")) {
            category = TimeSeriesCategories.FLUME_SINK;
          } else {
            THROTTLED_LOG.warn("Unknown Flume component type {}", componentType);
            continue;
          }

          // Flume series are keyed by service name and host ID, whereas the base role series uses
          // the hostname.
          id = tsHelper.getOrCreateFlumeComponent(category, update.getServiceName(), item
              .getAgentMsg().getHostId(), roleName, roleType, flumeUpdate.getComponentName());
          bulkVals.add(new WriteEntry<TimeSeriesCategories, MetricEnum>(id, timestamp,
              MetricPipelineUtilities.extractMetricValues(flumeUpdate.getMetrics())));
        }
      }
    }

    // This is assigned once after the loop. An empty role-metrics list therefore resets it to
    // null, while a null list returns earlier and leaves the previous value.
    recentItemTime = recentMetricTime;
  }

  /**
   * Role types without a rollup category contribute nothing. Otherwise the same values are pushed
   * once per category key, under the role name.
   */
  private void pushAggregates(RoleUpdate update, Instant timestamp,
      Map<MetricEnum, Double> values) {
    String roleType = update.getRoletype();
    RollupCategory category = RollupCategory.fromRoleType(roleType);
    if (category == null) {
      return;
    }

    String serviceName = update.getServiceName();

    List<String> categoryKeys;
    // Only the exact type "DATANODE" uses nameservice keys; for example, a DataNode whose service
    // has two nameservices feeds two separate rollups.
    if (roleType.equals("DATANODE")) {
      // Use the associated name services (if any) of the service.
      categoryKeys = getCategoryKeysForDataNode(update);
    } else {
      // Just include the service name.
      categoryKeys = ImmutableList.of(serviceName);
    }
    for (String categoryKey : categoryKeys) {
      aggProcessor.push(timestamp, category, categoryKey, ContextType.ROLE, update.getRolename(),
          values);
    }
  }

  /**
   * Falls back to the plain service name when there is no proxy or descriptor, when the service is
   * not found, or when its service version is 3. Otherwise it returns one key per nameservice; if
   * the service has no nameservices, the list is empty and no aggregates are pushed.
   */
  private ImmutableList<String> getCategoryKeysForDataNode(RoleUpdate update) {
    String serviceName = update.getServiceName();
    if (scmProxy == null) {
      return ImmutableList.of(serviceName);
    }
    ReadOnlyScmDescriptorPlus descriptor = scmProxy.getScmDescriptor();
    if (descriptor == null) {
      return ImmutableList.of(serviceName);
    }
    ReadOnlyServiceDescriptor service = (ReadOnlyServiceDescriptor) descriptor.getServices().get(
        serviceName);
    if ((service == null) || (service.getServiceVersion() == 3)) {
      return ImmutableList.of(serviceName);
    }

    Builder<String> b = ImmutableList.<String> builder();
    for (String nameService : descriptor.getNameServices(service)) {
      b.add(ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(service.getName(), nameService));
    }
    return b.build();
  }

  @Override
  public void stop() {
    // The aggregation processor is stopped before the base stage stops.
    aggProcessor.stop();
    super.stop();
  }
}
