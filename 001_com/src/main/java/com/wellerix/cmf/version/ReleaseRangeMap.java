package com.wellerix.cmf.version;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.BoundType;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;
import com.google.common.primitives.Booleans;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * This class represents a mapping between a range of {@link Release} values and another
 * object (declared by V). As a convenience method, it is possible to store {@link Range#all()}
 * to specify all versions.
 *
 * <p>The ranges are kept per product, each product in its own {@link TreeRangeMap}.</p>
 *
 * <p>Note this class is not serializable. {@link #asMapOfRanges()} returns a map that can be serialized. To
 * restore the object create a new ReleaseRangeMap object and use {@link #putAll(RangeMap)} to fill the new instance.
 * </p>
 *
 * <p>Note on thread safety: accessing this object concurrently with modification should be externally synchronized.</p>
 */
public class ReleaseRangeMap<V> implements RangeMap<Release, V> {

  /**
   * Ranges are grouped by the product of their endpoint, so ranges of different products never
   * meet in one TreeRangeMap.
   */
  private final Map<String, RangeMap<Release, V>> product2Map = Maps.newHashMap();
  /**
   * When non-null, this value answers every lookup and further puts are rejected until clear()
   * runs.
   */
  private V all = null;

  protected ReleaseRangeMap() {
  }

  public static <T> ReleaseRangeMap<T> create() {
    return new ReleaseRangeMap<T>();
  }

  public static <T> ReleaseRangeMap<T> of(Range<Release> range, T value) {
    ReleaseRangeMap<T> map = create();
    map.put(range, value);
    return map;
  }

  public Map<Range<Release>, V> asDescendingMapOfRanges() {
    throw new UnsupportedOperationException();
  }

  public void merge(Range<Release> range, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
    throw new UnsupportedOperationException();
  }

  public void putCoalescing(Range<Release> range, V value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Map<Range<Release>, V> asMapOfRanges() {
    Map<Range<Release>, V> mapOfRanges = Maps.newHashMap();
    // An "all" value hides any per-product ranges, so only the single Range.all() entry is
    // returned.
    if (all != null) {
      mapOfRanges.put(Range.all(), all);
      return mapOfRanges;
    }
    // Ranges from different products never overlap, so merging them into one map loses no entry.
    for (RangeMap<Release, V> map : product2Map.values()) {
      mapOfRanges.putAll(map.asMapOfRanges());
    }
    return mapOfRanges;
  }

  /**
   * Return a new ReleaseRangeMap that stores the same information but just for a single product.
   *
   * @param release its product is used for filtering
   * @return the filtered map, or null if there are no ranges for the product
   */
  public ReleaseRangeMap<V> filterByProduct(Release release) {
    Preconditions.checkNotNull(release);
    return filterByProduct(release.getProduct());
  }

  /**
   * Return a new ReleaseRangeMap that stores the same information but just for a single product.
   *
   * @param product the product to filter by
   * @return the filtered map, or null if there are no ranges for the product
   */
  public ReleaseRangeMap<V> filterByProduct(String product) {
    Preconditions.checkNotNull(product);

    // An "all" value applies to every product, so the filtered map carries it too.
    if (all != null) {
      ReleaseRangeMap<V> ret = ReleaseRangeMap.create();
      ret.put(Range.all(), all);
      return ret;
    }
    RangeMap<Release, V> productRanges = product2Map.get(product);
    if (null == productRanges) {
      return null;
    }

    ReleaseRangeMap<V> ret = ReleaseRangeMap.create();
    ret.putAll(productRanges);
    return ret;
  }

  public void clear() {
    all = null;
    product2Map.clear();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ReleaseRangeMap)) {
      return false;
    }
    // Equality compares the per-product maps as well, so two maps that cover the same ranges with
    // the same values are equal only if their ranges are split the same way.
    ReleaseRangeMap<V> that = (ReleaseRangeMap<V>) obj;
    return Objects.equal(this.all, that.all) && Objects.equal(this.product2Map, that.product2Map);
  }

  @Override
  public V get(Release rel) {
    Preconditions.checkNotNull(rel);
    if (all != null) {
      return all;
    }
    RangeMap<Release, V> map = getProductSpecificMap(rel);
    return map == null ? null : map.get(rel);
  }

  @Override
  public Map.Entry<Range<Release>, V> getEntry(Release rel) {
    Preconditions.checkNotNull(rel);
    if (all != null) {
      // This entry always reports Range.all() as its key and cannot be changed through setValue.
      return new Map.Entry<Range<Release>, V>() {
        @Override
        public Range<Release> getKey() {
          return Range.all();
        }

        @Override
        public V getValue() {
          return all;
        }

        @Override
        public V setValue(V value) {
          throw new UnsupportedOperationException();
        }
      };
    }
    RangeMap<Release, V> map = getProductSpecificMap(rel);
    return map == null ? null : map.getEntry(rel);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(this.all, this.product2Map);
  }

  @Override
  public void put(Range<Release> range, V value) {
    Preconditions.checkNotNull(range);
    // Once an "all" value is stored, any put fails with IllegalStateException, including another
    // put of Range.all().
    Preconditions.checkState(all == null);

    // special case all
    if (range.equals(Range.<Release> all())) {
      all = value;
      return;
    }

    RangeMap<Release, V> map = getProductSpecificMap(range);
    if (map == null) {
      map = TreeRangeMap.create();
      // String values are interned so that equal strings stored across many ranges share one
      // instance.
      if (value instanceof String) {
        value = (V) ((String) value).intern();
      }
      map.put(range, value);

    } else {
      // has to be in a specific order for insertion to work correctly;
      Map<Range<Release>, V> sortedByLowerEndPoint = Maps.newTreeMap(COMP);
      sortedByLowerEndPoint.putAll(map.asMapOfRanges());

      sortedByLowerEndPoint.put(range, value);
      map = TreeRangeMap.create();
      for (Map.Entry<Range<Release>, V> e : sortedByLowerEndPoint.entrySet()) {
        V eValue = e.getValue();
        if (eValue instanceof String) {
          eValue = (V) ((String) eValue).intern();
        }
        map.put(e.getKey(), eValue);
      }
    }
    // A range is filed under the product of its lower endpoint, or of its upper endpoint when
    // unbounded below; a range whose endpoints name different products still lands under a single
    // product.
    product2Map.put(getAnyEndpoint(range).getProduct(), map);

  }

  private RangeMap<Release, V> getProductSpecificMap(Range<Release> range) {
    return getProductSpecificMap(getAnyEndpoint(range));
  }

  /**
   * Obtain either the lower or upper endpoint from range. Expects that the range has either an upper bound or a
   * lower bound, and is not "all".
   *
   * @return either the lower or upper endpoint from range
   */
  private Release getAnyEndpoint(Range<Release> range) {
    Preconditions.checkNotNull(range);
    // Range.all() has no endpoint to take a product from, so it is rejected here.
    Preconditions.checkArgument(!range.equals(Range.<Release> all()));
    Preconditions.checkArgument(range.hasLowerBound() || range.hasUpperBound());

    return range.hasLowerBound() ? range.lowerEndpoint() : range.upperEndpoint();
  }

  private RangeMap<Release, V> getProductSpecificMap(Release rel) {
    Preconditions.checkNotNull(rel);
    return product2Map.get(rel.getProduct());
  }

  /**
   * Calls put on this object for every entry in map.
   *
   * @param map must not be null
   */
  public void putAll(RangeMap<Release, V> map) {
    Preconditions.checkNotNull(map);
    for (Map.Entry<Range<Release>, V> entry : map.asMapOfRanges().entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public void remove(Range<Release> range) {
    Preconditions.checkNotNull(range);
    // Removing Range.all() drops the "all" value and every product's ranges.
    if (range.equals(Range.<Release> all())) {
      clear();
      return;
    }

    RangeMap<Release, V> map = getProductSpecificMap(range);
    if (map != null) {
      map.remove(range);
    }
  }

  public Range<Release> span() {
    throw new UnsupportedOperationException();
  }

  @Override
  public RangeMap<Release, V> subRangeMap(Range<Release> range) {
    Preconditions.checkNotNull(range);

    if (all != null) {
      // With an "all" value, the result holds the requested range mapped to it; passing
      // Range.all() here is accepted because "all" is handled first in put.
      return ReleaseRangeMap.of(range, all);
    }

    if (range.equals(Range.<Release> all())) {
      // The whole map is returned, not a copy, so changes to the result change this map.
      return this;
    }

    RangeMap<Release, V> map = getProductSpecificMap(range);
    return map == null ? null : map.subRangeMap(range);
  }

  @Override
  public String toString() {
    return product2Map.toString();
  }

  /**
   * Helper class to sort ranges in such a way that RangeMap can be instantiated correctly
   */
  private static class Endpoint implements Comparable<Endpoint> {

    private final Range<Release> range;
    private final boolean lower;

    private Endpoint(Range<Release> range, boolean lower) {
      this.range = range;
      this.lower = lower;
    }

    static Endpoint lower(Range<Release> range) {
      return new Endpoint(range, true);
    }

    static Endpoint upper(Range<Release> range) {
      return new Endpoint(range, false);
    }

    boolean hasBound() {
      return lower ? range.hasLowerBound() : range.hasUpperBound();
    }

    Release getBound() {
      return lower ? range.lowerEndpoint() : range.upperEndpoint();
    }

    /**
     * True when the bound lies just past its endpoint: an open lower bound starts after the
     * endpoint, and a closed upper bound ends after values below it.
     */
    boolean isBoundHigher() {
      return lower ? (range.lowerBoundType() == BoundType.OPEN) : (range.upperBoundType() == BoundType.CLOSED);
    }

    @Override
    public int compareTo(Endpoint that) {
      // Only lower endpoints are compared with lower endpoints and upper with upper.
      Preconditions.checkArgument(that.lower == lower);
      // both are unbounded - equal
      if (!hasBound() && !that.hasBound()) {
        return 0;
      }
      // 'this' is unbounded, that is not & this is lower, so 'this' is smaller
      if (!hasBound() && that.hasBound()) {
        return lower ? -1 : 1;
      }
      // 'this' is bounded, that is not & this is lower, so 'this' is bigger
      if (hasBound() && !that.hasBound()) {
        return lower ? 1 : -1;
      }
      // both are bounded
      if (getBound().equals(that.getBound())) {
        // With equal endpoints, [a sorts before (a, and a) sorts before a].
        return Booleans.compare(this.isBoundHigher(), that.isBoundHigher());
      } else {
        return getBound().compareTo(that.getBound());
      }
    }
  }

  @VisibleForTesting
  static final Comparator<Range<Release>> COMP = new Comparator<Range<Release>>() {
    @Override
    public int compare(Range<Release> left, Range<Release> right) {
      return ComparisonChain.start().compare(Endpoint.lower(left), Endpoint.lower(right))
          .compare(Endpoint.upper(left), Endpoint.upper(right)).result();
    }
  };

  /**
   * Return true if the specified range is covered by the range map. In other words the union of ranges in map must
   * cover the range to test without gaps.
   * 
   * @param range
   *          Must not be null. If empty function will always return true.
   * @return boolean indicating if range is covered by this
   */
  public boolean covers(Range<Release> range) {
    Preconditions.checkNotNull(range);

    if (range.isEmpty()) {
      return true;
    }

    if (Range.<Release> all().equals(range)) {
      // Only a stored "all" value covers the whole line; per-product ranges never do.
      return all != null;
    }

    RangeMap<Release, V> subMap = subRangeMap(range);

    if (subMap == null) {
      return false;
    }

    // The entries are keyed by range in a HashMap, so iteration order is not guaranteed to be
    // sorted by endpoint.
    Map<Range<Release>, V> subMapAsRanges = subMap.asMapOfRanges();
    Iterator<Range<Release>> it = subMapAsRanges.keySet().iterator();
    if (!it.hasNext()) {
      return false;
    }

    // check start of range
    Range<Release> first = it.next();
    // non full interval
    if (first.hasLowerBound() && !range.hasLowerBound()) {
      return false;
    }

    // separate list to preserve original ranges
    List<Range<Release>> rangesToCheck = new LinkedList<Range<Release>>();
    // A zero-width range at the lower endpoint is put first so the gap check also catches a gap
    // right at the start. For [2.0, ...) the marker is [2.0, 2.0), which connects only with a
    // range reaching 2.0.
    if (range.hasLowerBound()) {
      if (range.lowerBoundType() == BoundType.OPEN) {
        rangesToCheck.add(Range.singleton(range.lowerEndpoint()));
      } else {
        rangesToCheck.add(Range.closedOpen(range.lowerEndpoint(), range.lowerEndpoint()));
      }
    }
    rangesToCheck.addAll(subMapAsRanges.keySet());

    Iterator<Range<Release>> itRangesToCheck = rangesToCheck.iterator();

    Range<Release> prev = itRangesToCheck.next();
    while (itRangesToCheck.hasNext()) {
      Range<Release> cur = itRangesToCheck.next();
      // Neighbouring ranges must touch or overlap; any gap means the query is not covered.
      if (!cur.isConnected(prev)) {
        return false;
      }
      prev = cur;
    }

    // check end of range
    if (prev.hasUpperBound() && !range.hasUpperBound()) {
      return false;
    }

    // the last range has to reach the upper endpoint of range
    if (range.hasUpperBound()) {
      // For an open end, touching the endpoint is enough; for a closed end, the last range must
      // connect with (b, b], meaning it reaches b itself.
      if (range.upperBoundType() == BoundType.OPEN) {
        return prev.isConnected(Range.singleton(range.upperEndpoint()));
      } else {
        return prev.isConnected(Range.openClosed(range.upperEndpoint(), range.upperEndpoint()));
      }
    } else {
      return true;
    }

  }
}
