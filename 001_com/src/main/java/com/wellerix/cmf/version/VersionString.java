package com.wellerix.cmf.version;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Abstraction to represent a version string. This can be used to represent CDH/CM package version strings or package
 * versions.
 */
public final class VersionString implements Comparable<VersionString> {

  /**
   * Numeric segments become Integers so they compare by value: 2.22 sorts after 2.3, while text
   * segments such as b and c compare as text.
   */
  private static final Function<String, Object> PARSE_PART = new Function<String, Object>() {
    @Override
    public Object apply(String input) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(input), "Cannot have empty version string segment");
      try {
        // parse to an integer if possible
        // this is because we want 2.22 to be > 2.3 but 2.b < 2.c
        int ret = Integer.parseInt(input);
        // Integer.parseInt accepts a leading minus, so negative numbers are rejected here; values
        // too large for an int fail to parse and stay strings.
        if (ret < 0) {
          throw new IllegalArgumentException("not a positive integer: " + input);
        }
        return ret;
      } catch (NumberFormatException e) {
        // not parsable - assume a string
        return (input);
      }
    };
  };

  private static final int MAJOR_INDEX = 0;
  private static final int MINOR_INDEX = 1;

  public static final int MAX_MINOR = 9999;
  private static final Integer MAX_MINOR_INTEGER = new Integer(MAX_MINOR);

  private static final String SNAPSHOT = "SNAPSHOT";
  private static final String BETA = "beta";

  private static final String X = "x";

  private final ImmutableList<Object> parts;
  /**
   * The original raw version used to construct this object. Stored for convenience
   */
  private final String rawVersion;

  public static VersionString of(String string) {
    return new VersionString(string);
  }

  public static VersionString of(long major, long minor, long patch) {
    return new VersionString(major, minor, patch);
  }

  private VersionString(String string) {
    Preconditions.checkNotNull(string);
    // Both '.' and '-' split segments, so 3.2.1-beta has four parts; an empty segment, such as in
    // "1..2", throws.
    this.parts = ImmutableList.<Object> copyOf(Lists.transform(Arrays.asList(string.split("[\\.-]")), PARSE_PART));
    this.rawVersion = string.intern();
  }

  /**
   * Create a new VersionString from these arguments
   * 
   * @param major long
   * @param minor long
   * @param patch long
   */
  private VersionString(long major, long minor, long patch) {
    // The long arguments are narrowed to int, so values outside the int range wrap around.
    this.parts = ImmutableList.of(Integer.valueOf((int) major), Integer.valueOf((int) minor),
        Integer.valueOf((int) patch));
    // The raw string is rebuilt with '.', so a later of(toString()) yields equal parts.
    this.rawVersion = Joiner.on('.').join(parts).intern();
  }

  /**
   * Create a new VersionString from the list of parts. Private because there is no data validation
   *
   * @param parts
   *          -- List of version parts
   */
  private VersionString(List<Object> parts) {
    this.parts = ImmutableList.copyOf(parts);
    this.rawVersion = Joiner.on('.').join(parts).intern();
  }

  /**
   * Get the nth part of the version string. Note: this will represent the original value parsed out of the string. I.e.
   * this.equals(this.of(this.toString()))
   * 
   * @param n
   *          index into the version string parts
   * @return nth part, null if n is larger than part list
   */
  public Object getNthPart(int n) {
    Preconditions.checkArgument(n >= 0);
    if (n >= parts.size()) {
      return null;
    }
    return parts.get(n);
  }

  /**
   * Get the nth part of the version string as an Integer if possible, where 'x' is resolved to MAX_MINOR. Use this
   * method if you want to treat the Object part as a non-null Integer. Note: this will represent the original value
   * parsed out of the string. I.e. this.equals(this.of(this.toString()))
   * 
   * @param n
   *          index into the version string parts
   * @return Nth part as an Integer if possible or null
   */
  public Integer getNthPartNumeric(int n) {
    Object o = getNthPart(n);
    if (null == o) {
      return null;
    }
    // From the minor part on, "x" acts as a wildcard that compares as MAX_MINOR; getNthPartNumeric
    // applies this at any index.
    if (X.equals(o)) {
      return MAX_MINOR_INTEGER;
    }
    if (Integer.class.isAssignableFrom(o.getClass())) {
      return Integer.class.cast(o);
    } else {
      return null;
    }
  }

  /**
   * Obtain the leading parts of two (or more) versions that have equivalent numeric value. This is useful for
   * determining that 3.1.0 and 3.2.1-beta have commonality of their major number.
   * 
   * @param that
   *          must not be null
   * @return A VersionString that has the common parts or null if the first parts are not equal
   */
  public VersionString findCommon(VersionString that) {

    int min = Math.min(parts.size(), that.parts.size());
    for (int i = 0; i < min; i++) {
      if (!parts.get(i).equals(that.parts.get(i))) {
        // A mismatch in the very first part returns null; a later mismatch returns the parts
        // before it. For 3.1.0 and 3.2.1-beta the result is 3.
        return i == 0 ? null : new VersionString(parts.subList(0, i));
      }
    }
    return new VersionString(parts.subList(0, min));
  }

  @Override
  public String toString() {
    return rawVersion;
  }

  @Override
  public int hashCode() {
    // Hash the parts as compareTo sees them: trailing zero parts are dropped, "x" from the minor
    // position on counts as MAX_MINOR, and text parts ignore case.
    int end = parts.size();
    while (end > 0 && Integer.valueOf(0).equals(parts.get(end - 1))) {
      end--;
    }
    int hash = 1;
    for (int i = 0; i < end; i++) {
      Object part = parts.get(i);
      if (i >= MINOR_INDEX && X.equals(part)) {
        part = MAX_MINOR_INTEGER;
      }
      if (part instanceof String) {
        String text = (String) part;
        for (int c = 0; c < text.length(); c++) {
          hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(text.charAt(c)));
        }
      } else {
        hash = 31 * hash + part.hashCode();
      }
    }
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof VersionString)) {
      return false;
    }
    return compareTo((VersionString) obj) == 0;
  }

  @Override
  public int compareTo(VersionString other) {
    return compareTo(other, -1);
  }

  /**
   * Compares in the style of the Comparable interface, but only the first numCompareParts parts. A negative
   * numCompareParts compares all parts.
   * 
   * @param other
   *          the VersionString to compare with
   * @param numCompareParts
   *          the number of parts to compare
   */
  public int compareTo(VersionString other, int numCompareParts) {
    List<Object> myParts = parts;
    List<Object> otherParts = other.parts;
    int maxSize = Math.max(myParts.size(), otherParts.size());

    // decrease the maxSize potentially so that only the requested number of parts are compared
    if (numCompareParts >= 0) {
      // A zero count compares nothing, so the versions count as equal.
      maxSize = Math.min(numCompareParts, maxSize);
    }
    for (int i = 0; i < maxSize; i++) {
      Object myPart = getNthPart(i);
      Object otherPart = other.getNthPart(i);

      // handle case where we can have an x for minor version
      if (i >= MINOR_INDEX) {
        // "x" becomes MAX_MINOR only from the minor position on; an "x" in the major position
        // stays a string.
        myPart = X.equals(myPart) ? MAX_MINOR_INTEGER : myPart;
        otherPart = X.equals(otherPart) ? MAX_MINOR_INTEGER : otherPart;
      }

      Class<?> klass = null != myPart ? myPart.getClass() : otherPart.getClass();

      // A number and a string at the same position cannot be ordered, so such a comparison throws.
      if (!Objects.equal(myPart, null) && !Objects.equal(otherPart, null) && !myPart.getClass().equals(otherPart.getClass())) {
        throw new IllegalArgumentException(String.format(
            "Cannot compare VersionString %s with %s due to type mismatch at index %s", toString(), other.toString(), i));
      }
      if (Integer.class.equals(klass)) {
        // A missing numeric part counts as 0, so 1.0 equals 1.0.0.
        Integer myInt = null != myPart ? (Integer) myPart : 0;
        Integer otherInt = null != otherPart ? (Integer) otherPart : 0;

        int comparison = myInt.compareTo(otherInt);
        if (0 != comparison) {
          return comparison;
        }
      } else {
        int comparison = compareStringParts((String) myPart, (String) otherPart);
        if (0 != comparison) {
          return comparison;
        }
      }
    }

    // all part comparisons were equal so these two VersionStrings are equal
    return 0;
  }

  /**
   * A null string means that version has no part at this position.
   */
  private static int compareStringParts(String myString, String otherString) {
    Preconditions.checkArgument(null != myString || null != otherString);

    if (Objects.equal(myString, otherString)) {
      return 0;
    } else if (SNAPSHOT.equalsIgnoreCase(myString)) {
      // SNAPSHOT sorts after beta but before any other part
      return BETA.equalsIgnoreCase(otherString) ? 1 : -1;

    } else if (SNAPSHOT.equalsIgnoreCase(otherString)) {
      // SNAPSHOT sorts after beta but before any other part
      return BETA.equalsIgnoreCase(myString) ? -1 : 1;

    } else if (null == myString) {
      // a missing part sorts after any present string part
      return 1;

    } else if (null == otherString) {
      // same as above, reversed
      return -1;
    } else {
      return myString.compareToIgnoreCase(otherString);
    }
  }

  /**
   * @param args
   *          command line arguments
   */
  public static void main(String[] args) {
    VersionString one = VersionString.of("1.0.0");
    VersionString two = VersionString.of("01-0-00");

    System.out.println(one.equals(two));

    System.out.println(one.findCommon(two));
  }
}
