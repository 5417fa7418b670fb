/*
 * Binds SDL bytes to a ServiceDescriptor with the Jackson mapper it is given; with a
 * JsonSdlObjectMapper, properties the descriptor classes do not hold are skipped instead of
 * failing the read.
 */
package com.wellerix.csd.components;

import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Reads a service descriptor from its JSON (SDL) text.
 */
public class JsonSdlParser {
  private final ObjectMapper mapper;

  public JsonSdlParser(ObjectMapper mapper) {
    this.mapper = Preconditions.checkNotNull(mapper);
  }

  public ServiceDescriptor parse(byte[] sdl) throws IOException {
    Preconditions.checkNotNull(sdl);
    // Malformed JSON, or a value that cannot be bound to a descriptor field, surfaces as an
    // IOException.
    return mapper.readValue(sdl, ServiceDescriptor.class);
  }
}
