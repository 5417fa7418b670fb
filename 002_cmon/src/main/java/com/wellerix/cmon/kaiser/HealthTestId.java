package com.wellerix.cmon.kaiser;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Uniquely identifies a health test by its subject and its descriptor.
 *
 */
public class HealthTestId {
    private final HealthTestSubject subject;
    private final HealthTestDescriptor descriptor;

    public HealthTestId(HealthTestSubject subject, HealthTestDescriptor descriptor) {
        Preconditions.checkNotNull(subject);
        Preconditions.checkNotNull(descriptor);

        this.subject = subject;
        this.descriptor = descriptor;
    }

    public HealthTestSubject getSubject() {
        return subject;
    }


    public HealthTestDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Two HealthTestIds are considered equal if their subjects' context key
     * and type, and their descriptors' code, scope and unique name are the same.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof HealthTestId)) {
            return false;
        }

        HealthTestId other = (HealthTestId) obj;

        // Identity uses selected fields instead of the whole objects, so two ids built from
        // distinct but equivalent subjects or descriptors compare equal.
        return subject.getContextKey().equals(other.subject.getContextKey())  &&
               subject.getSubjectType().equals(other.subject.getSubjectType()) &&

               descriptor.getDescriptionKey().key.equals(other.descriptor.getDescriptionKey().key)  &&
               descriptor.getSubjectScope().equals(other.descriptor.getSubjectScope())  &&
               descriptor.getUniqueName().equals(other.descriptor.getUniqueName());
    }

    @Override
    public int hashCode() {
        // hashCode uses the same selected fields as equals, so equal ids hash alike.
        return Objects.hash(subject.getContextKey(), subject.getSubjectType(),
                descriptor.getDescriptionKey().key, descriptor.getSubjectScope(),
                descriptor.getUniqueName());
    }

}
