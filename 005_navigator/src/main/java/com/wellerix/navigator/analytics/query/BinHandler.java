package com.wellerix.navigator.analytics.query;

import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.nav.analytics.groupby.Bin;
import com.wellerix.nav.analytics.groupby.IrregularBin;
import com.wellerix.nav.analytics.groupby.OtherBinOption;
import com.wellerix.nav.analytics.groupby.RegularBin;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Build the SQL expression that carries out the bin process.
 */
public class BinHandler {

  /**
   * Builds one SQL expression that bins a single groupby field, plus the named parameters that
   * expression refers to.
   */
  private final DbType dbType;
  private final Bin bin;
  private final int ordinal;
  private final Map<String, Object> params;
  private final String expression;

  public static BinHandler newHandler(Bin bin, DbType dbType, int ordinal) {
    return new BinHandler(bin, dbType, ordinal);
  }

  private BinHandler(Bin bin, DbType dbType, int ordinal) {
    this.bin = bin;
    this.dbType = dbType;
    this.ordinal = ordinal;
    this.params = Maps.newHashMap();
    // params must exist before parse() runs, because the irregular path fills it while building
    // the expression.
    this.expression = parse();
  }

  public String getExpression() {
    return expression;
  }

  /**
   * Decide the path for bin the data
   *
   * @return the bin expression
   */
  private String parse() {
    String clause;
    switch (bin.getType()) {
      case "REGULAR_BIN":
        clause = handleRegularBin((RegularBin) bin);
        break;
      case "IRREGULAR_BIN":
        clause = handleIrregularBin((IrregularBin) bin);
        break;
      default:
        throw new UnsupportedOperationException("Invalid groupby bin type");
    }
    return clause;
  }

  /**
   * Parse and create SQL expression for regular bin.
   * For MySQL the SQL expression will have the following form: FLOOR((col - lower) / div) * div + lower
   * col: the field specified by the user
   * lower: the low boundary of the col specified by the user
   * div: the size of each div
   *
   * @return The sql expression for regular bin
   */
  private String handleRegularBin(RegularBin bin) {
    Long numBins = bin.getNumBins().longValue();
    // A missing bound becomes the reference MIN_<field> or MAX_<field>. isMissingBounds reports
    // this case so that summary info is fetched.
    Object start = bin.getStart() == null ? "MIN_" + bin.getField() : bin.getStart();
    Object stop = bin.getStop() == null ? "MAX_" + bin.getField() : bin.getStop();
    // The 1.0 forces decimal division, and the +1 makes stop inclusive. For example, start 0, stop
    // 99 and 10 bins give (1.0 * (99 + 1 - 0) / 10) = 10.0.
    Object stepSize = bin.getStep() == null
        ? String.format("(1.0 * (%s + 1 - %s) / %s)", stop, start, numBins)
        : bin.getStep();
    switch (dbType) {
      case MYSQL:
        // Each row is labelled with the lower edge of its bin. With start 0 and step 10, a value
        // of 37 gives FLOOR(37 / 10) * 10 + 0 = 30.
        return String.format("FLOOR((%s - %s) / %s) * %s + %s",
            bin.getField(), start, stepSize, stepSize, start);
      case ORACLE:
      case POSTGRESQL:
        // WIDTH_BUCKET returns 1..numBins for values in [start, stop + 1). Subtracting 1 makes the
        // index zero-based. With start 0, stop 99 and 10 bins, 37 falls in bucket 4, so the result
        // is (4 - 1) * 10 + 0 = 30.
        return String.format("(WIDTH_BUCKET(%s, %s, %s + 1, %s) - 1) * %s + %s",
            bin.getField(), start, stop, numBins, stepSize, start);
      default:
        throw new UnsupportedOperationException("Unsupported db type " + dbType.name());
    }
  }

  /**
   * Create the case statement for the user input edges.
   *
   * @param bin the user input close open ranges.
   * @return the case statement that carries out the irregular binning
   */
  private String handleIrregularBin(IrregularBin bin) {
    List<?> edges = bin.getEdges();
    List<String> caseExpressions = Lists.newArrayListWithExpectedSize(
        edges.size() + 1); // generate the list based on the given edges
    // The field and ordinal in the name keep parameters from different bins apart in the shared
    // params map.
    String edgeParamBase = String.format("BIN_%s_%d_", bin.getField(), ordinal);
    // This builds one half-open range per adjacent pair of edges, labelled by its lower edge.
    // Edges [0, 10, 50] give [0,10) and [10,50). Each upper-edge parameter is put by the next
    // iteration, except the last one.
    for (int i = 0; i < edges.size() - 1; i++) {
      String currParam = edgeParamBase + String.valueOf(i);
      String nextParam = edgeParamBase + String.valueOf(i + 1);
      params.put(currParam, edges.get(i));
      // The last range also needs its upper edge as a parameter
      if (i == edges.size() - 2) {
        params.put(nextParam, edges.get(i + 1));
      }
      String caseClause = String.format("WHEN %1$s >= :%2$s AND %1$s < :%3$s THEN :%2$s",
          bin.getField(), currParam, nextParam);
      caseExpressions.add(caseClause);
    }
    handleOtherBinOption(bin, edges, caseExpressions);

    return String.format("CASE %s END",
        Joiner.on("\n").join(caseExpressions));
  }

  /**
   * Handle the case statement based on the OtherBinOption.
   *
   * @param edges - the edges of the bins as provided by the user
   * @param caseExpressions - the case statements
   */
  private void handleOtherBinOption(Bin bin, List<?> edges, List<String> caseExpressions) {
    // The IR_BIN_ prefix keeps these outer-edge parameters distinct from the BIN_ ones, even
    // though they hold the same values.
    String paramBase = String.format("IR_BIN_%s_%d_", bin.getField(), ordinal);
    OtherBinOption other = bin.getOther();
    String beforeClause = String.format("WHEN %s < :%s THEN NULL",
        bin.getField(), paramBase + String.valueOf(0));
    String afterClause = String.format("WHEN %1$s >= :%2$s THEN :%2$s",
        bin.getField(), paramBase + String.valueOf(edges.size() - 1));
    params.put(paramBase + String.valueOf(0), edges.get(0));
    params.put(paramBase + String.valueOf(edges.size() - 1), edges.get(edges.size() - 1));
    // CASE takes the first matching WHEN. The before clause goes first and maps values below the
    // first edge to NULL. The after clause goes last and labels values at or above the last edge
    // with that edge.
    switch (other) {
      case BEFORE:
        caseExpressions.add(0, beforeClause);
        break;
      case AFTER:
        caseExpressions.add(afterClause);
        break;
      case ALL:
        caseExpressions.add(0, beforeClause);
        caseExpressions.add(afterClause);
        break;
      default:
        throw new UnsupportedOperationException("Unsupported other option " + other.name());
    }
  }

  /**
   * For regular bins as well as bins with database functions on the expression,
   * this method should be invoked to make sure the summary info is retrieved.
   */
  boolean isMissingBounds() {
    boolean missing = false;
    // Irregular bins list their edges explicitly, so only a regular bin can lack bounds.
    if ("REGULAR_BIN".equals(bin.getType())) {
      RegularBin regularBin = (RegularBin) bin;
      missing = regularBin.getStart() == null || regularBin.getStop() == null;
    }
    return missing;
  }

  public Map<String, Object> getParams() {
    return params;
  }
}
