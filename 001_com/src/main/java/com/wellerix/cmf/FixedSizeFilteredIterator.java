/*
 * Iterates over items pulled in batches from a producer function, returning only those that pass a
 * predicate. It skips the first offset passing items and stops after limit have been returned. The
 * next element is always computed one step ahead, including at construction, so hasNext only
 * checks whether one is waiting. Example: items 1 to 10, an even-number predicate, offset 2 and
 * limit 3 skip 2 and 4, then yield 6, 8 and 10.
 */
package com.wellerix.cmf;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class FixedSizeFilteredIterator<E> implements Iterator<E> {

  /**
   * Static factory method that returns a {@link Builder}
   */
  public static <E> Builder<E> builder() {
    return new Builder<E>();
  }

  private final Predicate<E> predicate;
  /**
   * Called with sourceIndex whenever the current batch runs out. It must return the items starting
   * at that position, and an empty iterator ends the iteration.
   */
  private final Function<Integer,Iterator<E>> producer;
  private final int limit;

  /**
   * Counts every consumed item, passing or not, so it is the position to request from the
   * producer.
   */
  private int sourceIndex;  // Index the next entry to fetch in the source iterator
  private int skipCounter;  // How many items to skip before we can return

  private int filteredItems;

  private E next;

  /**
   * Starts out empty so that the first setNext call asks the producer for index 0.
   */
  private Iterator<E> delegate = Collections.<E>emptyList().iterator();

  private FixedSizeFilteredIterator(Builder<E> builder) {
    this.predicate = Preconditions.checkNotNull(builder.predicate);
    this.producer = Preconditions.checkNotNull(builder.producer);
    Preconditions.checkArgument(builder.limit > 0);
    this.limit = builder.limit;

    this.sourceIndex = 0;
    this.skipCounter = builder.offset;

    // Runs the producer and predicate during build, before any caller calls hasNext.
    setNext();
  }

  @Override
  public boolean hasNext() {
    // A null element that passes the predicate ends the iteration, as if the source were
    // exhausted.
    return next != null;
  }

  @Override
  public E next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    E result = next;
    setNext();
    return result;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("remove");
  }

  private void setNext() {
    // Once limit items have been handed out, no more batches are requested.
    if (filteredItems == limit) {
      next = null;
      return;
    }

    // Run until we find a suitable entry, or run out of iterators
    while (true) {
      if (!delegate.hasNext()) {
        delegate = producer.apply(sourceIndex);
      }

      // A fresh batch that is still empty means the source is exhausted.
      if (!delegate.hasNext()) {
        next = null;
        return;
      }

      E candidate = delegate.next();
      sourceIndex++;
      if (predicate.apply(candidate)) {
        // The offset counts only passing items, so rejected items never use it up.
        if (skipCounter > 0) {
          skipCounter--;
          continue;
        }

        next = candidate;
        filteredItems++;
        return;
      }
    }
  }

  /**
   * Builder class for {@link FixedSizeFilteredIterator}
   */
  public static final class Builder<E> {
    private Predicate<E> predicate;
    private Function<Integer,Iterator<E>> producer;
    private int limit;
    private int offset;

    private Builder() {
    }

    public Builder<E> predicate(Predicate<E> predicate) {
      this.predicate = predicate;
      return this;
    }

    public Builder<E> producer(Function<Integer,Iterator<E>> producer) {
      this.producer = producer;
      return this;
    }

    public Builder<E> limit(int limit) {
      this.limit = limit;
      return this;
    }

    public Builder<E> offsetAfterFilter(int offset) {
      this.offset = offset;
      return this;
    }

    public FixedSizeFilteredIterator<E> build() {
      return new FixedSizeFilteredIterator<E>(this);
    }
  }
}
