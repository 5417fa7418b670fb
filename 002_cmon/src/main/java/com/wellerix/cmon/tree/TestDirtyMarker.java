/*
 * Runs one dirty-flag contract against both DirtyMarker implementations: a new marker is dirty
 * with no database id, and setting an equal value keeps a saved marker clean. A different value
 * makes it dirty, and clearing only works when the saved value matches the current one.
 */
package com.wellerix.cmon.tree;

import org.junit.Assert;
import org.junit.Test;

public class TestDirtyMarker {
  @Test
  public void testDoubleDirtyMarker() {
    final DirtyMarker<Double> dm = DoubleDirtyMarker.of(13.0);
    test(dm);
  }

  @Test
  public void testGenericDirtyMarker() {
    final DirtyMarker<Double> dm = GenericDirtyMarker.of(13.0);
    test(dm);
  }

  private void test(final DirtyMarker<Double> dm) {
    Assert.assertTrue(dm.isDirty());
    Assert.assertNull(dm.getDatabaseId());

    Assert.assertEquals(13.0, dm.getValue(), 0.001);

    dm.setValue(13.0);
    Assert.assertTrue(dm.isDirty());

    dm.setDatabaseIdAndClearDirty(1L, 13.0);
    Assert.assertEquals(1L, (long) dm.getDatabaseId());

    Assert.assertFalse(dm.isDirty());

    dm.setValue(13.0);
    Assert.assertFalse(dm.isDirty());
    dm.setValue(14.0);
    Assert.assertTrue(dm.isDirty());

    // The current value is 14.0, so saving 13.0 keeps it dirty while the id is still stored.
    dm.setDatabaseIdAndClearDirty(1234L, 13.0); // save with wrong value (to clear dirty)
    Assert.assertTrue("Still dirty because value wasn't right.", dm.isDirty());
    Assert.assertEquals(Long.valueOf(1234L), dm.getDatabaseId());
  }
}
