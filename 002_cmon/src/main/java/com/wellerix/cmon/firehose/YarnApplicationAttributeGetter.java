/*
 * Resolves attributes of a YARN application by name, matched case-insensitively, as strings,
 * numbers or booleans. Known names go to the application's getters, and any other name is looked
 * up in its synthetic attribute map under the lower-cased name. Numeric lookups add a fallback
 * chain that tries a "counter:" prefix and then matches counter-typed keys by suffix. Values that
 * do not parse as numbers are logged through a throttled logger and treated as absent.
 */
package com.wellerix.cmon.firehose;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.enterprise.ThrottlingLogger;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On-demand attribute getter class for {@code YarnApplication} instances. Goes through
 * special handling for known properties, and checks the synthetic attribute map for
 * everything else.
 */
public class YarnApplicationAttributeGetter extends AttributeGetter<YarnApplication> {

  private static Logger LOG =
    LoggerFactory.getLogger(YarnApplicationAttributeGetter.class);

  /**
   * Wraps LOG so repeated parse warnings from many applications are held back over a 30-minute
   * window.
   */
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  @Override
  public String getStringAttribute(YarnApplication app, String attribute) {
    checkNotNull(app);
    checkNotNull(attribute);
    // Names are compared ignoring case, so "Name" and "NAME" both hit this branch.
    if (attribute.equalsIgnoreCase("name")) {
      return app.getName();
    }
    if (attribute.equalsIgnoreCase("user")) {
      return app.getUser();
    }
    if (attribute.equalsIgnoreCase("application_id")) {
      return app.getId();
    }
    if (attribute.equalsIgnoreCase("application_type")) {
      return app.getApplicationType();
    }
    if (attribute.equalsIgnoreCase("service_name")) {
      return app.getServiceName();
    }
    if (attribute.equalsIgnoreCase("pool")) {
      return app.getPool();
    }
    if (attribute.equalsIgnoreCase("state")) {
      return app.getState();
    }
    if (attribute.equalsIgnoreCase("application_tags")) {
      // Tags are joined with commas, for example [a, b] becomes "a,b"; no tag list gives null.
      return app.getApplicationTags() == null ? null :
          StringUtils.join(app.getApplicationTags(), ",");
    }
    if (attribute.equalsIgnoreCase("simple_mapper_class")) {
      // Shortens the class stored under the mapper_class synthetic key to its last segment.
      return getSimpleClassName(app.getSyntheticAttributes().get("mapper_class"));
    }
    if (attribute.equalsIgnoreCase("simple_reducer_class")) {
      return getSimpleClassName(app.getSyntheticAttributes().get("reducer_class"));
    }
    // The key is lower-cased before lookup, so synthetic keys stored with capitals are never found
    // here.
    return app.getSyntheticAttributes().get(attribute.toLowerCase());
  }

  private String getSimpleClassName(String longName) {
    if (longName == null) {
      return null;
    }
    // Splits on literal dots, so "org.example.WordMapper" gives "WordMapper" and a name without
    // dots is returned whole.
    String[] splits = longName.split("\\.");
    return splits[splits.length - 1];
  }

