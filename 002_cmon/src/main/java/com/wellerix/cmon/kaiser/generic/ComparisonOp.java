/*
 * Turns a descriptor's comparison operator into a predicate on two doubles, with the operator
 * symbol as its label. Callers pass the measured value first and the threshold second, so GT
 * applied to 80 and 75 is true; from translates the CSD enum value into the matching constant.
 */
package com.wellerix.cmon.kaiser.generic;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.csd.descriptors.health.CsdComparisonOperator;

public enum ComparisonOp {

  LT("<") {
    public boolean compare(double one, double two) {
      return one < two;
    }
  },

  LTE("<=") {
    public boolean compare(double one, double two) {
      return one <= two;
    }
  },

  GT(">") {
    public boolean compare(double one, double two) {
      return one > two;
    }
  },

  GTE(">=") {
    public boolean compare(double one, double two) {
      return one >= two;
    }
  },

  EQ("==") {
    public boolean compare(double one, double two) {
      // This is exact floating-point equality, so 0.1 + 0.2 compared with 0.3 is false here, and
      // NEQ is true for that pair.
      return one == two;
    }
  },

  NEQ("!=") {
    public boolean compare(double one, double two) {
      return one != two;
    }
  };

  private final String label;

  ComparisonOp(String label) {
    this.label = checkNotNull(label);
  }

  public abstract boolean compare(double one, double two);

  @Override
  public String toString() {
    return label;
  }

  public static ComparisonOp from(CsdComparisonOperator csdOp) {
    checkNotNull(csdOp);
    switch (csdOp) {
      case LT: return LT;
      case LTE: return LTE;
      case GT: return GT;
      case GTE: return GTE;
      case EQ: return EQ;
      case NEQ: return NEQ;
      default:
        throw new IllegalArgumentException("Unknown value" + csdOp);
    }
  }
}
