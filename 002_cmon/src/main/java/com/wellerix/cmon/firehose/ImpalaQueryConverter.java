/*
 * Converts between ImpalaQuery and AvroImpalaQuery: to returns the wrapped record itself, and from
 * wraps the given record, whose statement the ImpalaQuery constructor abbreviates in place.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.enterprise.Converter;
import com.google.common.base.Preconditions;

public class ImpalaQueryConverter implements Converter<ImpalaQuery, AvroImpalaQuery> {
  @Override
  public AvroImpalaQuery to(ImpalaQuery input) {
    Preconditions.checkNotNull(input);
    return input.getAvroImpalaQuery();
  }

  @Override
  public ImpalaQuery from(AvroImpalaQuery input) {
    Preconditions.checkNotNull(input);
    return new ImpalaQuery(input);
  }
}
