package com.wellerix.enterprise;

import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TProtocolFactory;

/**
 * Serializes Thrift objects.
 */
public class ThriftUtil {

  /**
   * Serializes the object with the given protocol.
   */
  public static byte[] write(TBase<?, ?> object, TProtocolFactory protocolFactory)
      throws IOException {
    Preconditions.checkNotNull(object);
    Preconditions.checkNotNull(protocolFactory);
    try {
      return new TSerializer(protocolFactory).serialize(object);
    } catch (TException e) {
      throw new IOException("Cannot serialize " + object.getClass().getSimpleName(), e);
    }
  }
}
