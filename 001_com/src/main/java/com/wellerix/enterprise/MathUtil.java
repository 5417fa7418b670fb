package com.wellerix.enterprise;

public class MathUtil {
  
  /**
   * If the value given to {@link java.lang.Math#abs(int)} is
   * <code>{@link java.lang.Integer#MIN_VALUE}</code> then,
   * due to a quirk of integer arithmetic, the absolute value of it is the same
   * as <code>MIN_VALUE</code>, which is a negative number.
   * <p/>
   * {@link #safeAbs(int)} is similar to the {@link java.lang.Math#abs(int)},
   * but it handles the edge case where the given value is
   * <code>MIN_VALUE</code>.
   * @param value integer value
   * @return absolute value of the given <code>value</code>. If the
   * <code>value</code> is <code>MIN_VALUE</code> then <code>MAX_VALUE</code>
   * is returned.
   */
  public static final int safeAbs(int value) {
    // Only MIN_VALUE has no positive counterpart; moving it up by one gives MAX_VALUE, which is
    // one short of the true magnitude.
    if (value == Integer.MIN_VALUE) {
      // Add 1 to the integer, so lose a little precision here, but
      // at least this will return a positive number
      value++;
    }
    // All other inputs give the same result as Math.abs.
    return Math.abs(value);
  }

  /**
   * If the value given to {@link java.lang.Math#abs(long)} is
   * <code>{@link java.lang.Long#MIN_VALUE}</code> then,
   * due to a quirk of <code>long</code> arithmetic, the absolute value of it is
   * the same as <code>MIN_VALUE</code>, which is a negative number.
   * <p/>
   * {@link #safeAbs(long)} is similar to the {@link java.lang.Math#abs(long)},
   * but it handles the edge case where the given value is
   * <code>MIN_VALUE</code>.
   * @param value long value
   * @return absolute value of the given <code>value</code>. If the
   * <code>value</code> is <code>MIN_VALUE</code> then <code>MAX_VALUE</code>
   * is returned.
   */
  public static final long safeAbs(long value) {
    // Same idea for long: Long.MIN_VALUE becomes Long.MIN_VALUE + 1, whose absolute value is
    // Long.MAX_VALUE.
    if (value == Long.MIN_VALUE) {
      // Add 1 to the long, so lose a little precision here, but
      // at least this will return a positive number
      value += 1L;
    }
    return Math.abs(value);
  }
  
}
