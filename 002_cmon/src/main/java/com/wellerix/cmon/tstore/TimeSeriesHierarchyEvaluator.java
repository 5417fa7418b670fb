package com.wellerix.cmon.tstore;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to determine the relationship between {@link TimeSeriesEntity} 
 * instances and their parents. {@link TimeSeriesEntityType}s know about
 * their parents but not their children; this class allows looking at an
 * entity and getting its ancestors.
 */
public class TimeSeriesHierarchyEvaluator {
  
  /**
   * Info-level missing-ancestor messages go through THROTTLED_LOG so repeated misses for the same
   * hierarchy do not flood the log.
   */
  private static Logger LOG =
      LoggerFactory.getLogger(TimeSeriesHierarchyEvaluator.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  
  private final TimeSeriesMetadataStore store;
  private final ReadOnlyScmDescriptorPlus descriptor;
  /**
   * When false, missing ancestors are only logged at DEBUG.
   */
  private final boolean logMissing;

  /**
   * Construct a new evaluator using an existing metadata store and the current SCM
   * descriptor. Does not log missing ancestors.
   */
  public TimeSeriesHierarchyEvaluator(TimeSeriesMetadataStore store, ReadOnlyScmDescriptorPlus descriptor) {
    this(store, descriptor, false);
  }
  
  /**
   * Construct a new evaluator using an existing metadata store and the current 
   * SCM descriptor.
   * 
   * @param logMissing true if you want the hierarchy evaluator to log any 
   * missing ancestor encountered
   */
  public TimeSeriesHierarchyEvaluator(TimeSeriesMetadataStore store, 
      ReadOnlyScmDescriptorPlus descriptor, boolean logMissing) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(descriptor);
    
    this.store = store;
    this.descriptor = descriptor;
    this.logMissing = logMissing;
  }

  /**
   * Determine the ancestors for an entity. For each parent, the parent's own
   * ancestors are added before the parent itself. Parents that cannot be
   * found are skipped; a missing parent is logged unless it is optional for
   * the entity's type.
   */
  public ImmutableSet<TimeSeriesEntity> getAncestors(TimeSeriesEntity entity) {
    
    //
    // This method starts at the bottom and goes up the hierarchy
    // recursively.
    //
    
    Preconditions.checkNotNull(entity);
    
    // An ImmutableSet builder drops duplicates, so an ancestor reached through two parents appears
    // once, at its first position.
    ImmutableSet.Builder<TimeSeriesEntity> b = ImmutableSet.builder();
    
    TimeSeriesEntityType entityType = entity.getType();
    
    // Denormalized attributes are used because the entity's own attributes may lack what is needed
    // to name its parents.
    Map<String, String> denormalizedAttributes = store.getTimeSeriesEntityStore()
        .getDenormalizedAttributes(entity);
    
    for (TimeSeriesEntityType parentType : entityType.getParents()) {
      //
      // Look up the parent using its name.

      TimeSeriesEntity parent = new TimeSeriesEntityRetriever(
          parentType, denormalizedAttributes
      ).safeGet(store);
      
      // safeGet returns null both for an absent parent and for a failure to build its name, so
      // both cases land here.
      if (null == parent) {
        //
        // Be strict - if you go to grab the ancestor of a type and the ancestor
        // is missing, this would indicate that the hierarchy is incomplete (which 
        // is something we want to know about).
        //
        if (!entityType.isParentOptional(parentType)) {
          // Passes the entity's raw attributes, not the denormalized ones, so the message shows
          // what was stored on the entity.
          logMissingAncestor(entity, entity.getAttributes(), parentType);
        }
        continue;
      }
      
      // Recursing first puts the grandparents before the parent in the set's order; the recursion
      // ends only if the parent types form no cycle.
      b.addAll(getAncestors(parent));
      
      b.add(parent);
    }

    //
    // The hierarchy used in the database mirrors the SCM logical structure and
    // TS entities are stored around the SCM tables (which means entity names
    // are typically lifted directly from the SCM). Sometimes the values of columns
    // in these tables encode a parent. For example, HDFS roles construct their name
    // using the HDFS service's name and the hostname. But sometimes it is useful to know
    // additional relationships between entities. For example, it can be useful to know 
    // that the DATANODE role belongs to a specific NAMESERVICE specifically 
    // (nameservices don't directly get their own TS entities stored for them because
    // they are not modeled directly in the SCM, but it can be useful to know the 
    // nameservices that the DATANODE role belongs to).
    //
    // So in addition to the typical relationships between entity types, handle NAMESERVICEs
    // as a special case here. This won't compute the relationship between roles and nameservices
    // for roles that no longer exist in the SCM!!!
    //
    
    b.addAll(addNameServiceAncestorsIfNecessary(entity, denormalizedAttributes));
    
    return b.build();
  }
  
