package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the JobHistory server's REST answers; an unreadable answer is an unchecked error.
 */
public class JobHistoryServerSerialization {
  /**
   * {@code {"jobs":{"job":[...]}}}; empty when there are none ({@code "jobs":null}).
   */
  public List<JobHistoryServerPolledJobInfo.Job> jobList(InputStream is) {
    try {
      // path() never returns null, so a missing "jobs" or "jobs":null ends here as a non-array
      // node and yields the empty list rather than an exception.
      JsonNode jobs = YarnJson.MAPPER.readTree(is).path("jobs").path("job");
      if (!jobs.isArray()) {
        return ImmutableList.of();
      }
      // Arrays.asList gives a fixed-size list: no adds or removes, like the immutable empty list.
      return Arrays.asList(
          YarnJson.MAPPER.treeToValue(jobs, JobHistoryServerPolledJobInfo.Job[].class));
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * {@code {"job":{...}}}.
   */
  public JobHistoryServerPolledJobInfo.JobDetails details(InputStream is) {
    return read(is, "job", JobHistoryServerPolledJobInfo.JobDetails.class);
  }

  /**
   * {@code {"conf":{"path":...,"property":[...]}}}.
   */
  public JobHistoryServerPolledJobInfo.JobConfiguration configuration(InputStream is) {
    return read(is, "conf", JobHistoryServerPolledJobInfo.JobConfiguration.class);
  }

  /**
   * {@code {"jobCounters":{"id":...,"counterGroup":[...]}}}.
   */
  public JobHistoryServerPolledJobInfo.JobCounters counters(InputStream is) {
    return read(is, "jobCounters", JobHistoryServerPolledJobInfo.JobCounters.class);
  }

  /**
   * The object under the answer's single key; null when it is missing.
   */
  private static <T> T read(InputStream is, String key, Class<T> type) {
    try {
      // A missing key or a JSON null under it is not an object, so it yields null rather than an
      // error.
      JsonNode node = YarnJson.MAPPER.readTree(is).path(key);
      return node.isObject() ? YarnJson.MAPPER.treeToValue(node, type) : null;
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }
}
