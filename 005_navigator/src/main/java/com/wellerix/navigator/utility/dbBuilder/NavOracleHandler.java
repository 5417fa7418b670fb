package com.wellerix.navigator.utility.dbBuilder;

import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.OracleHandler;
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
 * A database handler which will builds tables for Oracle
 */
public class NavOracleHandler extends NavDatabaseHandler {
  /** tableTemplate -- Table-creation template used by SQL engine */
  private static final String tableTemplate =
      "CREATE TABLE %(tableName) (\n" + "%(columnDefinitions))";

  /** indexTemplate -- Index-creation template used by SQL engine */
  private static final String indexTemplate =
      "CREATE INDEX IDX_%(shortName)_EVENT_TIME ON %(tableName) (EVENT_TIME)";

  /** sequenceTemplate -- Sequence-creation template used by SQL engine */
  private static final String sequenceTemplate =
      "CREATE SEQUENCE %(tableName)_SEQUENCE\n" +
          "  START WITH 1\n" +
          "  NOMAXVALUE";

  /** columnDefinitionTemplate -- Column-creation template used by SQL engine */
  private static final String columnDefinitionTemplate =
      "  %(name) %(type) %(columnAttributes)";

  /** prefix -- prefix used in %(prefix)variable%(suffix) notation */
  private String prefix = "%(";

  /** suffix -- suffix used in %(prefix)variable%(suffix) notation */
  private String suffix = ")";

  /** id sequence builds the string off the table based on input */
  private String id_sequence;

  public NavOracleHandler(DatabaseHandler delegate) {
    Preconditions.checkArgument(delegate instanceof OracleHandler);
    this.delegate = delegate;
  }


  @Override
  public List<String> getCreateTableStatements(String tableName,
      String shortName, List<AuditEventProperty> properties) {
    // shortName goes only into the index name, while tableName names the table and the sequence.
    Map<String, String> commonValues =
        ImmutableMap.of("tableName", tableName, "shortName", shortName);

    Map<String, String> values = Maps.newHashMap();
    values.putAll(commonValues);
    id_sequence = null;
    values.put("columnDefinitions",
        buildColumnDefinitions(properties, commonValues));

    // Order matters: the table, then its EVENT_TIME index, then the ID sequence if any. The sequence is
    // set as a side effect while the columns are built.
    if (id_sequence == null) {
      return ImmutableList.of(replace(tableTemplate, values), replace(indexTemplate, values));
    }
    return ImmutableList.of(replace(tableTemplate, values),
        replace(indexTemplate, values), id_sequence);
  }

  @Override
  public Collection<String> getCreateIndexStatements(String tableName, Collection<String> columns, String indexName) {
    // Example: index "I", table "T" and columns [A, B] give "CREATE INDEX I ON T (A,B)".
    String query = String.format("CREATE INDEX %s ON %s (%s)", indexName, tableName, Joiner.on(",").join(columns));
    return Collections.singleton(query);
  }

  @Override
  @VisibleForTesting
  public List<String> getDropTableStatements(String tableName) {
    // Drops the table with its constraints and without recycling, then drops the sequence named
    // after it.
    return ImmutableList.of("DROP TABLE " + tableName + " " +
                                "CASCADE CONSTRAINTS PURGE",
                            "DROP SEQUENCE " + tableName + "_SEQUENCE");
  }

  @Override
  @VisibleForTesting
  public List<String> getAlterTableCharacterSetStatements(String tableName) {
    // Oracle needs no character set change, so nothing is run.
    return Collections.emptyList();
  }

  private String buildColumnDefinitions(List<AuditEventProperty> properties,
      Map<String, String> commonValues) {
    StringBuilder sb = new StringBuilder();
    // The delimiter goes before every column except the first, so no comma follows the last one.
    String delimiter = "";
    for (AuditEventProperty property : properties) {
      sb.append(delimiter).append(buildColumnDefinition(property, commonValues));
      delimiter = ",\n";
    }
    return sb.toString();
  }

  private String buildColumnDefinition(AuditEventProperty property,
      Map<String, String> commonValues) {
    Map<String, String> values = Maps.newHashMap();

    values.put("name", property.getColumnName());
    values.put("type", buildColumnType(property));

    String columnAttributes;
    if (property.isNullable()) {
      columnAttributes = "NULL";
    } else {
      columnAttributes = "NOT NULL";
    }
    // Oracle has no auto-increment attribute here, so a separate sequence is made instead and no
    // extra text goes on the column.
    if (property.isAutoIncrement()) {
      buildSequence(property, commonValues);
    }
    values.put("columnAttributes", columnAttributes);


    return replace(columnDefinitionTemplate, values);
  }

  private void buildSequence(AuditEventProperty property,
      Map<String, String> commonValues) {
    // Only a column named ID may be auto-increment; any other name throws
    // IllegalArgumentException.
    Preconditions.checkArgument("ID".equals(property.getColumnName()));
    // Stores the sequence in an instance field, so the last auto-increment column built sets it.
    id_sequence = replace(sequenceTemplate, commonValues);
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
        // Precision 3, 10 and 19 digits with scale 0 hold whole numbers of those sizes.
        return "number(3, 0)";
      case BIG_INT:
        return "number(19, 0)";
      case INTEGER:
        return "number(10, 0)";
      case LONG_TEXT:
        return "clob";
      case VAR_CHAR:
        // CHAR semantics count characters, not bytes; for example, size 255 gives "varchar2(255
        // char)".
        return String.format("varchar2(%s char)", String.valueOf(property.getSize()));
      default:
        // Types with no Oracle mapping fail before any SQL is produced.
        throw new IllegalArgumentException(
            String.format("No way to format %s for Oracle.", property.getType()));
    }

  }

  private String replace(String template, Map<String, String> values) {
    StrSubstitutor sub = new StrSubstitutor(values, prefix, suffix);
    return sub.replace(template);
  }
}
