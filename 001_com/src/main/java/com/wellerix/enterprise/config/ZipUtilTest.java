/*
 * Builds small zip archives in memory and checks ZipUtil's merging, map-to-zip round trips,
 * empty-archive parsing and path rebasing. Each archive is written with ZipOutputStream into a
 * ByteArrayOutputStream, then read back through ZipInputStream or passed to ZipUtil as bytes.
 * Results are checked by entry names and order, and by entry contents where needed.
 */
package com.wellerix.enterprise.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Assert;
import org.junit.Test;

public class ZipUtilTest {

  /**
   * Non-ASCII text, so the round trips also cover multi-byte content.
   */
  private final static String UNICODE_SNOWMAN = "\u2603";

  @Test
  public void testMergeZip() throws IOException {
    ByteArrayOutputStream s1 = new ByteArrayOutputStream();
    ZipOutputStream z1 = new ZipOutputStream(s1);
    z1.putNextEntry(new ZipEntry("foo"));
    z1.write("foo".getBytes());

    z1.putNextEntry(new ZipEntry("bar"));
    z1.write("bar".getBytes());
    // Closing finishes the archive, including its central directory, so toByteArray gives a
    // complete zip.
    z1.close();

    ByteArrayOutputStream s2 = new ByteArrayOutputStream();
    ZipOutputStream z2 = new ZipOutputStream(s2);
    z2.putNextEntry(new ZipEntry("foo"));
    z2.write("foofoo".getBytes());

    z2.putNextEntry(new ZipEntry("bar"));
    z2.write("barbar".getBytes());
    z2.close();

    ByteArrayOutputStream s3 = new ByteArrayOutputStream();
    ZipOutputStream z3 = new ZipOutputStream(s3);
    z3.putNextEntry(new ZipEntry("foo"));
    z3.write("foo".getBytes());

    z3.putNextEntry(new ZipEntry("bar"));
    z3.write("bar".getBytes());
    z3.close();

    ByteArrayOutputStream s4 = new ByteArrayOutputStream();
    ZipOutputStream z4 = new ZipOutputStream(s4);
    z4.putNextEntry(new ZipEntry("foo2"));
    z4.write("foo2".getBytes());

    z4.putNextEntry(new ZipEntry("bar2"));
    z4.write("bar2".getBytes());
    z4.close();

    ByteArrayInputStream i1 = new ByteArrayInputStream(s1.toByteArray());
    ZipInputStream zi1 = new ZipInputStream(i1);
    ByteArrayInputStream i2 = new ByteArrayInputStream(s2.toByteArray());
    ZipInputStream zi2 = new ZipInputStream(i2);
    ByteArrayInputStream i3 = new ByteArrayInputStream(s3.toByteArray());
    ZipInputStream zi3 = new ZipInputStream(i3);
    ByteArrayInputStream i4 = new ByteArrayInputStream(s4.toByteArray());
    ZipInputStream zi4 = new ZipInputStream(i4);

    try {
      // The first two archives both contain "foo" and "bar", and merging them is expected to
      // throw.
      ZipUtil.mergeZip(Lists.newArrayList(zi1, zi2));
      // Runs only if no exception was thrown; the AssertionError it raises is not a
      // RuntimeException, so the catch below cannot swallow it.
      assertTrue(false);
    } catch (RuntimeException e) {
      // expected
    }
    
    // These inputs have disjoint names; the merged archive keeps each input's entries in input
    // order.
    byte[] merged = ZipUtil.mergeZip(Lists.newArrayList(zi3, zi4));
    ZipInputStream zim = new ZipInputStream(new ByteArrayInputStream(merged));
    
    check(zim.getNextEntry(), "foo");
    check(zim.getNextEntry(), "bar");
    check(zim.getNextEntry(), "foo2");
    check(zim.getNextEntry(), "bar2");
    assertNull(zim.getNextEntry());
  }

