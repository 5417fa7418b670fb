/*
 * Supplies a String.format template whose single %s takes a table name, converting that table to
 * utf8mb4.
 */
package com.wellerix.navigator.utility.dbBuilder;

public class MySQLDbHelper {

    public String getUtf8mb4AlterTableCharacterSetTemplate() {
        return "ALTER TABLE %s CONVERT TO CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci";
    }
}
