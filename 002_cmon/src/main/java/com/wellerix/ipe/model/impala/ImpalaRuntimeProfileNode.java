package com.wellerix.ipe.model.impala;

import com.wellerix.impala.thrift.TCounter;
import com.wellerix.impala.thrift.TRuntimeProfileNode;
import com.wellerix.impala.thrift.TUnit;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One node of an Impala runtime profile, linked to its parent and children.
 */
public class ImpalaRuntimeProfileNode {
  private final TRuntimeProfileNode thriftNode;
  private final ImpalaRuntimeProfileNode parent;
  private final List<ImpalaRuntimeProfileNode> children = Lists.newArrayList();

  /**
   * The parent may be null for the root. Children are linked later through addChild.
   */
  public ImpalaRuntimeProfileNode(TRuntimeProfileNode thriftNode, ImpalaRuntimeProfileNode parent) {
    Preconditions.checkNotNull(thriftNode);
    this.thriftNode = thriftNode;
    this.parent = parent;
  }

  void addChild(ImpalaRuntimeProfileNode child) {
    children.add(child);
  }

  public TRuntimeProfileNode getThriftNode() {
    return thriftNode;
  }

  public String getName() {
    return thriftNode.getName();
  }

  public ImpalaRuntimeProfileNode getParent() {
    return parent;
  }

  /**
   * The direct children.
   */
  public List<ImpalaRuntimeProfileNode> getChildren() {
    // A read-only view: it reflects later addChild calls but cannot be changed by callers.
    return Collections.unmodifiableList(children);
  }

  /**
   * Every node below this one, in pre-order.
   */
  public List<ImpalaRuntimeProfileNode> getAllChildren() {
    // A new list is built on each call, by walking the whole subtree.
    List<ImpalaRuntimeProfileNode> ret = Lists.newArrayList();
    for (ImpalaRuntimeProfileNode child : children) {
      ret.add(child);
      ret.addAll(child.getAllChildren());
    }
    return ret;
  }

  /**
   * The counters that are no other counter's child, in the order of the thrift node.
   */
  public List<ImpalaRuntimeProfileCounter> getRootCounters() {
    Map<String, Set<String>> childMap = thriftNode.getChild_counters_map();
    Set<String> nonRoots = Sets.newHashSet();
    if (childMap != null) {
      for (Map.Entry<String, Set<String>> e : childMap.entrySet()) {
        // Children listed under the empty key are not marked as non-roots, so those counters
        // remain roots.
        if (!e.getKey().isEmpty() && e.getValue() != null) {
          nonRoots.addAll(e.getValue());
        }
      }
    }
    List<ImpalaRuntimeProfileCounter> ret = Lists.newArrayList();
    // Without counters there are no roots, even if the child map names some.
    if (thriftNode.getCounters() == null) {
      return ret;
    }
    for (TCounter counter : thriftNode.getCounters()) {
      if (nonRoots.contains(counter.getName())) {
        continue;
      }
      Set<String> kids = childMap == null ? null : childMap.get(counter.getName());
      ret.add(new ImpalaRuntimeProfileCounter(counter,
          kids == null ? ImmutableSet.<String>of() : kids));
    }
    return ret;
  }

  /**
   * Returns the counter of this node with the given name, or null.
   */
  public TCounter getCounter(String name) {
    if (thriftNode.getCounters() == null) {
      return null;
    }
    // The first counter with the name wins if names repeat.
    for (TCounter counter : thriftNode.getCounters()) {
      if (name.equals(counter.getName())) {
        return counter;
      }
    }
    return null;
  }

  /**
   * Returns the info string of this node with the given key, or null.
   */
  public String getInfoString(String key) {
    Map<String, String> infos = thriftNode.getInfo_strings();
    return infos == null ? null : infos.get(key);
  }

  /**
   * The numeric value of a counter: DOUBLE_VALUE counters carry the bits of a double.
   */
  public static double getCounterValue(TCounter counter) {
    // Other units hold the number itself in the long; DOUBLE_VALUE keeps a double's raw bits
    // there.
    if (counter.getUnit() == TUnit.DOUBLE_VALUE) {
      return Double.longBitsToDouble(counter.getValue());
    }
    return counter.getValue();
  }
}
