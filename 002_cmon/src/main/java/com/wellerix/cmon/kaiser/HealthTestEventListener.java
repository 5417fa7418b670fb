/*
 * Builds a health event from a HealthTestResultsUpdate and publishes it through the event store
 * API. The event first gets the run time, a startup flag and the current, previous and changed
 * results. Then role, service or host attributes are added according to the subject type, each
 * looked up in the update's SCM descriptor. If a lookup finds nothing, or the type is none of the
 * three, a throttled warning is logged and nothing is published. Publishing and building errors
 * are logged rather than propagated.
 */
package com.wellerix.cmon.kaiser;

import static com.wellerix.cmf.event.EventAttribute.BAD_TEST_RESULTS;
import static com.wellerix.cmf.event.EventAttribute.CONCERNING_TEST_RESULTS;
import static com.wellerix.cmf.event.EventAttribute.DISABLED_TEST_RESULTS;
import static com.wellerix.cmf.event.EventAttribute.GOOD_TEST_RESULTS;
import static com.wellerix.cmf.event.EventAttribute.UNKNOWN_TEST_RESULTS;
import static com.wellerix.cmon.kaiser.HealthTestResult.Summary.DISABLED;
import static com.wellerix.cmon.kaiser.HealthTestResult.Summary.GREEN;
import static com.wellerix.cmon.kaiser.HealthTestResult.Summary.HISTORY_NOT_AVAIL;
import static com.wellerix.cmon.kaiser.HealthTestResult.Summary.NOT_AVAIL;
import static com.wellerix.cmon.kaiser.HealthTestResult.Summary.RED;
import static com.wellerix.cmon.kaiser.HealthTestResult.Summary.YELLOW;

