package com.wellerix.cmon;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An AlarmConfig describes the configuration of a particular Alarm and is
 * deserialized from JSON. The JSON representation is a list of configs, each
 * config looks like:
 * 
 * <pre>
 * {"triggerName":"cpu-trigger","triggerExpression":"ts(cpu) > 95","streamThreshold":1,"enabled":true}
 * </pre>
 * 
 * Note that deserializing this form from JSON requires a no-arg constructor.
 */
public class AlarmConfig {
  private static final Logger LOG = LoggerFactory.getLogger(AlarmConfig.class);
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  public static final String EMPTY_ALARM_CONFIG = "[]";

  public static final ExpressionEditorConfig EMPTY_EXPRESSION_EDITOR_CONFIG =
      null;

  public static final long DEFAULT_VALIDITY_WINDOW =
      Duration.standardMinutes(2L).getMillis();

  /**
   * The required user-specified name of the alarm.
   */
  private String triggerName;

  /**
   * The required user-specified tsquery expression. The result of evaluating
   * this expression determines whether this alarm should trigger or not.
   */
  private String triggerExpression;

  /**
   * The number of consecutive times the {@link #triggerExpression} needs to be
   * true for this alarm to actually trigger (i.e. bring the issue to a user's
   * notice).
   */
  private int streamThreshold = 0;

  /**
   * Whether this alarm is disabled or enabled.
   */
  private boolean enabled = true;

  /**
   * Whether this alarm is suppressed. This indicates to cmon that this alarm should not be evaluated.
   */
  private boolean suppressed = false;

  /**
   * The number of milliseconds before the current time of the earliest data
   * point on which the alarm will be evaluated.
   */
  private long validityWindowInMs = DEFAULT_VALIDITY_WINDOW;

  /**
   * Optional. Set by trigger editor.
   */
  private ExpressionEditorConfig expressionEditorConfig =
      EMPTY_EXPRESSION_EDITOR_CONFIG;

  /**
   * Delegates with a stream threshold of 0 and the two-minute default validity window, so the
   * alarm starts enabled, unsuppressed and with no editor config.
   */
  public AlarmConfig(String triggerName, String triggerExpression) {
    this(triggerName, triggerExpression, 0, DEFAULT_VALIDITY_WINDOW);
  }

  public AlarmConfig(String triggerName, String triggerExpression,
      int streamThreshold, long validityWindowInMs) {
    this(triggerName, triggerExpression, streamThreshold, validityWindowInMs,
        true, false, EMPTY_EXPRESSION_EDITOR_CONFIG);
  }

  /**
   * Every field goes through its setter, so a null or empty name or expression throws
   * IllegalArgumentException here as it would on a setter call.
   */
  public AlarmConfig(String triggerName, String triggerExpression,
      int streamThreshold, long validityWindowInMs, boolean enabled, boolean suppressed,
      @Nullable ExpressionEditorConfig expressionEditorConfig) {
    setTriggerName(triggerName);
    setTriggerExpression(triggerExpression);
    setStreamThreshold(streamThreshold);
    setValidityWindowInMs(validityWindowInMs);
    setEnabled(enabled);
    setSuppressed(suppressed);
    setExpressionEditorConfig(expressionEditorConfig);
  }

  /**
   * Required for JSON deserialization.
   */
  private AlarmConfig() {
  }

  @JsonProperty
  public String getTriggerName() {
    return triggerName;
  }

  @JsonProperty
  public void setTriggerName(String triggerName) {
    // Rejects null and "" alike; the private no-arg constructor leaves this field null until the
    // JSON mapper calls this setter.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(triggerName));
    this.triggerName = triggerName;
  }

  @JsonProperty
  public String getTriggerExpression() {
    return triggerExpression;
  }

  @JsonProperty
  public void setTriggerExpression(String triggerExpression) {
    // Same rule as the name: an alarm with no expression cannot be built through the public
    // constructors or setters.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(triggerExpression));
    this.triggerExpression = triggerExpression;
  }

