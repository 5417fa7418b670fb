package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to get the health test subject from an arbitrary tsid
 *
 */
public class HealthTestSubjectHelper {

  private static final Logger LOG =
      LoggerFactory.getLogger(HealthTestSubjectHelper.class);

  /**
   * Repeated "unknown" messages come from every lookup of a stale or foreign tsid, so they are
   * rate limited to one per 30 minutes rather than flooding the log.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  private final TimeSeriesStore<TimeSeriesCategories> tstore;

  public HealthTestSubjectHelper(TimeSeriesStore<TimeSeriesCategories> tstore) {
    this.tstore = tstore;
  }

  // Returns null if no matching subject found
  public HealthTestSubject getHealthTestSubject(
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> tsid,
      ReadOnlyScmDescriptorPlus descriptor) {

    // Both arguments are dereferenced on every path below, so a null fails here with a clear error
    // instead of deeper in the switch.
    Preconditions.checkNotNull(tsid);
    Preconditions.checkNotNull(descriptor);

    HealthTestSubject subject = null;

    switch (tsid.getCategory()) {
      case HOST:
        // Hosts are keyed by the tsid name itself, so only a name that is a current host id yields
        // a subject; the version is -1 because hosts carry no version.
        if (descriptor.getHosts().get(tsid.getName()) != null) {
          subject =
              new HealthTestSubject(HealthTestSubject.SubjectType.HOST, tsid.getName(), -1);
        } else {
          THROTTLED_LOG.info("Unknown host " + tsid.getName());
        }
        break;
      case SERVICE:
        String serviceName = null;
        // An HDFS nameservice tsid is not itself a service name; the owning service name is
        // derived from it for the descriptor lookup, while the subject keeps the original tsid
        // name.
        if (ReadOnlyScmDescriptorPlus
            .isServiceNameHDFSNameServiceFormat(tsid.getName())) {
          serviceName =
              ReadOnlyScmDescriptorPlus
                  .getServiceNameForNameServiceTSIDName(tsid.getName());
        } else {
          serviceName = tsid.getName();
        }
        ReadOnlyServiceDescriptor service =
            descriptor.getServices().get(serviceName);
        // An unknown service returns null without logging, unlike unknown hosts and roles.
        if (service != null) {
          subject =
              HealthTestSubject.forType(service.getServiceType(), tsid.getName(),
              serviceName, service.getServiceVersion());
        }
        break;
      case ROLE:
        ReadOnlyRoleDescriptor role = descriptor.getRoles().get(tsid.getName());
        if (role != null) {
          subject =
              HealthTestSubject.forType(role.getRoleType(), role.getName(),
                  descriptor.getVersionForRole(role));
        } else if (!"__internal__"
            .equals(tsid.getName())) {
          // don't log unknown __internal__ roles
          THROTTLED_LOG.info("Unknown role " + tsid.getName());
        }
        break;
      case DISK:
      case FILESYSTEM:
      case NETWORK_INTERFACE:
        // These are not used as health subjects but are associated with hosts
        // by using an HOST health test status where the subjectID is the hostId
        subject = getSubjectForHostDevice(tsid, descriptor);
        break;
      case DIRECTORY:
         // DIRECTORY entities are associated with roles or hosts, and HealthTestStatus
         // with DIRECTORY objects are used as health subjects for the corresponding
         // role or host. So the subject could be a HOST or ROLE.
         subject = getSubjectForDirectory(tsid, descriptor);
         break;
      // Any other category has no health subject and yields null.
      default:
        break;
    }
    return subject;
  }

  // For network interface and disk health tests -- use the host subject since
  // there are no device health test objects.
  private HealthTestSubject getSubjectForHostDevice(
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> tsid,
      ReadOnlyScmDescriptorPlus descriptor) {
    HealthTestSubject subject;

    // get the description from the time series store
    TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> desc =
        tstore.lookupTimeSeriesEntity(tsid.getCategory(), tsid.getName());
    Map<String, String> attrs = desc.getAttributes();
    if (attrs == null) {
      THROTTLED_LOG.info("ROLE_DIR missing attributes for tsid=" + tsid);
      return null;
    }

    // Alerts on host devices use the host subject, so use the hostId attribute
    String hostId = attrs.get("hostId");
    if (hostId == null) {
      THROTTLED_LOG.info("NETWORK_INTERFACE missing required attribute for "
          + "tsid=" + tsid);
      return null;
    }

    // A device whose host is no longer in the descriptor gets no subject, so its results are
    // dropped instead of attached to a removed host.
    if (descriptor.getHosts().get(hostId) == null) {
      THROTTLED_LOG.info("Unknown NETWORK_INTERFACE host for hostId= " + hostId);
      return null;
    }

    // Generate the subject from the hostId and set the version to -1 since
    // we don't keep track of versions for HOST subjects
    subject =
        new HealthTestSubject(HealthTestSubject.SubjectType.HOST, hostId, -1);
    return subject;
  }

  // For directory time series entity objects -- use the corresponding ROLE if
  // the roleName is present, otherwise the HOST if the hostId is present.
  private HealthTestSubject getSubjectForDirectory(
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> tsid,
      ReadOnlyScmDescriptorPlus descriptor) {
    HealthTestSubject subject;

    // As in the device case, the looked-up entity is assumed to exist.
    TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> desc =
        tstore.lookupTimeSeriesEntity(tsid.getCategory(), tsid.getName());
    Map<String, String> attrs = desc.getAttributes();
    if (attrs == null) {
      THROTTLED_LOG.info("DIRECTORY missing attributes for tsid=" + tsid);
      return null;
    }

    // roleName wins over hostId when both are present, so a role directory is always reported
    // against its role, never its host.
    if (attrs.containsKey("roleName")) {
      String roleName = attrs.get("roleName");
      // The role is resolved through its service because the subject's version comes from the
      // service, not the role.
      ReadOnlyServiceDescriptor service =
          descriptor.findServiceForRoleName(roleName);
      if (service == null) {
        THROTTLED_LOG.info("Cannot find service associated with DIRECTORY for "
            + "tsid=" + tsid);
        return null;
      }
      ReadOnlyRoleDescriptor role = service.getRoles().get(roleName);
      if (role == null) {
        THROTTLED_LOG.info("Cannot find role associated with DIRECTORY for "
            + "tsid=" + tsid);
        return null;
      }
      // The subject is the role, so can use the roleType
      subject =
            HealthTestSubject.forType(role.getRoleType(), role.getName(),
                service.getServiceVersion());

    } else if (attrs.containsKey("hostId")) {
      // The host is the subject, so use HOST type.
      String hostId = attrs.get("hostId");
      // Generate the subject from the hostId and set the version to -1 since
      // we don't keep track of versions for HOST subjects
      subject =
          new HealthTestSubject(HealthTestSubject.SubjectType.HOST, hostId, -1);
    } else {
      THROTTLED_LOG.info("DIRECTORY missing required attributes for "
          + "tsid=" + tsid);
      return null;
    }

    return subject;
  }

}
