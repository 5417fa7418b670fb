/*
 * Health check that grades a host's SCM agent using three inputs: its reported SCM health, its
 * agent communication status and, when allowed, a comparison of agent and host monitor versions.
 * getResult reads an enabled flag from the host's config and returns early if the flag is missing
 * or false, or if validateHostStatus rejects the host. Otherwise it builds HostScmHealthResult
 * from the host status. The constructor starts from the reported health; each later step either
 * keeps it or worsens it, to CONCERNING or BAD, and adds a translated sentence to the explanation.
 * The version step runs only when the agent is connected or its messages fall outside the
 * acceptance window, and only if the configuration flag allows it.
 */
package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.enterprise.Translator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This test checks if the SCM agent running on a host is healthy or not. It
 * also takes care of verifying that the agent and monitor versions are
 * compatible. For the agent/hmon comparison to occur, the agent must be
 * connected (or its messages outside the acceptance window); the test outcome
 * is impacted with the results of the comparison.
 */
public class HostScmHealthRunner extends AbstractTestRunner {
  static final Logger LOG = LoggerFactory.getLogger(HostScmHealthRunner.class);
  private static final boolean VERSION_CHECKING_ENABLED;
  static {
    // Read once when the class initializes, so later changes to this setting are not seen by any
    // result built afterwards.
    VERSION_CHECKING_ENABLED = CMONConfiguration.getSingleton()
      .performHostMonitorAgentVersionCheck();
  }
  
  /**
   * Summary and explanation are computed once in the constructor and stored; both getters just
   * return them.
   */
  static class HostScmHealthResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    public HostScmHealthResult(HostStatus hostStatus) {
      super(HostTestDescriptors.HOST_SCM_HEALTH);
      Preconditions.checkNotNull(hostStatus);
      StringBuilder m = new StringBuilder();

      // health is a local copy that the later switches overwrite; the host status itself is left
      // unchanged.
      Enums.ScmHealth health = hostStatus.getScmHealth();
      // Get scm agent determination
      switch (health) {
        case GOOD: {
          m.append(Translator.t("health.test.host_scm_health_good.result"));
        }
        break;
        case CONCERNING: {
          m.append(Translator.t("health.test.host_scm_health_concerning.result"));
        }
        break;
        case BAD: {
          m.append(Translator.t("health.test.host_scm_health_bad.result"));
        }
        break;
        // Any health other than the three named values is described as unknown, and health itself
        // is left as is.
        default:
          m.append(Translator.t("health.test.host_scm_health_unknown.result"));
      }
      // Separates the health sentence from the connection sentence; the version sentences below
      // add their own leading space.
      m.append(" ");

      // Get HMON status.
      boolean checkAgentVersion = false;
      switch (hostStatus.getAgentCommunicationStatus()) {
        case CONNECTED: {
          checkAgentVersion = true;
          m.append(Translator.t("health.test.host_hmon_connected.result"));
        }
        break;
        case NOT_CONNECTED:
          // A disconnected agent forces BAD whatever health was reported, and checkAgentVersion
          // stays false, so no version sentence follows.
          health = Enums.ScmHealth.BAD;
          m.append(Translator.t("health.test.host_hmon_not_connected.result"));
          break;
        // While the host monitor is starting, the reported health is kept and the version check is
        // skipped.
        case NOT_CONNECTED_HMON_STARTING:
          m.append(Translator.t("health.test.host_hmon_not_connected_hmon_starting.result"));
          break;
        // Health becomes BAD, yet the version comparison still runs, so a version sentence can
        // follow this one.
        case NOT_CONNECTED_MESSAGES_OUTSIDE_ACCEPTANCE_WINDOW:
          health = Enums.ScmHealth.BAD;
          checkAgentVersion = true;
          m.append(Translator.t("health.test.host_hmon_outside_acceptance_window.result"));
          break;
        default:
          // An unrecognized status lowers GOOD to CONCERNING but leaves CONCERNING or BAD as they
          // are.
          health = health == Enums.ScmHealth.GOOD
              ? Enums.ScmHealth.CONCERNING : health;
          m.append(Translator.t("health.test.host_hmon_connection_unknown.result"));
      }
      String agentVersion, hmonVersion;

