package com.wellerix.ipe.rules;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.ImpalaCorruptProfileException;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The compressed runtime profile of one Impala query as an agent sent it, with the service and
 * front-end host it came from. The profile is decoded when the object is built, so a corrupt one
 * fails at once; the decoded trees can be dropped with {@link #clearTrees()} and are decoded again
 * on demand.
 */
public class ImpalaRuntimeProfile {
  /** The time formats of the "Start Time" and "End Time" of profiles. */
  public static final List<DateTimeFormatter> DEFAULT_TIME_FORMATS = ImmutableList.of(
      DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS"),
      DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));

  private final byte[] compressedData;
  private final String serviceName;
  private final String frontEndHostId;
  private final Instant defaultStartTime;
  private final Instant defaultEndTime;
  private final List<DateTimeFormatter> dateTimeFormatters;
  private final DateTimeFormatter millisecondTimeFormatter;
  private final String queryId;
  private final boolean wellFormed;

  private TRuntimeProfileTree runtimeProfile;
  private ImpalaRuntimeProfileTree impalaRuntimeProfileTree;
  private ImmutableMap<String, String> syntheticAttributes;

  public ImpalaRuntimeProfile(byte[] compressedData, String serviceName, String frontEndHostId,
      Instant defaultStartTime, Instant defaultEndTime, List<DateTimeFormatter> formats,
      DateTimeFormatter millisecondTimeFormatter) {
    Preconditions.checkNotNull(compressedData);
    Preconditions.checkNotNull(formats);
    this.compressedData = compressedData;
    this.serviceName = serviceName;
    this.frontEndHostId = frontEndHostId;
    this.defaultStartTime = defaultStartTime;
    this.defaultEndTime = defaultEndTime;
    this.dateTimeFormatters = formats;
    this.millisecondTimeFormatter = millisecondTimeFormatter;
    // Building the tree here decodes the profile at once. Corrupt data therefore throws from the
    // constructor, and the tree stays cached until clearTrees().
    ImpalaRuntimeProfileTree tree = getImpalaRuntimeProfileTree();
    // The id is kept in a field so that getQueryId() needs no decoding after clearTrees().
    this.queryId = tree.getQueryId();
    if (queryId == null) {
      // A profile that decodes but has no query id is treated as corrupt.
      throw new ImpalaCorruptProfileException("Profile has no query id: " + tree.getRoot().getName());
    }
    // Computed once with the given formats and kept, so clearTrees() does not change it.
    this.wellFormed = tree.isWellFormed(formats);
  }

  /**
   * A profile whose default start and end times are now, read with the default time formats.
   */
  public ImpalaRuntimeProfile(byte[] compressedData, String serviceName, String frontEndHostId) {
    // Both defaults are taken at construction time.
    this(compressedData, serviceName, frontEndHostId, new Instant(), new Instant(),
        DEFAULT_TIME_FORMATS, ImpalaRuntimeProfileTree.MILLISECOND_TIME_FORMATTER);
  }

  /**
   * Decodes a fresh thrift tree from the compressed data.
   */
  public TRuntimeProfileTree generateThriftProfile() {
    return generateThriftProfile(ImpalaRuntimeProfileUtils.decompressProfile(compressedData));
  }

  /**
   * Decodes a thrift tree from uncompressed, compact-protocol bytes.
   */
  public static TRuntimeProfileTree generateThriftProfile(byte[] uncompressed) {
    Preconditions.checkNotNull(uncompressed);
    TRuntimeProfileTree tree = new TRuntimeProfileTree();
    try {
      // The bytes must be in Thrift's compact protocol.
      new TDeserializer(new TCompactProtocol.Factory()).deserialize(tree, uncompressed);
    } catch (TException e) {
      // Thrift errors and runtime errors from malformed bytes are both turned into
      // ImpalaCorruptProfileException, so callers handle a single type.
      throw new ImpalaCorruptProfileException("Cannot decode profile: " + e.getMessage());
    } catch (RuntimeException e) {
      // The exception itself goes into the message so that its class name appears even when it has
      // no message.
      throw new ImpalaCorruptProfileException("Cannot decode profile: " + e);
    }
    return tree;
  }

  /**
   * The decoded thrift tree, kept until {@link #clearTrees()}.
   */
  public synchronized TRuntimeProfileTree getRuntimeProfile() {
    // Synchronized, so concurrent callers decode only once.
    if (runtimeProfile == null) {
      runtimeProfile = generateThriftProfile();
    }
    return runtimeProfile;
  }

  /**
   * The node tree over {@link #getRuntimeProfile()}, kept until {@link #clearTrees()}.
   */
  public synchronized ImpalaRuntimeProfileTree getImpalaRuntimeProfileTree() {
    if (impalaRuntimeProfileTree == null) {
      // Built from the cached thrift tree, which is decoded first if it was cleared.
      impalaRuntimeProfileTree =
          ImpalaRuntimeProfileUtils.convertThriftProfileToTree(getRuntimeProfile());
    }
    return impalaRuntimeProfileTree;
  }

  /**
   * Drops the decoded trees to free their memory.
   */
  public synchronized void clearTrees() {
    // Both trees are dropped together. The next getter call decodes again from the compressed
    // data.
    runtimeProfile = null;
    impalaRuntimeProfileTree = null;
  }

  public boolean isWellFormed() {
    return wellFormed;
  }

  public byte[] getCompressedData() {
    // The stored array itself is returned, and the trees are decoded again from it after
    // clearTrees().
    return compressedData;
  }

  public String getQueryId() {
    return queryId;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getFrontEndHostId() {
    return frontEndHostId;
  }

  public Instant getDefaultStartTime() {
    return defaultStartTime;
  }

  public Instant getDefaultEndTime() {
    return defaultEndTime;
  }

  public List<DateTimeFormatter> getDateTimeFormatters() {
    return dateTimeFormatters;
  }

  public DateTimeFormatter getMillisecondTimeFormatter() {
    return millisecondTimeFormatter;
  }

  public ImmutableMap<String, String> getSyntheticAttributes() {
    // This is null until setSyntheticAttributes() is called.
    return syntheticAttributes;
  }

  public void setSyntheticAttributes(ImmutableMap<String, String> syntheticAttributes) {
    this.syntheticAttributes = syntheticAttributes;
  }
}
