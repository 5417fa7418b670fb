/*
 * Loads SQL scripts from disk or the classpath, splits each into statements and executes them all
 * on one connection and one Statement, committing once at the end or rolling everything back on
 * the first failure. parse decides where statements end, line by line, and add trims and collects
 * each finished statement.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SQL script files, in order, in one transaction. A statement ends with a ';' at the end of
 * a line (Oracle blocks: a line holding only '/'); lines starting with "--" are comments. A file
 * name that is not an existing file is looked up on the classpath.
 */
public class SqlScriptRunner {
  private static final Logger LOG = LoggerFactory.getLogger(SqlScriptRunner.class);
  private static final Pattern BLOCK_START = Pattern.compile(
      "(?i)(DECLARE|BEGIN|CREATE\\s+(OR\\s+REPLACE\\s+)?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE))\\b");
  /**
   * A script with any line that is only "/" puts parse in the mode where blocks end at such a line
   * instead of at ';'.
   */
  private static final Pattern SLASH_LINE = Pattern.compile("(?m)^\\s*/\\s*$");

  private final DbConnectionContext context;
  private final List<String> files;

  SqlScriptRunner(DbConnectionContext context, Iterable<String> files) {
    this.context = context;
    this.files = ImmutableList.copyOf(files);
  }

  public void run() {
    try (Connection conn = SqlRunner.connect(context.getDbType(), context.getJdbcUrl(),
        context.getUser(), context.getPassword())) {
      // With auto-commit off all files share one transaction, so a failing statement leaves none
      // of them applied.
      conn.setAutoCommit(false);
      try (Statement stmt = conn.createStatement()) {
        for (String file : files) {
          LOG.info("Running SQL script {}", file);
          for (String sql : parse(read(file))) {
            stmt.execute(sql);
          }
        }
        conn.commit();
      } catch (SQLException | RuntimeException e) {
        // Rolls back, then rethrows the original failure; a RuntimeException passes the outer
        // catch unchanged, while an SQLException is wrapped there.
        conn.rollback();
        throw e;
      }
    } catch (SQLException | IOException e) {
      throw new RuntimeException("Could not run SQL scripts " + files, e);
    }
  }

  static String read(String file) throws IOException {
    File f = new File(file);
    // A real file on disk wins over a classpath resource of the same name.
    if (f.isFile()) {
      return new String(Files.readAllBytes(f.toPath()), Charsets.UTF_8);
    }
    URL url = Thread.currentThread().getContextClassLoader().getResource(file);
    if (url == null) {
      throw new IOException("SQL script not found: " + file);
    }
    return Resources.toString(url, Charsets.UTF_8);
  }

  static List<String> parse(String script) {
    List<String> statements = Lists.newArrayList();
    StringBuilder current = new StringBuilder();
    boolean slashScript = SLASH_LINE.matcher(script).find();
    boolean inBlock = false;
    for (String line : script.split("\r?\n")) {
      String trimmed = line.trim();
      // Only whole-line comments are dropped; "--" after SQL text on the same line stays in the
      // statement.
      if (trimmed.isEmpty() || trimmed.startsWith("--")) {
        continue;
      }
      if (trimmed.equals("/")) {
        add(statements, current);
        inBlock = false;
        continue;
      }
      if (current.length() == 0) {
        // Block mode is chosen only at a statement's first line and only in scripts with "/"
        // lines: there a statement starting with BEGIN or CREATE OR REPLACE PROCEDURE keeps its
        // inner ';' lines until the next "/".
        inBlock = slashScript && BLOCK_START.matcher(trimmed).lookingAt();
      }
      if (trimmed.endsWith(";") && !inBlock) {
        // The closing ';' is dropped: "INSERT INTO T VALUES (1);" becomes "INSERT INTO T VALUES
        // (1)".
        current.append(trimmed, 0, trimmed.length() - 1);
        add(statements, current);
      } else {
        // Lines that end no statement keep their original indentation and a newline, so multi-line
        // statements keep their layout.
        current.append(line).append('\n');
      }
    }
    // Keeps a last statement that had no ';' or "/" after it.
    add(statements, current);
    return statements;
  }

  private static void add(List<String> statements, StringBuilder sql) {
    String s = sql.toString().trim();
    if (!s.isEmpty()) {
      statements.add(s);
    }
    sql.setLength(0);
  }
}
