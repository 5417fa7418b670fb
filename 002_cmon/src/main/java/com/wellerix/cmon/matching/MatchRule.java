package com.wellerix.cmon.matching;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema.ActivityType;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Which attributes make two activities of one type similar.
 */
public class MatchRule {
  private final ImmutableList<MatchAttribute> attributes;

  /**
   * One attribute per metric, in the order given. Only Factory builds rules, and its two rules are
   * shared constants.
   */
  private MatchRule(MetricEnum... metrics) {
    ImmutableList.Builder<MatchAttribute> b = ImmutableList.builder();
    for (MetricEnum m : metrics) {
      b.add(new MatchAttribute(m));
    }
    this.attributes = b.build();
  }

  public Collection<MatchAttribute> getMatchAttributes() {
    return attributes;
  }

  /**
   * The rule for each activity type: every activity matches others of its
   * type; MapReduce and streaming jobs must also run the same mapper.
   */
  public static class Factory {
    private static final MatchRule JOB_RULE =
        new MatchRule(MetricEnum.ACTIVITY_TYPE, MetricEnum.MAPPER);
    private static final MatchRule TYPE_RULE = new MatchRule(MetricEnum.ACTIVITY_TYPE);

    public static MatchRule getMatchRule(ActivityType type) {
      // Every type other than MR and STREAMING, including null, gets the rule that matches on
      // activity type alone.
      return type == ActivityType.MR || type == ActivityType.STREAMING ? JOB_RULE : TYPE_RULE;
    }
  }
}