  @Override
  public Double getNumericAttribute(YarnApplication object, String attribute) {
    checkNotNull(object);
    checkNotNull(attribute);

    if (attribute.equalsIgnoreCase("application_duration")) {
      Duration ret = object.getDuration();
      // Duration in milliseconds as a double; an unstarted application gives 0.0.
      return ret == null ? null : (double) ret.getMillis();
    }
    if (attribute.equalsIgnoreCase("progress")) {
      return object.getProgress();
    }
    if (attribute.equalsIgnoreCase("allocated_memory_seconds")) {
      Long ret = object.getAllocatedMemorySeconds();
      return ret == null ? null : (double) ret;
    }
    if (attribute.equalsIgnoreCase("allocated_vcore_seconds")) {
      Long ret = object.getAllocatedVcoreSeconds();
      return ret == null ? null : (double) ret;
    }
    if (attribute.equalsIgnoreCase("allocated_mb")) {
      Integer ret = object.getAllocatedMB();
      return ret == null ? null : (double) ret;
    }
    if (attribute.equalsIgnoreCase("allocated_vcores")) {
      Integer ret = object.getAllocatedVCores();
      return ret == null ? null : (double) ret;
    }
    if (attribute.equalsIgnoreCase("running_containers")) {
      Integer ret = object.getRunningContainers();
      return ret == null ? null : (double) ret;
    }
    if (attribute.equalsIgnoreCase("used_memory_max")) {
      Double ret = object.getContainerUsedMemoryMax();
      return ret == null ? null : (double) ret;
    }
    if (attribute.equalsIgnoreCase("unused_memory_seconds")) {
      Double ret = object.getUnusedMemorySeconds();
      return ret == null ? null : (double) ret;
    }
    if (attribute.equalsIgnoreCase("unused_vcore_seconds")) {
      Double ret = object.getUnusedVcoreSeconds();
      return ret == null ? null : (double) ret;
    }
    // try attribute as we got it:
    Double value = getNumericAttributeInternal(object, attribute);
    if (value != null) {
      return value;
    }
    // else, try prefixed with "counter:"
    value = getNumericAttributeInternal(object, "counter:" + attribute);
    if (value != null) {
      return value;
    }
    // else, try to peel off prefixes if present:
    String nonPrefixedAttribute = attribute;
    String counterTypePrefix = "counter:";
    // Sets which counter family to search and the bare name; an unprefixed name such as "bytes"
    // keeps the default "counter:" family and stays as it is.
    if (StringUtils.startsWithIgnoreCase(attribute, "counter:")) {
      nonPrefixedAttribute = StringUtils.removeStartIgnoreCase(attribute, "counter:");
    } else if (StringUtils.startsWithIgnoreCase(attribute, "map_counter:")) {
      counterTypePrefix = "map_counter:";
      nonPrefixedAttribute = StringUtils.removeStartIgnoreCase(attribute, "map_counter:");
    } else if (StringUtils.startsWithIgnoreCase(attribute, "reduce_counter:")) {
      counterTypePrefix = "reduce_counter:";
      nonPrefixedAttribute = StringUtils.removeStartIgnoreCase(attribute, "reduce_counter:");
    }

    // finally, look for a key which ends with our nonPrefixedAttribute:
    for (String syntheticAttribute : object.getSyntheticAttributes().keySet()) {
      // For "map_counter:bytes" the first key in map order starting with "map_counter:" and ending
      // with "bytes" is used, so "map_counter:file_bytes" would match; its value is returned even
      // if it does not parse, which gives null without trying later keys.
      if (StringUtils.endsWithIgnoreCase(syntheticAttribute, nonPrefixedAttribute)
          && StringUtils.startsWithIgnoreCase(syntheticAttribute, counterTypePrefix)) {
        return getNumericAttributeInternal(object, syntheticAttribute);
      }
    }
    return null;
  }

  private Double getNumericAttributeInternal(YarnApplication app, String attribute) {
    checkNotNull(app);
    checkNotNull(attribute);
    // Lower-cases the key, matching the lookup rule of getStringAttribute.
    String attrValue = app.getSyntheticAttributes().get(attribute.
        toLowerCase());
    if (attrValue == null) {
      return null;
    }
    try {
      // A value that fails to parse is logged and then reported as missing by the null below.
      return Double.parseDouble(attrValue);
    } catch (NumberFormatException e) {
      THROTTLED_LOG.warn("Number predicate data not in the right format, " +
          "predicate={}, value={}", attribute, attrValue);

    }
    return null;
  }

  @Override
  public Boolean getBooleanAttribute(YarnApplication app, String attribute) {
    checkNotNull(app);
    checkNotNull(attribute);

    // special handling of the executing attribute
    if (attribute.equalsIgnoreCase("executing")) {
      // Derived from the end time, since the synthetic map has no executing entry to consult.
      return !app.isCompleted();
    }

    String attrStr = app.getSyntheticAttributes().get(attribute.toLowerCase());
    if (attrStr == null) {
      return null;
    }
    // Boolean.valueOf gives true only for "true" in any case, so any other present value such as
    // "yes" reads as false.
    return Boolean.valueOf(attrStr);
  }
}
