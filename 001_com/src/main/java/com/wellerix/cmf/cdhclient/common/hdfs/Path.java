package com.wellerix.cmf.cdhclient.common.hdfs;

import java.net.URI;

/**
 * A path of a file system, as a URI ({@code hdfs://nn:8020/dir/file} or {@code /dir/file}).
 */
public class Path {
  private final URI uri;

  /**
   * uri may lack scheme and authority; toString then gives just the path.
   */
  public Path(URI uri) {
    this.uri = uri;
  }

  public URI toUri() {
    return uri;
  }

  @Override
  public String toString() {
    return uri.toString();
  }
}
