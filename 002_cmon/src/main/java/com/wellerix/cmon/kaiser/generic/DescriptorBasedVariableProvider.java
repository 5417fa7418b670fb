package com.wellerix.cmon.kaiser.generic;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.csd.StringInterpolator;

import java.util.Map;

/**
 * Variable provider used to interpolate the message strings for a generic
 * health test. It looks up variables from the test result variables first
 * (e.g. things like test-level metric values), and then if those are not
 * found, looks up the config values of the subject.
 */
public class DescriptorBasedVariableProvider
    implements StringInterpolator.VariableProvider {

  private final HealthTestSubject subject;
  private final ReadOnlyConfigDescriptorPlus configDescriptor;
  private final Map<String, String> variables;

  /**
   * Performs no null checks; the of() factory is the checked way to build one.
   */
  public DescriptorBasedVariableProvider(HealthTestSubject subject,
      ReadOnlyConfigDescriptorPlus configDescriptor,
      Map<String, String> variables) {
    this.subject = subject;
    this.configDescriptor = configDescriptor;
    this.variables = variables;
  }

  /**
   * A key in the variables map shadows a config of the same name, even if that config is set.
   * Returns whatever the config lookup gives when neither has the name.
   */
  public String provide(String variableName) {
    String variableValue = variables.get(variableName);
    if (variableValue != null) {
      return variableValue;
    }
    return configDescriptor.getConfig(subject, variableName);
  }

  /*
   * Helper method that null-checks its arguments and calls the constructor.
   */
  public static DescriptorBasedVariableProvider of(HealthTestSubject subject,
                                                   ReadOnlyConfigDescriptorPlus configDescriptor,
                                                   Map<String, String> variables) {
    checkNotNull(subject);
    checkNotNull(configDescriptor);
    checkNotNull(variables);
    return new DescriptorBasedVariableProvider(subject, configDescriptor, variables);
  }
}
