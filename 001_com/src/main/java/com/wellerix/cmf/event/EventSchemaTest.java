/*
 * Checks that every event code except UNUSED has an entry in the static schema map.
 */
package com.wellerix.cmf.event;

import static org.junit.Assert.fail;

import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;

public class EventSchemaTest {

  /**
   * Checks that all event codes in {@link EventCode} are in the
   * {@link EventSchema}.
   */
  @Test
  public void testAllEventCodesInSchema() {
    List<EventCode> codesNotInSchema = Lists.newArrayList();
    for (EventCode code : EventCode.values()) {
      // UNUSED is exempt from the check; any other code with no schema entry is collected.
      if (code != EventCode.UNUSED && EventSchema.SCHEMA.get(code) == null) {
        codesNotInSchema.add(code);
      }
    }

    if (codesNotInSchema.size() > 0) {
      fail("The following event codes are not in the EventSchema: "
          + codesNotInSchema);
    }
  }
  
}
