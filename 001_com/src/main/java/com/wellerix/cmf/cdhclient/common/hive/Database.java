/*
 * Mutable bean of a database's name, location URI, description and owning catalog name, all null
 * until set. MetastoreClient.createDatabase takes it, and getDatabase returns it looked up by
 * catalog and database name.
 */
package com.wellerix.cmf.cdhclient.common.hive;

/**
 * A metastore database.
 */
public class Database {
  private String name;
  private String locationUri;
  private String description;
  private String catalogName;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLocationUri() {
    return locationUri;
  }

  public void setLocationUri(String locationUri) {
    this.locationUri = locationUri;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getCatalogName() {
    return catalogName;
  }

  public void setCatalogName(String catalogName) {
    this.catalogName = catalogName;
  }
}
