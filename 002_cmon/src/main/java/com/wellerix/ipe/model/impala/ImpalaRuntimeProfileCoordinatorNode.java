package com.wellerix.ipe.model.impala;

import com.wellerix.impala.thrift.TCounter;
import com.wellerix.impala.thrift.TRuntimeProfileNode;

/**
 * The fragment that runs on the coordinator ("Coordinator Fragment ...").
 */
public class ImpalaRuntimeProfileCoordinatorNode extends ImpalaRuntimeProfileNode {
  static final String PREFIX = "Coordinator Fragment";

  public ImpalaRuntimeProfileCoordinatorNode(TRuntimeProfileNode thriftNode,
      ImpalaRuntimeProfileNode parent) {
    super(thriftNode, parent);
  }

  /**
   * The first "RowsProduced" counter of this fragment or of a node below it, or null.
   */
  public Long getRowsProduced() {
    // The fragment's own counter takes precedence over its descendants.
    TCounter counter = getCounter("RowsProduced");
    if (counter != null) {
      return counter.getValue();
    }
    // Descendants are searched in pre-order and the first match wins, not the largest.
    for (ImpalaRuntimeProfileNode node : getAllChildren()) {
      counter = node.getCounter("RowsProduced");
      if (counter != null) {
        return counter.getValue();
      }
    }
    return null;
  }
}
