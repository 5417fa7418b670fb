/*
 * Captures a named log4j logger's output in memory. The constructor saves the logger's level, sets
 * a new one (DEBUG unless given) and attaches an appender writing to a StringWriter. read returns
 * all text captured so far, and close restores the saved level and detaches the appender, so
 * capture lasts until close is called.
 */
package com.wellerix.enterprise;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

/**
 * A switch to enable/disable logging in capture/ignore mode.
 */
public class LogStreamCapture {

  private Logger logger;
  private Level oldLevel;
  private WriterAppender appender;
  private StringWriter writer = new StringWriter();
  private static final String HIBERNATE_SQL = "org.hibernate.SQL";

  private LogStreamCapture(final String loggerName, final Level newLevel) {
    appender = new WriterAppender(new SimpleLayout(), writer);
    logger = Logger.getLogger(loggerName);
    // Saved before the level is changed so close can put it back, including a null, inherited
    // level.
    oldLevel = logger.getLevel();
    logger.setLevel(newLevel);
    logger.addAppender(appender);
  }

  private LogStreamCapture(final String loggerName) {
    this(loggerName, Level.DEBUG);
  }

  public String read() {
    return writer.toString();
  }

  // Restores the logger's previous level and detaches the capturing appender.
  public void close() {
    logger.setLevel(oldLevel);
    logger.removeAppender(appender);
  }

  public static LogStreamCapture createHibernateSql() {
    return new LogStreamCapture(HIBERNATE_SQL);
  }
  
  public static LogStreamCapture create(final String name) {
    return new LogStreamCapture(name);
  }
  
  public static LogStreamCapture create(final String name, final Level level) {
    return new LogStreamCapture(name, level);
  }
  
}
