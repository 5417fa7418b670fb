package com.wellerix.filter;

/**
 * Converts a value from a UI string to a form that can be compared to the
 * application value, and back.
 */
public interface FilterValueConverter {

  /**
   * Turns an application value into the string shown in the UI.
   */
  public String convertTo(Object value);

  public Object convertFrom(String uiValue);
}
