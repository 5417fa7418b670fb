package com.wellerix.cmf.event;

/**
 * Scope under which a health event is grouped: role, service, or host.
 */
public enum HealthEventScope {
  // Includes non-role events as well as Role-specific HealthTest events.
  ROLE,

  // Includes service-wide events, whether Service-wide, or raised by a Role on behalf of the Service. 
  SERVICE,

  // Only includes events that haven't yet associated with Role or Service.
  HOST
}
