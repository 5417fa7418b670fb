/*
 * Adds statements that drop two fixed views to the MySQL drop-command list. The parent's commands
 * come first in the returned list, and the view drops follow them.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.dbutil.DbSqlStatement;
import com.wellerix.enterprise.dbutil.MySqlStatement;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManagerFactory;

public class NavMySqlStatement extends MySqlStatement {
    
    public NavMySqlStatement(EntityManagerFactory emf, String schemaPath) {
        super(emf, schemaPath);
    }

    @Override
    public Collection<DbSqlStatement.DbStatement> getDropCommands() {
        // The parent's commands are copied into a mutable list so the view drops can be appended
        // after them.
        List<DbSqlStatement.DbStatement> statements = Lists.newArrayList(super.getDropCommands());
        Collection<String> views = ImmutableList.of("NAV_HDFS_ACTIVITY", "NAV_HDFS_ACTIVITY_HIST");
        // Collections2.transform returns a lazy view, so each DROP string is built only when
        // convertToDbStatement iterates it.
        Collection<String> commands = Collections2.transform(views, new Function<String, String>() {
            @Override
            public String apply(String view) {
                // IF EXISTS keeps the statement from failing when the view was never created.
                return "DROP VIEW IF EXISTS " + view; 
            }
        });
        statements.addAll(convertToDbStatement(commands));
        return statements;
    }
}
