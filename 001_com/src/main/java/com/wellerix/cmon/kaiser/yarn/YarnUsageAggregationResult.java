package com.wellerix.cmon.kaiser.yarn;

import com.google.common.collect.ImmutableMap;

/**
 * Yarn usage aggregation result constants.
 */
public enum YarnUsageAggregationResult {
    OK(0),
    /**
     * OK is 0 and UNKNOWN is 1 here, unlike the other enums, where UNKNOWN is 0.
     */
    UNKNOWN(1),
    FAIL_GET_JOB_USER(2),
    FAIL_GET_INPUT_DIR(3),
    FAIL_GET_OUTPUT_DIR(4),
    FAIL_CREATE_OUTPUT_DIR(5),
    FAIL_CREATE_HOME_DIR(6),
    FAIL_READ_CHECKPOINT_FILE(7),
    FAIL_GET_GO_BACK_WINDOW(8),
    FAIL_FIND_EXISTING_INPUT_DIRS(9),
    FAIL_DELETE_JOB_OUTPUT_DIR(10),
    FAIL_MAPREDUCE_JOB(11),
    FAIL_WRITE_CHECKPOINT_FILE(12),
    FAIL_DELETE_RAW_METRICS_DIR(13),
    NO_INPUT_TO_PROCESS(14),
    FAIL_READ_JOB_OUTPUT(15),
    FAIL_UNKNOWN(16),
    FAIL_JOB_ALREADY_RUNNING(17),
    FAIL_NO_ACTIVE_RM(18);

    public final int value;
    private static final ImmutableMap<Integer, YarnUsageAggregationResult> fromInt;

    static {
        ImmutableMap.Builder<Integer, YarnUsageAggregationResult> b = ImmutableMap.builder();
        for (YarnUsageAggregationResult c : values()) {
            b.put(c.value, c);
        }
        fromInt = b.build();
    }

    /**
     * Gets a YarnUsageAggregationResult.
     *
     * @param value the integer value of the result
     * @return the matching {@link YarnUsageAggregationResult}, or null if none matches
     */
    public static YarnUsageAggregationResult fromInt(int value) {
        return fromInt.get(value);
    }

    /**
     * Gets a YarnUsageAggregationResult.
     *
     * @param value the integer value of the result
     * @return the matching {@link YarnUsageAggregationResult}, or UNKNOWN if none matches
     */
    public static YarnUsageAggregationResult safeFromInt(int value) {
        YarnUsageAggregationResult ret = fromInt.get(value);

        if (null == ret) {
            ret = YarnUsageAggregationResult.UNKNOWN;
        }
        return ret;
    }

    YarnUsageAggregationResult(int value) {
        this.value = value;
    }
}
