package com.wellerix.cmon.kaiser.graph;

import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.graph.util.HealthEntityDetails;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nullable;

public abstract interface HealthNode {

  /**
   * The id should be a unique identifier, in the scope of its type (e.g. service name or role
   * name).
   */
  public abstract String getId();

  /**
   * Returns the type of the entity this node represents. Returns null if the type is unsupported.
   */
  @Nullable
  public abstract HealthEntityDetails.EntityType getEntityType();

  public abstract String getDisplayName();

  public abstract HealthTestSubject toHealthTestSubject();

  public abstract ImmutableList<HealthTestSummary> getChecks();

  public abstract DisplayStatus getDisplayStatus();

  /**
   * Tells whether the health of the given node directly affects this node.
   */
  public abstract boolean isDirectlyImpactedBy(HealthNode node);

  /**
   * Returns the nodes joined to this one by one edge in the health graph.
   */
  public abstract ImmutableList<HealthNode> getDirectlyRelatedNodes();

  /**
   * Returns the nodes that control/own the life cycle of this node. For example, a Role is created
   * and controlled fully by its parent Service.
   */
  public abstract ImmutableList<HealthNode> getOwningNodes();
}
