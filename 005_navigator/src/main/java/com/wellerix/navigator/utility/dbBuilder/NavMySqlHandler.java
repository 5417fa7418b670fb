/*
 * Builds MySQL DDL for audit tables by filling %( )-delimited templates with StrSubstitutor. Each
 * property becomes a backquoted column definition ending in a comma. The table template then
 * appends a primary key on ID and an index on EVENT_TIME, so the property list is expected to
 * contain both columns. Separate methods give a CREATE INDEX for chosen columns, a DROP IF EXISTS,
 * and a utf8mb4 conversion taken from MySQLDbHelper.
 */
package com.wellerix.navigator.utility.dbBuilder;

import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.MySqlHandler;
import com.wellerix.nav.audit.model.AuditEventProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

/**
 * A database handler which will builds tables for MySql
 */
public class NavMySqlHandler extends NavDatabaseHandler {

  /** tableTemplate -- Table-creation template used by SQL engine */
  private static final String tableTemplate =
      "CREATE TABLE IF NOT EXISTS `%(tableName)` (\n" +
          "%(columnDefinitions)" +
          "PRIMARY KEY (`ID`),\n" +
          "KEY `IDX_%(tableName)_EVENT_TIME` (`EVENT_TIME`)\n" +
          ") ENGINE=InnoDB;";

  /** columnDefinitionTemplate -- Column-creation template used by SQL engine */
  private static final String columnDefinitionTemplate =
      "`%(name)` %(type) %(columnAttributes)";

  /** prefix -- prefix used in %(prefix)variable%(suffix) notation */
  private String prefix = "%(";

  /** suffix -- suffix used in %(prefix)variable%(suffix) notation */
  private String suffix = ")";


  /**
   * Rejects with IllegalArgumentException any delegate that is not a MySqlHandler.
   */
  public NavMySqlHandler(DatabaseHandler delegate) {
    Preconditions.checkArgument(delegate instanceof MySqlHandler);
    this.delegate = delegate;
  }

  @Override
  public List<String> getCreateTableStatements(String tableName,
      String shortName, List<AuditEventProperty> properties) {
    Map<String, String> values = Maps.newHashMap();
    values.put("tableName", tableName);
    values.put("columnDefinitions", buildColumnDefinitions(properties));

    // tableName fills both the table name and the EVENT_TIME index name, e.g. AUDIT gives
    // IDX_AUDIT_EVENT_TIME.
    return ImmutableList.of(replace(tableTemplate, values));
  }

  @Override
  public Collection<String> getCreateIndexStatements(String tableName, Collection<String> columns, String indexName) {
      // Columns are joined with commas in the collection's iteration order, e.g. index I, table T
      // and columns [A, B] give CREATE INDEX I ON T (A,B).
      String query = String.format("CREATE INDEX %s ON %s (%s)", indexName, tableName, Joiner.on(",").join(columns));
      return Collections.singleton(query);
  }

  @Override
  @VisibleForTesting
  public List<String> getDropTableStatements(String tableName) {
    return ImmutableList.of("DROP TABLE IF EXISTS " + tableName + " CASCADE");
  }

  @Override
  @VisibleForTesting
  public List<String> getAlterTableCharacterSetStatements(String tableName) {
    MySQLDbHelper dbHelper = new MySQLDbHelper();
    // The table name replaces the single %s in the helper's template.
    String alterTable = String.format(dbHelper.getUtf8mb4AlterTableCharacterSetTemplate(), tableName);

    return ImmutableList.of(alterTable);
  }

  private String buildColumnDefinitions(List<AuditEventProperty> properties) {
    StringBuilder sb = new StringBuilder();
    for (AuditEventProperty property : properties) {
      // Every definition, the last one included, ends with ",\n" because the table template
      // follows the columns with the PRIMARY KEY clause.
      sb.append(buildColumnDefinition(property)).append(",\n");
    }
    return sb.toString();
  }

  private String buildColumnDefinition(AuditEventProperty property) {
    Map<String, String> values = Maps.newHashMap();

    values.put("name", property.getColumnName());
    values.put("type", buildColumnType(property));

    String columnAttributes;
    if (property.isNullable()) {
      columnAttributes = "NULL";
    } else {
      columnAttributes = "NOT NULL";
    }
    // AUTO_INCREMENT follows the nullability keyword, e.g. a non-null auto-increment INTEGER
    // column ID renders as `ID` integer NOT NULL AUTO_INCREMENT.
    if (property.isAutoIncrement()) {
      columnAttributes += " AUTO_INCREMENT";
    }
    values.put("columnAttributes", columnAttributes);

    return replace(columnDefinitionTemplate, values);
  }

  /**
   * Builds the type in the column definition. For example,
   *
   * `ID` INTEGER NOT NULL,
   *
   * the %(type) variable is "INTEGER"
   * the %(columnAttributes) variable is "NOT NULL"
   */
  private String buildColumnType(AuditEventProperty property) {
    switch (property.getType()) {
      case TINY_INT:
        return "tinyint";
      case BIG_INT:
        return "bigint";
      case INTEGER:
        return "integer";
      case LONG_TEXT:
        // LONG_TEXT maps to longtext, while VAR_CHAR below takes its length from the property
        // size.
        return "longtext";
      case VAR_CHAR:
        return String.format("varchar(%s)", String.valueOf(property.getSize()));
      default:
        // An unsupported type aborts the statement build with IllegalArgumentException.
        throw new IllegalArgumentException(
            String.format("No way to format %s for MySQL.", property.getType()));
    }

  }

  private String replace(String template, Map<String, String> values) {
    // Placeholders with no entry in values are left unchanged in the result.
    StrSubstitutor sub = new StrSubstitutor(values, prefix, suffix);
    return sub.replace(template);
  }
}
