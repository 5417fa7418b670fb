package com.wellerix.cmon.tstore;

import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.tstore.TimeSeriesStore.TimeSeriesGroupDescription;
import com.google.common.collect.UnmodifiableIterator;

import java.util.regex.Pattern;

/**
 * An interface that defines a method to search the TSD for all metrics.
 */
public interface TimeSeriesGroupDescriptionStore {
  /**
   * Searches for time series that match a given attribute name, value combination.
   *
   * @param name attribute name
   * @param value attribute value
   */
  public abstract UnmodifiableIterator<TimeSeriesGroupDescription<TimeSeriesCategories>> searchAttributes(
      String name, String value);

  /**
   * Searches for time series that match a given attribute name, value combination.
   *
   * @param name attribute name
   * @param valuePattern attribute value as RegEx pattern
   */
  public abstract UnmodifiableIterator<TimeSeriesGroupDescription<TimeSeriesCategories>> searchAttributesByRegEx(
      String name, Pattern valuePattern);


  /**
   * Retrieves all time series known to the system.
   */
  UnmodifiableIterator<TimeSeriesGroupDescription<TimeSeriesCategories>> getAllTsids();

  /**
   * Determine whether a time series belongs to a given cluster or not.
   *
   * @param tsgd Time series' metadata.
   * @param clusterName The cluster's name.
   */
  public abstract boolean belongsToCluster(TimeSeriesGroupDescription<TimeSeriesCategories> tsgd, String clusterName);

  /**
   * Determine whether a time series belongs to a given cluster or not.
   *
   * @param tsgd Time series' metadata.
   * @param clusterPattern The cluster's name that is specified as RegEx pattern.
   */
  public abstract boolean belongsToCluster(TimeSeriesGroupDescription<TimeSeriesCategories> tsgd,
      Pattern clusterPattern);

  /**
   * Determine whether a time series belongs to a given service or not.
   *
   * @param tsgd Time series' metadata.
   * @param service The service's name.
   */
  public abstract boolean belongsToService(TimeSeriesGroupDescription<TimeSeriesCategories> tsgd, String service);

  /**
   * Determine whether a time series belongs to a given service or not.
   *
   * @param tsgd Time series' metadata.
   * @param servicePattern The service's name that is specified as RegEx pattern.
   */
  public abstract boolean belongsToService(TimeSeriesGroupDescription<TimeSeriesCategories> tsgd,
      Pattern servicePattern);
}
