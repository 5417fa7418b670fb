package com.wellerix.cmon.tstore;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Interface for interacting with the attributes associated with
 * {@link TimeSeriesEntity} instances.
 */
public interface TimeSeriesEntityStore {
  
  /**
   * Returns an iterator over all the entities that have a specific
   * value of an attribute.
   * 
   * @param attrName Attribute to search on.
   * @param attrValue The exact value of the attribute that we're searching for.
   * @return An iterator over the entities that have the specified attribute
   * value.
   */
  public UnmodifiableIterator<TimeSeriesEntity> searchAttributes(
      String attrName, String attrValue);

  /**
   * Returns an iterator over all the entities that have an attribute whose
   * value matches the specified regular expression.
   * 
   * @param attrName Attribute to search on.
   * @param regEx A pattern that will match the attribute values of the entities
   * that we're searching for.
   * @return An iterator over the entities that have the specified attribute
   * value.
   */
  public UnmodifiableIterator<TimeSeriesEntity> searchAttributesByRegEx(
      String attrName, Pattern regEx);
  
  /**
   * Returns an iterator over all the entities in the store.
   * 
   * @return An iterator over all the entities in the store.
   */
  public UnmodifiableIterator<TimeSeriesEntity> getAllEntities();
  
  /**
   * Take a time series entity and, if entity attributes are missing, grab
   * them from the database associated with the entity's type. Returns the
   * denormalized attributes as key/value pairs.
   */
  Map<String, String> getDenormalizedAttributes(TimeSeriesEntity entity);
  
  /**
   * Set the PollingScmProxy used by this store.
   */
  public void setPollingScmProxy(PollingScmProxy pollingScmProxy);
    
}
