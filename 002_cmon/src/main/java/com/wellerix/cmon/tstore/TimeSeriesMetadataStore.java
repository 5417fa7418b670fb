package com.wellerix.cmon.tstore;

import com.wellerix.cmon.TimeSeriesEntityType;

import java.util.List;
import java.util.Map;

/**
 * Interface for managing the TimeSeriesEntity metadata store. This metadata store
 * contains the catalog of TimeSeriesEntities that are known to the system. 
 * 
 * Each entity is defined by a TimeSeriesEntityType along with a type-level 
 * identifier. For example, the time series entity for the "dfs_capacity" 
 * metric of a particular DataNode consists of the TimeSeriesEntityType 
 * "ROLE" and the name "hadoop-hdfs/DATANODE/host1.example"
 * @see TimeSeriesEntity for a description of TimeSeriesEntities.
 */
public interface TimeSeriesMetadataStore {
  
  //
  // Constant used in search operations to indicate a lack of a limit on
  // the response size.
  //
  public static final int NO_LIMIT = -1;
  
  /**
   * Create a TimeSeriesEntity in the metadata store.
   *
   * @param eType the entity type
   * @param name the entity name
   * @param attrs a map of attributes for this entity type
   */
  public TimeSeriesEntity createTimeSeriesEntity(TimeSeriesEntityType eType,
                                                 String name,
                                                 Map<String, String> attrs);
  
  /**
   * Replaces or creates the attributes that belong to a time series entity.
   * @param type the type of the entity
   * @param name the name of the entity
   * @param attributes the new attributes that the entity should have
   */
  public void replaceTimeSeriesEntityAttributes(TimeSeriesEntityType type, String name, 
      Map<String, String> attributes);
  
  /**
   * Rename some entity.
   * @param e the time series entity to rename
   * @param newName the new name of the entity
   */
  public void renameTimeSeriesEntity(TimeSeriesEntity e, String newName);
  
  /**
   * Delete the TimeSeriesEntity from the store. Only deletes the 
   * metadata store (you have to handle deleting the time series 
   * data separately).
   * 
   * @param e the time series entity to delete
   */
  public void deleteTimeSeriesEntity(TimeSeriesEntity e);
  
  /**
   * Lookup an entity by its type and name.
   * @returns the found time series entity or null if not found.
   * 
   * @param eType The entity type of the entity you are searching for.
   * @param entityName the entity name
   */
  public TimeSeriesEntity lookupTimeSeriesEntity(TimeSeriesEntityType eType, String entityName);
  
  /**
   * Lookup entities by name, without specifying the type.  If you know the
   * exact entity type, you should use the other version.
   * @returns the found time series entities or null if not found.
   * 
   * @param entityName the entity name
   */
  public List<TimeSeriesEntity> lookupTimeSeriesEntity(String entityName);
  
  /**
   * Search for TimeSeriesEntities by type and a set of attributes. Matches
   * all entities that contain the attributes (extra attributes are allowed).
   * 
   * @param eType Entity type we are searching for, optional
   * @param attributes a map of attributes used for matching
   * @param limit the max number of entities that can be returned, NO_LIMIT
   * signals no limit.
   * @return list of entities that matched the search
   */
  public List<TimeSeriesEntity> searchTimeSeriesEntities(String eType, 
      Map<String,String> attributes, int limit);
  
  /** 
   * Search for TimeSeriesEntities by a set of potential types and a set of 
   * attributes. Matches all entities that contain the attributes (extra 
   * attributes are allowed) AND whose entity type is found in etCandidates.
   * 
   * @param etCandidates Entity types to match. 
   * @param attributes a map of attributes used for matching
   * @param limit the max number of entities that can be returned, NO_LIMIT
   * signals no limit.
   * @return list of entities that matched the search
   */
  public List<TimeSeriesEntity> searchTimeSeriesEntities(List<String> etCandidates, 
      Map<String,String> attributes, int limit);

  /** 
   * List all the entities, starting from startId and returning at most limit
   * entities.
   *
   * @param startId the index to start at
   * @param limit the max number of entities to return
   * @return a sorted list of all the entities
   */
  public List<TimeSeriesEntity> getEntities(long startId, int limit);

  /**
   * This provides the interface for doing more general queries over
   * entity attributes.
   *
   * @return an implementation of the TimeSeriesEntityStore interface
   */
  public TimeSeriesEntityStore getTimeSeriesEntityStore();
  
  /** 
   * A time series entity: its type, name, id and attributes.
   */
  public interface TimeSeriesEntity {
    /**
     * Used as the entity type that the hierarchy evaluator walks to find parent types.
     */
    public TimeSeriesEntityType getType();
    /**
     * The type-level identifier; together with the type it is the key used by
     * lookupTimeSeriesEntity, so renaming changes how the entity is found.
     */
    public String getName();
    /**
     * The id that getEntities uses, through startId, to page through the catalog.
     */
    public long getId();
    /**
     * The attributes stored for the entity; they may be incomplete, which is why the hierarchy
     * evaluator asks the entity store for denormalized attributes instead.
     */
    public Map<String,String> getAttributes();
  }
}
