package com.wellerix.enterprise.dbutil;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.hibernate.SessionFactory;
import org.hibernate.metamodel.spi.MetamodelImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;

/**
 * The table names of the mapped entity classes.
 */
public class DatabaseManager {
  /** Entity class to table name; filled by {@link #initialize}. */
  public static ImmutableMap<Class<?>, String> classToTableName = ImmutableMap.of();

  private DatabaseManager() {
  }

  /** Adds the tables of the entities the factory maps. */
  public static synchronized void initialize(EntityManagerFactory emf) {
    // Starts from the current map, so each factory adds its tables; a class mapped again keeps the
    // latest table name.
    Map<Class<?>, String> map = Maps.newHashMap(classToTableName);
    MetamodelImplementor metamodel =
        (MetamodelImplementor) emf.unwrap(SessionFactory.class).getMetamodel();
    for (EntityPersister persister : metamodel.entityPersisters().values()) {
      Class<?> clazz = persister.getMappedClass();
      if (clazz != null && persister instanceof AbstractEntityPersister) {
        map.put(clazz, ((AbstractEntityPersister) persister).getTableName());
      }
    }
    // The map is replaced whole and never changed in place.
    classToTableName = ImmutableMap.copyOf(map);
  }

  /** The table of the entity class, or null when it is not mapped. */
  public static String classToTable(Class<?> clazz) {
    return classToTableName.get(clazz);
  }
}
