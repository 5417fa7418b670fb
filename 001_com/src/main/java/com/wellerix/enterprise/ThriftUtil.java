/*
 * Serializes a Thrift object to bytes with the given protocol, turning Thrift's TException into an
 * IOException so callers handle a single checked exception type.
 */
package com.wellerix.enterprise;

import java.io.IOException;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TProtocolFactory;

/**
 * Thrift serialization helpers.
 */
public class ThriftUtil {

  private ThriftUtil() {
  }

  /** The object encoded with the protocol. */
  public static byte[] write(TBase<?, ?> object, TProtocolFactory protocolFactory)
      throws IOException {
    try {
      return new TSerializer(protocolFactory).serialize(object);
    } catch (TException e) {
      // The message names the object's class, and Thrift's error is kept as the cause.
      throw new IOException("Could not serialize " + object.getClass().getSimpleName(), e);
    }
  }
}
