package com.wellerix.stubs.cdhclient;

import com.wellerix.cmf.cdhclient.common.mapred.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.mapred.HAJobTrackerClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobID;
import com.wellerix.cmf.cdhclient.common.mapred.JobStatus;
import com.wellerix.cmf.cdhclient.common.mapred.MrJob;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobCounterGroup;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobId;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobInProgress;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobProfile;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.xml.XmlEscapers;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an MR1 JobTracker and its job-tracker plug-in (not part of the product): the
 * JobTracker of the JSON file {@code jobtracker/jobs.json} of the stand-in cluster folder (system
 * property {@code cdhclient.stand-in.dir}, default {@code stubs/cluster}), read once per process.
 * It answers only clients that address the file's JobTracker (its host with its RPC port, or with
 * its plug-in port); its task trackers, and its jobs with their profile, state, progress, times
 * (moved by the time between the file's {@code timestamp} and the load), configuration and
 * counters. Killing a job marks it KILLED with the kill time as its finish time, in memory, so
 * every later listing shows it.
 */
class JobTrackerStandIn {
  private static final String FILE = "jobtracker/jobs.json";
  private static final Map<String, JobTrackerStandIn> LOADED = Maps.newHashMap();

  private final String host;
  private final int rpcPort;
  private final int pluginPort;
  private final String haState;
  private final JsonNode taskTrackers;
  private final Map<String, ObjectNode> jobs = Maps.newLinkedHashMap();

  private JobTrackerStandIn(JsonNode root) {
    JsonNode jt = root.path("jobTracker");
    host = jt.path("host").asText();
    rpcPort = jt.path("port").asInt();
    pluginPort = jt.path("huePluginPort").asInt();
    haState = jt.path("haState").asText("ACTIVE");
    taskTrackers = root.path("taskTrackers");
    long shift = root.has("timestamp")
        ? System.currentTimeMillis() - root.get("timestamp").asLong() : 0L;
    for (JsonNode job : root.path("jobs")) {
      ObjectNode j = (ObjectNode) job;
      for (String time : new String[] {"submitTime", "launchTime", "finishTime"}) {
        if (j.path(time).asLong() > 0) {
          j.put(time, j.get(time).asLong() + shift);
        }
      }
      jobs.put(j.path("id").asText(), j);
    }
  }

  /** The JobTracker of the stand-in folder, loaded on first use. */
  static synchronized JobTrackerStandIn get() throws IOException {
    File file = new File(System.getProperty("cdhclient.stand-in.dir", "stubs/cluster"), FILE);
    JobTrackerStandIn jt = LOADED.get(file.getAbsolutePath());
    if (jt == null) {
      if (!file.isFile()) {
        throw new IOException("No JobTracker stand-in file " + file.getAbsolutePath());
      }
      jt = new JobTrackerStandIn(new ObjectMapper().readTree(file));
      LOADED.put(file.getAbsolutePath(), jt);
    }
    return jt;
  }

  private void checkAddress(String addrHost, int port, int expectedPort) throws IOException {
    // Hosts are matched by name and never resolved, so an IP address or another name of the file's
    // host is refused, where a real JobTracker answers whatever name reaches it.
    if (!host.equalsIgnoreCase(addrHost) || port != expectedPort) {
      throw new IOException("Connection refused: no JobTracker at " + addrHost + ":" + port);
    }
  }

  JobClient jobClient(InetSocketAddress address) throws IOException {
    checkAddress(address.getHostString(), address.getPort(), rpcPort);
    return new StandInJobClient();
  }

  HueJobClient hueJobClient(String pluginHost, int port) throws IOException {
    checkAddress(pluginHost, port, pluginPort);
    return new StandInHueJobClient();
  }

  /**
   * The HA client of the JobTracker that the configuration names: its RPC address under
   * mapred.jobtracker.rpc-address.(logical name).(mapred.ha.jobtracker.id).
   */
  HAJobTrackerClient haClient(Map<String, String> conf) throws IOException {
    String key = "mapred.jobtracker.rpc-address." + conf.get("mapred.job.tracker") + "."
        + conf.get("mapred.ha.jobtracker.id");
    String address = conf.get(key);
    if (address == null || address.lastIndexOf(':') < 0) {
      throw new IOException("No JobTracker address " + key + " in the configuration");
    }
    int i = address.lastIndexOf(':');
    checkAddress(address.substring(0, i), Integer.parseInt(address.substring(i + 1).trim()),
        rpcPort);
    return new StandInHAClient();
  }

  private static String state(JsonNode job) {
    return job.path("state").asText("PREP");
  }

  private static boolean isRunning(JsonNode job) {
    return "RUNNING".equals(state(job)) || "PREP".equals(state(job));
  }

  /** job_(JobTracker id)_(number). */
  private static JobID jobId(String id) throws IOException {
    String[] parts = id.split("_");
    if (parts.length != 3 || !"job".equals(parts[0])) {
      throw new IOException("Not a job id: " + id);
    }
    return new JobID(parts[1], Integer.parseInt(parts[2]));
  }

  /** A copy of the job as it is now, or null. */
  private synchronized JsonNode job(String id) {
    return jobs.containsKey(id) ? jobs.get(id).deepCopy() : null;
  }

  /** Copies of all the jobs as they are now. */
  private synchronized List<JsonNode> allJobs() {
    List<JsonNode> ret = Lists.newArrayList();
    for (ObjectNode job : jobs.values()) {
      ret.add(job.deepCopy());
    }
    return ret;
  }

  private synchronized void kill(String id) {
    ObjectNode job = jobs.get(id);
    if (isRunning(job)) {
      job.put("state", "KILLED");
      job.put("finishTime", System.currentTimeMillis());
    }
  }

  /** The HA state the file gives the JobTracker; closing it is a no-op (no connection). */
  private class StandInHAClient implements HAJobTrackerClient, Closeable {
    @Override
    public HAServiceState getHaServiceState() {
      return HAServiceState.valueOf(haState);
    }

    @Override
    public void close() {
    }
  }

  private class StandInJobClient implements JobClient {
    @Override
    public ClusterStatus getClusterStatus() {
      List<String> active = Lists.newArrayList();
      List<String> blacklisted = Lists.newArrayList();
      int maxMaps = 0;
      int maxReduces = 0;
      for (JsonNode tt : taskTrackers) {
        (tt.path("blacklisted").asBoolean() ? blacklisted : active).add(tt.path("name").asText());
        maxMaps += tt.path("mapSlots").asInt();
        maxReduces += tt.path("reduceSlots").asInt();
      }
      int maps = 0;
      int reduces = 0;
      for (JsonNode job : allJobs()) {
        if ("RUNNING".equals(state(job))) {
          maps += job.path("runningMaps").asInt();
          reduces += job.path("runningReduces").asInt();
        }
      }
      return new ClusterStatus(active.size(), blacklisted.size(), 0, 600000L, maps, reduces,
          maxMaps, maxReduces, ClusterStatus.State.RUNNING, active, blacklisted);
    }

    @Override
    public JobStatus[] jobsToComplete() throws IOException {
      List<JobStatus> ret = Lists.newArrayList();
      for (JsonNode job : allJobs()) {
        if (isRunning(job)) {
          ret.add(new JobStatus(jobId(job.path("id").asText()),
              (float) job.path("mapProgress").asDouble(),
              (float) job.path("reduceProgress").asDouble(),
              (float) job.path("cleanupProgress").asDouble(),
              (float) job.path("setupProgress").asDouble(),
              "RUNNING".equals(state(job)) ? JobStatus.RUNNING : JobStatus.PREP,
              job.path("submitTime").asLong(), job.path("user").asText(),
              JobStatus.JobPriority.valueOf(job.path("priority").asText("NORMAL")), "",
              job.path("name").asText()));
        }
      }
      return ret.toArray(new JobStatus[0]);
    }

    @Override
    public MrJob getJob(final String id) {
      if (job(id) == null) {
        return null;
      }
      return new MrJob() {
        @Override
        public void killJob() {
          kill(id);
        }
      };
    }

    @Override
    public Long getJobCounterForJob(JobID id, String counterName) {
      JsonNode job = job(id.toString());
      if (job == null) {
        return null;
      }
      for (JsonNode group : job.path("counters")) {
        if (group.has(counterName)) {
          return group.get(counterName).asLong();
        }
      }
      return null;
    }

    @Override
    public void close() {
    }
  }

  private class StandInHueJobClient implements HueJobClient {
    @Override
    public boolean isConnected() {
      return true;
    }

    @Override
    public List<HueJobInProgress> getJobs() throws IOException {
      List<HueJobInProgress> ret = Lists.newArrayList();
      for (JsonNode job : allJobs()) {
        String id = job.path("id").asText();
        JobID jobId = jobId(id);
        ret.add(new HueJobInProgress(new HueJobId(jobId.getJtIdentifier(), jobId.getId(), id),
            new HueJobProfile(job.path("name").asText(), job.path("user").asText(),
                job.path("queue").asText("default")),
            new HueJobStatus(job.path("setupProgress").asDouble(),
                job.path("mapProgress").asDouble(), job.path("reduceProgress").asDouble(),
                job.path("cleanupProgress").asDouble(), HueJobStatus.State.valueOf(state(job))),
            HueJobInProgress.HueJobPriority.valueOf(job.path("priority").asText("NORMAL")),
            job.path("maps").asInt(), job.path("reduces").asInt(), job.path("submitTime").asLong(),
            job.path("launchTime").asLong(), job.path("finishTime").asLong()));
      }
      return ret;
    }

    private JsonNode known(HueJobId id) throws IOException {
      JsonNode job = job(id.getAsString());
      if (job == null) {
        throw new IOException("Unknown job " + id.getAsString());
      }
      return job;
    }

    /** The job's configuration as a Hadoop configuration XML. */
    @Override
    public String getJobConfXML(HueJobId id) throws IOException {
      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<configuration>\n");
      Iterator<Map.Entry<String, JsonNode>> props = known(id).path("conf").fields();
      while (props.hasNext()) {
        Map.Entry<String, JsonNode> prop = props.next();
        xml.append("<property><name>").append(XmlEscapers.xmlContentEscaper().escape(prop.getKey()))
            .append("</name><value>")
            .append(XmlEscapers.xmlContentEscaper().escape(prop.getValue().asText()))
            .append("</value></property>\n");
      }
      return xml.append("</configuration>\n").toString();
    }

    @Override
    public List<HueJobCounterGroup> getJobCounters(HueJobId id) throws IOException {
      List<HueJobCounterGroup> ret = Lists.newArrayList();
      Iterator<Map.Entry<String, JsonNode>> groups = known(id).path("counters").fields();
      while (groups.hasNext()) {
        Map.Entry<String, JsonNode> group = groups.next();
        ImmutableMap.Builder<String, Long> counters = ImmutableMap.builder();
        Iterator<Map.Entry<String, JsonNode>> values = group.getValue().fields();
        while (values.hasNext()) {
          Map.Entry<String, JsonNode> value = values.next();
          counters.put(value.getKey(), value.getValue().asLong());
        }
        ret.add(new HueJobCounterGroup(group.getKey(), counters.build()));
      }
      return ret;
    }
  }
}
