/*
 * Rebuilds a node tree from the flat thrift node list, in which each node comes before its
 * descendants and carries its child count. build keeps a stack of nodes still owed children and
 * hands each thrift node, with its parent, to createNode, which picks the node class from the name
 * and the parent's class. Once every node is attached, linkAveragedFragments walks the finished
 * tree recursively.
 */
package com.wellerix.ipe.model.impala;

import com.wellerix.impala.thrift.TRuntimeProfileNode;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.ImpalaCorruptProfileException;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds an {@link ImpalaRuntimeProfileTree} from a thrift profile, typing the fragment, instance
 * and coordinator nodes by their names.
 */
public final class ImpalaRuntimeProfileTreeBuilder {
  private ImpalaRuntimeProfileTreeBuilder() {
  }

  /**
   * Builds the node tree from the thrift tree, whose nodes are listed in pre-order with their
   * number of children.
   */
  public static ImpalaRuntimeProfileTree build(TRuntimeProfileTree thriftTree) {
    Preconditions.checkNotNull(thriftTree);
    // An empty list is rejected here; otherwise root would stay null and linkAveragedFragments
    // would fail on it.
    if (thriftTree.getNodesSize() == 0) {
      throw new ImpalaCorruptProfileException("Profile has no nodes");
    }
    ImpalaRuntimeProfileNode root = null;
    // Each entry: a node and the number of children it still has to receive.
    Deque<Object[]> stack = new ArrayDeque<Object[]>();
    for (TRuntimeProfileNode thriftNode : thriftTree.getNodes()) {
      // Pop parents whose children are all placed, so the top is the nearest ancestor still
      // waiting. Example: counts A=2, B=0, C=1, D=0 make B and C children of A, and D a child of
      // C.
      while (!stack.isEmpty() && (Integer) stack.peek()[1] == 0) {
        stack.pop();
      }
      ImpalaRuntimeProfileNode parent = null;
      if (stack.isEmpty()) {
        // The stack empties only after the first root's whole subtree is used up, so any further
        // node would be a second root.
        if (root != null) {
          throw new ImpalaCorruptProfileException("Profile has more than one root");
        }
      } else {
        Object[] top = stack.peek();
        parent = (ImpalaRuntimeProfileNode) top[0];
        top[1] = (Integer) top[1] - 1;
      }
      ImpalaRuntimeProfileNode node = createNode(thriftNode, parent);
      if (parent == null) {
        root = node;
      } else {
        parent.addChild(node);
      }
      // A negative child count is treated as 0, so the node takes no children and is popped on the
      // next turn.
      stack.push(new Object[] {node, Math.max(0, thriftNode.getNum_children())});
    }
    linkAveragedFragments(root);
    return new ImpalaRuntimeProfileTree(thriftTree, root);
  }

  private static ImpalaRuntimeProfileNode createNode(TRuntimeProfileNode thriftNode,
      ImpalaRuntimeProfileNode parent) {
    String name = thriftNode.getName() == null ? "" : thriftNode.getName();
    if (name.startsWith("Coordinator Fragment")) {
      return new ImpalaRuntimeProfileCoordinatorNode(thriftNode, parent);
    }
    if (name.startsWith("Fragment ")) {
      return new ImpalaRuntimeProfileFragmentNode(thriftNode, parent);
    }
    // A node named "Instance ..." becomes an instance node only directly under a fragment or
    // coordinator node; elsewhere it stays a plain node.
    if (name.startsWith("Instance ") && (parent instanceof ImpalaRuntimeProfileFragmentNode
        || parent instanceof ImpalaRuntimeProfileCoordinatorNode)) {
      return new ImpalaRuntimeProfileInstanceNode(thriftNode, parent);
    }
    return new ImpalaRuntimeProfileNode(thriftNode, parent);
  }

  /**
   * Links every fragment to its "Averaged Fragment ..." sibling.
   */
  private static void linkAveragedFragments(ImpalaRuntimeProfileNode node) {
    for (ImpalaRuntimeProfileNode child : node.getChildren()) {
      if (child instanceof ImpalaRuntimeProfileFragmentNode) {
        String averagedName = ImpalaRuntimeProfileFragmentNode.AVERAGED_PREFIX + child.getName();
        // If several siblings match, the last one is kept.
        for (ImpalaRuntimeProfileNode sibling : node.getChildren()) {
          if (averagedName.equals(sibling.getName())) {
            ((ImpalaRuntimeProfileFragmentNode) child).setAveragedFragmentNode(sibling);
          }
        }
      }
      // The recursion reaches fragments at any depth, not only those under the root.
      linkAveragedFragments(child);
    }
  }
}
