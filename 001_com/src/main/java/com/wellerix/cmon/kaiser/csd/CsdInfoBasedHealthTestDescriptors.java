package com.wellerix.cmon.kaiser.csd;

import com.wellerix.cmf.CompatibilityDescriptorUtil;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmon.csd.HealthCsdInfo;
import com.wellerix.cmon.csd.MiniRoleDescriptor;
import com.wellerix.cmon.csd.MiniServiceDescriptor;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the descriptors for health tests that were built from CSD information.
 * <p/>
 * This class assumes that we have at most one CSD per service type (i.e.,
 * we don't currently support the notion of having multiple CSDs claiming to support
 * the same service type).
 */
public class CsdInfoBasedHealthTestDescriptors {
    private static final Logger LOG = LoggerFactory.getLogger(CsdInfoBasedHealthTestDescriptors.class);

    /**
     * Singleton instance.
     */
    private static final CsdInfoBasedHealthTestDescriptors INSTANCE = new CsdInfoBasedHealthTestDescriptors(Constants.SERVICE_VERSIONS_SINCE_CDH4);

    /**
     * Accesses the singleton instance.
     */
    public static CsdInfoBasedHealthTestDescriptors getInstance() {
        return INSTANCE;
    }

    /**
     * The default compatible range for services whose CSDs have no compatibility.
     */
    private final Range<Release> defaultReleaseRange;

    /**
     * The service-type & version to health-testable-service mapping.
     */
    private Map<String, ReleaseRangeMap<HealthTestableService>> serviceType2service = Maps.newHashMap();

    /**
     * The mapping from test descriptor to CSD test descriptor.
     */
    private Map<HealthTestDescriptor, com.wellerix.csd.descriptors.health.HealthTestDescriptor> test2csd = Maps.newHashMap();

    /**
     * Set to true once {@link #initialize(HealthCsdInfo)} is called.
     */
    private boolean initialized;

    /**
     * Constructor.
     */
    @VisibleForTesting
    CsdInfoBasedHealthTestDescriptors(Range<Release> defaultReleaseRange) {
        this.defaultReleaseRange = defaultReleaseRange;
    }

    /**
     * Initializes the health test descriptors based on the given CSD information.
     */
    public void initialize(HealthCsdInfo csd) {
        Preconditions.checkNotNull(csd);
        Preconditions.checkArgument(csd.isInitialized());
        // Calling initialize twice fails here once any service was registered, because a second
        // pass would merge into existing maps.
        Preconditions.checkState(serviceType2service.isEmpty()); // Sanity check

        for (MiniServiceDescriptor svc : csd.getServices()) {
            addCsdDescriptor(svc);
        }

        // Set only after every service is added; a throw part way leaves this false with partial
        // state kept.
        initialized = true;
    }

