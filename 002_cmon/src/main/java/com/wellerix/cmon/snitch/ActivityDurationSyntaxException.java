/*
 * Reports a malformed duration rule, with the message text plus the 1-based line number and the
 * column where parsing stopped.
 */
package com.wellerix.cmon.snitch;

import com.google.common.base.MoreObjects;

public class ActivityDurationSyntaxException extends Exception {
    private final String fullString;
    private final int colNum;
    private final int lineNum;

    /**
     * The detail message joins the three values. For example, ("Missing equal sign", 3, 0) gives
     * "Missing equal sign: line=3 column=0". The getters return the values as passed in.
     */
    ActivityDurationSyntaxException(String fullString, int lineNum, int colNum) {
      super(fullString + ": line=" + lineNum + " column=" + colNum);
      this.fullString = fullString;
      this.lineNum = lineNum;
      this.colNum = colNum;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this).
          add("fullString", fullString).
          add("lineNum", lineNum).
          add("colNum", colNum).
          toString();
    }

    public String getFullString() {
      return fullString;
    }

    public int getLineNum() {
      return lineNum;
    }


    public int getColNum() {
      return colNum;
    }
  }
