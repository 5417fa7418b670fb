/*
 * Builds mock firehose messages for feeding the pipeline. getMockFhMessage wraps an AgentMsg in an
 * FhMessage. populateMockHostStats and populateMockAttemptStats then replace that AgentMsg's
 * host_metrics or attempt_metrics lists wholesale. addLongMockAttemptStat and addARMockAttemptStat
 * instead append one metric to the first entry of attempt_metrics. Because
 * populateMockAttemptStats overwrites the list, any append calls made before it are lost, so call
 * it first when combining them; populateMockActivityStats stands apart and builds its own
 * FhMessage from an ActivityUpdate rather than an AgentMsg.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.UnknownMetricException;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.domain.AttemptPhase;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.ArchiveRecord;
import com.wellerix.cmon.firehose.event.AttemptContext;
import com.wellerix.cmon.firehose.event.AttemptUpdate;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.StateChange;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for creating mock messages to be sent through the pipeline.
 */
public class FhMessageGenerator {
    static final Logger LOG = LoggerFactory.getLogger(FhMessageGenerator.class);

    private static final int REPORT_STEP = 5;

    public static final int N_HOST_TIME_SERIES_GENERATED = 4;


    // Host specific hardcoded values for mock data generation
    public static final long N_MAP_SLOTS = 4;
    public static final long N_REDUCE_SLOTS = 4;

    public static final int N_HOSTS = 2;
    public static final int N_ATTEMPT_TIME_SERIES_PER_GEN = 1;
    public static final int N_ACTIVITY_TIME_SERIES_PER_GEN = 2;

    /**
     * Builds a mock message for the given host and timestamp, coming from the
     * local host. Returns null if the local host address can't be determined.
     */
    public static FhMessage getMockFhMessage(CharSequence hostname, long timestamp) {
        // The same timestamp goes unchanged into both ts_secs and the FhMessage, so the caller
        // picks the unit.
        AgentMsg agentmsg = new AgentMsg();
        agentmsg.hostname = hostname.toString();
        agentmsg.ts_secs = timestamp;

        try {
            return new FhMessage(InetAddress.getLocalHost(), agentmsg, timestamp);
        } catch (UnknownHostException e) {
            LOG.error("Unable to determine localhost address", e);

            return null;
        }
    }

    /**
     * Adds a set of mock host stat metric values to the message passed in.
     */
    public static FhMessage populateMockHostStats(FhMessage fhMsg, long timestamp, String hostname) {
        // Unseeded, so the archive fields for metric ids 3 and 5 differ on every call; only the
        // timestamp, the 5L and the slot counts are predictable.
        Random random = new Random();

        // A fresh list is assigned at the end, so any host metrics already on the message are
        // replaced, not merged.
        List<MetricValue> hostMetrics = new ArrayList<MetricValue>();

        MetricValue newMetric = new MetricValue();
        newMetric.id = 3;
        // Random ints fill every slot except the third, which carries the caller's timestamp, and
        // the fourth, which is fixed at 5L.
        newMetric.value = AvroUtil.makeArchiveRecord(
                random.nextInt(),
                random.nextInt(),
                timestamp,
                5L,
                random.nextInt(),
                random.nextInt(),
                random.nextInt(),
                random.nextInt(),
                random.nextInt(),
                random.nextInt());
        hostMetrics.add(newMetric);

        newMetric = new MetricValue();
        newMetric.id = 4;
        // The slot constants are boxed as longs, so ids 4 and 6 hold the fixed value 4 in every
        // message built here.
        newMetric.value = N_MAP_SLOTS;
        hostMetrics.add(newMetric);

        newMetric = new MetricValue();
        newMetric.id = 5;
        newMetric.value = AvroUtil.makeArchiveRecord(
                random.nextInt(),
                random.nextInt(),
                timestamp,
                5L,
                random.nextInt(),
                random.nextInt(),
                random.nextInt(),
                random.nextInt(),
                random.nextInt(),
                random.nextInt());
        hostMetrics.add(newMetric);

        newMetric = new MetricValue();
        newMetric.id = 6;
        newMetric.value = N_REDUCE_SLOTS;
        hostMetrics.add(newMetric);

        fhMsg.getAgentMsg().host_metrics = hostMetrics;

        return fhMsg;
    }

    /**
     * Appends one long-valued metric to the first AttemptUpdate, creating that update only when
     * attempt_metrics is empty. Once an update exists, activityName and attemptId are ignored:
     * calling with ("jobA", "a1") and then ("jobB", "b1") puts both metrics under the jobA/a1
     * context.
     */
    public static void addLongMockAttemptStat(FhMessage fhMsg, String activityName, String attemptId,
            int metricId, long metricValue) {
        // Add the single non system metric
        MetricValue newMetric = new MetricValue();
        newMetric.id = metricId;
        newMetric.value = metricValue;

        // attempt_metrics must already be non-null here, since isEmpty is called on it directly.
        if (fhMsg.getAgentMsg().attempt_metrics.isEmpty()) {
            AttemptUpdate attemptUpdate = new AttemptUpdate();

            AttemptContext context = new AttemptContext();
            context.job_id = activityName;
            context.task_attempt_id = attemptId;
            // The task id is derived from the activity, so "job_7" becomes "fakeTask_job_7"; each
            // attempt builder here uses the same rule.
            context.task_id = "fakeTask_" + activityName;

            attemptUpdate.context = context;
            attemptUpdate.metrics.add(newMetric);

            // Arrays.asList gives a fixed-size list. Later calls only add to the element's
            // metrics, but adding a second AttemptUpdate to this list would throw
            // UnsupportedOperationException.
            fhMsg.getAgentMsg().attempt_metrics = Arrays.asList(attemptUpdate);
        } else {
            fhMsg.getAgentMsg().attempt_metrics.get(0).metrics.add(newMetric);
        }
    }

