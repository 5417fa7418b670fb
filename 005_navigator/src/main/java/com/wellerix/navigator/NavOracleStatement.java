/*
 * Builds Oracle drop commands that, besides the parent's statements, drop every view found in the
 * configured schema at the time of the call. getDropCommands asks getDbObjects for the view names.
 * getDbObjects reads them from JDBC metadata through a Hibernate session opened on the stored
 * EntityManagerFactory. Each name then becomes a DROP VIEW statement appended after the parent's
 * commands.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.dbutil.DbSqlStatement;
import com.wellerix.enterprise.dbutil.OracleStatement;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

public class NavOracleStatement extends OracleStatement {
    /**
     * Kept here because getDbObjects opens its own EntityManager to query the metadata.
     */
    private final EntityManagerFactory emf;
    
    public NavOracleStatement(EntityManagerFactory emf, String schemaPath) {
        super(emf, schemaPath);
        this.emf = emf;
    }
    
    @Override
    public Collection<DbSqlStatement.DbStatement> getDropCommands() {
        List<DbSqlStatement.DbStatement> statements = Lists.newArrayList(super.getDropCommands());
        Collection<String> views = getDbObjects("VIEW");
        // When the schema has no views, the parent's commands are returned unchanged.
        if (CollectionUtils.isEmpty(views)) {
            return statements;
        }
        Collection<String> commands = Collections2.transform(views, new Function<String, String>() {
            @Override
            public String apply(String view) {
                // No IF EXISTS guard is added, because each name was just read from the database's
                // own catalog.
                return "DROP VIEW " + view; 
            }
        });
        statements.addAll(convertToDbStatement(commands));
        return statements;
    }
    
    /**
     * Returns the names of schema objects of the given JDBC table type, such as VIEW, as an
     * immutable set, so duplicates collapse and order is not kept.
     */
    private Set<String> getDbObjects(final String objType) {
        final Set<String> dbObjects = Sets.newHashSet();
        
        EntityManager em = emf.createEntityManager();
        try {
            ((Session)em).doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    DatabaseMetaData dbMetadata = connection.getMetaData();
                    // The null catalog and null name pattern match everything, so only the schema
                    // from getSchema and the object type narrow the results.
                    ResultSet results = dbMetadata.getTables(null, getSchema(), null, new String[]{objType});
                    // In DatabaseMetaData.getTables results, column 3 is TABLE_NAME.
                    final int TABLE_NAME_COLUMN_INDEX = 3;
                    while (results.next()) {
                        dbObjects.add(results.getString(TABLE_NAME_COLUMN_INDEX));
                    }  
                }
            });
        } finally {
            // Closing in finally releases the EntityManager even when the metadata query throws.
            em.close();
        }

        return ImmutableSet.copyOf(dbObjects);
    }
}
