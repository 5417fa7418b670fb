/*
 * Groups two enums: a health level that carries a stable integer code and maps back from it
 * through a lookup built once at class load, and a storage URI scheme whose toString returns its
 * scheme text instead of the constant name.
 */
package com.wellerix.cmf.service;

import com.google.common.collect.ImmutableMap;

public class Enums {
  public static enum ScmHealth {
    GOOD(0),
    PENDING(1),
    CONCERNING(2),
    BAD(3),
    UNKNOWN(4);

    public final int value;

    /**
     * Filled in the static block from every constant's value; ImmutableMap.Builder rejects
     * duplicate keys, so the codes must stay distinct or class initialisation fails.
     */
    private static final ImmutableMap<Integer, ScmHealth> fromInt;
    static {
      ImmutableMap.Builder<Integer, ScmHealth> b = ImmutableMap.builder();
      for (ScmHealth h : ScmHealth.values()) {
        b.put(h.value, h);
      }
      fromInt = b.build();
    }

    ScmHealth(int value) {
      this.value = value;
    }

    public static ScmHealth fromInt(int value) {
      return fromInt.get(value);
    }

    /**
     * Unlike fromInt, which returns null for a code with no constant such as 7, this falls back to
     * UNKNOWN.
     */
    public static ScmHealth safeFromInt(int value) {
      ScmHealth health = fromInt(value);
      return health == null ? UNKNOWN : health;
    }

    /**
     * valueOf throws for null and for any name that does not match a constant exactly, case
     * included, and both cases end as UNKNOWN.
     */
    public static ScmHealth safeFrom(String value) {
      try {
        return ScmHealth.valueOf(value);
      } catch (Exception e) {
        return UNKNOWN;
      }
    }
  }

  public static enum Scheme {
    RAW_LOCAL_SCHEME("file"), HDFS_SCHEME("hdfs"), OZONE_SCHEME("o3fs"),
    OZONE_FS_SCHEME("ofs"), AWS_SCHEME("s3a"), AZURE_DATA_LAKE_SCHEME("adl"),
    AZURE_BLOB_SCHEME("wasb"), AZURE_BLOB_SECURE_SCHEME("wasbs"),
    AZURE_BLOB_FS_SCHEME("abfs"), AZURE_BLOB_FS_SECURE_SCHEME("abfss"),
    GOOGLE_STORAGE_SCHEME("gs");

    public String name;

    Scheme(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
