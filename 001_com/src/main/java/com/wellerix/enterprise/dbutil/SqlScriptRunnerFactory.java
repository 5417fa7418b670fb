package com.wellerix.enterprise.dbutil;

/**
 * Makes the runner of SQL script files for a database.
 */
public class SqlScriptRunnerFactory {

  private SqlScriptRunnerFactory() {
  }

  public static SqlScriptRunner getSqlScriptRunner(DbConnectionContext context,
      Iterable<String> files) {
    // Each call makes a new runner, which keeps its own copy of files.
    return new SqlScriptRunner(context, files);
  }
}
