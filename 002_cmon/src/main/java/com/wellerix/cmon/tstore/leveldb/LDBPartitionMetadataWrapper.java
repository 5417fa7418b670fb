/*
 * Wraps one Avro partition metadata record with the in-memory state that goes with it: a fair
 * read/write lock, an OPEN/CLOSED/DELETED lifecycle, a record schema parsed once, and a read-only
 * flag that can be set only once. Either constructor ends in the one that takes the Avro object,
 * which sets the state to CLOSED and parses the schema. The end-time and extended-metadata setters
 * change the wrapped Avro object itself, so getAvro returns those changes. getKey builds the byte
 * key from the table and partition names.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.ldb.LDBPartitionMetadata;
import com.wellerix.cmon.ldb.TSPartitionExtendedMetadata;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.avro.Schema;
import org.apache.avro.SchemaParseException;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In memory wrapper around LDBPartitionMetadata, with lock state 
 * and helper methods.
 */
public class LDBPartitionMetadataWrapper {
  private static Logger LOG = LoggerFactory.getLogger(LDBPartitionMetadataWrapper.class);
  
	@VisibleForTesting
	final LDBPartitionMetadata metadata;
	private final ReentrantReadWriteLock lock;
	private State state;
	/**
	 * Also null when the schema string fails to parse, because the constructor logs that error and
	 * keeps going.
	 */
	private final Schema recordSchema; // Can be null for custom Nozzle Schemas

	// Cache readonly attribute.
	private Boolean readOnly = null;

	public enum State {
		OPEN, CLOSED, DELETED
	}
	
	public State getState() {
	  return state;
	}
	
	/**
	 * Allowed moves are CLOSED to OPEN or DELETED, and OPEN to CLOSED; DELETED is final. Setting
	 * the current state again fails too: OPEN to OPEN and CLOSED to CLOSED throw
	 * IllegalStateException, while any move out of DELETED throws IllegalArgumentException.
	 */
	public void setState(State newState) {
	  Preconditions.checkNotNull(newState);
	  if (this.state == State.CLOSED) {
	    Preconditions.checkState(newState == State.DELETED ||
	        newState == State.OPEN);
	  }
	  if (this.state == State.OPEN) {
	    Preconditions.checkState(newState == State.CLOSED);
	  }
	  Preconditions.checkArgument(this.state != State.DELETED);
	  this.state = newState;
	}
	
	public void acquireSharedLock() {
		lock.readLock().lock();
	}

	public void releaseSharedLock() {
		lock.readLock().unlock();
	}
	
	/**
	 * Only write-lock ownership can be checked this way; there is no matching check for shared
	 * holders.
	 */
	public boolean hasExclusiveLock() {
	  return lock.writeLock().isHeldByCurrentThread();
	}
	
	public void acquireExclusiveLock() {
		lock.writeLock().lock();
	}
	
	/**
	 * Unlike acquireExclusiveLock, this returns false at once if the lock is busy, and by
	 * ReentrantReadWriteLock rules it can take a free lock ahead of queued waiters even though the
	 * lock is fair.
	 */
	public boolean tryAcquireExclusiveLock() {
		return lock.writeLock().tryLock();
	}

	public void releaseExclusiveLock() {
		lock.writeLock().unlock();
	}
	
	public LDBPartitionMetadataWrapper(String tableName, String partitionName, Instant startTime, 
	    Instant endTime, long schemaVersion, String recordSchema) {
	  this (createAvroObject(tableName, partitionName, startTime, endTime, schemaVersion, recordSchema));
	}
	
  /**
   * endTime may be null, which stores a null end time and gives an open-ended partition, as
   * containsTimestamp shows.
   */
  private static LDBPartitionMetadata createAvroObject(String tableName, String partitionName,
      Instant startTime, Instant endTime, long schemaVersion, String recordSchema) {
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(partitionName);
    Preconditions.checkNotNull(startTime);
    Preconditions.checkNotNull(recordSchema);
    
    return LDBPartitionMetadata.newBuilder()
              .setTableName(tableName)
              .setPartitionName(partitionName)
              .setStartTimeMs(startTime.getMillis())
              .setEndTimeMs(endTime == null ? null : endTime.getMillis())
              .setSchemaVersion(schemaVersion)
              .setRecordSchema(recordSchema)
              .build();
  } 
	
