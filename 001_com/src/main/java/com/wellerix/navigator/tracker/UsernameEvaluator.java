package com.wellerix.navigator.tracker;

/**
 * Evaluates usernames based on how users are typically found in the Hadoop ecosystem
 */
public class UsernameEvaluator extends FieldEvaluator {

  /**
   * Type id used in TrackerConfig JSON for username evaluators.
   */
  public static final String JSON_TYPE = "username";

  public UsernameEvaluator() {
    super();
  }

  public UsernameEvaluator(String name) {
    super(name);
  }

  /**
   * Gets the user's simple name to use as an eval. Attempts to follow the following rules:
   *
   *    - if it contains "user/instance" then return "user"
   *    - if it contains "user/instance@REALM" then return "user@REALM"
   *    - otherwise return the input value
   */
  @Override
  public Object eval(Object o) {
    Object value = super.eval(o);
    if (value == null) {
      return null;
    }

    String svalue = value.toString();
    int hostIdx = svalue.indexOf('/');
    if (hostIdx == -1) {
      return value;
    }

    int realmIdx = svalue.lastIndexOf('@');
    if (realmIdx == -1) {
      return svalue.substring(0, hostIdx);
    }

    // An '@' before the first '/' is not treated as a realm. For example, "a@b/c" is returned
    // unchanged.
    if (realmIdx < hostIdx) {
      return value;
    }

    // Drops the instance part and keeps the realm. For example, "hdfs/host@REALM" becomes
    // "hdfs@REALM".
    return svalue.substring(0, hostIdx) +
        svalue.substring(realmIdx, svalue.length());
  }

}
