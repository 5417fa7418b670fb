package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

/**
 * Runner class for Navigator Host Health check. Details are in the
 * HostHealthRunner class that this class extends.
 */
public class NavigatorHostHealthRunner extends HostHealthRunner {
  /**
   * Binds this runner to the Navigator host health descriptor; the base class does the evaluation
   * and this class only supplies where the switch lives.
   */
  public NavigatorHostHealthRunner() {
    super(MgmtTestDescriptors.NAVIGATOR_HOST_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
                                    ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Reads the enabled flag from the NAVIGATOR role's config for this subject's key and version.
    // The raw string is returned unparsed and may be null.
    return scmConfigDescriptor.getConfigForRole(
        subject.getConfigKey(),
        "NAVIGATOR",
        subject.getVersion(),
        MgmtThresholdConstants.NAVIGATOR_HOST_HEALTH_ENABLED_NAME);
  }
}
