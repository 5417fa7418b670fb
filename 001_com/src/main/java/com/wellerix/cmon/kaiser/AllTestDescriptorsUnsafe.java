/*
 * Assembles the non-CSD health test descriptors from each service area's descriptor set plus
 * generated boilerplate role and service checks, using SubjectType's unsafe accessors. getAll
 * rebuilds that list on every call. getApplicableDescriptors filters the list by subject type and
 * release range and caches the filtered result for each pair. It then appends the CSD-based
 * descriptors, which are looked up afresh each time.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.auth.AuthTestDescriptors;
import com.wellerix.cmon.kaiser.cdsw.CdswTestDescriptors;
import com.wellerix.cmon.kaiser.csd.CsdInfoBasedHealthTestDescriptors;
import com.wellerix.cmon.kaiser.hbase.HbaseTestDescriptors;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.cmon.kaiser.hive.HiveTestDescriptors;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.wellerix.cmon.kaiser.impala.ImpalaTestDescriptors;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceTestDescriptors;
import com.wellerix.cmon.kaiser.mgmt.MgmtTestDescriptors;
import com.wellerix.cmon.kaiser.oozie.OozieTestDescriptors;
import com.wellerix.cmon.kaiser.solr.SolrTestDescriptors;
import com.wellerix.cmon.kaiser.yarn.YarnTestDescriptors;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperTestDescriptors;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Builds health test descriptors without the SubjectType initialization check
 * done by AllTestDescriptors. The list from getAll does not include CSD-based
 * descriptors.
 */
public class AllTestDescriptorsUnsafe {
  /**
   * Returns a new mutable list on each call, so a caller may change it without affecting later
   * results. The order is the per-area sets first, then role boilerplate, then service
   * boilerplate.
   */
  public static List<HealthTestDescriptor> getAll() {
    List<HealthTestDescriptor> tests = Lists.newArrayList();

    tests.addAll(HdfsTestDescriptors.getAllDescriptors());
    tests.addAll(HbaseTestDescriptors.getAllDescriptors());
    tests.addAll(MapReduceTestDescriptors.getAllDescriptors());
    tests.addAll(MgmtTestDescriptors.getAllDescriptors());
    tests.addAll(HostTestDescriptors.getAllDescriptors());
    tests.addAll(ZooKeeperTestDescriptors.getAllDescriptors());
    tests.addAll(ImpalaTestDescriptors.getAllDescriptors());
    tests.addAll(YarnTestDescriptors.getAllDescriptors());
    tests.addAll(SolrTestDescriptors.getAllDescriptors());
    tests.addAll(OozieTestDescriptors.getAllDescriptors());
    tests.addAll(HiveTestDescriptors.getAllDescriptors());
    tests.addAll(CdswTestDescriptors.getAllDescriptors());
    tests.addAll(AuthTestDescriptors.getAllDescriptors());

    // One set of boilerplate checks is added for each role type, and one for each service type,
    // known to SubjectType.
    for (SubjectType role : SubjectType.getRoleTypesUnsafe()) {
      tests.addAll(CommonTestDescriptors.getBoilerplateRoleChecks(role));
    }
    for (SubjectType service : SubjectType.getServiceTypesUnsafe()) {
      tests.addAll(CommonTestDescriptors.getBoilerplateServiceChecks(service));
      // Only services that support failover controller health checks get the extra failover
      // controller check.
      if (service.supportsFailoverControllersHealthCheck()) {
        tests.add(CommonTestDescriptors.getFailoverControllerServiceCheck(service));
      }
    }

    return tests;
  }


  /**
   * Keyed by the subject type text followed by the release range text. No size or expiry limit is
   * set, so each distinct key stays cached for the life of the class.
   */
  private static final Cache<String, ImmutableList<HealthTestDescriptor>> applicableDescriptors =
      CacheBuilder.newBuilder().build();

  /**
   * Get the descriptors that are applicable to the given subject type and release range.
   */
  public static ImmutableList<HealthTestDescriptor>
    getApplicableDescriptors(final SubjectType subjectType, final Range<Release> releaseRange) {
    try {
      // The result joins the cached non-CSD part with CSD descriptors for the range's lower
      // endpoint. Range.lowerEndpoint throws IllegalStateException when the range has no lower
      // bound.
      ImmutableList.Builder<HealthTestDescriptor> b = ImmutableList.builder();
      // Cache.get runs the loader only when the key is missing, so getAll is rebuilt and filtered
      // once per distinct key and later calls reuse the stored immutable copy.
      b.addAll(applicableDescriptors.get(subjectType.toString() + releaseRange.toString(),
        new Callable<ImmutableList<HealthTestDescriptor>>() {
          @Override
          public ImmutableList<HealthTestDescriptor> call() throws Exception {
            return ImmutableList.copyOf(Collections2.filter(getAll(), new Predicate<HealthTestDescriptor>() {
              @Override
              public boolean apply(HealthTestDescriptor input) {
                return input.isApplicableForSubjectTypeAndReleaseRange(subjectType, releaseRange);
              }
            }));
          }
        }));
      // Handle CSD descriptors
      b.addAll(CsdInfoBasedHealthTestDescriptors.getInstance().getApplicableTests(
          subjectType, releaseRange.lowerEndpoint()));
      return b.build();
    } catch (ExecutionException e) {
      // A checked exception from the loader arrives wrapped in ExecutionException and is rethrown
      // here wrapped in a RuntimeException.
      throw Throwables.propagate(e);
    }
  }
}
