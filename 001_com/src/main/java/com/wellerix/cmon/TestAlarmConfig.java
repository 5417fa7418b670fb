/*
 * Exercises AlarmConfig parsing and expression building from JSON. Single configs are decoded
 * through JsonUtil.valueFromString and lists through AlarmConfig.safeFromAlarmsConfigJson,
 * checking which fields take defaults when omitted. An ExpressionEditorConfig parsed from JSON is
 * then turned into trigger expression text in two variants. Each test builds its own input, so the
 * tests share no state.
 */
package com.wellerix.cmon;

import com.wellerix.enterprise.JsonUtil;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TestAlarmConfig {

   @Test
  public void testTriggerNameValidation() {
    
    // Any exception thrown while parsing counts as the expected rejection. Assert.fail throws
    // AssertionError, which is an Error rather than an Exception, so it escapes the catch below
    // and fails the test if parsing succeeds.
    try {      
      JsonUtil.valueFromString(
          AlarmConfig.class, 
          "{\"enabled\":true,"
          + "\"streamThreshold\":0, "
          + "\"triggerName\": \"\"\"triggerExpression\": \"IF (SELECT"
          + "  1 WHERE hostId=$HOSTID) DO health:concerning\","
          + "\"validityWindowInMs\":120000}");
      Assert.fail();
    } catch (Exception e) {
    }
    
    // Same pattern with triggerName given as JSON null; parsing must throw for the test to pass.
    try {      
      JsonUtil.valueFromString(
          AlarmConfig.class, 
          "{\"enabled\":true,"
          + "\"streamThreshold\":0, "
          + "\"triggerName\": null"
          + "\"triggerExpression\": \"IF (SELECT "
          + " 1 WHERE hostId=$HOSTID) DO health:concerning\","
          + "\"validityWindowInMs\":120000}");
      Assert.fail();
    } catch (Exception e) {
    }
        
    // With triggerName left out entirely, parsing succeeds and the name reads back as null, so
    // only the two explicit values above are expected to be rejected.
    AlarmConfig alarmConfig = JsonUtil.valueFromString(
        AlarmConfig.class, 
        "{\"enabled\":true,"
        + "\"streamThreshold\":0, "
        + "\"triggerExpression\": \"IF (SELECT "
        + " 1 WHERE hostId=$HOSTID) DO health:concerning\","
        + "\"validityWindowInMs\":120000}");
    
    Assert.assertEquals(null, alarmConfig.getTriggerName());    
  }
  
  @Test
  public void testEnabledByDefault() {
    String noEnabledInJson = "[" + 
      "{" + 
        "\"triggerName\": \"sample-trigger\", " + 
        "\"triggerExpression\": \"IF (SELECT fd_open WHERE roleType = DATANODE and last(fd_open) > 0) DO health:red\", " + 
        "\"streamThreshold\": 2" +
      "}]";
    // The list parser fills in what the JSON omits: enabled becomes true, suppressed stays false
    // and the validity window takes DEFAULT_VALIDITY_WINDOW, while streamThreshold keeps the given
    // 2.
    List<AlarmConfig> alarmsConfig = 
        AlarmConfig.safeFromAlarmsConfigJson(noEnabledInJson);
    Assert.assertEquals(1, alarmsConfig.size());
    AlarmConfig alarmConfig = alarmsConfig.get(0);
    Assert.assertEquals("sample-trigger", alarmConfig.getTriggerName());
    Assert.assertTrue(alarmConfig.isEnabled());
    Assert.assertFalse(alarmConfig.isSuppressed());
    Assert.assertEquals(2, alarmConfig.getStreamThreshold());
    Assert.assertEquals(AlarmConfig.DEFAULT_VALIDITY_WINDOW, 
        alarmConfig.getValidityWindowInMs());
  }

  @Test
  public void testDefaultStreamsAndValidityWindow() {
    String noEnabledInJson = "[" + 
      "{" + 
        "\"triggerName\": \"sample-trigger\", " + 
        "\"triggerExpression\": \"IF (SELECT fd_open WHERE roleType = DATANODE and last(fd_open) > 0) DO health:red\", " + 
        "\"enabled\": \"false\"" + 
      "}]";
    // Here enabled arrives as the string "false" and still reads as boolean false; the omitted
    // streamThreshold comes back as 0.
    List<AlarmConfig> alarmsConfig = 
        AlarmConfig.safeFromAlarmsConfigJson(noEnabledInJson);
    Assert.assertEquals(1, alarmsConfig.size());
    AlarmConfig alarmConfig = alarmsConfig.get(0);
    Assert.assertEquals("sample-trigger", alarmConfig.getTriggerName());
    Assert.assertFalse(alarmConfig.isEnabled());
    Assert.assertEquals(0, alarmConfig.getStreamThreshold());
    Assert.assertEquals(AlarmConfig.DEFAULT_VALIDITY_WINDOW, 
        alarmConfig.getValidityWindowInMs());
  }

  @Test
  public void testExpressionEditor() {

    String json = 
        "{\"action\":\"health:concerning\","
            + "\"conditions\":["
            + "{\"func\":\"max\",\"metricExpression\":\"cpu_percent\",\"operator\":\">\",\"value\":\"80\"},"
            + "{\"func\":\"last\",\"metricExpression\":\"cpu_percent\",\"operator\":\">\",\"value\":\"50\"}"
            + "], "
            + "\"attributeConditions\":[{\"name\":\"rackId\",\"operator\":\"=\", \"value\":\"/default\"}]"
            + "}";

    // Each condition adds its metricExpression to the SELECT list, repeats included, plus a
    // func(metric) operator value clause joined by AND. The attribute condition follows with its
    // value in double quotes, and the action comes after DO.
    String expression = 
        "IF (SELECT cpu_percent, cpu_percent WHERE serviceName=$SERVICENAME " +
            "AND max(cpu_percent) > 80 " +
            "AND last(cpu_percent) > 50 " +
            "AND rackId = \"/default\") " +
            "DO health:concerning";
    
    // The V1 text differs only in the scope clause, which reads entityName instead of serviceName.
    String expressionV1 = 
        "IF (SELECT cpu_percent, cpu_percent WHERE entityName=$SERVICENAME " +
            "AND max(cpu_percent) > 80 " +
            "AND last(cpu_percent) > 50 " +
            "AND rackId = \"/default\") " +
            "DO health:concerning";

      AlarmConfig.ExpressionEditorConfig config = AlarmConfig.ExpressionEditorConfig.getExpressionEditorConfigFromJson(json);
    
      Assert.assertEquals("health:concerning", config.getAction());
      Assert.assertEquals(2, config.getConditions().size());    
      
      AlarmConfig.ExpressionEditorCondition lastCondition = config.getConditions().get(1);
      Assert.assertEquals("last", lastCondition.getFunc());    

      // The context maps $SERVICENAME to Service-1, yet the expected strings keep the placeholder
      // itself, so the map overload must produce the same text as the overload taking the
      // placeholder string.
      Map<String, String> context = 
          ImmutableMap.of(
              "$SERVICENAME", "Service-1");
      
      Assert.assertEquals(expression, config.getExpression(context));
      Assert.assertEquals(expression, config.getExpression("$SERVICENAME"));
      Assert.assertEquals(expressionV1, config.getExpressionV1(context));
      Assert.assertEquals(expressionV1, config.getExpressionV1("$SERVICENAME"));
  }

}
