package com.wellerix.cmf;

/**
 * The environment variables the programs read, each with the value used when it is not set.
 */
public class Environment {

  public enum Variable {
    CMF_PATH("/usr/share/cmf"),
    CMF_AGENT_PATH("/usr/lib/cmf/agent"),
    CMF_CONF_DIR("/etc/cmf"),
    CMF_RUN_DIR("/var/run/cmf"),
    CMF_DEV_MODE("false"),
    CMF_LESS_JS_MODE("false"),
    /**
     * With a null default, getEnv returns null when the variable is unset.
     */
    CMF_DEPENDER_URL(null),
    /** A colon-separated list of TLS cipher suites that replaces the built-in list. */
    CMF_OVERRIDE_TLS_CIPHERS(null),
    /** Whether YARN of CDH 5.10.2 has graceful decommission, which makes 5.10.2 supported. */
    CMF_YARN_5_10_2_GRACEFUL_DECOMMISSION("false");

    private final String defaultValue;

    Variable(String defaultValue) {
      this.defaultValue = defaultValue;
    }

    public String getDefault() {
      return defaultValue;
    }
  }

  private Environment() {
  }

  /** The variable's value in the process environment, or its default when it is not set. */
  public static String getEnv(Variable variable) {
    // Looked up by the constant's name. A variable that is set but empty is returned as the empty
    // string, not replaced by the default.
    String value = System.getenv(variable.toString());
    return value == null ? variable.getDefault() : value;
  }

  public static String getConfDir() {
    return getEnv(Variable.CMF_CONF_DIR);
  }

  /** Null unless the cipher list is overridden. */
  public static String getOverrideTlsCiphers() {
    return getEnv(Variable.CMF_OVERRIDE_TLS_CIPHERS);
  }

  public static boolean yarn5_10_2_HasGracefulDecommission() {
    // Only "true", in any case, gives true. Unset or any other value gives false.
    return Boolean.parseBoolean(getEnv(Variable.CMF_YARN_5_10_2_GRACEFUL_DECOMMISSION));
  }
}
