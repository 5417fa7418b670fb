package com.wellerix.enterprise;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POJO to use to leave a "breadcrumb" about what the message-id and args
 * are from a translated str.
 */
public class MessageWithArgs implements Comparable<MessageWithArgs> {

  private static Logger LOG = LoggerFactory.getLogger(MessageWithArgs.class);

  /** Id for translatable message **/
  public String messageId;

  /** Args intended to be used with the messageId. **/
  public String[] args;

  /**
   * Prefer the static construction methods.
   */
  @Deprecated
  public MessageWithArgs() {
  }

  /**
   * The varargs array is stored as is, not copied, so later changes to it show through.
   */
  public static MessageWithArgs of(String messageId, String... args) {
    MessageWithArgs m = new MessageWithArgs();
    m.messageId = messageId;
    m.args = args;
    return m;
  }

  public static MessageWithArgs of(I18nKey key, String... args) {
    // A wrong argument count is only logged; the message is still built.
    warnIfWrongArgumentLength(key, args);
    return of(key.getKey(), args);
  }

  @Override
  public int hashCode() {
    // Hashing the array contents matches equals, which compares arrays element by element.
    return Objects.hashCode(messageId, Arrays.hashCode(args));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof MessageWithArgs)) {
      return false;
    }

    MessageWithArgs that = (MessageWithArgs) o;
    return Objects.equal(messageId, that.messageId) &&
        Arrays.equals(args, that.args);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(MessageWithArgs.class)
        .add("messageId", messageId)
        .add("args", args == null ? "" : ImmutableList.copyOf(args))
        .toString();
  }

  protected static void warnIfWrongArgumentLength(I18nKey key, String[] args) {
    if (args.length != key.getNumArgs()) {
      LOG.warn("MessageWithArgs being constructed with wrong number of arguments: {}", key.getKey());
    }
  }

  /**
   * Compares messageIds first, and iff those are equal, then compares the args.
   */
  @Override
  public int compareTo(MessageWithArgs other) {
    // Null messageId values are not handled here, so a null id throws a NullPointerException.
    ComparisonChain compare = ComparisonChain.start().compare(messageId, other.messageId);
    if (compare.result() != 0) {
      return compare.result();
    }

    // Order for equal ids: null args first, then element by element, then the shorter array first
    // when one is a prefix of the other.
    if (null != args) {
      if (null == other.args) {
        // null array of other should return first
        return compare.compareFalseFirst(true, false).result();
      }
      for (int i = 0; i < args.length; i++) {
        if (i >= other.args.length) {
          // means other is shorter, so make it return first
          compare = compare.compareFalseFirst(true, false);
          break;
        }
        // Once an earlier element differs, the chain ignores later compares, so only the first
        // difference decides the order.
        compare = compare.compare(args[i], other.args[i]);
      }

      if (args.length < other.args.length) {
        // means this was shorter, so make it return first
        compare = compare.compareFalseFirst(false, true);
      }
    } else {
      // null array should return first
      compare = compare.compareFalseFirst(false, other.args != null);
    }
    return compare.result();
  }
}
