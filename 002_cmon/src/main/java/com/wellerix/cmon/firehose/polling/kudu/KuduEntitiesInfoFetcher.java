/*
 * Mirrors the tables, tablets and tablet replicas of one Kudu service into the time-series store.
 * doWork asks the service's running masters in list order for a /dump-entities JSON document and
 * keeps the first one that parses in the entities field. postWork then creates a KUDU_TABLE,
 * KUDU_TABLET or KUDU_REPLICA entity for each complete entry. Replica addresses are mapped to
 * tablet server role names through their hosts' IPs and host names. Finally, each category's kept
 * names go to the helper that handles the rest. preWork does nothing and no user is impersonated.
 */
package com.wellerix.cmon.firehose.polling.kudu;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.AbstractFirehoseCdhWork;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.UrlUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link KuduEntitiesInfoFetcher} is responsible for fetching the metadata of KUDU tables,
 * tablets, replicas etc and storing them in the db.
 */
public class KuduEntitiesInfoFetcher extends AbstractFirehoseCdhWork<Void> {
  private static final Logger LOG = LoggerFactory.getLogger(KuduEntitiesInfoFetcher.class);
  /**
   * Carries the warnings for failed master requests and the debug notes for skipped entries; it is
   * built with a 15-minute window.
   */
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private final ReadOnlyServiceDescriptor service;
  private final ReadOnlyScmDescriptorPlus descriptor;
  private final TimeSeriesStore tstore;
  private final HttpConnectionConfigurator httpConnectionConfigurator;

  // Data read from the JSON response.
  private KuduEntitiesResponse entities;
  /**
   * HTTP timeout for master requests, read once at construction.
   */
  private final Duration timeout;