  @Test
  public void testMergeZipBuffers() throws IOException {
    ByteArrayOutputStream s1 = new ByteArrayOutputStream();
    ZipOutputStream z1 = new ZipOutputStream(s1);
    z1.putNextEntry(new ZipEntry("foo"));
    z1.write("foo".getBytes());

    z1.putNextEntry(new ZipEntry("bar"));
    z1.write("bar".getBytes());
    z1.close();

    ByteArrayOutputStream s2 = new ByteArrayOutputStream();
    ZipOutputStream z2 = new ZipOutputStream(s2);
    z2.putNextEntry(new ZipEntry("foo2"));
    z2.write("foo2".getBytes());

    z2.putNextEntry(new ZipEntry("bar2"));
    z2.write("bar2".getBytes());
    z2.close();
    
    // The same merge, with raw archive bytes as input instead of open streams.
    byte[] merged = ZipUtil.mergeZipBuffers(Lists.newArrayList(s1.toByteArray(), s2.toByteArray()));
    ZipInputStream zim = new ZipInputStream(new ByteArrayInputStream(merged));
 
    check(zim.getNextEntry(), "foo");
    check(zim.getNextEntry(), "bar");
    check(zim.getNextEntry(), "foo2");
    check(zim.getNextEntry(), "bar2");
    assertNull(zim.getNextEntry());
  }

  /**
   * Checks that an entry exists and has the expected name, in the order getNextEntry returns
   * entries.
   */
  private void check(ZipEntry e, String name) {
    assertNotNull(e);
    assertEquals(name, e.getName());
  }

  @Test
  public void testToZip() throws IOException {
    Map<String, String> data = Maps.newHashMap();
    data.put("file1", UNICODE_SNOWMAN);
    data.put("file2", "unicode bunny?");

    // Verify round trip.
    assertEquals(data, ZipUtil.unzip(ZipUtil.toZip(data)));
  }

  @Test
  public void testToZipFromBytes() throws IOException {
    Map<String, byte[]> data = Maps.newHashMap();
    data.put("file1", UNICODE_SNOWMAN.getBytes());
    data.put("file2", "unicode bunny?".getBytes());

    // Verify round trip.
    Map<String, byte[]> output = ZipUtil.unzipToBytes(ZipUtil.toZipFromBytes(data));
    // byte[] uses identity equality, so contents are compared per key with assertArrayEquals
    // instead of comparing the maps.
    for (Map.Entry<String, byte[]> kv : data.entrySet()) {
      assertTrue(output.containsKey(kv.getKey()));
      assertArrayEquals(kv.getValue(), output.get(kv.getKey()));
    }
    // The size check catches extra entries that the per-key loop would miss.
    Assert.assertEquals(data.size(), output.size());
  }

  @Test
  public void testToZipFromBytesSimple() throws IOException {
    String file = "file1";
    byte[] fileBytes = UNICODE_SNOWMAN.getBytes();
    // Verify round trip.
    Map<String, byte[]> output = ZipUtil.unzipToBytes(ZipUtil.toZipFromBytes(file, fileBytes));
    assertEquals(1, output.size());
    assertTrue(output.containsKey("file1"));
    assertArrayEquals(fileBytes, output.get("file1"));
  }

  @Test
  public void testEmptyZip() throws IOException  {
    // The provided empty-archive constant must unzip to an empty map.
    assertEquals(Maps.newHashMap(), ZipUtil.unzip(ZipUtil.EMPTY_ZIP_FILE_BYTES));
  }

  @Test
  public void testRebaseZip() throws IOException  {
    ByteArrayOutputStream s1 = new ByteArrayOutputStream();
    ZipOutputStream z1 = new ZipOutputStream(s1);
    z1.putNextEntry(new ZipEntry("foo"));
    z1.write("foo".getBytes());
    z1.close();
    // Rebasing prefixes each entry name with "bar/", giving "bar/foo", and leaves the contents
    // unchanged.
    byte[] rebased = ZipUtil.rebaseZip(s1.toByteArray(), "bar");
    ZipInputStream z2 = new ZipInputStream(new ByteArrayInputStream(rebased));
    ZipEntry e1 = z2.getNextEntry();
    assertNotNull(e1);
    assertEquals("bar/foo", e1.getName());
    byte[] buf = new byte[128];
    // The 3-byte entry fits in the 128-byte buffer, and the test reads it with a single call.
    int read = z2.read(buf, 0, buf.length);
    assertEquals("foo", new String(buf, 0, read));

    // The source held one entry, so the rebased archive must hold only that one.
    assertNull(z2.getNextEntry());
    z2.close();
  }
}
