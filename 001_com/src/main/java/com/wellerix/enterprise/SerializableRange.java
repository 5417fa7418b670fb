package com.wellerix.enterprise;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.BoundType;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import java.util.List;
import java.util.Map;

/**
 * A JSON serializable object that represents the values associated with a {@link com.google.common.collect.Range}.
 * It also provides methods to convert back and forth from Range and RangeMap objects to this
 * serializable model object.
 *
 */
public class SerializableRange<T extends Comparable<T>> {
  private BoundType startType;
  private T start;
  private T end;
  private BoundType endType;

  /**
   * @return the startType
   */
  public BoundType getStartType() {
    return startType;
  }

  /**
   * @param startType the startType to set
   */
  public void setStartType(BoundType startType) {
    this.startType = startType;
  }

  /**
   * @return the start
   */
  public T getStart() {
    return start;
  }

  /**
   * @param start the start to set
   */
  public void setStart(T start) {
    this.start = start;
  }

  /**
   * @return the end
   */
  public T getEnd() {
    return end;
  }

  /**
   * @param end the end to set
   */
  public void setEnd(T end) {
    this.end = end;
  }

  /**
   * @return the endType
   */
  public BoundType getEndType() {
    return endType;
  }

  /**
   * @param endType the endType to set
   */
  public void setEndType(BoundType endType) {
    this.endType = endType;
  }

  /**
   * Fields are compared with null-safe equality, so two fully unbounded ranges (all fields null)
   * are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof SerializableRange)) {
      return false;
    }
    // The raw cast is unchecked; a range of another element type is compared only through equals
    // on its fields.
    SerializableRange<T> other = (SerializableRange) obj;
    return Objects.equal(this.startType, other.startType)
      && Objects.equal(this.start, other.start)
      && Objects.equal(this.end, other.end)
      && Objects.equal(this.endType, other.endType);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(startType, start, end, endType);
  }

  @Override
  public String toString() {
    return String.format("(%s %s, %s %s)", startType, start, end, endType);
  }

  /**
   * Converts an input {@link RangeMap} to its serializable form. If the input is
   * null, an exception is thrown. This RangeMap cannot be modified through the returned
   * value.
   * @param input - The RangeMap to serialize
   * @return The serializable representation of the input.
   */
  public static <K extends Comparable<K>, V> SerializableMap<SerializableRange<K>, V> convertFromRangeMap(RangeMap<K, V> input) {
    // The result holds keys and values in two parallel lists; index i of one pairs with index i of
    // the other.
    Preconditions.checkNotNull(input);
    Map<com.google.common.collect.Range<K>, V> mapOfRanges = input.asMapOfRanges();
    final SerializableMap<SerializableRange<K>, V> ret = new SerializableMap<SerializableRange<K>, V>();
    final List<SerializableRange<K>> keys = Lists.newArrayListWithCapacity(mapOfRanges.size());
    final List<V> values = Lists.newArrayListWithCapacity(mapOfRanges.size());
    // Entries come in ascending range order, so keys are emitted sorted by lower bound.
    for (final Map.Entry<com.google.common.collect.Range<K>, V> entry : mapOfRanges.entrySet()) {
      keys.add(SerializableRange.convertFromRange(entry.getKey()));
      values.add(entry.getValue());
    }
    ret.setKeys(keys);
    ret.setValues(values);
    return ret;
  }

  /**
   * Converts an input {@link SerializableMap} to its {@link RangeMap} form. If the input is
   * null or its keys and values differ in number, an exception is thrown. This SerializableMap
   * cannot be modified through the returned value.
   * @param input - The SerializableMap to deserialize.
   * @return The deserialized representation of the input
   */
  public static <K extends Comparable<K>, V> TreeRangeMap<K, V> convertToRangeMap(SerializableMap<SerializableRange<K>, V> input) {
    Preconditions.checkNotNull(input);
    // Mismatched list sizes fail here before any entry is read, rather than partway through the
    // loop.
    Preconditions.checkArgument(input.getKeys().size() == input.getValues().size());
    final TreeRangeMap<K, V> ret = TreeRangeMap.<K, V>create();
    for (int i = 0; i < input.getKeys().size(); i++) {
      // Later entries overwrite any overlapping part of earlier ones, since a range map keeps one
      // value per point.
      ret.put(SerializableRange.convertToRange(input.getKeys().get(i)), input.getValues().get(i));
    }
    return ret;
  }

  /**
   * Converts an input {@link SerializableRange} to its {@link com.google.common.collect.Range} form.
   * A missing bound type makes that side of the range unbounded.
   * @param input - The SerializableRange to deserialize.
   * @return The deserialized representation of the input.
   */
  public static <T extends Comparable<T>> Range<T> convertToRange(SerializableRange<T> input) {
    Range<T> ret;
    // A null bound type marks an unbounded side; the endpoint value on that side is ignored even
    // if set.
    if (null == input.getStartType()) {
      if (null == input.getEndType()) {
        ret = Range.<T>all();
      } else {
        ret = Range.upTo(input.getEnd(), input.getEndType());
      }
    } else {
      if (null == input.getEndType()) {
        ret = Range.downTo(input.getStart(), input.getStartType());
      } else {
        // Fails when start is greater than end, or when start equals end with both bounds open.
        ret = Range.<T>range(input.getStart(), input.getStartType(), input.getEnd(), input.getEndType());
      }
    }
    return ret;
  }

  /**
   * Converts an input {@link com.google.common.collect.Range} to its serializable form. If the input is
   * null, an exception is thrown. This Range cannot be modified through the returned
   * value.
   * @param input - The Range to serialize.
   * @return The serializable representation of the input.
   */
  public static <T extends Comparable<T>> SerializableRange<T> convertFromRange(Range<T> input) {
    Preconditions.checkNotNull(input);
    final BoundType startType;
    final T start;
    // Range throws if an endpoint is read on an unbounded side, so the bound is checked first and
    // left null.
    if (!input.hasLowerBound()) {
      startType = null;
      start = null;
    } else {
      startType = input.lowerBoundType();
      start = input.lowerEndpoint();
    }
    final T end;
    final BoundType endType;
    if (!input.hasUpperBound()) {
      end = null;
      endType = null;
    } else {
      endType = input.upperBoundType();
      end = input.upperEndpoint();
    }
    final SerializableRange<T> ret = new SerializableRange<T>();
    ret.setStartType(startType);
    ret.setStart(start);
    ret.setEnd(end);
    ret.setEndType(endType);
    return ret;
  }

}
