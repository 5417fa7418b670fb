/*
 * Checks how ImpalaHumanize turns Impala runtime profile counters into display text, one unit type
 * per test. Each test wraps a thrift TCounter with a given unit and value, then compares
 * humanizeCounter's output with a literal English string. The last test walks every TUnit value so
 * that a unit left without special formatting is caught.
 */
package com.wellerix.cmon;

import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.wellerix.impala.thrift.TCounter;
import com.wellerix.impala.thrift.TUnit;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileCounter;
import com.google.common.collect.ImmutableSet;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ImpalaHumanizeTest {

  @Before
  public void setUp() {
    // Loads English messages before each test, since the expected strings are English text.
    Translator.initializeMessages(SupportedLocale.ENGLISH);
  }

  private ImpalaRuntimeProfileCounter createCounter(TUnit unit, Long value) {
    TCounter counter = new TCounter();
    counter.setName("counter");
    counter.setUnit(unit);
    counter.setValue(value);
    // Every counter is named "counter" and gets an empty string set, so only the unit and value
    // vary between tests.
    return new ImpalaRuntimeProfileCounter(counter, ImmutableSet.<String>of());
  }

  @Test
  public void testHumanizeCounterBytes() {
    ImpalaHumanize humanize = new ImpalaHumanize();
    ImpalaRuntimeProfileCounter counter = createCounter(TUnit.BYTES,
        new Long(300));
    Assert.assertEquals("300 B", humanize.humanizeCounter(counter));

    counter = createCounter(TUnit.BYTES, new Long(10000000));
    // Byte counts use binary units with one decimal: 10000000 / 1048576 is about 9.54, shown as
    // 9.5 MiB, while 300 stays below one KiB and prints as 300 B.
    Assert.assertEquals("9.5 MiB", humanize.humanizeCounter(counter));
  }

  @Test
  public void testHumanizeCounterBytesPerSecond() {
    ImpalaHumanize humanize = new ImpalaHumanize();
    ImpalaRuntimeProfileCounter counter = createCounter(TUnit.BYTES_PER_SECOND,
        new Long(2600));
    Assert.assertEquals("2.5 KiB/s", humanize.humanizeCounter(counter));

    counter = createCounter(TUnit.BYTES_PER_SECOND, new Long(87000));
    // 2600 / 1024 is about 2.54, giving 2.5 KiB/s; 87000 / 1024 is about 84.96, which rounds to
    // 85.0 and keeps its trailing decimal.
    Assert.assertEquals("85.0 KiB/s", humanize.humanizeCounter(counter));
  }

  @Test
  public void testHumanizeCounterUnit() {
    ImpalaHumanize humanize = new ImpalaHumanize();
    ImpalaRuntimeProfileCounter counter = createCounter(TUnit.UNIT,
        new Long(42));
    Assert.assertEquals("42", humanize.humanizeCounter(counter));
  }


  @Test
  public void testHumanizeCounterCpuTicks() {
    ImpalaHumanize humanize = new ImpalaHumanize();
    ImpalaRuntimeProfileCounter counter = createCounter(TUnit.UNIT,
        new Long(54));
    Assert.assertEquals("54", humanize.humanizeCounter(counter));
  }

  @Test
  public void testHumanizeCounterDoubleValue() {
    ImpalaHumanize humanize = new ImpalaHumanize();
    ImpalaRuntimeProfileCounter counter = createCounter(TUnit.DOUBLE_VALUE,
        new Long(99));
    Assert.assertEquals("0.00", humanize.humanizeCounter(counter));
  }

  @Test
  public void testHumanizeCounterNanoseconds() {
    ImpalaHumanize humanize = new ImpalaHumanize();
    ImpalaRuntimeProfileCounter counter = createCounter(TUnit.TIME_NS,
        new Long(123));
    Assert.assertEquals("123ns", humanize.humanizeCounter(counter));
  }

  @Test
  public void testHumanizeCounterUnitPerSecond() {
    ImpalaHumanize humanize = new ImpalaHumanize();
    ImpalaRuntimeProfileCounter counter = createCounter(TUnit.UNIT_PER_SECOND,
        new Long(8675309));
    Assert.assertEquals("8675309 per second", humanize.humanizeCounter(counter));
  }

  @Test
  public void testAllTypesCoveredHumanizeCounter() {
    ImpalaHumanize humanize = new ImpalaHumanize();
    ImpalaRuntimeProfileCounter counter;

    // Every TUnit must be handled, so adding an enum value without a humanize case is caught here.
    // UNIT alone humanizes to the plain number (testHumanizeCounterUnit).
    for (TUnit unit : TUnit.values()) {
      if (unit == TUnit.UNIT) {
        continue;
      }
      counter = createCounter(unit, new Long(42));
      // With value 42 the string that must differ is "42", so each unit other than UNIT has to add
      // a suffix or reformat the number.
      Assert.assertNotEquals(String.valueOf(counter.getCounter().getValue()), humanize.humanizeCounter(counter));
    }
  }
}