  // This class is fed to the JSON parser to deserialize master response
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class KuduTableEntity {
    /**
     * Field names match the JSON keys; postWork skips a table entry that lacks any of these three.
     */
    @JsonProperty
    public String table_id;
    @JsonProperty
    public String table_name;
    @JsonProperty
    public String state;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class KuduTabletEntity {
    @JsonProperty
    public String table_id;
    @JsonProperty
    public String tablet_id;
    @JsonProperty
    public String state;
    /**
     * Each replica gives only the address of the tablet server holding it.
     */
    @JsonProperty
    public List<KuduReplicaEntity> replicas;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class KuduReplicaEntity {
    /**
     * Expected in host:port form; postWork splits it on the colon.
     */
    @JsonProperty
    public String addr;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class KuduEntitiesResponse {
    /**
     * Top-level document; either list may be absent, which postWork checks before iterating.
     */
    @JsonProperty
    public List<KuduTableEntity> tables;
    @JsonProperty
    public List<KuduTabletEntity> tablets;
  }

  public KuduEntitiesInfoFetcher(ReadOnlyServiceDescriptor service,
      ReadOnlyScmDescriptorPlus descriptor, TimeSeriesStore tstore, CMONConfiguration conf,
      @Nullable HttpConnectionConfigurator httpConnectionConfigurator) {
    // Null arguments fail with NullPointerException and a non-KUDU service with
    // IllegalArgumentException; only the HTTP configurator may be null.
    Preconditions.checkNotNull(service);
    Preconditions.checkArgument("KUDU".equals(service.getServiceType()));
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(conf);
    this.service = service;
    this.descriptor = descriptor;
    this.tstore = tstore;
    this.httpConnectionConfigurator = httpConnectionConfigurator;
    this.timeout = conf.getKuduMasterHttpTimeout();
  }

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConf) {
    // do nothing
  }

  @Override
  public Void doWork(FirehoseClientConfiguration hadoopConf, boolean isNewClientState)
      throws Exception {
    // Iterate through all the Kudu Masters, except if we find one who is alive, we stop. If we
    // do not find any Kudu Master which is up, do nothing.
    List<ReadOnlyRoleDescriptor> masters = Lists.newArrayList(
        ReadOnlyScmDescriptorPlus.getRunningRolesByType(service, "KUDU_MASTER"));
    // There is no shuffle and no attempt limit: masters are tried in list order until one answers.
    for (ReadOnlyRoleDescriptor master : masters) {
      // entities is overwritten on every attempt, so after a full round of failures it is null and
      // postWork does nothing. With no running masters the loop never runs, and the value from an
      // earlier run stays.
      entities = getEntitiesFromMaster(master);
      if (entities == null) {
        continue;
      }
      break;
    }
    return null;
  }

  private KuduEntitiesResponse getEntitiesFromMaster(ReadOnlyRoleDescriptor master) {
    Preconditions.checkNotNull(master);
    // Returns null for a missing endpoint, a null stream, bad JSON or any other exception, so
    // doWork moves on to the next master.
    URL kuduEntitiesUrl = descriptor.getKuduMasterUrlEndPoint(master, "/dump-entities");
    if (null == kuduEntitiesUrl) {
      // Probably this is a no-data scenario.
      return null;
    }

    InputStream is = null;
    try {
      is = getInputStream(kuduEntitiesUrl.toString());
      if (is == null) {
        THROTTLED_LOG.warn("Could not read URL: " + kuduEntitiesUrl.toString());
        return null;
      }
      return JsonUtil2.valueFromStream(KuduEntitiesResponse.class, is);
    } catch (JsonUtil2.JsonRuntimeException ex) {
      // The JSON-specific catch must precede the general one; it only changes the log message.
      THROTTLED_LOG.warn("Could not deserialize response from: "
          + kuduEntitiesUrl.toString(), ex);
      return null;
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Could not read URL: " + kuduEntitiesUrl.toString(), ex);
      return null;
    } finally {
      // closeQuietly does nothing for a null stream, which is what remains when the URL reader
      // threw or returned null.
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Overridable so tests can supply a stream without HTTP; the configured timeout is passed for
   * both timeout parameters.
   */
  @VisibleForTesting
  protected InputStream getInputStream(String url) throws Exception {
    Preconditions.checkNotNull(url);
    return UrlUtil.readUrlWithTimeouts(url, timeout, timeout,
        httpConnectionConfigurator, UrlUtil.EMPTY_REQUEST_PROPERTIES, false);
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConf) {
    // No document from any master in the last doWork means no entity is created or deleted.
    if (null == entities) {
      return;
    }

    // Gather up the role descriptors of all our tservers so we can do address->name translation
    // on the replicas.
    IpAndHostnameKeyedStore<String> tserverNames = new IpAndHostnameKeyedStore<String>();
    // All tablet server roles are included, not only running ones, so replicas on a stopped server
    // can still be named.
    List<ReadOnlyRoleDescriptor> tservers = Lists.newArrayList(
        ReadOnlyScmDescriptorPlus.getRolesByType(service, "KUDU_TSERVER"));
    for (ReadOnlyRoleDescriptor tserver : tservers) {
      ReadOnlyHostDescriptor host = descriptor.getHost(tserver);
      // Each role name is stored under both its host's IP address and its host name, so a replica
      // address in either form resolves.
      tserverNames.put(host.getIpAddress(), host.getName(), tserver.getName());
    }

    // Any entity we saw is one we want to keep.
    Set<String> tableEntityNames = Sets.newHashSet();
    Set<String> tabletEntityNames = Sets.newHashSet();
    Set<String> replicaEntityNames = Sets.newHashSet();
    TimeSeriesEntityType kuduTable =
        TimeSeriesEntityType.fromString("KUDU_TABLE");
    // A type that does not resolve throws NullPointerException before anything is written.
    Preconditions.checkNotNull(kuduTable);
    TimeSeriesEntityType kuduTablet =
        TimeSeriesEntityType.fromString("KUDU_TABLET");
    Preconditions.checkNotNull(kuduTablet);
    TimeSeriesEntityType kuduReplica =
        TimeSeriesEntityType.fromString("KUDU_REPLICA");
    Preconditions.checkNotNull(kuduReplica);

    // Create any new entities we have not already seen.
    if (entities.tables != null) {
      for (KuduTableEntity table : entities.tables) {
        // A skipped entry adds no name to the kept set.
        if (table.table_id == null ||
            table.table_name == null ||
            table.state == null) {
          if (THROTTLED_LOG.isDebugEnabled()) {
            THROTTLED_LOG.debug(String.format("Skipping table entry missing fields: "
                + "(table_id: %s), (table_name: %s), table_state: %s)",
                table.table_id, table.table_name, table.state));
          }
          continue;
        }
        Map<String, String> attributes = Maps.newHashMap();
        // Table state is part of the attribute set, alongside table name and id.
        attributes.put(MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(), service.getName());
        attributes.put("kuduTableName", table.table_name);
        attributes.put("kuduTableId", table.table_id);
        attributes.put("kuduTableState", table.state);
        tableEntityNames.add(TimeSeriesEntityBuilder.fromAttributes(kuduTable, attributes, false)
            .getOrCreate(tstore).getName());
      }
    }
    if (entities.tablets != null) {
      for (KuduTabletEntity tablet : entities.tablets) {
        if (tablet.table_id == null ||
            tablet.tablet_id == null ||
            tablet.state == null) {
          if (THROTTLED_LOG.isDebugEnabled()) {
            THROTTLED_LOG.debug(String.format("Skipping tablet entry missing fields: "
                + "(table_id: %s), (tablet_id: %s), table_state: %s)",
                tablet.table_id, tablet.tablet_id, tablet.state));
          }
          continue;
        }
        Map<String, String> attributes = Maps.newHashMap();
        attributes.put(MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(), service.getName());
        attributes.put("kuduTabletId", tablet.tablet_id);
        attributes.put("kuduTableId", tablet.table_id);
        attributes.put("kuduTabletState", tablet.state);
        tabletEntityNames.add(TimeSeriesEntityBuilder.fromAttributes(kuduTablet, attributes, false)
            .getOrCreate(tstore).getName());
        // Replicas are handled only for tablets that passed the field check, since each replica
        // entity carries its tablet id.
        if (tablet.replicas != null) {
          for (KuduReplicaEntity replica : tablet.replicas) {
            if (replica.addr == null) {
              if (THROTTLED_LOG.isDebugEnabled()) {
                THROTTLED_LOG.debug(String.format("Skipping replica entry missing fields: "
                    + "(addr %s)", replica.addr));
              }
              continue;
            }
            String[] parts = replica.addr.split(":");
            if (parts.length != 2) {
              if (THROTTLED_LOG.isDebugEnabled()) {
                THROTTLED_LOG.debug("Skipping replica entry with unparseable addr: "
                    + replica.addr);
              }
              continue;
            }
            // The port is ignored; only the host part is looked up, and it may match either key
            // stored above.
            String roleName = tserverNames.get(parts[0]);
            if (roleName == null) {
              if (THROTTLED_LOG.isDebugEnabled()) {
                THROTTLED_LOG.debug(
                    "Skipping replica entry we could not find a role for: " + parts[0]);
              }
              continue;
            }
            // The map is reused after the tablet entity has been built; clearing it keeps the
            // tablet's table id and state out of the replica's attributes.
            attributes.clear();
            attributes.put(MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(), service.getName());
            attributes.put(MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(), roleName);
            attributes.put("kuduTabletId", tablet.tablet_id);
            // A replica is identified by service, tablet server role and tablet id, so two entries
            // for the same tablet on one server give one entity name.
            TimeSeriesMetadataStore.TimeSeriesEntity replicaEntity =
                TimeSeriesEntityBuilder.fromAttributes(kuduReplica, attributes, false)
                    .getOrCreate(tstore);
            replicaEntityNames.add(replicaEntity.getName());
          }
        }
      }
    }

    // Deletion runs only after every entry has been processed, so each set is complete. A category
    // whose list was absent passes an empty set.
    TimeSeriesHelper helper = new TimeSeriesHelper(tstore);
    helper.deleteOldEntitiesWithinService(
        service.getName(), tableEntityNames, kuduTable.getCategory());
    helper.deleteOldEntitiesWithinService(
        service.getName(), tabletEntityNames, kuduTablet.getCategory());
    helper.deleteOldEntitiesWithinService(
        service.getName(), replicaEntityNames, kuduReplica.getCategory());
  }

  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    // Requests run without impersonating a user.
    return null;
  }
}
