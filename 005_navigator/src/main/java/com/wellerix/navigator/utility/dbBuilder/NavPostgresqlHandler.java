/*
 * Builds PostgreSQL DDL for audit tables by filling %( )-delimited templates with StrSubstitutor.
 * Column definitions are joined with ",\n" and placed in the table template, giving a single
 * CREATE TABLE statement. An auto-increment column is written as BIGSERIAL, and a column named ID
 * becomes the primary key. Other methods give a CREATE INDEX on chosen columns, a DROP ...
 * CASCADE, and no character-set statements.
 */
package com.wellerix.navigator.utility.dbBuilder;

import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.PostgresqlHandler;
import com.wellerix.nav.audit.model.AuditEventProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

/**
 * A database handler which will builds tables for Postgresql
 */
public class NavPostgresqlHandler extends NavDatabaseHandler {

  /** tableTemplate -- Table-creation template used by SQL engine */
  private static final String tableTemplate =
      "CREATE TABLE %(tableName) (\n" + "%(columnDefinitions))";

  /** columnDefinitionTemplate -- Column-creation template used by SQL engine */
  private static final String columnDefinitionTemplate =
      "  %(name) %(type) %(columnAttributes)";

  /** prefix -- prefix used in %(prefix)variable%(suffix) notation */
  private String prefix = "%(";

  /** suffix -- suffix used in %(prefix)variable%(suffix) notation */
  private String suffix = ")";

  /**
   * Rejects with IllegalArgumentException any delegate that is not a PostgresqlHandler.
   */
  public NavPostgresqlHandler(DatabaseHandler delegate) {
    Preconditions.checkArgument(delegate instanceof PostgresqlHandler);
    this.delegate = delegate;
  }

  @Override
  public List<String> getCreateTableStatements(String tableName,
      String shortName, List<AuditEventProperty> properties) {
    Map<String, String> commonValues =
        ImmutableMap.of("tableName", tableName, "shortName", shortName);

    Map<String, String> values = Maps.newHashMap();
    values.putAll(commonValues);
    values.put("columnDefinitions", buildColumnDefinitions(properties));

    // An empty property list gives CREATE TABLE t (\n) with no columns.
    return ImmutableList.of(replace(tableTemplate, values));
  }

  @Override
  public Collection<String> getCreateIndexStatements(String tableName, Collection<String> columns, String indexName) {
    // Columns are joined with commas in iteration order, e.g. [A, B] gives (A,B).
    String query = String.format("CREATE INDEX %s ON %s (%s)", indexName, tableName, Joiner.on(",").join(columns));
    return Collections.singleton(query);
  }

  @VisibleForTesting
  @Override
  public List<String> getDropTableStatements(String tableName) {
    // With no IF EXISTS, the table must exist when this runs; CASCADE also drops objects that
    // depend on it.
    return ImmutableList.of("DROP TABLE " + tableName + " CASCADE");
  }

  @VisibleForTesting
  @Override
  public List<String> getAlterTableCharacterSetStatements(String tableName) {
    return Collections.emptyList();
  }

  private String buildColumnDefinitions(List<AuditEventProperty> properties) {
    StringBuilder sb = new StringBuilder();
    // The delimiter is empty for the first definition and ",\n" afterwards, so no trailing
    // separator is emitted.
    String delimiter = "";
    for (AuditEventProperty property : properties) {
      sb.append(delimiter).append(buildColumnDefinition(property));
      delimiter = ",\n";
    }
    return sb.toString();
  }

  private String buildColumnDefinition(AuditEventProperty property) {
    Map<String, String> values = Maps.newHashMap();

    values.put("name", property.getColumnName());
    // The type is computed even for auto-increment columns, so an unsupported type still throws
    // before the value is overwritten below.
    values.put("type", buildColumnType(property));

    String columnAttributes = "";
    if (property.isAutoIncrement()) {
      // BIGSERIAL carries its own type, so the mapped type is blanked and nullability is not
      // written; e.g. an auto-increment ID renders as "  ID  BIGSERIAL PRIMARY KEY".
      values.put("type", "");
      columnAttributes += "BIGSERIAL";
    } else if (property.isNullable()) {
      columnAttributes += "NULL";
    } else {
      columnAttributes += "NOT NULL";
    }
    // PRIMARY KEY depends on the column name alone, not on auto-increment, so a non-serial ID
    // column also gets it.
    if ("ID".equals(property.getColumnName())) {
      columnAttributes += " PRIMARY KEY";
    }
    values.put("columnAttributes", columnAttributes);


    return replace(columnDefinitionTemplate, values);
  }

  /**
   * Builds the type in the column definition. For example,
   *
   * ID INTEGER NOT NULL,
   *
   * the %(type) variable is "INTEGER"
   * the %(columnAttributes) variable is "NOT NULL"
   */
  private String buildColumnType(AuditEventProperty property) {
    switch (property.getType()) {
      case TINY_INT:
        return "smallint";
      case BIG_INT:
        return "bigint";
      case INTEGER:
        return "integer";
      case LONG_TEXT:
        return "text";
      case VAR_CHAR:
        return String.format("varchar(%s)", String.valueOf(property.getSize()));
      default:
        // Any other type aborts the statement build with IllegalArgumentException.
        throw new IllegalArgumentException(
            String.format("No way to format %s for PostgreSQL.", property.getType()));
    }

  }

  private String replace(String template, Map<String, String> values) {
    // Placeholders with no entry in values are left unchanged in the result.
    StrSubstitutor sub = new StrSubstitutor(values, prefix, suffix);
    return sub.replace(template);
  }
}
