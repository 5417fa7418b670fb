package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmon.pipeline.Pipeline;
import com.wellerix.cmon.pipeline.PipelineStage;
import com.wellerix.cmon.pipeline.PipelineStage.ItemReceiver;
import com.wellerix.cmon.pipeline.PipelineStageMXBean;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.enterprise.JmxUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The pipeline that agent messages go through. Its stages depend on the pipeline type: the
 * service monitor writes role metrics, the host monitor host metrics, the activity monitor (its
 * stages added by Firehose) feeds its activity tree and watch. A debug recording stage
 * comes first when a recording file is configured.
 */
public class FirehosePipeline extends Pipeline<FhMessage> {

  public enum PipelineType {
    SERVICE_MONITORING("SERVICEMONITOR"),
    HOST_MONITORING("HOSTMONITOR"),
    ACTIVITY_MONITORING_TREE("ACTIVITYMONITOR");

    private final String roleType;

    PipelineType(String roleType) {
      this.roleType = roleType;
    }

    /**
     * The role type of the management service role that runs this pipeline.
     */
    public String getRoleType() {
      return roleType;
    }
  }

  private final TimeSeriesStore timeSeriesStore;
  private final LDBSubjectRecordStore subjectRecordStore;
  private final ImpalaQueryManager impalaQueryManager;
  private final List<String> jmxNames = new ArrayList<String>();

  public FirehosePipeline(TimeSeriesStore timeSeriesStore,
      LDBSubjectRecordStore subjectRecordStore,
      PipelineType pipelineType,
      PollingScmProxy scmProxy,
      HttpConnectionConfigurator httpConnectionConfigurator,
      ImpalaQueryManager impalaQueryManager,
      SolrMetricsHelper solrMetricsHelper) {
    // The enum name becomes part of every stage and JMX name, e.g.
    // "FirehosePipeline_HOST_MONITORING".
    super("FirehosePipeline_" + pipelineType);
    this.timeSeriesStore = timeSeriesStore;
    this.subjectRecordStore = subjectRecordStore;
    this.impalaQueryManager = impalaQueryManager;

    // Thread counts and queue size are read once, when the pipeline is built; later configuration
    // changes do not resize it.
    CMONConfiguration conf = CMONConfiguration.getSingleton();
    DebugRecordingReceiver recorder = new DebugRecordingReceiver(conf);
    if (recorder.isEnabled()) {
      // This is added before the switch so that recording is the first stage, ahead of the stage
      // that handles the messages.
      addStage(pipelineType + "-debugRecording", 1, recorder);
    }
    switch (pipelineType) {
      case SERVICE_MONITORING:
        addStage(pipelineType + "-role", conf.getPipelineRoleNumThreads(),
            new RoleStageReceiver(timeSeriesStore, scmProxy, impalaQueryManager,
                solrMetricsHelper));
        break;
      case HOST_MONITORING:
        addStage(pipelineType + "-host", conf.getPipelineHostNumThreads(),
            new HostUpdateReceiver(timeSeriesStore, scmProxy, conf));
        break;
      // ACTIVITY_MONITORING_TREE gets no stage here; its stages come through addStage.
      default:
        break;
    }
  }

  /** Adds a stage after the others; the activity monitor's stages are added by the daemon. */
  void addStage(String stageName, int threads, ItemReceiver<FhMessage> receiver) {
    PipelineStage<FhMessage> stage = new PipelineStage<FhMessage>(stageName, threads, threads,
        CMONConfiguration.getSingleton().getPipelineQueueSize());
    stage.setItemReceiver(receiver);
    addStage(stage);
    // The JMX name derives from the stage name alone. A second pipeline of the same type collides
    // with these names until unregisterJmxBeans has run.
    String jmxName = String.format(PipelineStageMXBean.NAME_FORMAT, stageName);
    JmxUtil.register(stage, jmxName);
    jmxNames.add(jmxName);
  }

  /**
   * Removes the stages' JMX beans, so that another pipeline of the same type can register its own.
   */
  public void unregisterJmxBeans() {
    for (String jmxName : jmxNames) {
      JmxUtil.unregister(jmxName);
    }
    // Clearing the list makes a second call a no-op.
    jmxNames.clear();
  }

  public TimeSeriesStore getTimeSeriesStore() {
    return timeSeriesStore;
  }

  public LDBSubjectRecordStore getSubjectRecordStore() {
    return subjectRecordStore;
  }

  public ImpalaQueryManager getImpalaQueryManager() {
    return impalaQueryManager;
  }
}
