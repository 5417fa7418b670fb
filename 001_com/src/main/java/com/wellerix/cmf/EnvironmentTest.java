/*
 * Checks that Environment.getEnv returns the process environment value for each listed variable,
 * or that variable's default when it is not set.
 */
package com.wellerix.cmf;

import org.junit.Assert;
import org.junit.Test;

public class EnvironmentTest {

  private void testGetEnv(Environment.Variable variable) {
    String value = Environment.getEnv(variable);
    String systemValue = System.getenv(variable.toString());
    // The expected value is System.getenv of the name from toString(); when that is null,
    // getDefault() is expected instead.
    Assert.assertEquals(value, null == systemValue ? variable.getDefault() : systemValue);
  }

  @Test
  public void testPath() {
    testGetEnv(Environment.Variable.CMF_PATH);
  }

  @Test
  public void testAgentPath() {
    testGetEnv(Environment.Variable.CMF_AGENT_PATH);
  }

  @Test
  public void testConfDir() {
    testGetEnv(Environment.Variable.CMF_CONF_DIR);
  }

  @Test
  public void testRunDir() {
    testGetEnv(Environment.Variable.CMF_RUN_DIR);
  }

  @Test
  public void testDevMode() {
    testGetEnv(Environment.Variable.CMF_DEV_MODE);
  }

  @Test
  public void testLessMode() {
    testGetEnv(Environment.Variable.CMF_LESS_JS_MODE);
  }

  @Test
  public void testDependerUrl() {
    testGetEnv(Environment.Variable.CMF_DEPENDER_URL);
  }
}
