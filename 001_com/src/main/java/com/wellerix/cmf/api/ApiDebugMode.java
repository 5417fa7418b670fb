/*
 * Switches the API logger to DEBUG and back, saving its prior level so that turning debug off
 * restores it.
 */
package com.wellerix.cmf.api;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Class to enable/disable debugging for the API.
 */
public class ApiDebugMode {

  public static final String API_LOGGER_NAME = "com.wellerix.api";
  private static Level normalLevel;
  private static boolean enableApiDebug = false;

  /**
   * Changes the debug mode for the API.
   */
  public static void setDebugMode(boolean val) {
    // Ignoring repeat calls keeps normalLevel from being overwritten with DEBUG.
    if (val == enableApiDebug) {
      return;
    }

    Logger logger = LogManager.getLogger(API_LOGGER_NAME);
    Level newLevel;

    if (val) {
      normalLevel = logger.getLevel();
      newLevel = Level.DEBUG;
    } else {
      // This is null if the logger had no level of its own, so it inherits again.
      newLevel = normalLevel;
    }
    enableApiDebug = val;
    logger.setLevel(newLevel);
  }

}