      // With either condition false, the summary reflects only the two switches above and no
      // version text is added.
      if (!checkAgentVersion || !VERSION_CHECKING_ENABLED) {
        this.message = m.toString();
        this.result = Summary.fromScmHealth(health);
        return;
      }
      agentVersion = hostStatus.getAgentVersion();
      hmonVersion = hostStatus.getHostMonitorVersion();
      // Each branch keeps or worsens health; e.g. a reported GOOD with CONCERNING_MISMATCH ends as
      // CONCERNING, while BAD_MISMATCH or COMPARISON_ERROR give BAD whatever came before.
      switch (compareVersions(agentVersion, hmonVersion)) {
        case MATCH: {
          m.append(" ");
          m.append(Translator.t("health.test.host_agent_expected_version.result", agentVersion));
        }
        break;
        case CONCERNING_MISMATCH: {
          health = health == Enums.ScmHealth.GOOD ?
              Enums.ScmHealth.CONCERNING : health;
          m.append(" ");
          m.append(Translator.t("health.test.host_agent_mismatch.result", agentVersion, hmonVersion));
        }
        break;
        case BAD_MISMATCH: {
          health = Enums.ScmHealth.BAD;
          m.append(" ");
          m.append(Translator.t("health.test.host_agent_mismatch.result", agentVersion, hmonVersion));
        }
        break;
        case UNKNOWN_AGENT_VERSION: {
          health = health == Enums.ScmHealth.GOOD ? Enums.ScmHealth.CONCERNING : health;
          m.append(" ");
          m.append(Translator.t("health.test.host_agent_unknown_version.result",
              hmonVersion));
        }
        break;
        case UNKNOWN_HMON_VERSION: {
          // Nothing is reported when the host monitor version is unknown.
        } break;
        case COMPARISON_ERROR: {
            health = Enums.ScmHealth.BAD;
          m.append(" ");
          m.append(Translator.t("health.test.host_agent_version_comparison_error.result",
              agentVersion, hmonVersion));
        } break;
      }
      this.message = m.toString();
      this.result = Summary.fromScmHealth(health);
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  public HostScmHealthRunner() {
    super(HostTestDescriptors.HOST_SCM_HEALTH);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession hcSession,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, hcSession, scmConfigDescriptor);

    String enabledString =
        getConfig(subject, scmConfigDescriptor, HostThresholdConstants.HOST_SCM_HEALTH_ENABLED_NAME);

    // A missing setting counts as invalid configuration; any value that Boolean.valueOf does not
    // read as true, such as "yes", counts as user-disabled.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Host status is checked only after the config, so a disabled test is reported as disabled
    // even for a host in a bad state.
    HealthTestResult r = validateHostStatus(subject, hcSession);
    if (r != null) { return r; }

    // getHostStatus is inherited; the host reaching it has already passed validateHostStatus.
    return new HostScmHealthResult(getHostStatus(subject, hcSession));
  }

  /**
   * This enum is used to give results of version comparisons
   */
  @VisibleForTesting
  static public enum VersionComparisonResult {
    MATCH,
    CONCERNING_MISMATCH,
    BAD_MISMATCH,
    COMPARISON_ERROR,
    UNKNOWN_AGENT_VERSION,
    UNKNOWN_HMON_VERSION
  }

  /**
   * The empty host monitor version is checked first, so when both strings are empty the result is
   * UNKNOWN_HMON_VERSION. Null arguments throw NullPointerException before any parsing. Both
   * strings are then parsed, and any exception from parsing or comparing yields COMPARISON_ERROR
   * instead of propagating.
   */
  @VisibleForTesting
  static public VersionComparisonResult compareVersions(String agentVersion, String hmonVersion) {
    Preconditions.checkNotNull(agentVersion);
    Preconditions.checkNotNull(hmonVersion);

    if ("".equals(hmonVersion)) {
      return VersionComparisonResult.UNKNOWN_HMON_VERSION;
    }
    if ("".equals(agentVersion)) {
      return VersionComparisonResult.UNKNOWN_AGENT_VERSION;
    }

    try {
      VersionString agent = VersionString.of(agentVersion);
      VersionString hmon = VersionString.of(hmonVersion);
      // Any difference under this two-argument comparison is treated as the severe mismatch and
      // returned before the raw strings are compared.
      if (agent.compareTo(hmon, 2) != 0) {
        return VersionComparisonResult.BAD_MISMATCH;
      }
      // This catches versions that the limited comparison treats as equal but whose strings still
      // differ; identical strings fall through to MATCH.
      if (!agentVersion.equals(hmonVersion)) {
        return VersionComparisonResult.CONCERNING_MISMATCH;
      }
      return VersionComparisonResult.MATCH;
    } catch (Exception e) {
      return VersionComparisonResult.COMPARISON_ERROR;
    }
  }
}
