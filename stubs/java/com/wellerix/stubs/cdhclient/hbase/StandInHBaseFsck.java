/*
 * Stand-in for an online hbck run of the HBase client, for local runs only (not part of the
 * product): it checks the region layout of the cluster file (StandInHbaseCluster) and reports to
 * the error reporter what it finds, fixing nothing: a hole or an overlap in a table's key range,
 * a region of an enabled table that no live region server serves, and (with the HDFS check on) a
 * region whose folder is missing.
 */
package com.wellerix.stubs.cdhclient.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.ErrorReporterMirror;
import com.wellerix.cmf.cdhclient.common.hbase.ErrorReporterMirror.ErrorCode;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseFsck;
import com.wellerix.cmf.cdhclient.common.hbase.HbckInfo;
import com.wellerix.cmf.cdhclient.common.hbase.TableInfo;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

class StandInHBaseFsck implements HBaseFsck {
  private final ImmutableMap<String, String> conf;
  private final ExecutorService executor;
  private StandInHbaseCluster cluster;
  private boolean checkHdfs = true;
  private ErrorReporterMirror errors;
  /** The tables of the last run, in the file's order. */
  private final Map<String, Checked> checked = Maps.newLinkedHashMap();

  /** What the run knows of a table: the reporter tells its errors by this object. */
  private static class Checked implements TableInfo {
    final StandInHbaseCluster.Table table;
    /**
     * The set is sorted and holds no duplicates, so the summary lists each live server once, in
     * name order.
     */
    final Set<String> deployedOn = Sets.newTreeSet();

    Checked(StandInHbaseCluster.Table table) {
      this.table = table;
    }
  }

  private static class Info implements HbckInfo {
    private final StandInHbaseCluster.Region region;

    Info(StandInHbaseCluster.Region region) {
      this.region = region;
    }

    @Override
    public String getRegionNameAsString() {
      return region.name;
    }
  }

  StandInHBaseFsck(ImmutableMap<String, String> conf, ExecutorService executor) {
    this.conf = conf;
    this.executor = executor;
  }

  @Override
  public void connect() throws IOException {
    cluster = StandInHbaseCluster.of(conf);
  }

  @Override
  public void setCheckHdfs(boolean checkHdfs) {
    this.checkHdfs = checkHdfs;
  }

  @Override
  public void setErrorReporter(ErrorReporterMirror errorReporter) {
    this.errors = errorReporter;
  }

  @Override
  public void onlineHbck() throws IOException, InterruptedException {
    if (cluster == null) {
      throw new IOException("hbck is not connected");
    }
    if (errors == null) {
      throw new IOException("hbck has no error reporter");
    }
    try {
      executor.submit(() -> {
        check();
        return null;
      }).get();
    } catch (ExecutionException e) {
      // An IOException from check is rethrown as it is, and any other cause is rethrown unchecked.
      Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);
      throw Throwables.propagate(e.getCause());
    }
  }

  private void check() {
    errors.clear();
    checked.clear();
    int regions = 0;
    for (StandInHbaseCluster.Table table : cluster.tables.values()) {
      regions += table.regions.size();
    }
    // Real hbck prints the HBase version here, but this stub prints the cluster file.
    errors.capturePrint("Version: stand-in hbck of " + cluster.file);
    errors.capturePrint("Number of live region servers: " + cluster.liveServers.size());
    errors.capturePrint("Master: " + cluster.master);
    errors.capturePrint("Number of Tables: " + cluster.tables.size());
    errors.capturePrint("Number of regions: " + regions);
    errors.capturePrint("Checking HDFS: " + checkHdfs);
    for (StandInHbaseCluster.Table table : cluster.tables.values()) {
      Checked info = new Checked(table);
      checked.put(table.name, info);
      checkChain(info);
      for (StandInHbaseCluster.Region region : table.regions) {
        checkRegion(info, region);
      }
    }
  }

  /** The regions, sorted by start key, must cover the key range once: no hole, no overlap. */
  private void checkChain(Checked info) {
    StandInHbaseCluster.Table table = info.table;
    if (table.regions.isEmpty()) {
      return;
    }
    String first = table.regions.get(0).start;
    if (!first.isEmpty()) {
      hole(info, "", first);
    }
    for (int i = 1; i < table.regions.size(); i++) {
      StandInHbaseCluster.Region prev = table.regions.get(i - 1);
      StandInHbaseCluster.Region next = table.regions.get(i);
      // An empty end runs to the table's end, so any later region counts as an overlap. For
      // example, an end of 'b' followed by a start of 'c' is a hole from 'b' to 'c'.
      int cmp = prev.end.isEmpty() ? 1 : prev.end.compareTo(next.start);
      if (cmp < 0) {
        hole(info, prev.end, next.start);
      } else if (cmp > 0) {
        errors.reportError(ErrorCode.UNKNOWN, "There is an overlap in the region chain of "
            + table.name + ".", info, new Info(prev), new Info(next));
      }
    }
    String last = table.regions.get(table.regions.size() - 1).end;
    if (!last.isEmpty()) {
      hole(info, last, "");
    }
  }

  private void hole(Checked info, String from, String to) {
    errors.reportError(ErrorCode.UNKNOWN, "There is a hole in the region chain of "
        + info.table.name + " between '" + from + "' and '" + to + "'.", info);
  }

  private void checkRegion(Checked info, StandInHbaseCluster.Region region) {
    boolean deployed = cluster.isLive(region.server);
    if (deployed) {
      info.deployedOn.add(region.server);
    }
    String triple = "{ meta => " + region.name + ", hdfs => "
        + (region.inHdfs ? hdfsDir(region) : "null") + ", deployed => "
        + (deployed ? region.server + ";" + region.name : "") + " }";
    // With the HDFS check off, a missing folder is not reported, and an undeployed region of a
    // disabled table is never reported.
    if (checkHdfs && !region.inHdfs) {
      if (deployed) {
        errors.reportError(ErrorCode.NOT_IN_HDFS, "Region " + triple
            + " found in META, but not in HDFS, and deployed on " + region.server, info);
      } else if (!info.table.disabled) {
        errors.reportError(ErrorCode.NOT_IN_HDFS_OR_DEPLOYED, "Region " + triple
            + " found in META, but not in HDFS or deployed on any region server.", info);
      }
    } else if (!deployed && !info.table.disabled) {
      errors.reportError(ErrorCode.NOT_DEPLOYED, "Region " + triple
          + " not deployed on any region server.", info);
    }
  }

  private static String hdfsDir(StandInHbaseCluster.Region region) {
    String table = region.table.name;
    int colon = table.indexOf(':');
    return "/hbase/data/" + region.table.namespace + "/" + table.substring(colon + 1) + "/"
        + region.encodedName;
  }

  @Override
  public String generateTableSummary() {
    StringBuilder sb = new StringBuilder("Summary:\n");
    for (Checked info : checked.values()) {
      sb.append("Table ").append(info.table.name).append(" is ")
          .append(errors.tableHasErrors(info) ? "inconsistent" : "okay").append(".\n")
          .append("    Number of regions: ").append(info.table.regions.size()).append('\n')
          .append("    Deployed on: ").append(String.join(" ", info.deployedOn)).append('\n');
    }
    return sb.toString();
  }
}
