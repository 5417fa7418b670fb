/*
 * Reports how many plan fragments a query had and how many backends ran them. process first asks
 * findCounter for the "NumFragments" and "NumBackends" counters. For each one missing, it counts
 * from the tree's structure instead, and the two fallbacks are independent of each other. The two
 * attributes are reported together or not at all.
 */
package com.wellerix.ipe.rules;

import static com.wellerix.ipe.rules.ImpalaAttributes.metadata;

import com.wellerix.impala.thrift.TCounter;
import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileCoordinatorNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileFragmentNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileInstanceNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The number of plan fragments of the query and of backends that ran them. The coordinator's
 * "NumFragments" and "NumBackends" counters are used where the profile has them; otherwise the
 * fragments and the distinct instance hosts are counted.
 */
public class ImpalaQueryNumberOfFragmentsAnalysisRule
    implements AnalysisRule<ImpalaRuntimeProfileTree> {

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    Long fragments = findCounter(tree, "NumFragments");
    Long backends = findCounter(tree, "NumBackends");
    ImpalaRuntimeProfileCoordinatorNode coordinator = tree.getCoordinatorNode();
    if (fragments == null) {
      // Counts the fragment list plus one when the tree has a coordinator, so three fragments and
      // a coordinator give 4. A tree with neither gives 0, which becomes null so that nothing is
      // reported.
      int n = tree.getFragments().size() + (coordinator == null ? 0 : 1);
      fragments = n == 0 ? null : (long) n;
    }
    if (backends == null) {
      // Backends are counted as distinct host:port pairs of the instance nodes among the execution
      // roots. Two instances on the same host and port count once, and roots of other node types
      // are ignored.
      Set<String> hosts = Sets.newHashSet();
      for (ImpalaRuntimeProfileNode node : tree.getExecutionRoots()) {
        if (node instanceof ImpalaRuntimeProfileInstanceNode) {
          ImpalaRuntimeProfileInstanceNode instance = (ImpalaRuntimeProfileInstanceNode) node;
          hosts.add(instance.getHostname() + ":" + instance.getPort());
        }
      }
      backends = hosts.isEmpty() ? null : (long) hosts.size();
    }
    // A profile with a fragment count but no instance hosts reports neither attribute.
    if (fragments == null || backends == null) {
      return ImmutableMap.of();
    }
    return ImmutableMap.of("num_fragments", Long.toString(fragments),
        "num_backends", Long.toString(backends));
  }

  /**
   * Searches the root and then the nodes getAllChildren returns, in that order, and returns the
   * value of the first one carrying the named counter, or null. A counter of that name on a
   * fragment or instance node is never returned.
   */
  private static Long findCounter(ImpalaRuntimeProfileTree tree, String name) {
    List<ImpalaRuntimeProfileNode> nodes = Lists.newArrayList(tree.getRoot());
    nodes.addAll(tree.getRoot().getAllChildren());
    for (ImpalaRuntimeProfileNode node : nodes) {
      if (node instanceof ImpalaRuntimeProfileFragmentNode
          || node instanceof ImpalaRuntimeProfileInstanceNode) {
        continue;
      }
      TCounter counter = node.getCounter(name);
      if (counter != null) {
        return counter.getValue();
      }
    }
    return null;
  }

  /**
   * Declares the two attributes process can write, both numbers.
   */
  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(
        metadata("num_fragments", AttributeDataType.NUMBER, true, "fragments"),
        metadata("num_backends", AttributeDataType.NUMBER, true, "backends"));
  }
}
