/*
 * Builds, once at class initialization, a fixed registry of every health test descriptor. It holds
 * the non-CSD descriptors from AllTestDescriptorsUnsafe followed by the CSD-based ones, indexed
 * both by list position and by unique name. Name lookups fall back to alarm-generated or
 * deprecated placeholder descriptors. Per-subject queries filter the non-CSD list and then ask the
 * CSD registry for its own matches.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.AlarmHelper;
import com.wellerix.cmon.kaiser.csd.CsdInfoBasedHealthTestDescriptors;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class AllTestDescriptors {
  private static final ImmutableList<HealthTestDescriptor> all;
  private static final ImmutableMap<HealthTestDescriptor, Integer> test2listPosition;
  private static final ImmutableMap<String, HealthTestDescriptor> name2Test;
  private static final ImmutableList<HealthTestDescriptor> allExceptCsd;

  static {
    // SubjectType must already be initialized, because the descriptor list below is built from its
    // role and service types; otherwise class initialization fails with IllegalStateException.
    Preconditions.checkState(SubjectType.isInitialized());
    CsdInfoBasedHealthTestDescriptors csdBased = CsdInfoBasedHealthTestDescriptors.getInstance();
    allExceptCsd = ImmutableList.copyOf(AllTestDescriptorsUnsafe.getAll());
    // CSD descriptors go after all non-CSD ones, so their positions in test2listPosition always
    // come last.
    all = ImmutableList.<HealthTestDescriptor>builder()
        .addAll(allExceptCsd)
        .addAll(csdBased.getTestDescriptorToCsd().keySet())
        .build();
    ImmutableMap.Builder<HealthTestDescriptor, Integer> positionBuilder = ImmutableMap.builder();
    ImmutableMap.Builder<String, HealthTestDescriptor> nameBuilder = ImmutableMap.builder();

    // ImmutableMap.Builder.build rejects duplicate keys, so two equal descriptors or two sharing a
    // unique name make class initialization fail.
    for (int i = 0; i < all.size(); i++) {
      HealthTestDescriptor descriptor = all.get(i);
      positionBuilder.put(descriptor, i);
      nameBuilder.put(descriptor.getUniqueName(), descriptor);
    }
    test2listPosition = positionBuilder.build();
    name2Test = nameBuilder.build();
  }

  public static ImmutableList<HealthTestDescriptor> getAll() {
    return all;
  }

  public static ImmutableMap<HealthTestDescriptor, Integer> getTest2listPosition() {
    return test2listPosition;
  }

  public static ImmutableMap<String, HealthTestDescriptor> getName2Test() {
    return name2Test;
  }

  /**
   * Return the HealthTestDescriptor with the given name. If it can't be found
   * and the name is not an alarm name, return a deprecated placeholder
   * descriptor instead; alarm names get a descriptor generated for the alarm.
   */
  public static HealthTestDescriptor safeGetDescriptorForHealthTestOrAlarm(SubjectType subjectType, String healthTestName) {
    Preconditions.checkNotNull(healthTestName);
    Preconditions.checkNotNull(subjectType);

    HealthTestDescriptor ret = name2Test.get(healthTestName);

    // Names absent from the registry are resolved without failing. A name that yields no alarm
    // name gets a deprecated placeholder, while an alarm-derived name gets a descriptor generated
    // from the full health test name. Neither result is added to name2Test.
    if (null == ret) {
      String alarmName = AlarmHelper.extractAlarmNameFromHealthTestName(healthTestName);

      if (null == alarmName) {
        return HealthTestDescriptor.newDeprecatedHealthTestDescriptor(
            subjectType, healthTestName);
      }
      ret = AlarmHelper.generateDescriptorFromAlarmUniqueName(subjectType, healthTestName);
    }

    return ret;
  }

  /**
   * Get the descriptors that apply to the given subject, including the
   * CSD-based ones for its subject type and version.
   */
  public static ImmutableList<HealthTestDescriptor> getApplicableDescriptors(final HealthTestSubject subject) {
    ImmutableList.Builder<HealthTestDescriptor> b = ImmutableList.builder();

    // Collections2.filter returns a lazy view that addAll walks once here, so each non-CSD
    // descriptor is tested against the subject on every call.
    b.addAll(Collections2.filter(allExceptCsd, new Predicate<HealthTestDescriptor>() {
          @Override
          public boolean apply(HealthTestDescriptor input) {
            return input.isApplicableForSubject(subject);
          }
        }));
    CsdInfoBasedHealthTestDescriptors csdBased = CsdInfoBasedHealthTestDescriptors.getInstance();
    // CSD descriptors are matched by subject type and version rather than by
    // isApplicableForSubject.
    b.addAll(csdBased.getApplicableTests(subject.getSubjectType(), subject.getVersion()));

    return b.build();
  }
}
