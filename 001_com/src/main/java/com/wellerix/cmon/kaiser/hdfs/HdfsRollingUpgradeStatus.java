/*
 * Translates integer codes into rolling upgrade states through an immutable map built once from
 * each constant's value. fromInt returns null for a code that no constant carries, and safeFromInt
 * substitutes UNKNOWN, so safeFromInt(7) gives UNKNOWN while fromInt(7) gives null.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.google.common.collect.ImmutableMap;

public enum HdfsRollingUpgradeStatus {
    UNKNOWN(0),
    FINALIZED(1),
    NOT_FINALIZED(2);

    public final int value;

    HdfsRollingUpgradeStatus(int value) {
        this.value = value;
    }

    private static final ImmutableMap<Integer,HdfsRollingUpgradeStatus> fromInt;
    static {
        ImmutableMap.Builder<Integer,HdfsRollingUpgradeStatus> b = ImmutableMap.builder();
        for (HdfsRollingUpgradeStatus c : values()) {
            b.put(c.value, c);
        }
        fromInt = b.build();
    }

    public static HdfsRollingUpgradeStatus fromInt(int value) {
        return fromInt.get(value);
    }

    public static HdfsRollingUpgradeStatus safeFromInt(int value) {
        HdfsRollingUpgradeStatus status = fromInt(value);
        return status == null ? UNKNOWN : status;
    }
}
