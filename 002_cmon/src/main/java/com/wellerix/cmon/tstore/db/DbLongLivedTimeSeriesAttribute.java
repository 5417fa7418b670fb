package com.wellerix.cmon.tstore.db;

/**
 * A key-value pair to correspond to the metadata associated with a
 * DbLongLivedTimeSeriesId. Simple POJO with no logic.
 */
public class DbLongLivedTimeSeriesAttribute {

  /**
   * Row id plus the owning series; key and value may be null as loaded, and readers skip such
   * pairs.
   */
  private Integer id;
  private DbLongLivedTimeSeriesId seriesId;
  private String attributeKey;
  private String value;

  public Integer getId() {
    return this.id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public DbLongLivedTimeSeriesId getSeriesId() {
    return this.seriesId;
  }

  public void setSeriesId(DbLongLivedTimeSeriesId id) {
    this.seriesId = id;
  }

  public String getAttributeKey() {
    return this.attributeKey;
  }

  public void setAttributeKey(String key) {
    this.attributeKey = key;
  }

  public String getValue() {
    return this.value;
  }

  public void setValue(String value) {
    this.value = value;
  }

}
