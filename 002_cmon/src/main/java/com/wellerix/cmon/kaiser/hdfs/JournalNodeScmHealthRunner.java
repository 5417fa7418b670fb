/*
 * Supplies the enabled flag for the JournalNode SCM health test. The constructor binds the test
 * descriptor, and getEnabledString reads the flag from role configuration under the JOURNALNODE
 * role type, keyed by the subject's config key and version.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

/**
 * The SCM health test for JournalNodes.
 */
public class JournalNodeScmHealthRunner extends ScmHealthRunner {

  public JournalNodeScmHealthRunner() {
    super(HdfsTestDescriptors.JOURNAL_NODE_SCM_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "JOURNALNODE",
        subject.getVersion(), HdfsThresholdConstants.JOURNALNODE_SCM_HEALTH_ENABLED_NAME);
  }
}
