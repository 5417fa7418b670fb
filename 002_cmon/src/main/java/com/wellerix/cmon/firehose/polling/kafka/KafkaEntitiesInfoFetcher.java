/*
 * Discovers the topics of one Kafka service by asking its running brokers for a JSON topic list,
 * then mirrors those topics into the time-series store. doWork tries shuffled brokers until one
 * returns a non-empty map or the failure limit is reached, and keeps that map in the topics field.
 * postWork runs after it and turns each topic into a KAFKA_TOPIC entity. It hands the kept entity
 * names to the helper that handles the service's other topic entities, then deletes producer and
 * consumer entities whose topic is gone. preWork does nothing and no user is impersonated.
 */
package com.wellerix.cmon.firehose.polling.kafka;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.AbstractFirehoseCdhWork;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.UrlUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link KafkaEntitiesInfoFetcher} is responsible for fetching the metadata of KAFKA Topics etc
 * and storing them in the db.
 */
public class KafkaEntitiesInfoFetcher extends AbstractFirehoseCdhWork<Void> {
  private static final Logger LOG = LoggerFactory.getLogger(KafkaEntitiesInfoFetcher.class);
  /**
   * Warnings and debug output in this class go through this logger, which is built around LOG with
   * a 15-minute window.
   */
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Entity type names looked up in cleanupProducerAndConsumerEntities; if either does not resolve,
   * that cleanup is skipped.
   */
  private static final String KAFKA_PRODUCER_ENTITY_TYPE_NAME = "KAFKA_PRODUCER";
  private static final String KAFKA_CONSUMER_ENTITY_TYPE_NAME = "KAFKA_CONSUMER";

  private final ReadOnlyServiceDescriptor service;
  private final ReadOnlyScmDescriptorPlus descriptor;
  private final TimeSeriesStore tstore;
  private final HttpConnectionConfigurator httpConnectionConfigurator;

  // Data read from the JSON response.
  private Map<String, KafkaTopicProperties> topics;
  /**
   * Per-request HTTP timeout, read once from the configuration in the constructor.
   */
  private final Duration timeout;
  /**
   * Upper bound on failed broker attempts per doWork; the loop there shows how zero and negative
   * values behave.
   */
  private final int maxKafkaBrokersToPoll;

  // This class is fed to the JSON parser to deserialize broker response
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class KafkaTopicProperties {
    /**
     * The response is a JSON object keyed by topic name; only this flag is read from each value,
     * other keys are ignored, and a missing flag leaves the default false.
     */
    @JsonProperty
    public boolean isInternal;
  }

