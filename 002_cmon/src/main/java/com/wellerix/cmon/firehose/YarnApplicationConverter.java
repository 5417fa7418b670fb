/*
 * Converts between YARN application wrappers and Avro records. Going to Avro returns the wrapped
 * record, while going from Avro builds a new record and adds counter values under the attribute
 * names given by the counter descriptions.
 */
package com.wellerix.cmon.firehose;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmon.YarnCounterDescription;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.enterprise.Converter;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

public class YarnApplicationConverter implements Converter<YarnApplication,
    AvroYarnApplication> {

  /**
   * Maps a counter key found in the synthetic attributes to the attribute name its value should
   * also appear under, built once from the counter descriptions.
   */
  private final ImmutableMap<String, String> counterKeyToAttributeName;

  public YarnApplicationConverter(List<YarnCounterDescription> counterDescriptions) {
    checkNotNull(counterDescriptions);
    this.counterKeyToAttributeName = YarnApplicationFilterHandlerFactory.
        getCounterKeyToAttributeNameMap(counterDescriptions);
  }

  @Override
  public AvroYarnApplication to(YarnApplication input) {
    checkNotNull(input);
    return input.getAvro();
  }

  @Override
  public YarnApplication from(AvroYarnApplication input) {
    checkNotNull(input);
    // The attributes are added to this newly built record, not to the input record passed in.
    AvroYarnApplication application = AvroYarnApplication.newBuilder(input).build();
    Map<String, String> attributes = application.getSyntheticAttributes();

    // Copy each counter value that is present under its counter key to the
    // mapped attribute name, unless that attribute is already set.
    for (Map.Entry<String, String> entry : counterKeyToAttributeName.entrySet()) {
      String counterValue = attributes.get(entry.getKey());
      if (counterValue == null) {
        // counter not present, keep testing.
        continue;
      }

      String nozzleAttrName = entry.getValue();
      // An attribute that already exists keeps its value, so with key k set to "5" and attribute a
      // already set to "7", a stays "7"; if a were absent it would become "5".
      if (attributes.containsKey(nozzleAttrName)) {
        // already there.
        continue;
      }

      attributes.put(nozzleAttrName, counterValue);
    }

    return new YarnApplication(application);
  }
}
