/*
 * Stand-in for an HBase cluster as its client sees it, for local runs only (not part of the
 * product): the clusters are hosts that are not here. The state is a JSON file, read again when
 * it changes:
 *
 *   {"master": "<host of the active master>",
 *    "regionServers": ["<host>,<port>,<startcode>", ...],        the live region servers
 *    "replicationPeers": {"<id>": "<zk-quorum>:<port>:<znode>"},
 *    "tables": {"<[namespace:]name>": {"disabled": false,
 *        "regions": [{"start": "<key>", "end": "<key>", "id": <region id>,
 *                     "server": "<host>,<port>,<startcode>" or absent, "hdfs": false if its
 *                     folder is missing}],
 *        "rows": {"<row key>": {"<family:qualifier>": "<value>"}}}}}
 *
 * An empty start or end key is the open end of the table's key range. The rows are kept in memory
 * from the file's last reading; a scan reads them through the regions that hold them.
 */
package com.wellerix.stubs.cdhclient.hbase;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

class StandInHbaseCluster {
  /** The client setting (or system property) that names the cluster file. */
  static final String FILE_KEY = "stubs.hbase.cluster.file";
  /** The cluster file when none is named, relative to the folder the process starts in. */
  static final String DEFAULT_FILE = "stubs/cluster/hbase/cluster.json";

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final Map<String, StandInHbaseCluster> READ = Maps.newHashMap();

  /** One region of a table. */
  static class Region {
    final Table table;
    final String start;
    final String end;
    final long id;
    final String server;
    final boolean inHdfs;
    final String name;
    final String encodedName;

    Region(Table table, String start, String end, long id, String server, boolean inHdfs) {
      this.table = table;
      this.start = start;
      this.end = end;
      this.id = id;
      this.server = server;
      this.inHdfs = inHdfs;
      String prefix = table.name + "," + start + "," + id;
      this.encodedName = Hashing.md5().hashString(prefix, Charsets.UTF_8).toString();
      this.name = prefix + "." + encodedName + ".";
    }

    boolean holds(String row) {
      // Keys compare as Java strings here, by UTF-16 code unit, where HBase orders row keys as
      // unsigned bytes. The two orders differ only for characters beyond U+FFFF against those from
      // U+E000 up. The same string order sorts the regions and the rows.
      return start.compareTo(row) <= 0 && (end.isEmpty() || row.compareTo(end) < 0);
    }

    String host() {
      return server == null ? null : server.substring(0, server.indexOf(','));
    }
  }

  /** One table with its regions (sorted by start key) and rows. */
  static class Table {
    final String name;
    final String namespace;
    final boolean disabled;
    final List<Region> regions = Lists.newArrayList();
    final NavigableMap<String, Map<String, String>> rows = Maps.newTreeMap();

    Table(String name, boolean disabled) {
      this.name = name;
      int colon = name.indexOf(':');
      this.namespace = colon < 0 ? "default" : name.substring(0, colon);
      this.disabled = disabled;
    }

    boolean isSystem() {
      return "hbase".equals(namespace);
    }

    /** The region that holds a row, or null where the region chain has a hole. */
    Region regionOf(String row) {
      for (Region region : regions) {
        if (region.holds(row)) {
          return region;
        }
      }
      return null;
    }
  }

  final String file;
  final long modified;
  final String master;
  final Set<String> liveServers = Sets.newLinkedHashSet();
  final Map<String, String> replicationPeers = Maps.newLinkedHashMap();
  final Map<String, Table> tables = Maps.newLinkedHashMap();

  private StandInHbaseCluster(File file) throws IOException {
    this.file = file.getPath();
    this.modified = file.lastModified();
    JsonNode root = MAPPER.readTree(file);
    this.master = root.path("master").asText(null);
    for (JsonNode server : root.path("regionServers")) {
      liveServers.add(server.asText());
    }
    for (Iterator<Map.Entry<String, JsonNode>> it = root.path("replicationPeers").fields();
        it.hasNext();) {
      Map.Entry<String, JsonNode> peer = it.next();
      replicationPeers.put(peer.getKey(), peer.getValue().asText());
    }
    for (Iterator<Map.Entry<String, JsonNode>> it = root.path("tables").fields(); it.hasNext();) {
      Map.Entry<String, JsonNode> entry = it.next();
      JsonNode node = entry.getValue();
      Table table = new Table(entry.getKey(), node.path("disabled").asBoolean(false));
      for (JsonNode r : node.path("regions")) {
        table.regions.add(new Region(table, r.path("start").asText(""), r.path("end").asText(""),
            r.path("id").asLong(0), r.hasNonNull("server") ? r.get("server").asText() : null,
            r.path("hdfs").asBoolean(true)));
      }
      table.regions.sort((a, b) -> a.start.compareTo(b.start));
      for (Iterator<Map.Entry<String, JsonNode>> rows = node.path("rows").fields();
          rows.hasNext();) {
        Map.Entry<String, JsonNode> row = rows.next();
        Map<String, String> values = Maps.newTreeMap();
        for (Iterator<Map.Entry<String, JsonNode>> cells = row.getValue().fields();
            cells.hasNext();) {
          Map.Entry<String, JsonNode> cell = cells.next();
          values.put(cell.getKey(), cell.getValue().asText());
        }
        table.rows.put(row.getKey(), values);
      }
      tables.put(table.name, table);
    }
  }

  /**
   * The cluster of a client configuration: the file that its {@link #FILE_KEY} names, else the
   * system property of that name, else {@link #DEFAULT_FILE}; read again when the file changed.
   */
  static StandInHbaseCluster of(ImmutableMap<String, String> conf) throws IOException {
    String path = conf.get(FILE_KEY);
    if (path == null) {
      path = System.getProperty(FILE_KEY, DEFAULT_FILE);
    }
    File file = new File(path);
    if (!file.isFile()) {
      throw new IOException("HBase cluster file " + file.getAbsolutePath() + " not found (set "
          + FILE_KEY + ")");
    }
    synchronized (READ) {
      StandInHbaseCluster cluster = READ.get(path);
      if (cluster == null || cluster.modified != file.lastModified()) {
        cluster = new StandInHbaseCluster(file);
        READ.put(path, cluster);
      }
      return cluster;
    }
  }

  Table table(String name) throws IOException {
    Table table = tables.get(name);
    if (table == null) {
      throw new IOException("TableNotFoundException: " + name);
    }
    return table;
  }

  boolean isLive(String server) {
    return server != null && liveServers.contains(server);
  }
}
