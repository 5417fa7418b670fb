/*
 * Converts a database value to a String: null stays null, a String passes through, a Clob is read
 * whole, and anything else uses toString().
 */
package com.wellerix.navigator.utility;

import java.sql.Clob;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditUtils {
    private static final Logger LOG = LoggerFactory.getLogger(AuditUtils.class);

    public static String getStringValue(Object dbValue){

        if (dbValue == null) {
            return null;
        }
        if (dbValue instanceof String) {
            return (String) dbValue;
        }
        if (dbValue instanceof Clob) {
            try {
                Clob clobQuery = (Clob) dbValue;
                // Clob positions are 1-based, so starting at 1 for length() characters reads the
                // whole value.
                return clobQuery.getSubString(1,(int)clobQuery.length());
            } catch (SQLException e) {
                String msg = "SQL Error encountered in fetching the clob data.";
                // At TRACE level the exception, or its cause if set, goes with the thrown error;
                // otherwise only the message does.
                if (LOG.isTraceEnabled()) {
                    LOG.error(msg, e);
                    throw new RuntimeException(msg, (e.getCause() != null) ? e.getCause() : e);
                }
                LOG.error(msg + "Please enable TRACE level logging for SQL exception details.");
                throw new RuntimeException(msg);
            }
        }
        return dbValue.toString();
    }

}
