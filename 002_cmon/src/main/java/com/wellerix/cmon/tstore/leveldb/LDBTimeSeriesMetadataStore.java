/*
 * Keeps long-lived monitoring time series entities in a LevelDB database, together with persistent
 * number tables for entity categories and entity types and an AUTO_INC counter that hands out
 * entity ids. Each entity record is keyed by the ENTITY_ prefix, its four-byte category ordinal
 * and its name, and its value is the Avro binary form of the whole record. The constructor loads
 * or assigns the category and type ordinals. initializeCache must then run once, before the public
 * create, lookup, delete and search calls. Those calls read through the shared
 * TimeSeriesEntityCache, write to the database first and update the cache afterwards.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.ldb.LDBTimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesEntityStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.db.TimeSeriesEntityCache;
import com.wellerix.enterprise.AvroUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.UnmodifiableIterator;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.WriteBatch;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDBTimeSeriesMetadataStore implements TimeSeriesMetadataStore, Closeable {

    private final static Logger LOG = LoggerFactory.getLogger(LDBTimeSeriesMetadataStore.class);

    /**
     * Used for warnings that decode can raise once per stored key during a full scan, with a
     * thirty-minute duration passed to the throttling wrapper.
     */
    static private Logger THROTTLED_LOG =
            new ThrottlingLogger(LOG, Duration.standardMinutes(30));

    /**
     * LevelDB orders keys bytewise, so each prefix puts its records in one contiguous range. The
     * scans below seek to the prefix and stop at the first key that does not start with it.
     */
    final static byte[] ENTITY_PREFIX = "ENTITY_".getBytes(Charsets.UTF_8);
    final static byte[] AUTO_INC_KEY = "AUTO_INC".getBytes(Charsets.UTF_8);
    final static byte[] ENTITY_TYPE_PREFIX = "TYPE_".getBytes(Charsets.UTF_8);
    final static byte[] CATEGORY_PREFIX = "CATEGORY_".getBytes( Charsets.UTF_8);

    /**
     * Subdirectory under the time series store directory that holds this database.
     */
    public static final String ENTITY_METADATA_DIR_NAME = "ts_entity_metadata";

    // This must be manually incremented if/when the time series metadata store schema changes.
    final static Long SCHEMA_VERSION = 1L;
    @VisibleForTesting
    final DB db;
    private final TimeSeriesEntityCache entityCache;
    /**
     * Set once by initializeCache and never reset; the public operations check it.
     */
    private boolean isInitialized;

    /**
     * Maps each entity type to the number stored under its TYPE_ key; only getEntityTypeOrdinal
     * reads it.
     */
    private final ImmutableMap<TimeSeriesEntityType, Integer> entityTypeToOrdinal;

    /**
     * Bi-directional map between category name and the int written into entity keys; decode and
     * getType use the inverse to map a stored int back to a name.
     */
    private final ImmutableBiMap<String, Integer> categoryToOrdinal;

    /**
     * The role and service categories are looked up once because getType resolves them from
     * attributes instead of from the category name.
     */
    private final int roleCategoryOrdinal;

    private final int serviceCategoryOrdinal;

    public LDBTimeSeriesMetadataStore(String tsStoreDirectory, TimeSeriesEntityCache entityCache)
            throws IOException {
        this(openMetadataDB(tsStoreDirectory), entityCache);
    }

    public static DB openMetadataDB(String tsStoreDirectory)
            throws IOException {
        // Opens the database in the metadata subdirectory and passes SCHEMA_VERSION, so the stored
        // data is tied to that schema number.
        return LDBUtils.openVersionedDB(JniDBFactory.factory,
                FilenameUtils.concat(tsStoreDirectory, ENTITY_METADATA_DIR_NAME),
                SCHEMA_VERSION);
    }

    /**
     * Both ordinal maps are built before the role and service ordinals are read from
     * categoryToOrdinal, and both builders may write new ordinal records to the database as a side
     * effect.
     */
    private LDBTimeSeriesMetadataStore(DB db, TimeSeriesEntityCache entityCache)
            throws IOException {
        Preconditions.checkNotNull(db);
        this.db = db;
        this.entityCache = entityCache;
        this.isInitialized = false;
        this.entityTypeToOrdinal = intializeEntityTypeMap();
        this.categoryToOrdinal = initializeCategoryMap();
        this.roleCategoryOrdinal =
            this.categoryToOrdinal.get(MonitoringTypes.ROLE_ENTITY_TYPE.getCategory());
        Preconditions.checkNotNull(this.roleCategoryOrdinal);
        this.serviceCategoryOrdinal =
            this.categoryToOrdinal.get(MonitoringTypes.SERVICE_ENTITY_TYPE.getCategory());
        Preconditions.checkNotNull(this.serviceCategoryOrdinal);
    }

    /**
     * Reads every stored CATEGORY_ record, then gives each category type its stored ordinal, or
     * else its legacy ordinal, or else one past the largest seen. Because the counter starts at
     * the largest legacy ordinal, a new category can never take a legacy number. For example, with
     * legacy ordinals up to 5 and a stored record CATEGORY_x=7, the next new category gets 8.
     */
    private ImmutableBiMap<String, Integer> initializeCategoryMap() throws IOException {
        DBIterator it = this.db.iterator();
        it.seek(CATEGORY_PREFIX);
        Map<String, Integer> oldCategoryMap = Maps.newHashMap();
        int maxOrdinal = getLargestLegacyCategoryOrdinal();
        while (it.hasNext()) {
            Map.Entry<byte[], byte[]> kv = it.next();
            // The first key outside the CATEGORY_ range ends the scan.
            if(Bytes.indexOf(kv.getKey(), CATEGORY_PREFIX) != 0) {
               break;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(kv.getKey());
            DataInputStream dis = new DataInputStream(bais);

            // Key layout is the prefix bytes followed by writeUTF output, which is a two-byte
            // length and then modified UTF-8.
            dis.skipBytes(CATEGORY_PREFIX.length);
            String category = dis.readUTF();
            int ordinal = Ints.fromByteArray(kv.getValue());
            LOG.info("Ordinal from db: " + ordinal + " for category: " + category);
            oldCategoryMap.put(category, ordinal);
            if (ordinal > maxOrdinal) {
                maxOrdinal = ordinal;
            }
        }

        ImmutableBiMap.Builder<String, Integer> builder = ImmutableBiMap.builder();
        for (TimeSeriesEntityType entityType : TimeSeriesEntityType.getCategoryTypes()) {
            String category = entityType.getCategory();
            Integer ordinalInDB = oldCategoryMap.get(entityType.getCategory());
            Integer legacyCategoryOrdinal = entityType.getLegacyCategoryOrdinal();

            Integer ordinal;
            if (ordinalInDB != null) {
                // A stored ordinal that disagrees with the type's legacy ordinal stops
                // construction with IllegalStateException rather than remapping existing keys.
                Preconditions.checkState((legacyCategoryOrdinal == null) ||
                        (legacyCategoryOrdinal.equals(ordinalInDB)),
                        String.format("%s has unexpected category ordinal %d. Legacy category ordinal is %d.",
                        entityType.toString(), ordinalInDB, legacyCategoryOrdinal));
                ordinal = ordinalInDB;

            } else {
                if (legacyCategoryOrdinal != null) {
                    ordinal = legacyCategoryOrdinal;
                } else {
                    maxOrdinal++;
                    ordinal = maxOrdinal;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                dos.write(CATEGORY_PREFIX);
                dos.writeUTF(category);
                LOG.info("Creating new ordinal, " + ordinal + ", for category: " + category);
                // Persisted at once, so later starts read the same number back instead of
                // assigning a new one.
                this.db.put(baos.toByteArray(), Ints.toByteArray(ordinal));
            }

            // ImmutableBiMap.build rejects duplicate names or duplicate ordinals with
            // IllegalArgumentException, so two categories can never share an int.
            builder.put(category, ordinal);
        }

        return builder.build();
    }

    /**
     * Returns the highest legacy ordinal over all category types. It throws NullPointerException
     * if no category type has one.
     */
    private int getLargestLegacyCategoryOrdinal() {
        Integer max = null;
        for (TimeSeriesEntityType type : TimeSeriesEntityType.getCategoryTypes()) {
            if (type.getLegacyCategoryOrdinal() != null &&
                    (max == null || type.getLegacyCategoryOrdinal() > max)) {
                max = type.getLegacyCategoryOrdinal();
            }
        }
        Preconditions.checkNotNull(max);
        return max;
    }

    /**
     * Same load-or-assign scheme for entity types, keyed by toString(), but with no legacy numbers
     * and a counter that starts at 0. With stored ordinals up to 12 and two new types, those types
     * get 13 and 14. Stored types that are no longer defined stay in the database but are left out
     * of the map.
     */
    private ImmutableMap<TimeSeriesEntityType, Integer> intializeEntityTypeMap() throws IOException {
        DBIterator it = this.db.iterator();
        it.seek(ENTITY_TYPE_PREFIX);
        Map<String, Integer> oldEntityTypeMap = Maps.newHashMap();
        int maxOrdinal = 0;
        while (it.hasNext()) {
            Map.Entry<byte[], byte[]> kv = it.next();
            if(Bytes.indexOf(kv.getKey(), ENTITY_TYPE_PREFIX) != 0) {
               break;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(kv.getKey());
            DataInputStream dis = new DataInputStream(bais);

            dis.skipBytes(ENTITY_TYPE_PREFIX.length);
            String type = dis.readUTF();
            int ordinal = Ints.fromByteArray(kv.getValue());
            LOG.info("Ordinal from db: " + ordinal + " for type: " + type);
            oldEntityTypeMap.put(type, ordinal);
            if (ordinal > maxOrdinal) {
                maxOrdinal = ordinal;
            }
        }

        ImmutableMap.Builder<TimeSeriesEntityType, Integer> builder = ImmutableMap.builder();
        for (TimeSeriesEntityType entityType : TimeSeriesEntityType.getAllTypes()) {
            Integer ordinal = oldEntityTypeMap.get(entityType.toString());
            if (ordinal != null) {
                builder.put(entityType, ordinal);
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                dos.write(ENTITY_TYPE_PREFIX);
                dos.writeUTF(entityType.toString());
                maxOrdinal++;
                LOG.info("Creating new ordinal, " + maxOrdinal + ", for type: " + entityType);
                this.db.put(baos.toByteArray(), Ints.toByteArray(maxOrdinal));
                builder.put(entityType, maxOrdinal);
            }
        }

        return builder.build();
    }

    /**
     * Inner class so it can reach the outer category maps. It adapts a stored Avro record to
     * TimeSeriesEntity and mutates the given record, replacing its name and attribute strings with
     * interned copies so that many entities share equal strings. An unknown category ordinal fails
     * with IllegalStateException.
     */
    @VisibleForTesting
    public class LDBTimeSeriesEntityWrapper implements TimeSeriesEntity {
        private final LDBTimeSeriesEntity entity;

        private LDBTimeSeriesEntityWrapper(LDBTimeSeriesEntity entity) {
            Preconditions.checkNotNull(entity);
            Preconditions.checkState(
                    categoryToOrdinal.containsValue(entity.getCategory()),
                    "Time series entity has invalid category=" + entity.getCategory());

            // Every attribute value must be non-null here because intern is called on it;
            // replaceInternal strips null values before building a record.
            Map<String, String> attrs = entity.getAttributes();
            Map<String, String> newAttrs = Maps.newHashMapWithExpectedSize(attrs.size());
            for (Map.Entry<String, String> entry : attrs.entrySet()) {
                newAttrs.put(entry.getKey().intern(), entry.getValue().intern());
            }
            entity.setAttributes(newAttrs);
            entity.setName(entity.getName().intern());
            this.entity = entity;
        }

        public int getCategory() {
            return this.entity.getCategory();
        }

        @Override
        public String getName() {
            return this.entity.getName();
        }

        public void setName(String name) {
            Preconditions.checkNotNull(name);
            this.entity.setName(name.intern());
        }

        @Override
        public long getId() {
            return this.entity.getId();
        }

        @Override
        public Map<String, String> getAttributes() {
            return this.entity.getAttributes();
        }

        @VisibleForTesting
        public void setAttributes(Map<String, String> attributes) {
            Preconditions.checkNotNull(attributes);
            Map<String, String> newAttrs = Maps.newHashMapWithExpectedSize(attributes.size());
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                newAttrs.put(entry.getKey().intern(), entry.getValue().intern());
            }
            this.entity.setAttributes(newAttrs);
        }

        @Override
        public boolean equals(Object obj) {
            // Identity is category plus name, the same pair that forms the database key; id and
            // attributes are ignored. hashCode uses the same two fields.
            return obj != null &&
                    obj instanceof LDBTimeSeriesEntityWrapper &&
                    ((LDBTimeSeriesEntityWrapper)obj).getCategory() == getCategory() &&
                    ((LDBTimeSeriesEntityWrapper)obj).getName().equals(getName());
        }

        @Override
        public int hashCode() {
            return (getName() == null ? 0 : getName().hashCode()) ^ getCategory();
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("id", getId())
                    .add("category", getCategory())
                    .add("name", getName())
                    .add("attributes",
                            Joiner.on(";")
                                    .withKeyValueSeparator(",")
                                    .join(getAttributes()))
                    .toString();
        }

        /**
         * Produces the same bytes as encodeEntityKey, so a put with this key overwrites any
         * earlier record with the same category and name.
         */
        public byte[] getKey() {
            return LDBTimeSeriesMetadataStore.this.encodeEntityKey(
                    this.entity.getCategory(), this.entity.getName());
        }

        /**
         * The value repeats id, category and name, which decode checks against the key.
         */
        public byte[] getValue() {
            return AvroUtil.specificToBinary(this.entity);
        }

        /**
         * Role entities are resolved from the service type and role type attributes, and service
         * entities from the service type attribute. Other categories map back to a type through
         * the category name. A role or service entity missing those attributes yields null, and
         * decode and getAllTimeSeriesEntitiesFromDB then drop it.
         */
        @Override
        public TimeSeriesEntityType getType() {
            if (roleCategoryOrdinal == getCategory()) {
                String serviceType = getAttributes().get(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString());
                String roleType = getAttributes().get(MonitoringTypes.ROLE_TYPE_ATTRIBUTE.toString());
                if (serviceType != null && roleType != null) {
                    return TimeSeriesEntityType.fromRoleType(serviceType, roleType);
                } else {
                    return null;
                }

            } else if (serviceCategoryOrdinal == getCategory()) {
                String serviceType = getAttributes().get(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString());
                if (serviceType != null) {
                    return TimeSeriesEntityType.fromServiceType(serviceType);
                } else {
                    return null;
                }
            } else {
                return TimeSeriesEntityType.fromString(
                        categoryToOrdinal.inverse().get(getCategory()));
            }
        }
    }

    /**
     * Only long-lived types with a known category are accepted. The attribute map goes straight
     * into the Avro builder, and the wrapper constructor then swaps it for an interned copy.
     */
    private LDBTimeSeriesEntityWrapper createEntityWrapper(long id, TimeSeriesEntityType type, String name, Map<String, String> attributes) {
        Preconditions.checkNotNull(type);
        Preconditions.checkState(type.isLongLived());
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(attributes);
        final Integer categoryOrdinal = categoryToOrdinal.get(type.getCategory());
        Preconditions.checkNotNull(categoryOrdinal);
        return new LDBTimeSeriesEntityWrapper(LDBTimeSeriesEntity.newBuilder()
                .setId(id)
                .setName(name)
                .setCategory(categoryOrdinal)
                .setAttributes(attributes)
                .build());
    }

    /**
     * Converts an entity from any TimeSeriesEntity implementation; its getType must resolve to a
     * non-null long-lived type.
     */
    private LDBTimeSeriesEntityWrapper createEntityWrapper(TimeSeriesEntity entity) {
        return createEntityWrapper(entity.getId(),
                entity.getType(),
                entity.getName(),
                entity.getAttributes());
    }

    /**
     * Must run exactly once; a second call fails with IllegalStateException. Passes this store to
     * the cache.
     */
    public synchronized void initializeCache() {
        Preconditions.checkState(!isInitialized, "Store is already initialized");
        isInitialized = true;
        this.entityCache.initializeLdbStore(this);
        LOG.info("Initialized TS entity cache.");
    }


    @Override
    public void close() throws IOException {
        this.db.close();
    }

    /**
     * Idempotent by type and name: if the cache already holds the entity, it is returned
     * unchanged, including its old attributes. Otherwise a new id is allocated, the record is
     * written and the cache is updated. Synchronization stops two callers from both creating the
     * same name.
     */
    @Override
    public synchronized TimeSeriesEntity createTimeSeriesEntity(
            TimeSeriesEntityType type,
            String name,
            Map<String, String> attributes) {
        Preconditions.checkState(isInitialized, "Store is not initialized");
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(attributes);
        Preconditions.checkNotNull(type);

        TimeSeriesEntity tsEntity = lookupTimeSeriesEntity(type, name);
        if (tsEntity != null) {
            return tsEntity;
        }

        TimeSeriesEntity ldbEntity = createInternal(type, name, attributes);
        this.entityCache.updateTsidCache(ldbEntity);
        return ldbEntity;
    }

    /**
     * Bypasses the initialization check and the cache. It always takes a fresh id and overwrites
     * any stored record under the same category and name key.
     */
    public TimeSeriesEntity createInternal(
            TimeSeriesEntityType type,
            String name,
            Map<String, String> attributes) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(attributes);

        long id = genAutoIncrement();
        LDBTimeSeriesEntityWrapper ldbEntity = createEntityWrapper(id, type, name, attributes);
        this.db.put(ldbEntity.getKey(), ldbEntity.getValue());
        return ldbEntity;
    }

    /**
     * Reads straight from the database, skipping the cache. Returns null when the key is absent or
     * when decode rejects the record.
     */
    public TimeSeriesEntity getTimeSeriesEntityInternal(
            TimeSeriesEntityType type,
            String name) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(name);

        final int category = categoryToOrdinal.get(type.getCategory());
        byte[] key = encodeEntityKey(category, name);
        byte[] value = this.db.get(key);
        if (null == value) {
            return null;
        }
        return decode(key, value);
    }

    /**
     * The entity must already be in the cache, otherwise a RuntimeException is thrown. The lookup
     * call also enforces initialization.
     */
    @Override
    public synchronized void replaceTimeSeriesEntityAttributes(
            TimeSeriesEntityType type, String name, Map<String, String> attributes) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(type.isLongLived());
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(attributes);

        TimeSeriesEntity tsEntity = lookupTimeSeriesEntity(type, name);
        if (tsEntity == null) {
            throw new RuntimeException("TimeSeriesEntity does not exist for type=" + type.toString()
                    + ", name=" + name);
        }

        LDBTimeSeriesEntityWrapper ldbEntity = replaceInternal(tsEntity, attributes);
        this.entityCache.updateAttributeCache(ldbEntity);
    }

    /**
     * Replaces the whole attribute set rather than merging, and keeps the existing id and name. It
     * removes null-valued entries from the caller's map in place before building the record.
     */
    public LDBTimeSeriesEntityWrapper replaceInternal(TimeSeriesEntity tsEntity,
            Map<String, String> attributes) {
        Preconditions.checkNotNull(tsEntity);
        Preconditions.checkNotNull(attributes);

        // Remove any null attributes.
        Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> attr = it.next();
            if (attr.getValue() == null) {
                it.remove();
            }
        }

        LDBTimeSeriesEntity entity = LDBTimeSeriesEntity.newBuilder()
                .setAttributes(attributes)
                .setId(tsEntity.getId())
                .setName(tsEntity.getName())
                .setCategory
                    (categoryToOrdinal.get(tsEntity.getType().getCategory()))
                    .build();
        LDBTimeSeriesEntityWrapper ldbEntity = new LDBTimeSeriesEntityWrapper(entity);
        this.db.put(ldbEntity.getKey(), ldbEntity.getValue());
        return ldbEntity;
    }

    /**
     * Deletes from the database first and then from the cache.
     */
    @Override
    public synchronized void deleteTimeSeriesEntity(TimeSeriesEntity entity) {
        Preconditions.checkState(isInitialized, "Store is not initialized");
        deleteInternal(entity);
        this.entityCache.removeFromCache(entity);
    }

    /**
     * The key comes only from the type's category and the name, so the id is not compared.
     */
    public void deleteInternal(TimeSeriesEntity entity) {
        Preconditions.checkNotNull(entity);
        Preconditions.checkArgument(entity.getType().isLongLived());
        byte[] key = encodeEntityKey(categoryToOrdinal.get(entity.getType().getCategory()), entity.getName());
        this.db.delete(key);
    }

    /**
     * Answers from the cache only; the database is not consulted.
     */
    @Override
    public TimeSeriesEntity lookupTimeSeriesEntity(TimeSeriesEntityType type, String name) {
        Preconditions.checkState(isInitialized, "Store is not initialized");
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(type);
        return this.entityCache.getTimeSeriesEntity(type, name);
    }

    /**
     * The same name may exist under several categories, so each long-lived category type is tried
     * and every hit is returned.
     */
    @Override
    public List<TimeSeriesEntity> lookupTimeSeriesEntity(String name) {
        Preconditions.checkState(isInitialized, "Store is not initialized");
        Preconditions.checkNotNull(name);
        List<TimeSeriesEntity> entities = Lists.newLinkedList();
        for (TimeSeriesEntityType type : TimeSeriesEntityType.getCategoryTypes()) {
            if (!type.isLongLived()) {
                continue;
            }

            TimeSeriesEntity entity = lookupTimeSeriesEntity(type, name);
            if (entity != null) {
                entities.add(entity);
            }
        }
        return entities;
    }

    @Override
    public List<TimeSeriesEntity> searchTimeSeriesEntities(
            String category, Map<String, String> attributes, int limit) {
        Preconditions.checkState(isInitialized, "Store is not initialized");
        Preconditions.checkNotNull(category);
        return searchTimeSeriesEntities(ImmutableList.of(category), attributes, limit);
    }

    /**
     * Candidates come from the cache's search on the category attribute. Each filter entry is
     * compared with the entity's denormalized attributes through StringUtils.equals, so a null
     * filter value matches an absent attribute. A limit of -1 means no limit.
     */
    @Override
    public List<TimeSeriesEntity> searchTimeSeriesEntities(
            List<String> categories, Map<String, String> attributes, int limit) {
        Preconditions.checkState(isInitialized, "Store is not initialized");
        Preconditions.checkNotNull(categories);
        Preconditions.checkNotNull(attributes);
        List<TimeSeriesEntity> entities = Lists.newLinkedList();
        for (String category : categories) {
            UnmodifiableIterator<TimeSeriesEntity> iterator =
                    entityCache.searchAttributes(MonitoringTypes.CATEGORY_ATTRIBUTE.toString(), category);
            while (iterator.hasNext()) {
                TimeSeriesEntity entity = iterator.next();

                Map<String, String> denormalizedAttributes =
                        entityCache.getDenormalizedAttributes(entity);
                boolean attributesMatch = true;
                for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                    String entityAttrValue = denormalizedAttributes.get(attribute.getKey());
                    if (!StringUtils.equals(attribute.getValue(), entityAttrValue)) {
                        attributesMatch = false;
                        break;
                    }
                }

                if (attributesMatch) {
                    entities.add(entity);
                    if (limit != -1 && entities.size() >= limit) {
                        break;
                    }
                }
            }
        }

        return entities;
    }

    /**
     * LevelDB entities are only read as a whole through getAllTimeSeriesEntitiesFromDB.
     */
    @Override
    public List<TimeSeriesEntity> getEntities(long firstId, int batchSize) {
        throw new UnsupportedOperationException(
                "Unsupported for LevelDB. Use getAllTimeSeriesEntities() instead.");
    }

    /**
     * Scans the full ENTITY_ range in key order, that is by category ordinal and then by name.
     * Records that decode rejects, or whose type cannot be resolved, are counted and skipped
     * rather than failing the load.
     */
    public List<TimeSeriesEntity> getAllTimeSeriesEntitiesFromDB() {
        Preconditions.checkNotNull(this.db);
        List<TimeSeriesEntity> ret = Lists.newLinkedList();
        DBIterator iterator = this.db.iterator();
        iterator.seek(ENTITY_PREFIX);
        int numSkipped = 0;
        while (iterator.hasNext()) {
            Map.Entry<byte[], byte[]> kv = iterator.next();
            if(Bytes.indexOf(kv.getKey(), ENTITY_PREFIX) != 0) {
                break;
            }

            TimeSeriesEntity entity = this.decode(kv.getKey(), kv.getValue());
            if (entity == null) {
              numSkipped++;
            } else {
              TimeSeriesEntityType type = entity.getType();

              if (type == null) {
                LOG.info("Couldn't determine type for entity: " + entity.getName());
                numSkipped++;
                continue;
              } else {
                ret.add(entity);
              }
            }
        }

        if (numSkipped > 0) {
            LOG.warn("Skipped " + numSkipped + " time series entities. "  +
                    "Time series entities may be skipped because a downgrade leaves entities with " +
                    "categories SMON is no longer aware of. It may also occur because a CSD was removed.");
        }

        return ret;
    }

    /**
     * Imports entities that already have ids. AUTO_INC is first raised to the largest id seen so
     * that genAutoIncrement never hands out an imported id again. For example, a counter of 40 and
     * a batch with ids 12 and 57 sets the counter to 57, and the next new entity gets 58.
     */
    void writeBatch(List<TimeSeriesEntity> entities) throws IOException {
        Preconditions.checkNotNull(entities);
        if (entities.isEmpty()) {
            return;
        }
        long largestId = getAutoIncValue();
        for (TimeSeriesEntity entity : entities) {
            if (entity.getId() > largestId) {
                largestId = entity.getId();
            }
        }
        setAutoIncValue(largestId, true);

        List<LDBTimeSeriesEntityWrapper> ldbEntities = Lists.newArrayListWithExpectedSize(entities.size());
        // All records go into one WriteBatch so the database applies them together. The batch is
        // closed in finally, and the cache is only updated after the write succeeds.
        final WriteBatch batch = this.db.createWriteBatch();
        try {
            for (TimeSeriesEntity entity : entities) {
                LDBTimeSeriesEntityWrapper ldbEntity = createEntityWrapper(entity);
                batch.put(ldbEntity.getKey(), ldbEntity.getValue());
                ldbEntities.add(ldbEntity);
            }
            this.db.write(batch);
        } finally {
            batch.close();
        }

        // Add all entities to cache.
        for (TimeSeriesEntity tsid : ldbEntities) {
            this.entityCache.updateTsidCache(tsid);
        }
    }

    @Override
    public TimeSeriesEntityStore getTimeSeriesEntityStore() {
        return this.entityCache;
    }

    /**
     * Layout is the ENTITY_ prefix, the category as four big-endian bytes, then writeUTF of the
     * name. writeUTF throws UTFDataFormatException, an IOException, when the encoded name exceeds
     * 65535 bytes, and that surfaces here as an AssertionError.
     */
    @VisibleForTesting
    byte[] encodeEntityKey(int category, String name) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.write(ENTITY_PREFIX);
            dos.writeInt(category);
            dos.writeUTF(name);
        } catch (IOException ioe) {
            LOG.warn("Error encoding entity key for category=" + category + ", name=" + name);
            throw new AssertionError(ioe);
        }

        return baos.toByteArray();
    }

    /**
     * Parses the key, then the Avro value. It returns null for a key that cannot be parsed, a
     * category ordinal this map does not know, or an entity whose type cannot be resolved. It
     * throws RuntimeException when the key's category or name disagrees with the record.
     */
    @VisibleForTesting
    LDBTimeSeriesEntityWrapper decode(byte[] key, byte[] value)  {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(value);
        ByteArrayInputStream bais = new ByteArrayInputStream(key);
        DataInputStream dis = new DataInputStream(bais);

        int categoryInt;
        String name;
        try {
            dis.skipBytes(ENTITY_PREFIX.length);
            categoryInt = dis.readInt();
            name = dis.readUTF();
        } catch (IOException ex) {
            // This can't happen with properly encoded entity keys.
            LOG.warn("Cannot decode invalid key=" + Base64.encodeBase64URLSafeString(key));
            return null;
        }

        // A downgrade may leave entities with categories that this version doesn't
        // recognize. Throw these entities away.
        if (!categoryToOrdinal.containsValue(categoryInt)) {
            String keyAsString = Utf8Utils.newString(key);
            THROTTLED_LOG.warn("Invalid time series category: " + categoryInt +
                               " from key: " + keyAsString + ".");
            return null;
        }

        LDBTimeSeriesEntityWrapper entity = new LDBTimeSeriesEntityWrapper(
                AvroUtil.specificFromBinary(LDBTimeSeriesEntity.class, value));

        if (null == entity.getType()) {
            THROTTLED_LOG.debug("Could not determine entity type for entity " + entity.getName());
            return null;
        }

        // Although the categoryToOrdinal map is invertable, we do an explicit lookup to make
        // sure we cover the case where the category from the key no longer exists.
        if (categoryToOrdinal.get(entity.getType().getCategory()) != categoryInt ||
                !entity.getName().equals(name)) {
            // This shouldn't happen because we always write the same name/category into the avro
            // value as in the key. Maybe a data corruption occured.
            throw new RuntimeException(String.format(
                    "TimeSeriesEntity key(cat=%d, name=%s) does not match avro record=%s",
                    categoryInt, name, entity.toString()));
        }
        return entity;
    }

    /**
     * A missing counter reads as 0, so the first generated id is 1.
     */
    private long getAutoIncValue() {
        byte[] val = this.db.get(AUTO_INC_KEY);
        if (val == null) {
            return 0;
        }
        return Longs.fromByteArray(val);
    }

    private void setAutoIncValue(long autoIncValue, boolean log) {
        if (log) {
            LOG.info("Setting auto increment value to: " + autoIncValue);
        }
        this.db.put(AUTO_INC_KEY, Longs.toByteArray(autoIncValue));
    }

    /**
     * Read, increment and write of AUTO_INC, serialized on this store's monitor.
     */
    @VisibleForTesting
    synchronized long genAutoIncrement() {
        long autoIncValue = getAutoIncValue();
        autoIncValue++;
        setAutoIncValue(autoIncValue, false);
        return autoIncValue;
    }

    /**
     * The id is kept and the record is written under the new key first. The old key is deleted
     * only when the name really changed, because with an equal name it is the record just written.
     * The cache then drops the old entry and takes the new one.
     */
    @Override
    public synchronized void renameTimeSeriesEntity(TimeSeriesEntity entity, String newName) {
        Preconditions.checkNotNull(entity);
        Preconditions.checkNotNull(newName);
        final LDBTimeSeriesEntityWrapper ldbEntity =
                createEntityWrapper(entity.getId(), entity.getType(), newName, entity.getAttributes());
        this.db.put(ldbEntity.getKey(), ldbEntity.getValue());
        if (!entity.getName().equals(newName)) {
            deleteInternal(entity);
        }
        this.entityCache.removeFromCache(entity);
        this.entityCache.updateTsidCache(ldbEntity);
    }

    /**
     * Returns the persisted type number; a type missing from the map, including a null from
     * getType, fails with IllegalStateException.
     */
    public int getEntityTypeOrdinal(TimeSeriesEntity entity) {
        Preconditions.checkNotNull(entity);
        TimeSeriesEntityType type = entity.getType();
        Preconditions.checkState(this.entityTypeToOrdinal.containsKey(type));
        return this.entityTypeToOrdinal.get(type);
    }
}
