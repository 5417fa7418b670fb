package com.wellerix.cmf.model;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A link related to a work item, made of display text and a target.
 */
public class RelatedWorkLink {
  private static final Logger LOG = LoggerFactory.getLogger(RelatedWorkLink.class);
  /**
   * Rule failures are logged at most once per 15 minutes through this logger, so a failing rule
   * cannot flood the log.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  public final String text;
  public final String target;

  public RelatedWorkLink(String text, String target) {
    Preconditions.checkNotNull(text);
    Preconditions.checkNotNull(target);

    this.text = text;
    this.target = target;
  }

  /**
   * A rule that creates a related link for a work item.
   *
   * @param <T> the type of inputs for this rule
   */
  public static abstract class RelatedWorkLinkRule<T extends Work> {
    public abstract String getI18nKey();

    public abstract RelatedWorkLink createLink(T obj);

    /**
     * Each rule runs on its own. A rule that returns null adds nothing, and one that throws is
     * logged and skipped, so the result holds the links from the remaining rules in list order.
     */
    public static <T extends Work> List<RelatedWorkLink> runRules(
        List<RelatedWorkLinkRule<T>> rules, T workItem) {
      Preconditions.checkNotNull(rules);
      Preconditions.checkNotNull(workItem);

      List<RelatedWorkLink> links = Lists.newArrayList();

      for (RelatedWorkLinkRule<T> rule : rules) {
        try {
          RelatedWorkLink link = rule.createLink(workItem);
          if (link != null) {
            links.add(link);
          }
        } catch (Exception e) {
          // Catching Exception, rather than Throwable, means errors still propagate out of this
          // loop.
          THROTTLED_LOG.warn("Error generating links for " + workItem.getId(), e);
        }
      }

      return links;
    }
  }
}
