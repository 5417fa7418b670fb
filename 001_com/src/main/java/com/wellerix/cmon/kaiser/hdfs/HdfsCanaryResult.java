/*
 * Translates integer ids into HDFS canary outcomes. The static block puts every constant into a
 * hash map keyed by its id, and fromInt returns the match or null, with no fallback. UNKNOWN is id
 * 1 here, while 0 is OK.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.google.common.collect.Maps;

import java.util.Map;

public enum HdfsCanaryResult {
    OK(0),
    UNKNOWN(1),
    FAIL_CREATE(2),
    FAIL_WRITE(3),
    FAIL_READ(4),
    FAIL_VERIFY(5),
    FAIL_DELETE(6),
    FAIL_SLOW(7),
    FAIL_INVALID_PATH(8),
    FAIL_INVALID_PERMISSIONS(9),
    FAIL_MKDIR(10);

    public final int id;

    HdfsCanaryResult(int id) {
        this.id = id;
    }

    private static final Map<Integer, HdfsCanaryResult> idMap = Maps.newHashMap();
    static {
        for (HdfsCanaryResult m : HdfsCanaryResult.values()) {
            idMap.put(m.id, m);
        }
    }

    public static HdfsCanaryResult fromInt(int id) {
        return idMap.get(id);
    }
}
