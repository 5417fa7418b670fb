/*
 * Translates integer codes into upgrade finalization states, using the same names and codes (0, 1,
 * 2) as the rolling upgrade enum. An immutable map built once from all constants backs fromInt,
 * which yields null for unmatched codes, and safeFromInt, which yields UNKNOWN instead.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.google.common.collect.ImmutableMap;

public enum HdfsUpgradeStatus {
    UNKNOWN(0),
    FINALIZED(1),
    NOT_FINALIZED(2);

    public final int value;

    HdfsUpgradeStatus(int value) {
        this.value = value;
    }

    private static final ImmutableMap<Integer,HdfsUpgradeStatus> fromInt;
    static {
        ImmutableMap.Builder<Integer,HdfsUpgradeStatus> b = ImmutableMap.builder();
        for (HdfsUpgradeStatus c : values()) {
            b.put(c.value, c);
        }
        fromInt = b.build();
    }

    public static HdfsUpgradeStatus fromInt(int value) {
        return fromInt.get(value);
    }

    public static HdfsUpgradeStatus safeFromInt(int value) {
        HdfsUpgradeStatus status = fromInt(value);
        return status == null ? UNKNOWN : status;
    }
}