	public LDBPartitionMetadataWrapper(LDBPartitionMetadata metadata) {
	  Preconditions.checkNotNull(metadata);
		this.metadata = metadata;
		// The fair lock hands itself out in roughly arrival order, so waiting exclusive lockers
		// are not held off forever by a stream of shared lockers.
		this.lock = new ReentrantReadWriteLock(/* fair */true);
		this.state = State.CLOSED;
		
		String recordSchemaStr = metadata.getRecordSchema();
		Preconditions.checkState(recordSchemaStr != null);
		// These markers mean the records are not plain Avro, so the string is not parsed.
		if (recordSchemaStr.equals("__NOT_AVRO__")
		    || recordSchemaStr.startsWith("__CUSTOM_SCHEMA__")
		    || recordSchemaStr.startsWith("{\"protocol\":\"NozzleHealthIPC\"")) {
		    
		    // No parsed schema for non-Avro or custom schemas
			this.recordSchema = null;
		} else {
		    Schema parsedSchema = null;
		    try {
			parsedSchema = new Schema.Parser().parse(recordSchemaStr);
		    } catch(SchemaParseException e) {
			LOG.warn("Error parsing partition schema, " + metadata.getPartitionName(), e);
		    }
		    this.recordSchema = parsedSchema;
		}
	}
	
	@Override
	public String toString() {
	  return MoreObjects.toStringHelper(this)
        .add("tableName", getTableName())
        .add("partitionName", getPartitionName())
        .add("startTime", getStartTime())
        .add("endTime", getEndTime())
        .add("version", getSchemaVersion())
        .add("state",  this.state)
        .toString();
	}
	
	/**
	 * The range includes the start and excludes the end: with start 1000 ms and end 2000 ms, 1000
	 * and 1999 match but 2000 does not; with no end, every instant from 1000 on matches.
	 */
	public boolean containsTimestamp(Instant timestamp) {
	  Preconditions.checkNotNull(timestamp);
	  if (getEndTime() == null) {
	    return !timestamp.isBefore(getStartTime());
	  } else {
	    return timestamp.isBefore(getEndTime()) && 
	           !timestamp.isBefore(getStartTime());
	  }
	}

	public String getTableName() {
		return metadata.getTableName();
	}

	public String getPartitionName() {
		return metadata.getPartitionName();
	}

	public Instant getStartTime() {
		return new Instant(metadata.getStartTimeMs());
	}

	public Instant getEndTime() {
		return metadata.getEndTimeMs() == null ? null 
		    : new Instant(metadata.getEndTimeMs());
	}
	
	public void setEndTime(Instant endTime) {
	  Preconditions.checkNotNull(endTime);
	  metadata.setEndTimeMs(endTime.getMillis());
	}

	public long getSchemaVersion() {
		return metadata.getSchemaVersion();
	}

	public LDBPartitionMetadata getAvro() {
		return metadata;
	}
	
	public Object getExtendedMetadata() {
	  return metadata.getExtendedMetadata();
	}
	
	public Schema getRecordSchema() {
	  return recordSchema;
	}
	
	public Boolean isReadOnly() {
	  return this.readOnly;
	}

	/**
	 * The flag can be set only once: after setReadOnly(true), a later setReadOnly(false) throws
	 * IllegalStateException, but true again is accepted.
	 */
	public void setReadOnly(boolean readOnly) {
	  Preconditions.checkState(null == this.readOnly || this.readOnly.equals(readOnly));
	  this.readOnly = readOnly;
	}
	
	public void setExtendedMetadata(TSPartitionExtendedMetadata extendedMetadata) {
	  Preconditions.checkNotNull(extendedMetadata);
	  metadata.setExtendedMetadata(extendedMetadata);
	}
	
	/**
	 * Key is generated from table name and partition name
	 */
	public byte[] getKey() {
		// writeUTF writes a two-byte length and then the modified UTF-8 bytes, so table "t" and
		// partition "p" give 00 01 74 00 01 70. The length prefixes keep name pairs from running
		// into each other. A name longer than 65535 encoded bytes raises UTFDataFormatException,
		// which the catch rethrows as RuntimeException.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// NOTE: readUTF/writeUTF use modified UTF-8
			dos.writeUTF(getTableName());
			dos.writeUTF(getPartitionName());
		} catch (IOException ex) {
		  LOG.error("Unable to encode partition metadata key for "
		      + "table=" + getTableName() + ", partition=" + getPartitionName(), ex);
		  throw new RuntimeException(ex);
		}

		return baos.toByteArray();
	}
}
