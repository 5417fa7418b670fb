/*
 * Holds a catalog's name and location URI as mutable fields, both null until set, for
 * MetastoreClient.createCatalog and getCatalog.
 */
package com.wellerix.cmf.cdhclient.common.hive;

/**
 * A metastore catalog.
 */
public class Catalog {
  private String name;
  private String locationUri;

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
}
