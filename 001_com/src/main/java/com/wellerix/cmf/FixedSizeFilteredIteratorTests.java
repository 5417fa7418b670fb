/*
 * Drives FixedSizeFilteredIterator, built with a limit, an offset counted after filtering, a
 * predicate and a batch producer, over small integer lists. Each case works out by hand which
 * values should come out. The filter keeps values of zero or more. The offset skips that many
 * matching values, and at most limit values are then returned. prepareSource turns a list into a
 * producer that hands out fixed-size slices, so each test also varies how many batches the
 * iterator must pull.
 */
package com.wellerix.cmf;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class FixedSizeFilteredIteratorTests {
  /**
   * Keeps zero as well as positive values; the batch-size-1 test depends on 0 passing.
   */
  private static final Predicate<Integer> NONNEGATIVE_INTEGER = new Predicate<Integer>() {
    @Override
    public boolean apply(Integer input) {
      return input >= 0;
    }
  };

  @Test
  public void test_empty() {
    // Returns an empty batch for every argument, so the iterator never sees any element.
    Function<Integer, Iterator<Integer>> producer = new Function<Integer, Iterator<Integer>>() {
      @Override
      public Iterator<Integer> apply(Integer input) {
        return Collections.<Integer>emptyList().iterator();
      }
    };

    FixedSizeFilteredIterator<Integer> iterator = FixedSizeFilteredIterator.<Integer>builder()
        .limit(10)
        .offsetAfterFilter(0)
        .predicate(NONNEGATIVE_INTEGER)
        .producer(producer)
        .build();

    Assert.assertFalse(iterator.hasNext());
  }

  @Test
  public void test_empty_after_filtering() {
    int limit = 5;
    int offset = 0;

    // Every value is negative, so nothing passes the filter even though two batches of three
    // exist.
    Function<Integer, Iterator<Integer>> producer = prepareSource(Arrays.<Integer>asList(-1, -2, -3, -4, -10, -11), 3);
    FixedSizeFilteredIterator<Integer> iterator = FixedSizeFilteredIterator.<Integer>builder()
        .limit(limit)
        .offsetAfterFilter(offset)
        .predicate(NONNEGATIVE_INTEGER)
        .producer(producer)
        .build();

    Assert.assertFalse(iterator.hasNext());
  }

  @Test
  public void test_source_batch_size_of_1() {
    int limit = 2;
    int offset = 0;
    int sourceBatchSize = 1;

    // Matches are 1, 0 and 9, one per batch; with limit 2 the iterator must stop after 0 even
    // though 9 is still in the source.
    Function<Integer, Iterator<Integer>> producer = prepareSource(Arrays.<Integer>asList(-1, -2, 1, -4, 0, -11, -5, -6, 9), sourceBatchSize);
    FixedSizeFilteredIterator<Integer> iterator = FixedSizeFilteredIterator.<Integer>builder()
        .limit(limit)
        .offsetAfterFilter(offset)
        .predicate(NONNEGATIVE_INTEGER)
        .producer(producer)
        .build();

    Assert.assertEquals((Integer) 1, iterator.next());
    Assert.assertEquals((Integer) 0, iterator.next());
    Assert.assertFalse(iterator.hasNext());
  }

  @Test
  public void test_larger_source_batch_size() {
    int limit = 2;
    int offset = 0;
    int sourceBatchSize = Integer.MAX_VALUE;

    // One batch holds the whole list; matches are 1, 11 and 9, and limit 2 cuts it to 1 and 11.
    Function<Integer, Iterator<Integer>> producer = prepareSource(Arrays.<Integer>asList(-2, 1, -4, 11, -11, -5, -6, 9), sourceBatchSize);
    FixedSizeFilteredIterator<Integer> iterator = FixedSizeFilteredIterator.<Integer>builder()
        .limit(limit)
        .offsetAfterFilter(offset)
        .predicate(NONNEGATIVE_INTEGER)
        .producer(producer)
        .build();

    Assert.assertEquals((Integer) 1, iterator.next());
    Assert.assertEquals((Integer) 11, iterator.next());
    Assert.assertFalse(iterator.hasNext());
  }

  @Test
  public void test_source_batch_equal_limit() {
    int limit = 3;
    int offset = 0;
    int sourceBatchSize = 3;

    // The first batch [2, 1, -4] gives only two matches, so a second batch [11, -11, -5] is needed
    // to reach the limit of 3.
    Function<Integer, Iterator<Integer>> producer = prepareSource(Arrays.<Integer>asList(2, 1, -4, 11, -11, -5, -6, 9), sourceBatchSize);
    FixedSizeFilteredIterator<Integer> iterator = FixedSizeFilteredIterator.<Integer>builder()
        .limit(limit)
        .offsetAfterFilter(offset)
        .predicate(NONNEGATIVE_INTEGER)
        .producer(producer)
        .build();

    Assert.assertEquals((Integer) 2, iterator.next());
    Assert.assertEquals((Integer) 1, iterator.next());
    Assert.assertEquals((Integer) 11, iterator.next());
    Assert.assertFalse(iterator.hasNext());
  }

  @Test
  public void test_offset_greater_then_zero_1() {
    int limit = 3;
    int offset = 1;
    int sourceBatchSize = 3;

    // Matches are 2, 1, 11 and 9; offset 1 skips 2, and the limit of 3 then takes the rest.
    Function<Integer, Iterator<Integer>> producer = prepareSource(Arrays.<Integer>asList(2, 1, -4, 11, -11, -5, -6, 9), sourceBatchSize);
    FixedSizeFilteredIterator<Integer> iterator = FixedSizeFilteredIterator.<Integer>builder()
        .limit(limit)
        .offsetAfterFilter(offset)
        .predicate(NONNEGATIVE_INTEGER)
        .producer(producer)
        .build();

    Assert.assertEquals((Integer) 1, iterator.next());
    Assert.assertEquals((Integer) 11, iterator.next());
    Assert.assertEquals((Integer) 9, iterator.next());
    Assert.assertFalse(iterator.hasNext());
  }

  @Test
  public void test_offset_greater_then_zero_2() {
    int limit = 3;
    int offset = 3;
    int sourceBatchSize = 3;

    // Offset 3 skips 2, 1 and 11, leaving only 9, which is fewer than the limit.
    Function<Integer, Iterator<Integer>> producer = prepareSource(Arrays.<Integer>asList(2, 1, -4, 11, -11, -5, -6, 9), sourceBatchSize);
    FixedSizeFilteredIterator<Integer> iterator = FixedSizeFilteredIterator.<Integer>builder()
        .limit(limit)
        .offsetAfterFilter(offset)
        .predicate(NONNEGATIVE_INTEGER)
        .producer(producer)
        .build();

    Assert.assertEquals((Integer) 9, iterator.next());
    Assert.assertFalse(iterator.hasNext());
  }

  @Test
  public void test_offset_greater_then_zero_3() {
    int limit = 3;
    int offset = 2;
    int sourceBatchSize = 3;

    // Offset 2 skips 2 and 1, so 11 and 9 remain.
    Function<Integer, Iterator<Integer>> producer = prepareSource(Arrays.<Integer>asList(2, 1, -4, 11, -11, -5, -6, 9), sourceBatchSize);
    FixedSizeFilteredIterator<Integer> iterator = FixedSizeFilteredIterator.<Integer>builder()
        .limit(limit)
        .offsetAfterFilter(offset)
        .predicate(NONNEGATIVE_INTEGER)
        .producer(producer)
        .build();

    Assert.assertEquals((Integer) 11, iterator.next());
    Assert.assertEquals((Integer) 9, iterator.next());
    Assert.assertFalse(iterator.hasNext());
  }

  @Test
  public void test_offset_out_of_source_limit() {
    int limit = 3;
    List<Integer> sourceList = Arrays.<Integer>asList(2, 1, -4, 11, -11, -5, -6, 9);
    // The offset is 8, the full list length, which is more than the 4 matches, so nothing is left.
    int offset = sourceList.size();
    int sourceBatchSize = 3;

    Function<Integer, Iterator<Integer>> producer = prepareSource(sourceList, sourceBatchSize);
    FixedSizeFilteredIterator<Integer> iterator = FixedSizeFilteredIterator.<Integer>builder()
        .limit(limit)
        .offsetAfterFilter(offset)
        .predicate(NONNEGATIVE_INTEGER)
        .producer(producer)
        .build();

    Assert.assertFalse(iterator.hasNext());
  }

  @Test
  public void test_limit_equals_batch_size_equals_imput() {
    int limit = 3;
    List<Integer> sourceList = Arrays.<Integer>asList(2, 1, 9);
    // All three values match, and offset 3 skips every one of them.
    int offset = sourceList.size();
    int sourceBatchSize = 3;

    Function<Integer, Iterator<Integer>> producer = prepareSource(sourceList, sourceBatchSize);
    FixedSizeFilteredIterator<Integer> iterator = FixedSizeFilteredIterator.<Integer>builder()
        .limit(limit)
        .offsetAfterFilter(offset)
        .predicate(NONNEGATIVE_INTEGER)
        .producer(producer)
        .build();

    Assert.assertFalse(iterator.hasNext());
  }

  /**
   * Treats the producer's argument as a start index into source and returns the slice from that
   * index up to batchSize elements further, cut at the list end.
   */
  private Function<Integer, Iterator<Integer>> prepareSource(List<Integer> source, int batchSize) {
    Function<Integer, Iterator<Integer>> producer = new Function<Integer, Iterator<Integer>>() {
      @Override
      public Iterator<Integer> apply(Integer input) {

        // An index at or past the end gives an empty iterator instead of calling subList; for
        // example, index 6 with size 8 and batch 3 gives subList(6, 8).
        return input >= source.size() ? Collections.<Integer>emptyListIterator() :
            source.subList(input, Math.min(source.size(), input + batchSize)).iterator();
      }
    };
    return producer;
  }
}
