/*
 * Builds fake firehose messages, each holding one agent message from host "Fake" with a single
 * attempt update whose metrics follow the attempt-context entries of the current metric schema.
 * The public entry points differ only in where randomness comes from and which ids are fixed: a
 * plain Random, a Random with bounded job and attempt numbers, or FakeRandom returning one given
 * value. All of them pass through fakeEntryFromRand, which draws the context, the metric values
 * and any archive records from that same Random.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.domain.AttemptPhase;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.ArchiveRecord;
import com.wellerix.cmon.firehose.event.AttemptContext;
import com.wellerix.cmon.firehose.event.AttemptUpdate;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.StateChange;
import com.wellerix.enterprise.MathUtil;
import com.google.common.base.Preconditions;

import java.math.BigInteger;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Random;

public class FirehoseSerializationUtils {


  /**
   * Bounds for nextInt; with a plain Random the draws are at most 9998 and 99999998, so they fit
   * the %04d and %08d padding below.
   */
  private static final int FOUR_DIGITS = 9999;
  private static final int EIGHT_DIGITS = 99999999;

  public static FhMessage fakeEntry() throws UnknownHostException {
    Random rand = new Random();
    return fakeEntryFromRand(rand, null, null, null, null);
  }

  /**
   * Both ranges must be positive or nextInt throws; e.g. draws 42 and 7 give job_0000000042 and
   * job_0000000042_fake_0000000007.
   */
  public static FhMessage fakeEntry(int jobIdRange, int attemptIdRange)
      throws UnknownHostException {
    Random rand = new Random();
    String jobId =
        String.format("job_%010d", rand.nextInt(jobIdRange));
    String attemptId =
        String.format("%s_fake_%010d", jobId, rand.nextInt(attemptIdRange));
    return fakeEntryFromRand(rand, jobId, attemptId, null, null);
  }
  
  // Uses the given value in place of random numbers, together with whatever
  // params are passed in.
  public static FhMessage fakeEntryWithValue(int value, String jobId, String attemptId, 
      MetricSchema.AttemptStatus attemptStatus, AttemptPhase taskPhase)
    throws UnknownHostException {
    Random rand = new FakeRandom(value);
    return fakeEntryFromRand(rand, jobId, attemptId, attemptStatus, taskPhase);
  }

  private static FhMessage fakeEntryFromRand(Random rand, String jobId, String attemptId, 
      MetricSchema.AttemptStatus attemptStatus, AttemptPhase taskPhase) throws UnknownHostException {
    AgentMsg msg = new AgentMsg();
    msg.setTsSecs(System.currentTimeMillis());
    msg.setHostname("Fake");
    msg.setHostUpdate(null);
    msg.setAttemptMetrics(new ArrayList<AttemptUpdate>());
    msg.getAttemptMetrics().add(fakeAttemptUpdate(rand, jobId, attemptId, 
        attemptStatus, taskPhase));
    msg.setRoleMetrics(new ArrayList<>());
    return new FhMessage(msg);
  }

  /**
   * The task id is always built from the job id, while a given attempt id is used as is, even if
   * it does not match that task. E.g. draws 12345, 42 and 7 give job_00012345, job_00012345_f0042
   * and job_00012345_f0042_0007.
   */
  private static AttemptContext fakeAttemptContext(Random rand, String jobId, 
      String attemptId) {
    AttemptContext res = new AttemptContext();
    if(jobId == null) {
      jobId = String.format("job_%08d", rand.nextInt(EIGHT_DIGITS));
    }
    res.setJobId(jobId);
    res.setTaskId(String.format("%s_f%04d", jobId, rand.nextInt(FOUR_DIGITS)));
    if(attemptId == null) {
      attemptId = String.format("%s_%04d", res.getTaskId(), rand.nextInt(FOUR_DIGITS));
    }    
    res.setTaskAttemptId(attemptId);
    res.setServiceName("service_name");
    return res;
  }

  /**
   * All times come from one duration, so end is start plus duration and both the last-update
   * offset and the step are drawn below it. The sample count is duration / step + 1 in integer
   * division, e.g. duration 100 and step 30 give 4.
   */
  private static ArchiveRecord fakeArchiveRecord(Random rand) {
    ArchiveRecord res = new ArchiveRecord();
    int duration = rand.nextInt(Integer.MAX_VALUE);
    res.setStartTsSecs((long) rand.nextInt(Integer.MAX_VALUE));
    res.setEndTsSecs(res.getStartTsSecs() + duration);

    res.setLastUpdateTsSecs(res.getStartTsSecs() +
        rand.nextInt(duration));
    res.setStepSecs((long) rand.nextInt(duration));

    res.setLastValue(rand.nextDouble());
    res.setMinimum(rand.nextDouble());
    res.setAverage(rand.nextDouble());
    res.setMaximum(rand.nextDouble());
    res.setDeviation(rand.nextDouble());
    res.setNsamples((duration / res.getStepSecs()) + 1);
    return res;
  }

  /**
   * Null status and phase default to RUNNING and MAP; one value is added per attempt-context
   * metric in schema order, chosen by the metric's type.
   */
  private static AttemptUpdate fakeAttemptUpdate(Random rand, String jobId, 
      String attemptId, MetricSchema.AttemptStatus attemptStatus, AttemptPhase taskPhase) {
    if(attemptStatus == null) {
      attemptStatus = MetricSchema.AttemptStatus.RUNNING;
    }
    if(taskPhase == null) {
      taskPhase = AttemptPhase.MAP;
    }
    MetricSchema schema = MetricSchema.getCurrentSchema();
    AttemptUpdate res = new AttemptUpdate();
    res.setTsSecs(System.currentTimeMillis());
    res.setContext(fakeAttemptContext(rand, jobId, attemptId));

    res.setMetrics(new ArrayList<MetricValue>());
    for (MetricInfo mi : schema.getMetricInfo(
        MetricSchema.MetricContextEnum.ATTEMPT.toString())) {
      MetricValue metric = new MetricValue();
      metric.setId(mi.getId());
      // The four known STATE ids take their enum ordinal, any other STATE metric fails checkState,
      // and an unlisted type throws RuntimeException.
      switch (mi.getType()) {
      case BOOLEAN:
        metric.setValue(false);
        break;
      case DOUBLE:
        metric.setValue(Math.abs(rand.nextDouble()));
        break;
      case LONG:
        // fall through
      case TIMESTAMP:
        // take the absolute value so the fake value is never negative
        metric.setValue(MathUtil.safeAbs(rand.nextLong()));
        break;
      case COUNTER:
      case GAUGE:
        metric.setValue(fakeArchiveRecord(rand));
        break;
      case STATE:
        StateChange sc = new StateChange();
        metric.setValue(sc);
        if (metric.getId() == MetricEnum.ATTEMPT_STATUS.getUniqueMetricId()) {
          sc.setStateIdx(attemptStatus.ordinal());
        } else if (metric.getId() == MetricEnum.PHASE.getUniqueMetricId()) {
          sc.setStateIdx(taskPhase.ordinal());
        } else if (metric.getId() == MetricEnum.PROCESS_STATE.getUniqueMetricId()) {
          sc.setStateIdx(MetricSchema.ProcessState.RUNNING.ordinal());
        } else if (metric.getId() == MetricEnum.TASK_TYPE.getUniqueMetricId()) {
          sc.setStateIdx(MetricSchema.TaskType.MAP.ordinal());
        } else {
          Preconditions.checkState(false, "Did not expect '" + mi + "' to be of type STATE");
        }
        break;
      case STRING:
        // A 130-bit non-negative number written in base 32 gives at most 26 characters.
        metric.setValue(new BigInteger(130, rand).toString(32));
        break;
      default:
        throw new RuntimeException("Unknown type: " + mi.getType());
      }
      res.getMetrics().add(metric);
    }

    return res;
  }

  /**
   * nextBoolean is true for any non-zero value, nextInt(n) returns the larger of n and the value,
   * and the other overridden draws return the value itself.
   */
  static class FakeRandom extends Random {
    private final int value;

    FakeRandom(int val) {
      this.value = val;
    }

    @Override
    public boolean nextBoolean() {
      return value != 0;
    }
    
    @Override
    public double nextDouble(){
      return value;
    }

    @Override
    public float nextFloat() {
      return value;
    }

    @Override
    public int nextInt() {
      return value;
    }

    @Override
    public int nextInt(int n) {
      return Math.max(n, value);
    }
    
    @Override
    public long nextLong() {
      return value;
    }
  }
}
