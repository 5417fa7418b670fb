/*
 * Translates stored integer codes into journal node sync states. The static block indexes every
 * constant by its value in an immutable map. fromInt looks a code up and yields null when no
 * constant has it, and safeFromInt maps that null to UNKNOWN.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.google.common.collect.ImmutableMap;

public enum JournalNodeSyncStatus {
    UNKNOWN(0),
    IN_SYNC(1),
    OUT_OF_SYNC(2);

    public final int value;

    JournalNodeSyncStatus(int value) {
        this.value = value;
    }

    private static final ImmutableMap<Integer,JournalNodeSyncStatus> fromInt;
    static {
        ImmutableMap.Builder<Integer,JournalNodeSyncStatus> b = ImmutableMap.builder();
        for (JournalNodeSyncStatus c: values()) {
            b.put(c.value, c);
        }
        fromInt = b.build();
    }

    public static JournalNodeSyncStatus fromInt(int value) {
        return fromInt.get(value);
    }

    public static JournalNodeSyncStatus safeFromInt(int value) {
        JournalNodeSyncStatus status = fromInt(value);
        return status == null ? UNKNOWN : status;
    }
}