  @JsonProperty
  public int getStreamThreshold() {
    return streamThreshold;
  }

  @JsonProperty
  public void setStreamThreshold(int streamThreshold) {
    // No range check is made here, so negative thresholds are stored as given.
    this.streamThreshold = streamThreshold;
  }

  @JsonProperty
  public long getValidityWindowInMs() {
    return validityWindowInMs;
  }

  @JsonProperty
  public void setValidityWindowInMs(long validityWindowInMs) {
    // Stored unchecked; DEFAULT_VALIDITY_WINDOW is 2 minutes, that is 120000 ms.
    this.validityWindowInMs = validityWindowInMs;
  }

  @JsonProperty
  public boolean isEnabled() {
    return enabled;
  }

  @JsonProperty
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @JsonProperty
  public boolean isSuppressed() {
    return suppressed;
  }

  @JsonProperty
  public void setSuppressed(boolean suppressed) {
    this.suppressed = suppressed;
  }

  @JsonProperty
  public ExpressionEditorConfig getExpressionEditorConfig() {
    return expressionEditorConfig;
  }

  @JsonProperty
  public void setExpressionEditorConfig(
      ExpressionEditorConfig expressionEditorConfig) {
    // Null is allowed and is the default, since EMPTY_EXPRESSION_EDITOR_CONFIG is null.
    this.expressionEditorConfig = expressionEditorConfig;
  }

  @Override
  public String toString() {
    // The editor config is shown through its JSON form, guarded for null so toString never calls
    // getJsonString on a missing config.
    return MoreObjects.toStringHelper(this)
        .add("triggerName", triggerName)
        .add("triggerExpression", triggerExpression)
        .add("streamThreshold", streamThreshold)
        .add("enabled", enabled)
        .add("validityWindowInMs", validityWindowInMs)
        .add(
            "expressionEditorConfig",
            expressionEditorConfig == null ? null : expressionEditorConfig
                .getJsonString()).add("suppressed", suppressed).toString();
  }

  /**
   * Parses an alarm configuration JSON to a {@code List<AlarmConfig>}. If the
   * given string is {@code null} or empty, or if the given string is an invalid
   * alarm configuration JSON, then this method returns an empty list.
   * 
   * @param alarmsConfigJson an alarm configuration JSON string
   * @return a list of AlarmConfig objects, or an empty list
   */
  public static List<AlarmConfig> safeFromAlarmsConfigJson(
      String alarmsConfigJson) {
    // Null and "" short-circuit to a new mutable list without touching the JSON parser or logging.
    if ((null == alarmsConfigJson) || (alarmsConfigJson.isEmpty())) {
      return Lists.newArrayList();
    }
    try {
      // The anonymous TypeReference keeps the generic List<AlarmConfig> type past erasure so
      // elements come back as AlarmConfig, not maps.
      return JsonUtil.valueFromString(new TypeReference<List<AlarmConfig>>() {
        // Empty -- we only use the type information.
      }, alarmsConfigJson);
    } catch (Exception ex) {
      // Any failure, including an IllegalArgumentException from a setter on a blank name, yields
      // an empty list; the warning is throttled to at most once per 15 minutes.
      THROTTLED_LOG.warn("Failed to parse triggers configuration: "
          + alarmsConfigJson, ex);
      return Lists.<AlarmConfig> newArrayList();
    }
  }

  /**
   * Converts a {@code List<AlarmConfig>} to JSON string. If the list is
   * {@code null} or empty, or serialization fails, then this method returns the
   * {@link AlarmConfig#EMPTY_ALARM_CONFIG} string.
   * 
   * @param alarmConfigs a {@code List<AlarmConfig>} instance
   * @param prettyFormat whether pretty-formatted JSON should be returned
   * @return alarm config JSON string
   */
  public static String safeToJson(List<AlarmConfig> alarmConfigs,
      boolean prettyFormat) {
    // Null and empty both produce "[]", which safeFromAlarmsConfigJson parses back to an empty
    // list.
    if ((null == alarmConfigs) || (alarmConfigs.isEmpty())) {
      return EMPTY_ALARM_CONFIG;
    }
    try {
      return JsonUtil.valueAsString(alarmConfigs, prettyFormat);
    } catch (Exception ex) {
      // Errors are swallowed, so callers cannot tell a failed serialization from an empty list.
      THROTTLED_LOG.warn("Failed to serialize alarm configs", ex);
      return EMPTY_ALARM_CONFIG;
    }
  }