    /**
     * Returns whether the CSD descriptors were initialized. See {@link #initialize(HealthCsdInfo)}.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Adds the given service's CSD to the {@link CsdInfoBasedHealthTestDescriptors}
     * so that tests become visible.
     */
    @VisibleForTesting
    void addCsdDescriptor(MiniServiceDescriptor svc) {
        Preconditions.checkNotNull(svc);

        // Remembered to log the summary only when this service added at least one new test.
        int beforeTestNumber = test2csd.size();

        // View the service health tests in the context of the service subject
        SubjectType svcSubjectType = SubjectType.fromServiceType(svc.getName());
        if (svcSubjectType == null) {
            LOG.warn("Subject not found for service {}, ignoring its health tests", svc.getName());
            // Services with an unknown subject type add nothing, not even an empty entry in
            // serviceType2service.
            return;
        }
        HealthTestableService hts = new HealthTestableService(svcSubjectType.getAssociatedServiceType());

        // Figure out the supported CDH version(s) for the service
        // We also build the compatibility range based on the compatible CDH versions
        // and the default compatible range.
        Range<Release> releaseRange = CompatibilityDescriptorUtil.getCompatibleCDHVersions(defaultReleaseRange, svc.getCompatibility());
        // Compute the service namespace based on the service type and the low bound release
        // We have to account for the case where the version is unbounded thus not specifying
        // the namespace.
        String lowerRelease = releaseRange.hasLowerBound()
                ? releaseRange.lowerEndpoint().getVersion().toString()
                : "";
        String serviceNamespace = hts.getServiceType() + "-" + lowerRelease + "-";

        // Read the service test information
        for (com.wellerix.csd.descriptors.health.HealthTestDescriptor test : svc.getHealthTests()) {
            HealthTestDescriptor testDesc = buildHealthTestDescriptor(serviceNamespace, test, svcSubjectType, releaseRange);
            // The test is added to the service even when it is a duplicate; only the test2csd
            // entry keeps the first CSD definition.
            hts.addServiceHealthTest(testDesc);
            LOG.info("Built CSD-based test descriptor {} with scope {}", test.getName(), svcSubjectType);
            // Duplicates are detected by descriptor equality, so a later CSD cannot replace the
            // mapping of an earlier one.
            if (test2csd.containsKey(testDesc)) {
                LOG.warn("Duplicate health test {} from CSD {}.", testDesc.getUniqueName(), svc.getCsdName());
            } else {
                test2csd.put(testDesc, test);
            }
        }

        // Read the role health tests
        for (MiniRoleDescriptor role : svc.getRoles()) {
            // Roles whose subject type is unknown are skipped one by one, while the rest of the
            // service still registers.
            SubjectType roleSubjectType = SubjectType.fromRoleType(svc.getName(), role.getName());
            if (roleSubjectType == null) {
                LOG.warn("Subject not found for role {}, ignoring its health tests", role.getName());
                continue;
            }

            for (com.wellerix.csd.descriptors.health.HealthTestDescriptor test : role.getHealthTests()) {
                // The role namespace uses the service type, the role name and the service's
                // lower bound release
                String roleNamespace = hts.getServiceType() + "-" + role.getName() + "-" + lowerRelease + "-";
                HealthTestDescriptor testDesc = buildHealthTestDescriptor(roleNamespace, test, roleSubjectType, releaseRange);
                hts.addRoleHealthTest(testDesc);
                LOG.info("Built CSD-based test descriptor {} with scope {}", test.getName(), roleSubjectType);
                if (test2csd.containsKey(testDesc)) {
                    LOG.warn("Duplicate health test {} from CSD {}.", testDesc.getUniqueName(), svc.getCsdName());
                } else {
                    test2csd.put(testDesc, test);
                }
            }
        }

        // Register everything
        addHealthTestableService(hts, releaseRange);
        // Compares counts only, so a service whose tests were all duplicates logs nothing.
        if (test2csd.size() > beforeTestNumber) {
            LOG.info(
                    "Registered all CSD-based health tests for {} from CSD {}",
                    svcSubjectType.getAssociatedServiceType(),
                    svc.getCsdName());
        }
    }

    /**
     * Adds a {@link HealthTestableService} to the {@link CsdInfoBasedHealthTestDescriptors}
     * so that tests can be seen.
     * <p/>
     * This method is not thread-safe.
     */
    private void addHealthTestableService(HealthTestableService hts, Range<Release> releaseRange) {
        Preconditions.checkNotNull(hts);
        Preconditions.checkNotNull(releaseRange);

        // Keyed by service type; each release range of that type maps to its own service entry.
        ReleaseRangeMap<HealthTestableService> versionedHts = serviceType2service.get(hts.getServiceType());
        if (versionedHts == null) {
            versionedHts = ReleaseRangeMap.create();
            serviceType2service.put(hts.getServiceType(), versionedHts);
        }
        // Overlapping ranges for one service type are resolved by ReleaseRangeMap, not here.
        versionedHts.put(releaseRange, hts);
    }

    /**
     * Returns the map between CMON-generated health test abstractions and CSD-generated
     * definitions.
     */
    public Map<HealthTestDescriptor, com.wellerix.csd.descriptors.health.HealthTestDescriptor> getTestDescriptorToCsd() {
        // Returns the live internal map, so changes made by the caller affect this instance.
        return test2csd;
    }

