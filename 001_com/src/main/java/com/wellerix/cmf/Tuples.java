/*
 * Immutable value tuples. BiTuple holds two components, either of which may be null, and is built
 * only through its static factory.
 */
package com.wellerix.cmf;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Small immutable value tuples.
 */
public class Tuples {

  private Tuples() {
  }

  public static final class BiTuple<A, B> {
    private final A first;
    private final B second;

    private BiTuple(A first, B second) {
      this.first = first;
      this.second = second;
    }

    public static <A, B> BiTuple<A, B> of(A first, B second) {
      return new BiTuple<A, B>(first, second);
    }

    public A getFirst() {
      return first;
    }

    public B getSecond() {
      return second;
    }

    @Override
    public boolean equals(Object obj) {
      // The instanceof test returns false for null. Generic types are erased at runtime, so tuples
      // are compared by their components alone: of("a", 1) equals any other of("a", 1).
      if (!(obj instanceof BiTuple)) {
        return false;
      }
      BiTuple<?, ?> that = (BiTuple<?, ?>) obj;
      return Objects.equal(first, that.first) && Objects.equal(second, that.second);
    }

    @Override
    public int hashCode() {
      // Hashes the same two components that equals compares, so equal tuples hash alike.
      return Objects.hashCode(first, second);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this).add("first", first).add("second", second).toString();
    }
  }
}