  /**
   * Extracts an {@link AlarmConfig} with the given {@code alarmName} name from
   * the given {@code alarmsConfigJson}. If there is more than one config with
   * the same name, the first one is returned. If no config in the given
   * string has the name, then this method returns {@code null}.
   * 
   * @param alarmsConfigJson an alarm configuration JSON string
   * @param alarmName the name of the alarm to look for
   * @return an {@link AlarmConfig} with the given name, or {@code null} if no
   *         such config exists
   */
  public static AlarmConfig getAlarmConfigNamed(String alarmsConfigJson,
      String alarmName) {
    // Unlike safeFromAlarmsConfigJson, null input is rejected here rather than treated as empty.
    Preconditions.checkNotNull(alarmsConfigJson);
    Preconditions.checkNotNull(alarmName);

    // Malformed JSON therefore gives null just as a missing name does.
    List<AlarmConfig> allAlarms = safeFromAlarmsConfigJson(alarmsConfigJson);
    for (AlarmConfig alarm : allAlarms) {
      // Exact, case-sensitive match; the first match in list order wins.
      if (alarmName.equals(alarm.getTriggerName())) {
        return alarm;
      }
    }

    return null;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ExpressionEditorCondition {
    private String func; // shows up as annotation of metric name in the UI
    private String metricExpression; // the metric expression user selects
    private String operator; // the operator user selects from the drop down
    private String value; // the value user enters

    @JsonProperty
    public String getFunc() {
      return func;
    }

    public void setFunc(String func) {
      this.func = func;
    }

    @JsonProperty
    public String getMetricExpression() {
      return metricExpression;
    }

    public void setMetricExpression(String metricExpression) {
      this.metricExpression = metricExpression;
    }

    @JsonProperty
    public String getOperator() {
      return operator;
    }

    public void setOperator(String operator) {
      this.operator = operator;
    }

    @JsonProperty
    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    @JsonIgnore
    public String getConditionString() {
      // Null fields are concatenated as the text "null"; for example func "avg", metric "cpu",
      // operator ">", value "95" gives "avg(cpu) > 95".
      return func + "(" + metricExpression + ") " + operator + " " + value;
    }
  }

  /**
   * A class to hold an attribute condition from the ExpressionEditor. Only
   * 3 things from the entity filter are kept:
   * <ul>
   * <li>{@link #name}</li>
   * <li>{@link #operator}</li>
   * <li>{@link #value}</li>
   * </ul>
   * All other fields are simply ignored.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ExpressionEditorAttributeCondition {
    private String name; // User's choice of attribute name
    private String operator; // the operator user selects from the drop down
    private String value; // the value user enters

    @JsonProperty
    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    @JsonProperty
    public String getOperator() {
      return operator;
    }

    public void setOperator(String operator) {
      this.operator = operator;
    }

    @JsonProperty
    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    @JsonIgnore
    public String getConditionString() {
      // The value is always wrapped in double quotes; for example name "rackId", operator "=",
      // value "r1" gives rackId = "r1".
      return name + " " + operator + " \"" + value + "\"";
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ExpressionEditorConfig {
    private String action;
    private List<ExpressionEditorCondition> conditions;
    // Attribute condition from the entity filter on the Expression Editor UI.
    private List<ExpressionEditorAttributeCondition> attributeConditions;

    public static ExpressionEditorConfig getExpressionEditorConfigFromJson(
        String expressionEditorConfigJson) {
      // Null or "" gives null, not an empty config object; other parse errors propagate to the
      // caller.
      if (Strings.isNullOrEmpty(expressionEditorConfigJson)) {
        return EMPTY_EXPRESSION_EDITOR_CONFIG;
      }
      return JsonUtil.valueFromString(ExpressionEditorConfig.class,
          expressionEditorConfigJson);
    }

    @JsonProperty
    public String getAction() {
      return action;
    }

    public void setAction(String action) {
      this.action = action;
    }

    @JsonProperty
    public List<ExpressionEditorCondition> getConditions() {
      return conditions;
    }

    public void setConditions(List<ExpressionEditorCondition> conditions) {
      this.conditions = conditions;
    }

    @JsonProperty
    public List<ExpressionEditorAttributeCondition> getAttributeConditions() {
      return attributeConditions;
    }

    public void setAttributeConditions(
        List<ExpressionEditorAttributeCondition> attributeConditions) {
      this.attributeConditions = attributeConditions;
    }

    @JsonIgnore
    public String getJsonString() {
      return JsonUtil.valueAsString(this);
    }

    /**
     * Role name takes precedence over host id, and service name is the fallback when neither key
     * is present.
     */
    private String getEntityParamNameFromContext(Map<String, String> context) {
      String entityParamName = "$SERVICENAME";
      if (context.containsKey("$ROLENAME")) {
        entityParamName = "$ROLENAME";
      } else if (context.containsKey("$HOSTID")) {
        entityParamName = "$HOSTID";
      }
      return entityParamName;
    }

    /**
     * Any value other than "$ROLENAME" or "$HOSTID" maps to the service condition.
     */
    private String getEntityCondition(String entityParamName) {
      if (entityParamName.equals("$ROLENAME")) {
        return "roleName=$ROLENAME";
      } else if (entityParamName.equals("$HOSTID")) {
        return "hostId=$HOSTID";
      } else {
        return "serviceName=$SERVICENAME";
      }
    }

    /**
     * The entity condition is always first, then each metric condition, then attribute conditions,
     * all joined with AND.
     */
    private String getTsQuery(String entityCondition) {
      List<String> metricExpressions = Lists.newArrayList();
      List<String> conditionStrings = Lists.newArrayList();
      conditionStrings.add(entityCondition);
      // conditions is not null-checked, unlike attributeConditions, so a config without conditions
      // throws NullPointerException here.
      for (ExpressionEditorCondition condition : conditions) {
        metricExpressions.add(condition.getMetricExpression());
        conditionStrings.add(condition.getConditionString());
      }

      if (attributeConditions != null) {
      for (ExpressionEditorAttributeCondition condition : attributeConditions) {
        conditionStrings.add(condition.getConditionString());
      }
      }

      // For example one condition on "cpu" gives "SELECT cpu WHERE serviceName=$SERVICENAME AND
      // avg(cpu) > 95".
      return "SELECT " + Joiner.on(", ").join(metricExpressions) + " WHERE "
          + Joiner.on(" AND ").join(conditionStrings);
    }

    @JsonIgnore
    public String getExpression(Map<String, String> context) {
      Preconditions.checkNotNull(context);
      return getExpression(getEntityParamNameFromContext(context));
    }

    @JsonIgnore
    public String getExpression(String entityParamName) {
      Preconditions.checkNotNull(entityParamName);
      return "IF (" + getTsQuery(getEntityCondition(entityParamName)) + ") DO "
          + action;
    }

    @JsonIgnore
    public String getExpressionV1(Map<String, String> context) {
      Preconditions.checkNotNull(context);
      return getExpressionV1(getEntityParamNameFromContext(context));
    }

    @JsonIgnore
    public String getExpressionV1(String entityParamName) {
      Preconditions.checkNotNull(entityParamName);
      // The V1 form filters on entityName with the raw parameter name instead of a per-entity
      // attribute such as roleName.
      return "IF (" + getTsQuery("entityName=" + entityParamName) + ") DO "
          + action;
    }
  }
}
