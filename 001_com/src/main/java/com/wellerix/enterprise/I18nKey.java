package com.wellerix.enterprise;

/**
 * A translation key together with the number of arguments its text takes.
 */
public interface I18nKey {
  /** The full key of the text in the message bundles. */
  String getKey();

  /** The number of format arguments of the text. */
  int getNumArgs();
}
