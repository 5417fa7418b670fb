/*
 * Checks how a provider built by of(subject, descriptor, variables) resolves a name. It looks in
 * the explicit map first and otherwise asks descriptor.getConfig(subject, name). A name known to
 * neither gives null. The subject and descriptor are Mockito mocks that the runner injects before
 * each test.
 */
package com.wellerix.cmon.kaiser.generic;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import static org.mockito.Mockito.doReturn;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Test the descriptor variable provider.
 *
 */
@RunWith(MockitoJUnitRunner.class)
public class DescriptorBasedVariableProviderTest {

  /**
   * The runner creates a new mock for each test, and an unstubbed getConfig call on the descriptor
   * mock returns null.
   */
  @Mock
  private HealthTestSubject subject;

  @Mock
  private ReadOnlyConfigDescriptorPlus descriptor;

  @Test
  public void testVariables() {
    final Map<String, String> variables =
        ImmutableMap.<String,String> builder().put("foo","bar").put("hello", "world").build();
    final DescriptorBasedVariableProvider provider =
        DescriptorBasedVariableProvider.of(subject, descriptor, variables);
    assertEquals("bar", provider.provide("foo"));
    assertEquals("world", provider.provide("hello"));
    // "boo" is not in the map and getConfig is not stubbed for it, so the provider returns null.
    assertEquals(null, provider.provide("boo"));
  }

  @Test
  public void testConfigDescriptor() {
    // With an empty map, every answer must come from the descriptor stubs.
    final Map<String, String> variables = ImmutableMap.of();
    // The stub only matches this exact subject and name, so "boo" still falls through to null.
    doReturn("bar").when(descriptor).getConfig(subject, "foo");
    doReturn("world").when(descriptor).getConfig(subject, "hello");
    final DescriptorBasedVariableProvider provider =
        DescriptorBasedVariableProvider.of(subject, descriptor, variables);
    assertEquals("bar", provider.provide("foo"));
    assertEquals("world", provider.provide("hello"));
    assertEquals(null, provider.provide("boo"));
  }

  @Test
  public void testCombined() {
    final Map<String, String> variables =
        ImmutableMap.<String,String> builder().put("foo","bar").put("hello", "world").build();
    // The descriptor values carry a trailing "~", so the assertions show which source answered.
    doReturn("bar~").when(descriptor).getConfig(subject, "foo");
    doReturn("world~").when(descriptor).getConfig(subject, "hello");
    // "boo" exists only in the descriptor, which exercises the fallback when the map has no entry.
    doReturn("baz").when(descriptor).getConfig(subject, "boo");
    final DescriptorBasedVariableProvider provider =
        DescriptorBasedVariableProvider.of(subject, descriptor, variables);
    // "bar" rather than "bar~" shows that the map entry takes precedence over the descriptor's
    // value.
    assertEquals("bar", provider.provide("foo"));
    assertEquals("world", provider.provide("hello"));
    assertEquals("baz", provider.provide("boo"));
  }

}
