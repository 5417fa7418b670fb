/*
 * Pins down the value semantics of MessageWithArgs built with of(key, args...). Instances with the
 * same key and arguments must be equal, hash alike and compare as 0. A different key or argument
 * count must break equality. The tests also fix the order compareTo produces.
 */
package com.wellerix.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.base.Objects;

import org.junit.Test;

public class MessageWithArgsTest {

  public void assertNotEquals(Object a, Object b) {
    // Guava's Objects.equal accepts a null on either side, so the null case below reaches
    // MessageWithArgs.equals instead of throwing in this helper.
    assertFalse(Objects.equal(a, b));
  }

  public void assertEqualsAndHashConsistent(MessageWithArgs a, MessageWithArgs b) {
    assertEquals(a, b);
    assertEquals(a.hashCode(), b.hashCode());
    // The int result of compareTo widens to long to match the 0L expectation.
    assertEquals(0L, a.compareTo(b));
  }

  @Test
  public void testEqualsAndHash() {
    assertEqualsAndHashConsistent(
        MessageWithArgs.of("a", "x", "y"),
        MessageWithArgs.of("a", "x", "y"));

    assertEqualsAndHashConsistent(
        MessageWithArgs.of("a"),
        MessageWithArgs.of("a"));

    assertNotEquals(
        MessageWithArgs.of("a", "x", "y"),
        MessageWithArgs.of("a", "x", "y", "z"));

    assertNotEquals(
        MessageWithArgs.of("a", "x", "y"),
        MessageWithArgs.of("b", "x", "y"));

    assertNotEquals(
        MessageWithArgs.of("a"),
        MessageWithArgs.of("b"));

    assertNotEquals(
        MessageWithArgs.of("a", "x", "y"),
        null);

    assertNotEquals(
        MessageWithArgs.of("a", "x", "y"),
        "not_the_right_type");
  }

  @Test
  public void testCompareTo() {
    // Exactly -1 and 1 are expected, not just any sign. The key is compared first, then the
    // arguments one by one. When one argument list is a prefix of the other, the shorter sorts
    // first: of("a") precedes of("a", ""), and of("a", "1") precedes of("a", "1", "2").
    assertEquals(-1L,
        MessageWithArgs.of("a").compareTo(
            MessageWithArgs.of("ab")));
    assertEquals(1L,
        MessageWithArgs.of("ab").compareTo(
            MessageWithArgs.of("a")));
    assertEquals(-1L,
        MessageWithArgs.of("a", "1").compareTo(
            MessageWithArgs.of("a", "2")));
    assertEquals(1L,
        MessageWithArgs.of("a", "2").compareTo(
            MessageWithArgs.of("a", "1")));
    assertEquals(-1L,
        MessageWithArgs.of("a").compareTo(
            MessageWithArgs.of("a", "")));
    assertEquals(1L,
        MessageWithArgs.of("a", "").compareTo(
            MessageWithArgs.of("a")));
    assertEquals(-1L,
        MessageWithArgs.of("a", "1").compareTo(
            MessageWithArgs.of("a", "1", "2")));
    assertEquals(1L,
        MessageWithArgs.of("a", "1", "2").compareTo(
            MessageWithArgs.of("a", "1")));
  }
}
