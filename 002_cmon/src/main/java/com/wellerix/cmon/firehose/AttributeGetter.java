package com.wellerix.cmon.firehose;

import com.google.common.base.Preconditions;

/**
 * An AttributeGetter returns mapping from attribute name to attribute value (as string, numeric, boolean). The operation
 * should return null if the attribute is are not found.
 */
public abstract class AttributeGetter<T> {

  /**
   * Returns a string attribute
   * @param entity
   * @param attribute
   * @return the string attribute or null if none exists
   */
  public abstract String getStringAttribute(T entity, String attribute);

  /**
   * Returns a numeric attribute
   * @param entity
   * @param attribute
   * @return the double attribute or null if none exists
   */
  public abstract Double getNumericAttribute(T entity, String attribute);

  /**
   * Returns a boolean attribute
   * @param entity
   * @param attribute
   * @return the boolean attribute or null if none exists
   */
  public abstract Boolean getBooleanAttribute(T entity, String attribute);

  /**
   * Returns the attribute as a string, however this may not exactly match the attribute type.
   * Boolean attributes will be converted "true" or "false", numeric attribute will be converted
   * but may include a trailing .0 if it is not really a double.
   * @param entity
   * @param attribute
   * @return the attribute as a string or null if none exists
   */
  public String getAttributeAsString(T entity, String attribute) {
    // Tries the string, then the numeric, then the boolean getter, and the first non-null value
    // wins. An attribute set in more than one form therefore comes back as its string value.
    Preconditions.checkNotNull(entity);
    Preconditions.checkNotNull(attribute);

    String result = getStringAttribute(entity, attribute);
    if (result != null) {
      return result; // we are done
    }

    Double numericAttribute = getNumericAttribute(entity, attribute);
    if (numericAttribute != null) {
      // Double.toString adds the trailing zero; e.g. 3 comes back as "3.0".
      return numericAttribute.toString();
    }

    Boolean boolAttribute = getBooleanAttribute(entity, attribute);
    if (boolAttribute != null) {
      return boolAttribute.toString();
    }

    return null;
  }
}
