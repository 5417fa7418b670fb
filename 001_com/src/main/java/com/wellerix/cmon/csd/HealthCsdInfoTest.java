/*
 * Parses a service descriptor from a classpath resource and adds it to a HealthCsdInfo. It then
 * checks that the info's JSON survives a round trip: serialize, deserialize, serialize again and
 * compare the two strings. before() parses the resource again for each test.
 */
package com.wellerix.cmon.csd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.csd.components.JsonSdlObjectMapper;
import com.wellerix.csd.components.JsonSdlParser;
import com.wellerix.csd.descriptors.ServiceDescriptor;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

public class HealthCsdInfoTest {
  private ServiceDescriptor desc;

  @Before
  public void before() {
    this.desc = parseSdl("/com/wellerix/cmon/csd/service_with_health_tests.sdl");
  }

  /**
   * Reads the whole resource into bytes before parsing. An IOException is rethrown unchecked, so
   * callers need no throws clause.
   */
  public static ServiceDescriptor parseSdl(String path) {
    try {
      InputStream stream = HealthCsdInfoTest.class.getResourceAsStream(path);
      return new JsonSdlParser(new JsonSdlObjectMapper()).parse(IOUtils.toByteArray(stream));
    } catch (IOException io) {
      throw new RuntimeException(io);
    }
  }

  @Test
  public void testJson() {
    MiniServiceDescriptor svc = new MiniServiceDescriptor("FOO-1", desc);
    HealthCsdInfo info = new HealthCsdInfo();
    info.addService(svc);
    info.initialized();

    String json = info.toJson();
    assertTrue(!json.isEmpty());

    HealthCsdInfo deserialized = HealthCsdInfo.fromJson(json);
    // Comparing the two JSON strings, rather than the objects, catches anything that is lost or
    // changed on the way through fromJson.
    assertEquals(json, deserialized.toJson());
  }
}
