/*
 * Stand-in for a table of the HBase client, for local runs only (not part of the product): its
 * regions are those of the cluster file (StandInHbaseCluster); a scan reads the table's rows kept
 * in memory, in key order, through the regions that hold them, and fails where a row's region is
 * not served by a live region server or where no region holds it (a hole in the region chain).
 */
package com.wellerix.stubs.cdhclient.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.Result;
import com.wellerix.cmf.cdhclient.common.hbase.ResultScanner;
import com.wellerix.cmf.cdhclient.common.hbase.Scan;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

class StandInHTable implements HTable {
  private final StandInHConnection connection;
  private final String name;

  StandInHTable(StandInHConnection connection, String name) {
    this.connection = connection;
    this.name = name;
  }

  private StandInHbaseCluster.Table table() throws IOException {
    return connection.cluster().table(name);
  }

  @Override
  public byte[] getTableName() {
    return name.getBytes(Charsets.UTF_8);
  }

  @Override
  public String getTableNameAsString() {
    return name;
  }

  @Override
  public String safeGetTableName() {
    return name;
  }

  @Override
  public List<HRegionInfo> getRegions() throws IOException {
    List<HRegionInfo> regions = Lists.newArrayList();
    for (StandInHbaseCluster.Region r : table().regions) {
      regions.add(new HRegionInfo(bytes(r.start), bytes(r.end), false, r.id, bytes(r.name),
          r.name, r.encodedName, false));
    }
    return regions;
  }

  @Override
  public ResultScanner getScanner(Scan scan) throws IOException {
    final StandInHbaseCluster cluster = connection.cluster();
    final StandInHbaseCluster.Table table = cluster.table(name);
    if (table.disabled) {
      throw new IOException("TableNotEnabledException: " + name + " is disabled");
    }
    String start = string(scan.getStartRow());
    String stop = string(scan.getStopRow());
    online(cluster, table, start);
    SortedMap<String, Map<String, String>> rows =
        stop.isEmpty() ? table.rows.tailMap(start) : table.rows.subMap(start, stop);
    final Iterator<Map.Entry<String, Map<String, String>>> it = rows.entrySet().iterator();
    final boolean keyOnly = scan.isKeyOnlyFilter();
    return new ResultScanner() {
      @Override
      public Result next() throws IOException {
        if (!it.hasNext()) {
          return null;
        }
        Map.Entry<String, Map<String, String>> row = it.next();
        online(cluster, table, row.getKey());
        // A keys-only scan gives a row with no cells in this stub, unlike HBase's KeyOnlyFilter,
        // which keeps each cell's column and empties only its value.
        return new Row(row.getKey(), keyOnly ? ImmutableMap.<String, String>of() : row.getValue());
      }

      @Override
      public void close() {
      }
    };
  }

  /** Fails unless a region of a live region server holds the row. */
  private static void online(StandInHbaseCluster cluster, StandInHbaseCluster.Table table,
      String row) throws IOException {
    StandInHbaseCluster.Region region = table.regionOf(row);
    if (region == null) {
      throw new IOException("No region of " + table.name + " holds row '" + row
          + "' (a hole in the region chain)");
    }
    if (!cluster.isLive(region.server)) {
      throw new IOException("NotServingRegionException: region " + region.name
          + " is not online" + (region.server == null ? "" : " on " + region.server));
    }
  }

  @Override
  public void close() {
  }

  private static byte[] bytes(String s) {
    return s.getBytes(Charsets.UTF_8);
  }

  private static String string(byte[] b) {
    return b == null ? "" : new String(b, Charsets.UTF_8);
  }

  /** One row that a scan returns, with its values unless the scan asked for keys only. */
  static class Row implements Result {
    final String key;
    final Map<String, String> values;

    Row(String key, Map<String, String> values) {
      this.key = key;
      this.values = values;
    }

    @Override
    public String toString() {
      return key + values;
    }
  }

  /** The description of a table of the cluster file. */
  static class Descriptor implements HTableDescriptor {
    private final String name;
    private final String namespace;
    private final boolean system;

    Descriptor(StandInHbaseCluster.Table table) {
      this.name = table.name;
      this.namespace = table.namespace;
      this.system = table.isSystem();
    }

    @Override
    public byte[] getName() {
      return bytes(name);
    }

    @Override
    public String getNameAsString() {
      return name;
    }

    @Override
    public String getNamespace() {
      return namespace;
    }

    @Override
    public boolean isSystemTable() {
      return system;
    }
  }
}