import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.HealthEvent;
import com.wellerix.cmf.event.InsufficientInformationException;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthTestEventListener implements HealthTestStateChangeListener {
  private static final Logger LOG = LoggerFactory.
      getLogger(HealthTestStateChangeListener.class);

  /**
   * Limits repeated warnings and publish errors to one per five minutes, which keeps per-run
   * lookup failures from flooding the log.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(5));

  final EventStorePublishAPI api;

  public HealthTestEventListener(EventStorePublishAPI api) {
    Preconditions.checkNotNull(api);

    this.api = api;
  }

  /**
   * Covers five summaries. HISTORY_NOT_AVAIL has no entry, so looking it up returns null.
   */
  @VisibleForTesting
  static final ImmutableMap<HealthTestResult.Summary, EventAttribute>
      TEST_RESULT_EVENT_ATTRIBUTES =
          ImmutableMap.of(GREEN, GOOD_TEST_RESULTS,
                          YELLOW, CONCERNING_TEST_RESULTS,
                          RED, BAD_TEST_RESULTS,
                          DISABLED, DISABLED_TEST_RESULTS,
                          NOT_AVAIL, UNKNOWN_TEST_RESULTS
                          );

  /**
   * Lists all six summaries imported here, from RED through HISTORY_NOT_AVAIL; the last is the
   * only one missing from the attribute map.
   */
  @VisibleForTesting
  static final ImmutableList<HealthTestResult.Summary> TEST_CHANGE_SUMMARIES_ORDER =
      ImmutableList.of(RED, YELLOW, GREEN,
                       DISABLED, NOT_AVAIL, HISTORY_NOT_AVAIL);

  @Override
  public void testsChanged(HealthTestResultsUpdate update) throws IOException {
    Preconditions.checkNotNull(update);

    HealthTestSubject subject = update.getSubject();
    Instant whenRun = update.getWhenRun();
    ReadOnlyScmDescriptorPlus scmDescriptor = update.getScmDescriptor();

    HealthEvent.Builder builder = new HealthEvent.Builder();
    // MONITOR_STARTUP is stored as the string "true" or "false".
    builder.setTimestamp(whenRun.getMillis()).
        put(EventAttribute.MONITOR_STARTUP, Boolean.toString(update.isFirstRunEver()));
    // Results are added before the subject lookup, so when a lookup fails this builder work is
    // simply discarded by the early return.
    builder.addCurrentTestResults(subject, update.getCurrentResults(), update.getCurrentSummary());
    builder.addPreviousTestResults(subject, update.getPreviousResults(), update.getPreviousSummary());
    builder.addChangesInfo(subject, update.getChangedResults());

    try {
      ReadOnlyServiceDescriptor service = null;
      String contextKey = subject.getContextKey();

      // The role subject's context key serves twice: once to find the owning service, then as the
      // key into that service's role map.
      if (subject.getSubjectType().isRoleSubjectType()) {
        service = scmDescriptor.findServiceForRoleName(subject.getContextKey());
        if (service == null) {
          THROTTLING_LOGGER.warn("Couldn't find service for role: " + subject.getContextKey() +
                                     " not sending health check event");
          return;
        }

        ReadOnlyRoleDescriptor role = service.getRoles().get(contextKey);
        if (role == null) {
          THROTTLING_LOGGER.warn(
              "Couldn't find role descriptor for role: " + contextKey + ", not sending health check event");
          return;
        }

        // HOSTS holds the hostname resolved through the SCM descriptor, while HOST_IDS holds the
        // role's own host id.
        builder.put(EventAttribute.SERVICE, service.getName()).
                put(EventAttribute.SERVICE_TYPE, service.getServiceType()).
                put(EventAttribute.ROLE, contextKey).
                put(EventAttribute.ROLE_TYPE, role.getRoleType()).
                put(EventAttribute.HOSTS, scmDescriptor.getHostname(role)).
                put(EventAttribute.HOST_IDS, role.getHostId());
      } else if (subject.getSubjectType().isServiceSubjectType()) {
        // Services are keyed by the subject's config key, not its context key, although the
        // warning below prints the context key.
        service = scmDescriptor.getServices().get(subject.getConfigKey());
        if (service == null) {
          THROTTLING_LOGGER.warn("Couldn't find service descriptor for service: " + contextKey
              + " , not sending health check event");
          return;
        }

        builder.put(EventAttribute.SERVICE, service.getName()).
            put(EventAttribute.SERVICE_TYPE, service.getServiceType());

        // See if there's an associated nameservice
        if (subject.getSubjectType() == MonitoringTypes.HDFS_SUBJECT_TYPE &&
            !subject.getContextKey().equals(subject.getConfigKey())) {
          String nameService =
              ReadOnlyScmDescriptorPlus.deconstructNameServiceTSIDName(subject.getConfigKey(),
                  subject.getContextKey());
          builder.put(EventAttribute.NAMESERVICE, nameService);
        }
      } else if (subject.getSubjectType().isHostSubjectType()) {
        // Hosts are keyed by the subject's context key.
        ReadOnlyHostDescriptor host = scmDescriptor.getHosts().get(subject.getContextKey());
        if (host == null) {
          THROTTLING_LOGGER.warn("Couldn't find host descriptor for host: "
              + contextKey
              + " , not sending health check event");
          return;
        }

        builder.put(EventAttribute.HOSTS, host.getName()).put(EventAttribute.HOST_IDS, host.getHostId());

      } else {
        THROTTLING_LOGGER.warn("Unknown subject type: " + subject.getSubjectType() + " for " +
            contextKey + ", not sending health check event");
        return;
      }

      // Reached only when one of the three subject-type branches found its descriptor.
      api.publishEvent(builder.build());
    } catch (IOException ioe) {
      // Because this catch swallows publish failures, testsChanged does not pass the IOException
      // on to its caller.
      THROTTLING_LOGGER.error("Error publishing health check event", ioe);
    } catch (InsufficientInformationException e) {
      LOG.error("Error building health check event", e);
    }
  }
}
