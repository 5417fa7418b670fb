package com.wellerix.cmf;

/**
 * Interface to be implemented by the classes that need to know the authority of the current instance
 */
public interface AuthorityAware {

  /**
   * @return the authority of the current instance.
   */
  String getAuthority();
}
