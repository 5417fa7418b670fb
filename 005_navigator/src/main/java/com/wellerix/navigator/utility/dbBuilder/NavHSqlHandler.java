/*
 * Builds HSQL DDL for audit tables by filling %( )-delimited templates with StrSubstitutor.
 * getCreateTableStatements renders one column definition per AuditEventProperty, joins them with
 * commas and places them in the table template, giving a single CREATE TABLE statement. Index and
 * character-set requests give empty lists, and dropping uses IF EXISTS CASCADE.
 */
package com.wellerix.navigator.utility.dbBuilder;

import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.HSqlHandler;
import com.wellerix.nav.audit.model.AuditEventProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

/**
 * A database handler which will builds tables for HSQL.
 */
public class NavHSqlHandler extends NavDatabaseHandler {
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
   * Rejects with IllegalArgumentException any delegate that is not an HSqlHandler; a null delegate
   * also fails the instanceof test.
   */
  public NavHSqlHandler(DatabaseHandler delegate) {
    Preconditions.checkArgument(delegate instanceof HSqlHandler);
    this.delegate = delegate;
  }

  @Override
  public List<String> getCreateTableStatements(String tableName,
      String shortName, List<AuditEventProperty> properties) {
    Map<String, String> values = Maps.newHashMap();
    values.put("tableName", tableName);
    values.put("columnDefinitions", buildColumnDefinitions(properties));

    // An empty property list gives CREATE TABLE t (\n) with no columns.
    return ImmutableList.of(replace(tableTemplate, values));
  }

  @Override
  public Collection<String> getCreateIndexStatements(String tableName, Collection<String> columns, String indexName) {
      // No extra indexes are created for HSQL, whatever columns are passed.
      return Collections.emptyList();
  }

  @Override
  @VisibleForTesting
  public List<String> getDropTableStatements(String tableName) {
    // HSQL takes IF EXISTS after the table name, and CASCADE also drops objects that depend on the
    // table.
    return ImmutableList.of("DROP TABLE " + tableName + " IF EXISTS CASCADE");
  }

  @Override
  @VisibleForTesting
  public List<String> getAlterTableCharacterSetStatements(String tableName) {
    // No character-set conversion is issued for HSQL.
    return Collections.emptyList();
  }

  private String buildColumnDefinitions(List<AuditEventProperty> properties) {
    StringBuilder sb = new StringBuilder();
    for (AuditEventProperty property : properties) {
      // Definitions are separated by ",\n"; the last has no trailing separator.
      if (sb.length() > 0) {
        sb.append(",\n");
      }
      sb.append(buildColumnDefinition(property));
    }
    return sb.toString();
  }

  /**
   * For a non-nullable, auto-increment INTEGER property named ID this yields "  ID integer NOT
   * NULL IDENTITY".
   */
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
    // IDENTITY is appended after the nullability keyword, so auto-increment columns keep their
    // NULL or NOT NULL.
    if (property.isAutoIncrement()) {
      columnAttributes += " IDENTITY";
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
        return "tinyint";
      case BIG_INT:
        return "bigint";
      case INTEGER:
        return "integer";
      case LONG_TEXT:
        return "longvarchar";
      case VAR_CHAR:
        // The length comes from the property size, e.g. size 255 gives varchar(255).
        return String.format("varchar(%s)", String.valueOf(property.getSize()));
      default:
        // Any other type aborts the whole statement build, so no partial DDL is returned.
        throw new IllegalArgumentException(
            String.format("No way to format %s for HSQL.", property.getType()));
    }

  }

  /**
   * A new StrSubstitutor is made per call; placeholders with no entry in values are left unchanged
   * in the output.
   */
  private String replace(String template, Map<String, String> values) {
    StrSubstitutor sub = new StrSubstitutor(values, prefix, suffix);
    return sub.replace(template);
  }
}