  public KafkaEntitiesInfoFetcher(ReadOnlyServiceDescriptor service,
                                  ReadOnlyScmDescriptorPlus descriptor,
                                  TimeSeriesStore tstore,
                                  CMONConfiguration conf,
                                  @Nullable HttpConnectionConfigurator httpConnectionConfigurator) {
    // Null arguments fail with NullPointerException and a non-KAFKA service with
    // IllegalArgumentException; only the HTTP configurator may be null, and it is passed on as is
    // to the URL reader.
    Preconditions.checkNotNull(service);
    Preconditions.checkArgument("KAFKA".equals(service.getServiceType()));
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(conf);
    this.service = service;
    this.descriptor = descriptor;
    this.tstore = tstore;
    this.httpConnectionConfigurator = httpConnectionConfigurator;
    this.timeout = conf.getKafkaBrokerHttpTimeout();
    this.maxKafkaBrokersToPoll = conf.getMaxKafkaBrokersToPoll();
  }

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConf) {
    // do nothing
  }

  @Override
  public Void doWork(FirehoseClientConfiguration hadoopConf, boolean isNewClientState)
      throws Exception {

    // With monitoring off nothing is fetched and topics keeps whatever an earlier run stored, so
    // postWork may still act on that older map.
    if (!descriptor.isMonitoringEnabledForKafka(service)) {
      return null;
    }
    // Iterate through all the Kafka Brokers, except if we find one who is alive, we stop. If we
    // do not find any Broker which is up, do nothing.
    int numPolled = 0;
    // Only failed attempts are counted in numPolled. Shuffling spreads the requests across brokers
    // from one poll to the next.
    List<ReadOnlyRoleDescriptor> brokers = Lists.newArrayList(
        ReadOnlyScmDescriptorPlus.getRunningRolesByType(service, "KAFKA_BROKER"));
    Collections.shuffle(brokers);
    for (ReadOnlyRoleDescriptor broker : brokers) {
      // Example: five brokers and a limit of 2; if the first two return nothing, numPolled reaches
      // 2 and the third is never asked. A limit of 0 stops before any request, and a negative
      // limit never matches, so every broker may be tried.
      if (numPolled == maxKafkaBrokersToPoll) {
        // Give up if we can't get the data from maxKafkaBrokersToPoll brokers
        break;
      }
      Map<String, KafkaTopicProperties> currentTopics = getTopicsFromBroker(broker);
      // An empty map counts as a failure, so topics is never replaced by an empty result.
      if (currentTopics == null || currentTopics.isEmpty()) {
        numPolled++;
        continue;
      }
      // topics is only overwritten on success and never cleared, so when every attempt fails it
      // still holds the last successful result, or null if there was none.
      topics = currentTopics;
      break;
    }
    return null;
  }

  private Map<String, KafkaTopicProperties> getTopicsFromBroker(ReadOnlyRoleDescriptor broker) {
    Preconditions.checkNotNull(broker);
    // Returns null for a missing endpoint, a null stream, bad JSON or any other exception; doWork
    // treats null the same as an empty map.
    URL kafkaTopicsUrl = descriptor.getKafkaBrokerUrlEndPoint(
        broker, "/api/topics");
    if (null == kafkaTopicsUrl) {
      // Probably this is a no-data scenario.
      return null;
    }

    InputStream is = null;
    try {
      is = getInputStream(kafkaTopicsUrl.toString());
      if (is == null) {
        THROTTLED_LOG.warn("Could not read URL: " + kafkaTopicsUrl.toString());
        return null;
      }
      return JsonUtil2.valueFromStream(
          new TypeReference<Map<String, KafkaTopicProperties>>() {}, is);
    } catch (JsonUtil2.JsonRuntimeException ex) {
      // The JSON-specific catch must come before the general one; it only changes the log message.
      THROTTLED_LOG.warn("Could not deserialize response from: "
          + kafkaTopicsUrl.toString(), ex);
      return null;
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Could not read URL: " + kafkaTopicsUrl.toString(), ex);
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
    // Nothing is created or deleted until some doWork has stored a topic map.
    if (null == topics) {
      return;
    }

    // Any topic we saw is one we want to keep.
    Set<String> topicsEntityNames = Sets.newHashSet();
    TimeSeriesEntityType kafkaTopic =
        TimeSeriesEntityType.fromString("KAFKA_TOPIC");
    // Unlike the producer and consumer types, a missing KAFKA_TOPIC type is an error here and is
    // thrown as NullPointerException.
    Preconditions.checkNotNull(kafkaTopic);
    for (Map.Entry<String, KafkaTopicProperties> entry : topics.entrySet()) {
      Map<String, String> attributes = Maps.newHashMap();
      attributes.put(MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(), service.getName());
      attributes.put("kafkaTopicName", entry.getKey());
      // The flag is stored as the string true or false.
      attributes.put(
          "kafkaInternalTopic", Boolean.toString(entry.getValue().isInternal));
      // Entity names as returned by the store, not topic names, are collected for the deletion
      // step below.
      topicsEntityNames.add(
          TimeSeriesEntityBuilder.fromAttributes(kafkaTopic, attributes, false)
              .getOrCreate(tstore).getName());
    }

    TimeSeriesEntityType topicType =
        TimeSeriesEntityType.fromString("KAFKA_TOPIC");
    TimeSeriesHelper helper = new TimeSeriesHelper(tstore);
    // The kept set and the topic category go to the helper, which handles this service's other
    // entities in that category.
    helper.deleteOldEntitiesWithinService(
        service.getName(), topicsEntityNames, topicType.getCategory());

    // Runs after topic entities are updated. It relies on topics being non-null, which the early
    // return above guarantees.
    cleanupProducerAndConsumerEntities();
  }

  /**
   * This code is basically part of topic cleanup so that any consumers and producers get cleaned
   * up properly.
   * <p>
   * Explicitly delete KAFKA_PRODUCER and KAFKA_CONSUMER entities whose topic name does not match
   * any of the existing topic names.
   */
  private void cleanupProducerAndConsumerEntities() {
    TimeSeriesEntityType producerType = TimeSeriesEntityType.fromString(
        KAFKA_PRODUCER_ENTITY_TYPE_NAME);
    TimeSeriesEntityType consumerType = TimeSeriesEntityType.fromString(
        KAFKA_CONSUMER_ENTITY_TYPE_NAME);
    // If either type name does not resolve, no producer or consumer entity is touched.
    if (producerType == null || consumerType == null) {
      return;
    }
    // Map entries are never null, so the set holds exactly the topic names from the last
    // successful fetch.
    Set<String> topicNames = Sets.newHashSet(Iterables.transform(topics.entrySet(),
        new Function<Map.Entry<String, KafkaTopicProperties>, String>() {
          @Nullable
          @Override
          public String apply(@Nullable Map.Entry<String, KafkaTopicProperties> entry) {
            return entry != null ? entry.getKey() : null;
          }
        }));
    // One search covers both categories, limited to entities whose service name attribute matches
    // this service.
    List<TimeSeriesMetadataStore.TimeSeriesEntity> entities =
        tstore.searchTimeSeriesEntities(ImmutableList.of(producerType.getCategory(),
            consumerType.getCategory()), ImmutableMap.of(
                MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(), service.getName()), -1);
    for (TimeSeriesMetadataStore.TimeSeriesEntity entity : entities) {
      String topicName = entity.getAttributes().get("kafkaTopicName");
      // An entity without a kafkaTopicName attribute yields null, which the set never contains, so
      // such entities are deleted too.
      if (!topicNames.contains(topicName)) {
        tstore.deleteTimeSeriesEntity(entity);
      }
    }
  }

  /**
   * Requests run without impersonating a user.
   */
  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    return null;
  }
}