    /**
     * Same flow as addLongMockAttemptStat, but the value is wrapped in an ArchiveRecord stamped
     * with the current wall-clock time rather than any message timestamp.
     */
    public static void addARMockAttemptStat(FhMessage fhMsg, String activityName, String attemptId, int metricId,
            double metricValue) {
        // Add the single non system metric
        MetricValue newMetric = new MetricValue();
        newMetric.id = metricId;

        Date metricDate = new Date();
        // The first three slots share one millisecond reading and metricValue fills all five
        // double slots; for 2.5 the record is (now, now, now, 5L, 2.5, 2.5, 2.5, 2.5, 2.5, 1L).
        ArchiveRecord archive = AvroUtil.makeArchiveRecord(metricDate.getTime(), metricDate.getTime(),
                metricDate.getTime(), 5L, metricValue, metricValue, metricValue, metricValue, metricValue, 1L);

        newMetric.value = archive;

        if (fhMsg.getAgentMsg().attempt_metrics.isEmpty()) {
            AttemptUpdate attemptUpdate = new AttemptUpdate();

            AttemptContext context = new AttemptContext();
            context.job_id = activityName;
            context.task_attempt_id = attemptId;
            context.task_id = "fakeTask_" + activityName;

            attemptUpdate.context = context;
            attemptUpdate.metrics.add(newMetric);

            fhMsg.getAgentMsg().attempt_metrics = Arrays.asList(attemptUpdate);
        } else {
            fhMsg.getAgentMsg().attempt_metrics.get(0).metrics.add(newMetric);
        }
    }

    /**
     * Adds a set of mock attempt stat metric values to the message passed in.
     */
    public static void populateMockAttemptStats(FhMessage fhMsg, String activityName, String attemptId,
            String taskTrackerName, AttemptPhase attemptPhase, CMONSchema.AttemptStatus status, long timestampMs) {
        Date fakeDate = new Date(timestampMs);
        List<AttemptUpdate> attemptMetrics = new ArrayList<AttemptUpdate>();

        AttemptUpdate attemptUpdate = new AttemptUpdate();
        List<MetricValue> metrics = new ArrayList<MetricValue>();

        MetricValue newMetric = new MetricValue();
        // Start time is stored in milliseconds, while the state changes below use timestampMs
        // times 1000.
        newMetric.id = CMONSchema.START_TIME;
        newMetric.value = fakeDate.getTime();
        metrics.add(newMetric);

        newMetric = new MetricValue();
        newMetric.id = CMONSchema.TT_NAME;
        newMetric.value = taskTrackerName;
        metrics.add(newMetric);

        newMetric = new MetricValue();
        newMetric.id = CMONSchema.PROCESS_STATE;
        StateChange newState = new StateChange();
        // Process state is RUNNING whatever the status argument is, and this StateChange gets no
        // timestamp.
        newState.state_idx = CMONSchema.ProcessState.RUNNING.ordinal();
        newMetric.value = newState;
        metrics.add(newMetric);

        newMetric = new MetricValue();
        newMetric.id = CMONSchema.ATTEMPT_STATUS;
        newState = new StateChange();
        // NOTE: We're using microsecond resolution
        newState.ts_secs = fakeDate.getTime() * 1000;
        // Ordinal encoding ties the stored value to the declaration order of AttemptStatus, so
        // reordering its constants changes what is sent.
        newState.state_idx = status.ordinal();
        newMetric.value = newState;
        metrics.add(newMetric);

        newMetric = new MetricValue();
        // Uses fixed values rather than random ones, so this record for id 19 depends only on
        // timestampMs.
        ArchiveRecord archive = AvroUtil.makeArchiveRecord(
                fakeDate.getTime(), fakeDate.getTime(), fakeDate.getTime(), 5L, 1.0, 1.0, 1.0, 1.0, 0.0, 1L);

        newMetric.id = 19;
        newMetric.value = archive; // Completely simulated, needs to reflect init CPU
        metrics.add(newMetric);

        // Phase is optional; with null the update carries five metrics, otherwise six.
        if (attemptPhase != null) {
            // TODO: Maybe should put state in alternate section. Under task the
            // AttemptPhase seems "more higher level" than the AttemptStatus.

            newMetric = new MetricValue();
            newMetric.id = CMONSchema.PHASE;

            StateChange stateChange = new StateChange();
            // Uses the same microsecond scaling as the status change: a timestampMs of 2,000 gives
            // ts_secs 2,000,000.
            stateChange.ts_secs = fakeDate.getTime() * 1000;
            stateChange.state_idx = attemptPhase.ordinal();
            newMetric.value = stateChange;

            metrics.add(newMetric);
        }

        attemptUpdate.metrics = metrics;

        AttemptContext context = new AttemptContext();
        context.job_id = activityName;
        context.task_attempt_id = attemptId;
        context.task_id = "fakeTask_" + activityName;

        attemptUpdate.context = context;
        attemptMetrics.add(attemptUpdate);

        // Replaces attempt_metrics with a mutable one-element list, dropping anything added
        // earlier; later addLongMockAttemptStat or addARMockAttemptStat calls then append to this
        // update.
        fhMsg.getAgentMsg().attempt_metrics = attemptMetrics;
    }