    /**
     * Builds a {@link HealthTestDescriptor} based on the given info.
     */
    private HealthTestDescriptor buildHealthTestDescriptor(String namespace,
                                                           com.wellerix.csd.descriptors.health.HealthTestDescriptor desc,
                                                           SubjectType scope,
                                                           Range<Release> releaseRange) {
        // The unique name is the namespace plus the CSD test name, and the version scope covers
        // exactly the service's release range.
        return new HealthTestDescriptor.Builder()
                .setSubjectScope(scope)
                .setUniqueName(namespace + desc.getName())
                .setNextGen(true)
                .setVersionScope(ReleaseRangeMap.of(releaseRange, ""))
                .setDescriptionKey(desc.getDescription())
                .setShortDescriptionKey(desc.getLabel())
                .build();
    }

    /**
     * Returns the service and role health tests defined by CSDs that can be executed considering
     * all registered CSDs.
     * <p/>
     * (The tests returned might actually not be able to run if the service/role
     * is down, but when we check it in the run session it will fail.)
     */
    public Collection<HealthTestDescriptor> getApplicableTests(SubjectType st, Release release) {
        Preconditions.checkNotNull(st);
        Preconditions.checkNotNull(release);
        // Only service and role subjects can have CSD tests; anything else gets an empty list.
        if (!(st.isServiceSubjectType() || st.isRoleSubjectType())) {
            // We only care about service/role scoped subjects as service/role scoped health tests
            return ImmutableList.of();
        }
        String serviceType = st.getAssociatedServiceType();
        ReleaseRangeMap<HealthTestableService> map = serviceType2service.get(serviceType);
        if (map == null) {
            return ImmutableList.of();
        }
        // The release picks which registered range applies; a release outside every range yields
        // no tests.
        HealthTestableService service = map.get(release);
        if (service == null) {
            return ImmutableList.of();
        }

        if (st.isServiceSubjectType()) {
            // Returns the internal list, not a copy.
            return service.getServiceHealthTests();
        } else {
            return service.getRoleHealthTests(st.getAssociatedRoleType());
        }
    }

    /**
     * A simple class that keeps track of health tests associated with a versioned service, and maps
     * between role subject scopes and service health test descriptions.
     */
    private static class HealthTestableService {
        private String serviceType;
        private List<HealthTestDescriptor> serviceHealthTests = Lists.newArrayList();
        private Map<String, List<HealthTestDescriptor>> roleType2healthTests = Maps.newHashMap();

        /**
         * Constructor.
         */
        private HealthTestableService(String serviceType) {
            this.serviceType = serviceType;
        }

        /**
         * Returns the service type represented by this instance.
         */
        private String getServiceType() {
            return serviceType;
        }

        /**
         * Adds a service health test. {@link HealthTestDescriptor#getSubjectScope()} must
         * be a service subject type.
         */
        private void addServiceHealthTest(HealthTestDescriptor desc) {
            Preconditions.checkNotNull(desc);
            // Rejects descriptors scoped to a role so service and role tests stay separated.
            Preconditions.checkArgument(desc.getSubjectScope().isServiceSubjectType());
            serviceHealthTests.add(desc);
        }

        /**
         * Returns the service health tests.
         */
        private Collection<HealthTestDescriptor> getServiceHealthTests() {
            return serviceHealthTests;
        }

        /**
         * Adds a role health test. {@link HealthTestDescriptor#getSubjectScope()} must
         * be a role subject type.
         */
        private void addRoleHealthTest(HealthTestDescriptor desc) {
            Preconditions.checkNotNull(desc);
            Preconditions.checkArgument(desc.getSubjectScope().isRoleSubjectType());
            // Lists are created on first use per role type, so a role type with no tests has no
            // entry.
            String roleType = desc.getSubjectScope().getAssociatedRoleType();
            List<HealthTestDescriptor> healthTests = roleType2healthTests.get(roleType);
            if (healthTests == null) {
                healthTests = Lists.newArrayList();
                roleType2healthTests.put(roleType, healthTests);
            }
            healthTests.add(desc);
        }

        /**
         * Returns the health tests for the given role type, or an empty collection if there are none.
         */
        private Collection<HealthTestDescriptor> getRoleHealthTests(String roleType) {
            Collection<HealthTestDescriptor> healthTests = roleType2healthTests.get(roleType);
            if (healthTests == null) {
                return ImmutableList.of();
            }
            // Returns the internal list for the role type, not a copy.
            return healthTests;
        }
    }
}
