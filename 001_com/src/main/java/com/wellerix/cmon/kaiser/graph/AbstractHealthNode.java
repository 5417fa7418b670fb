package com.wellerix.cmon.kaiser.graph;

import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * A node that is functionally representing an entity that can be associated with a health
 * status.
 * <p/>
 * This is an abstract base class since some specific methods are left to be implemented
 * by implementing instances.
 * <p/>
 * This class is immutable.
 */
abstract class AbstractHealthNode implements HealthNode {
    /** The node ID. For real entities, it's the guid. */
    private final String id;

    /** The node's display name. */
    private final String displayName;

    /** List of health test summaries applicable to this node. */
    private final ImmutableList<HealthTestSummary> checks;

    /** The display status (worst health summary) for the node. */
    private final DisplayStatus displayStatus;

    /**
     * Constructor.
     */
    public AbstractHealthNode(String id, String displayName, ImmutableList<HealthTestSummary> checks, DisplayStatus displayStatus) {
        // All fields are required, so getters never return null.
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(displayName);
        Preconditions.checkNotNull(checks);
        Preconditions.checkNotNull(displayStatus);
        this.id = id;
        this.displayName = displayName;
        this.checks = checks;
        this.displayStatus = displayStatus;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ImmutableList<HealthTestSummary> getChecks() {
        return checks;
    }

    @Override
    public DisplayStatus getDisplayStatus() {
        return displayStatus;
    }

    @Override
    public boolean isDirectlyImpactedBy(HealthNode node) {
        // Direct relation is checked first, so an unrelated node never counts even when a check
        // names its subject type.
        Preconditions.checkNotNull(node);

        if (!isDirectlyRelatedNode(node)) {
            return false;
        }

        // Compared by identity to each unhealthy check's strict dependency type; healthy checks
        // are ignored.
        SubjectType type = node.toHealthTestSubject().getSubjectType();
        for (HealthTestSummary check : getChecks()) {
            if (!check.getTestSummary().isUnhealthy()) {
                continue;
            }
            if (type == check.getTestDescriptor().getStrictDependencyCheckOnSubjectType()) {
                // We do have a check that is on a related node
                // and we know that related node is sick
                return true;
            }
        }
        // No unhealthy check depends strictly on the given node's subject type.
        return false;
    }

    /**
     * Returns whether the given node is strictly related to this node. It must not
     * account weak relationships.
     * <p/>
     * For example, a role is always a DIRECT dependent for its service (since the health
     * of the role ALWAYS contributes to the health of its parent).
     */
    protected abstract boolean isDirectlyRelatedNode(HealthNode node);
}
