package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;

/**
 * Implements a given fact function used in a GetFact() function
 * returns the fact value that was requested
 *
 */
public interface FactFunction {
  /**
   * Compared against the lowercased request, so this constant has to stay lowercase.
   */
  public static final String NUM_CORES_FACT_NAME = "numcores";

  /**
   * Holds the response from the FactFunction
   */
  public static class FactResponse {
    /**
     * A null factValue tells the caller to use its default value; the warning, when set, explains
     * why.
     */
    Double factValue;
    TimeSeriesWarning warning;

    {
      factValue = null;
      warning = null;
    }
  }

  /**
   * Gets a fact for a given fact name and time series entity
   *
   * NOTE: Implementations MUST safely handle invalid input.
   *
   * @param tsid the entity
   * @param factName the fact name
   * @param context the query context
   * @return the response to the fact query
   */
  public FactResponse getFact(TimeSeriesMetadataStore.TimeSeriesEntity tsid, String factName,
      TimeSeriesQueryContext context);


}
