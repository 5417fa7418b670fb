package com.wellerix.cmon.kaiser.graph.util;

import com.wellerix.cmon.kaiser.HealthUtils;
import com.wellerix.cmon.kaiser.graph.HealthNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Finds the nodes affected by an unhealthy node by walking up through its owners.
 */
public class HealthGraphUtils {
  /**
   *
   * @param healthNode A non null node in a health tree
   * @param strategy A non null summarization strategy to use
   * @return All nodes in the health tree which are directly or indirectly impacted by the
   * health of the passed node. The result will be empty if the input node is healthy.
   */
  public Collection<HealthNode> getImpactedNodes(HealthNode healthNode,
      HealthUtils.SummarizationStrategy strategy) {
    // This repeats the check on healthNode; strategy itself is not checked here.
    Preconditions.checkNotNull(healthNode);
    Preconditions.checkNotNull(healthNode);

    boolean isUnhealthy = HealthUtils.summarize(healthNode.getChecks(), strategy).isUnhealthy();
    // A healthy node affects nothing, which also stops the recursion.
    if (!isUnhealthy) return Collections.emptyList();

    List<HealthNode> terminallyImpaectedNodes = Lists.newArrayList();
    Collection<HealthNode> impactedNodes = healthNode.getOwningNodes();
    for(HealthNode node : impactedNodes) {
      // Only owners directly impacted are followed; each such owner is added and then its own
      // impacted nodes are found recursively.
      if (node.isDirectlyImpactedBy(healthNode)) {
        terminallyImpaectedNodes.add(node);
        terminallyImpaectedNodes.addAll(getImpactedNodes(node, strategy));
      }
    }

    // An owner reached by more than one path may appear more than once, since the list is not
    // deduplicated.
    return terminallyImpaectedNodes;
  }
}