    /**
     * Builds a standalone FhMessage from an ActivityUpdate, not an AgentMsg. Each metric is
     * wrapped in an FhMetric keyed by activityName and dated at timestamp. The name metric and the
     * id 19 record are added on every call; the others are added only when their argument is
     * non-null or positive.
     */
    public static FhMessage populateMockActivityStats(String activityName, String parentId,
            ActivityStatus status, long startTime, long endTime, double cpuUser,
            long timestamp) throws UnknownMetricException {
        ActivityUpdate activityUpdate = new ActivityUpdate(activityName);

        Date fakeDate = new Date(timestamp);

        MetricValue name = new MetricValue();
        name.id = CMONSchema.ACTIVITY_NAME;
        name.value = activityName;
        FhMetric fhMetric = new FhMetric(activityName, name, fakeDate, CMONSchema.getSingleton());
        activityUpdate.add(fhMetric);

        // A null parentId or status, and a zero or negative startTime, endTime or cpuUser, each
        // leave their metric out; a startTime of 0 means no START_TIME is sent.
        if (parentId != null) {
            MetricValue parent = new MetricValue();
            parent.id = CMONSchema.PARENT_ID;
            parent.value = parentId;
            fhMetric = new FhMetric(activityName, parent, fakeDate, CMONSchema.getSingleton());
            activityUpdate.add(fhMetric);
        }

        if (status != null) {
            MetricValue statusInfo = new MetricValue();
            statusInfo.id = CMONSchema.ACTIVITY_STATUS;

            StateChange stateChange = new StateChange();
            // Unlike the attempt builders, this timestamp is in whole seconds: integer division
            // turns 1,999 ms into 1.
            stateChange.ts_secs = fakeDate.getTime() / 1000;
            stateChange.state_idx = status.ordinal();
            statusInfo.value = stateChange;

            fhMetric = new FhMetric(activityName, statusInfo, fakeDate, CMONSchema.getSingleton());
            activityUpdate.add(fhMetric);
        }

        if (startTime > 0) {
            MetricValue start = new MetricValue();
            start.id = CMONSchema.START_TIME;
            start.value = startTime;
            fhMetric = new FhMetric(activityName, start, fakeDate, CMONSchema.getSingleton());
            activityUpdate.add(fhMetric);
        }

        if (endTime > 0) {
            MetricValue end = new MetricValue();
            end.id = CMONSchema.FINISH_TIME;
            end.value = endTime;
            fhMetric = new FhMetric(activityName, end, fakeDate, CMONSchema.getSingleton());
            activityUpdate.add(fhMetric);
        }

        if (cpuUser > 0) {
            MetricValue cpuUserMetric = new MetricValue();
            cpuUserMetric.id = 18;
            Random random = new Random();
            // Random ints fill the first two slots, the timestamp the third, and cpuUser four of
            // the double slots; 0.0 and 1L are fixed.
            cpuUserMetric.value = AvroUtil.makeArchiveRecord(
                    random.nextInt(),
                    random.nextInt(),
                    fakeDate.getTime(),
                    1L,
                    cpuUser,
                    cpuUser,
                    cpuUser,
                    cpuUser,
                    0.0,
                    1L);
            fhMetric = new FhMetric(activityName, cpuUserMetric, fakeDate, CMONSchema.getSingleton());
            activityUpdate.add(fhMetric);

        }

        // Added even when cpuUser is 0, with random floats in [0, 1), so each message differs.
        MetricValue cpuSysMetric = new MetricValue();
        cpuSysMetric.id = 19;
        Random random = new Random();
        cpuSysMetric.value = AvroUtil.makeArchiveRecord(
                random.nextInt(),
                random.nextInt(),
                fakeDate.getTime(),
                1L,
                random.nextFloat(),
                random.nextFloat(),
                random.nextFloat(),
                random.nextFloat(),
                0.0,
                1L);
        fhMetric = new FhMetric(activityName, cpuSysMetric, fakeDate, CMONSchema.getSingleton());
        activityUpdate.add(fhMetric);

        // Host updates and Attempt updates irrelevant
        return new FhMessage(activityUpdate);
    }
}
