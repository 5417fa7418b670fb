package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a host based fact.
 * Some example of host facts are:
 * `numcores` the number of cores on a host
 *
 */
public class HostFactFunction implements FactFunction {
  private static Logger LOG = LoggerFactory.getLogger(HostFactFunction.class);
  /**
   * Missing hosts or facts can repeat on every query, so these messages are throttled to at most
   * one per 30 minutes.
   */
  private static ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(
      LOG, Duration.standardMinutes(30));

  public HostFactFunction() {
  }

  @Override
  public FactResponse getFact(TimeSeriesEntity tsid, String factName,
      TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(tsid);
    Preconditions.checkNotNull(factName);
    Preconditions.checkNotNull(context);
    FactResponse ret = new FactResponse();
    ReadOnlyScmDescriptorPlus descriptor = context.getScmDescriptor();
    ReadOnlyHostDescriptor host = getHost(tsid, descriptor);

    // Without a host there is no fact; report a warning so the default is used
    if (null == host) {
      THROTTLING_LOGGER.warn("Could not find host for tsid: " + tsid.getName());
      // The warning message is just the fact name; the warning type says that the default was
      // used.
      ret.warning = new TimeSeriesWarning();
      ret.warning.setType(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT);
      ret.warning.setMessage(factName);
      return ret;
    }

    // get the value for the fact from the host, as a string
    String valString = getFactValue(host, factName);
    if (null == valString) {
      THROTTLING_LOGGER.info("Could not find value for fact " + factName);
      ret.warning = new TimeSeriesWarning();
      ret.warning.setType(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT);
      ret.warning.setMessage(factName);
      return ret;
    }

    // convert the string to a double
    try {
      // Any numeric text parses, so a fact stored as an integer such as a core count becomes a
      // double.
      ret.factValue = Double.parseDouble(valString);
      return ret;
    } catch (NumberFormatException ex) {
      THROTTLING_LOGGER.info("Fact " + factName + " value is not a number: "
          + valString);
      ret.warning = new TimeSeriesWarning();
      ret.warning.setType(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT);
      ret.warning.setMessage(factName);
      return ret;
    }
  }

  /**
   * Gets the appropriate fact that is stored on the host descriptor
   *
   * @param host    the host to find the fact on
   * @param factName the name of the fact
   * @return        the value as a string, or null if the fact name is invalid
   */
  private String getFactValue(ReadOnlyHostDescriptor host, String factName) {
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(factName);
    // Fact names are matched case-insensitively, and only the core count is supported; any other
    // name returns null and leads to the default.
    if (FactFunction.NUM_CORES_FACT_NAME.equals(factName.toLowerCase())) {
      if (host.getNumCores() == null) {
        return null;
      }
      return host.getNumCores().toString();
    }
    return null;
  }

  /**
   * Gets the host descriptor from an entity and scm descriptor.
   *
   * @param entity the entity to get the host descriptor of
   * @param descriptor the scm descriptor the host should be queried from
   * @return       the read only host descriptor if the host could be found, or null if the
   *                host could not be found
   */
  private ReadOnlyHostDescriptor getHost(TimeSeriesEntity entity,
      ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(entity);
    Preconditions.checkNotNull(descriptor);
    String hostId = null;
    // Host lookup order: the entity itself if it is a host, then the host of a role, then the host
    // id attribute.
    if (MonitoringTypes.HOST_ENTITY_TYPE.equals(entity.getType())) {
      // If the entity is a host, we can just use the host descriptor
      // right away
      hostId = entity.getName();
    } else if (entity.getType().isRoleType()) {
      // Otherwise, we need to go from role -> host-> host descriptor
      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(entity.getName());
      // A role missing from the descriptor is not an error; the attribute lookup below still gets
      // a chance.
      if (null != role) {
        hostId = role.getHostId();
      }
    }

    // If we still didn't find a host, we could be dealing with a time series entity
    // that has a host id attribute
    // If so, we can get the host descriptor from that host id
    if (null == hostId) {
      hostId = entity.getAttributes().get(MonitoringTypes.HOST_ID_ATTRIBUTE.toString());
    }

    if (null != hostId) {
      // A host id the descriptor does not know returns null here, the same as no host id.
      return descriptor.getHosts().get(hostId);
    }

    return null;
  }
}
