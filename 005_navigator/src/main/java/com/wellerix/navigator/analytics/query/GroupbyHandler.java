package com.wellerix.navigator.analytics.query;

import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.nav.analytics.groupby.Bin;
import com.wellerix.nav.analytics.groupby.Groupby;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Handle the different groupbies.
 */
public class GroupbyHandler {

  private final Collection<? extends Groupby> groupbyCol;
  private final DbType dbType;

  protected Collection<String> selectTerms;
  protected Collection<String> outputColumnNames;
  protected Collection<String> groupbyTerms;
  private Collection<String> orderByTerms;
  private Map<String, Object> params;
  private boolean needSummaryInfo;

  /**
   * Factory method to produce the correct handler based on the db type.
   *
   * @param groupbyCol The groupbies passed to the groupbyHandler
   * @param dbType The db type
   * @return A groupby handler.
   */
  public static GroupbyHandler newHandler(Collection<? extends Groupby> groupbyCol, DbType dbType) {
    // Only Oracle gets a subclass. Every other type uses this class as is.
    switch (dbType) {
      case ORACLE:
        return new OracleGroupbyHandler(groupbyCol, dbType);
      default:
        return new GroupbyHandler(groupbyCol, dbType);
    }
  }

  protected GroupbyHandler(Collection<? extends Groupby> groupbyCol, DbType dbType) {
    this.groupbyCol = groupbyCol;
    this.dbType = dbType;
    // initialize runs even with no groupbys, so the getters return empty collections rather than
    // null.
    initialize();
    if(CollectionUtils.isNotEmpty(groupbyCol)) {
      parse();
    }
  }

  protected void initialize() {
    params = Maps.newHashMap();
    int termsSize = 0;
    if(CollectionUtils.isNotEmpty(groupbyCol)) {
      termsSize = groupbyCol.size();
    }
    selectTerms = Lists.newArrayListWithExpectedSize(termsSize);
    groupbyTerms = Lists.newArrayListWithExpectedSize(termsSize);
    orderByTerms = Lists.newArrayListWithExpectedSize(termsSize);
    outputColumnNames = Lists.newArrayListWithExpectedSize(termsSize);
  }

  public int numSelectTerms() {
    return selectTerms == null ? 0 : selectTerms.size();
  }

  public Collection<String> getSelectTerms() {
    return selectTerms;
  }

  public Collection<String> getOutputColumnNames() {
    return outputColumnNames;
  }

  public Collection<String> getGroupbyTerms() {
    return groupbyTerms;
  }

  public Collection<String> getOrderByTerms() {
    return orderByTerms;
  }

  /**
   * Parse over the groubies and prepare parameters for them.
   */
  private void parse() {
    // Only bins consume an ordinal. It keeps parameter names unique when several bins share a
    // field.
    int count = 0;
    for (Groupby groupby : groupbyCol) {
      switch (groupby.getType()) {
        case "REGULAR_BIN":
          BinHandler binHandler =
              BinHandler.newHandler((Bin) groupby, dbType, count++);
          // Only regular bins add an ORDER BY term. Irregular bins and factors add none.
          orderByTerms.add(binHandler.getExpression());
          handleBin(binHandler, groupby);
          break;
        case "IRREGULAR_BIN":
          binHandler =
              BinHandler.newHandler((Bin) groupby, dbType, count++);
          handleBin(binHandler, groupby);
          break;
        case "FACTOR":
          handleFactorGroupby(groupby);
          break;
        default:
          throw new UnsupportedOperationException(
              "Unsupported groupby type " + groupby.getType());
      }
    }
  }

  /**
   * Prepare the SELECT terms and GROUP BY terms for factors.
   *
   * @param groupby The factor being handled
   */
  protected void handleFactorGroupby(Groupby groupby) {
    // GROUP BY always uses the raw field, whatever the display name.
    groupbyTerms.add(groupby.getField());
    if (StringUtils.isEmpty(groupby.getDisplayName())) {
      selectTerms.add(groupby.getField());
      outputColumnNames.add(groupby.getField());
    } else {
      selectTerms.add(groupby.getField() + " AS " + groupby.getDisplayName());
      outputColumnNames.add(groupby.getDisplayName());
    }
  }

  /**
   * Update select term and groupby term list with the given bin expression.
   * Update the parameter list as well.
   *
   * @param binHandler Hold the bin expression and associated parameters
   * @param groupby The bin being handled
   */
  private void handleBin(BinHandler binHandler, Groupby groupby) {
    if (StringUtils.isEmpty(groupby.getDisplayName())) {
      selectTerms.add(binHandler.getExpression());
      // Without a display name, the full bin expression also serves as the output column name.
      outputColumnNames.add(binHandler.getExpression());
    } else {
      selectTerms.add(binHandler.getExpression() + " AS " + groupby.getDisplayName());
      outputColumnNames.add(groupby.getDisplayName());
    }
    groupbyTerms.add(binHandler.getExpression());
    if (binHandler.isMissingBounds()) {
      // Once any bin lacks bounds, this flag stays true.
      needSummaryInfo = true;
    }
    // Parameter names carry the bin ordinal, so bins do not overwrite each other's entries.
    params.putAll(binHandler.getParams());
  }

  public boolean needSummaryInfo() {
    return needSummaryInfo;
  }

  public Map<String, Object> getParams() {
    return params;
  }
}