  /**
   * The hierarchy used in the TS store sometimes needs to include storing
   * relationships between entities that are not technically a relationship 
   * according to the SCM. In particular, roles that are part of nameservices 
   * need to have their nameservices as explicit ancestors, even though 
   * nameservices are not modeled directly in the SCM database.
   * 
   * @param entity Should be an entity that needs special handling. It should
   * have a role as its type.
   * @param denormalizedAttributes Use a map that has had the denormalization process
   * detailed in {@link TimeSeriesEntityStore} applied.
   * @return The ancestor of the entity determined by an examination of the parameters. May 
   * return an empty set.
   */
  private Set<TimeSeriesEntity> addNameServiceAncestorsIfNecessary(TimeSeriesEntity entity, 
      Map<String, String> denormalizedAttributes) {
    
    Preconditions.checkNotNull(entity);
    Preconditions.checkNotNull(denormalizedAttributes);

    TimeSeriesEntityType entityType = entity.getType();
    // Only HDFS role types get nameservice ancestors; every other entity returns an empty set.
    if (entityType.isRoleType() && entityType.getAssociatedServiceType().equals(
        "HDFS")) {
      //
      // The SCM might have moved the entity (in which case we can't grab the
      // entity from the store using the name of the entity. So first determine
      // the "stable" name of the service. This should remain the same.
      //
      
      TimeSeriesEntity hdfsEntity = new TimeSeriesEntityRetriever(MonitoringTypes.HDFS_ENTITY_TYPE, 
          denormalizedAttributes).safeGet(store);
      // Without the HDFS service entity its stable name is unknown, so no nameservices can be
      // found.
      if (hdfsEntity == null) {
        return ImmutableSet.of();
      }
      
      // The service is looked up in the descriptor by the stored entity's name; a service no
      // longer in the descriptor yields no nameservices.
      ReadOnlyServiceDescriptor hdfsService =
          descriptor.getServices().get(hdfsEntity.getName());
      if (null == hdfsService) {
        return ImmutableSet.of();
      }
      ImmutableSet.Builder<TimeSeriesEntity> b = ImmutableSet.builder();
      for (String nameservice : descriptor.getNameServices(hdfsService)) {
        String nameserviceName = ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(
            hdfsService.getName(), nameservice);
        // Nameservice entities use the service entity type; ones absent from the store are skipped
        // silently.
        TimeSeriesEntity nameserviceEntity = new TimeSeriesEntityRetriever(
            MonitoringTypes.SERVICE_ENTITY_TYPE, nameserviceName).safeGet(store);
        if (null != nameserviceEntity) {
          b.add(nameserviceEntity);          
        }        
      }
      
      return b.build();
    }
    return ImmutableSet.of();
  }
  
  /**
   * Assemble a message for an error message used when an ancestor of a 
   * {@link TimeSeriesEntity} is not found in the metadata store.
   */
  private String createMissingAncestorMessage(TimeSeriesEntity entity, 
      Map<String, String> denormalizedAttributes, 
      TimeSeriesEntityType ancestorType) {
    Preconditions.checkNotNull(entity);
    Preconditions.checkNotNull(denormalizedAttributes);
    Preconditions.checkNotNull(ancestorType);
    return (String.format("%s %s (%s) %s ancestor not found in store.",
        entity.getType().toString(), entity.getName(), 
        JsonUtil2.mapToJsonString(denormalizedAttributes), 
        ancestorType.toString()));    
  }
  
  /**
   * Log a missing ancestor for an entity. First check to see if the entity
   * is an active entity according to the descriptor - those are the entities
   * whose missing ancestors we care about. If the entity is not active, just
   * log at DEBUG in case we want to debug an issue later.
   */
  private void logMissingAncestor(TimeSeriesEntity entity, 
      Map<String, String> denormalizedAttributes, 
      TimeSeriesEntityType ancestorType) {
    Preconditions.checkNotNull(entity);
    Preconditions.checkNotNull(denormalizedAttributes);
    Preconditions.checkNotNull(ancestorType);
    
    // INFO is used only when logging was requested and the entity is still active in the
    // descriptor; every other case goes to DEBUG.
    if (logMissing && 
        TimeSeriesHelper.isActiveEntity(entity, descriptor)) {
      THROTTLED_LOG.info(createMissingAncestorMessage(entity, denormalizedAttributes, 
          ancestorType));
    } else {
      // The check avoids building the JSON message when DEBUG is off.
      if (THROTTLED_LOG.isDebugEnabled())
        THROTTLED_LOG.debug(createMissingAncestorMessage(entity, 
            denormalizedAttributes, ancestorType));
    }
  }
}
