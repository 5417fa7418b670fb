/*
 * Holds the required and optional attribute lists that describe an event; the constructor rejects
 * a null list for either one with a NullPointerException, and each getter hands back the list it
 * was given.
 */
package com.wellerix.cmf.event;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * An object encapsulating a descriptor.
 */
public class EventDescriptor {
  private final ImmutableList<EventAttribute> required;
  private final ImmutableList<EventAttribute> optional;

  public EventDescriptor(ImmutableList<EventAttribute> required,
                         ImmutableList<EventAttribute> optional) {
    Preconditions.checkNotNull(required);
    Preconditions.checkNotNull(optional);
    this.required = required;
    this.optional = optional;
  }

  public ImmutableList<EventAttribute> getRequiredAttributes() {
    return required;
  }

  public ImmutableList<EventAttribute> getOptionalAttributes() {
    return optional;
  }
}
