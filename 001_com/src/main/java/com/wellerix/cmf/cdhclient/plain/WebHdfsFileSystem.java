/*
 * Serves HDFS file calls over HTTP. A request URL is built by url(), a connection with fixed
 * timeouts is made by open(URL, String), the status is checked by check(), and call() parses the
 * JSON body. The three fields are fixed at construction. The user name is read from
 * PlainUser.current() for each request, so one instance serves whatever user the calling thread
 * acts as. Writes are held in memory and sent to the DataNode when the stream is closed, and reads
 * load the whole file when it is opened.
 */
package com.wellerix.cmf.cdhclient.plain;

import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.FileAlreadyExistsException;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.Path;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A client of an HDFS NameNode's WebHDFS REST interface ({@code /webhdfs/v1}), for the file
 * calls the pollers make. Calls are made as the user of the calling thread
 * ({@link PlainUser#current()}). WebHDFS has no cache directive calls, so this is no
 * {@link DistributedFileSystem}.
 */
final class WebHdfsFileSystem implements FileSystem {
  /**
   * One mapper is shared by all instances and used only through readTree.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Used only by status() to turn WebHDFS paths back into full hdfs URIs.
   */
  private final String fsName;
  private final String baseUrl;
  /**
   * Applies to both connecting and reading on each connection.
   */
  private final int timeoutMs;

  /**
   * @param fsName the file system's URI ({@code hdfs://nameservice}), for its paths
   * @param httpAddress the NameNode's web address ({@code http://host:port})
   */
  WebHdfsFileSystem(String fsName, String httpAddress, int timeoutMs) {
    this.fsName = fsName;
    this.baseUrl = httpAddress + "/webhdfs/v1";
    this.timeoutMs = timeoutMs;
  }

  /**
   * The web address of the file system's NameNode from a client configuration: the (first) HA
   * NameNode of the nameservice, or {@code dfs.namenode.http(s)-address}.
   */
  static WebHdfsFileSystem create(URI fsUri, ImmutableMap<String, String> conf)
      throws IOException {
    // Only the exact value HTTPS_ONLY selects https. Any other policy, or none, uses the http
    // address keys.
    boolean https = "HTTPS_ONLY".equals(conf.get("dfs.http.policy"));
    String key = https ? "dfs.namenode.https-address" : "dfs.namenode.http-address";
    String ns = fsUri.getHost();
    String address = null;
    // Trace: with host ns1, "dfs.ha.namenodes.ns1" = "nn1,nn2" and no https, the key tried first
    // is "dfs.namenode.http-address.ns1.nn1". After that come "dfs.namenode.http-address.ns1" and
    // then the bare key.
    String namenodes = conf.get("dfs.ha.namenodes." + ns);
    if (namenodes != null) {
      // Only the first listed NameNode is used, trimmed, so " nn1 , nn2" gives "nn1". No failover
      // to the others happens.
      address = conf.get(key + "." + ns + "." + namenodes.split(",")[0].trim());
    }
    if (address == null) {
      address = conf.get(key + "." + ns);
    }
    if (address == null) {
      address = conf.get(key);
    }
    if (address == null) {
      throw new IOException("No " + key + " for " + fsUri + " in the client configuration");
    }
    // An absent key or "0" gives 60000 ms. Any other value must parse as an int, or a
    // NumberFormatException is thrown.
    int timeout = Integer.parseInt(conf.containsKey("dfs.socket.timeout")
        && !"0".equals(conf.get("dfs.socket.timeout")) ? conf.get("dfs.socket.timeout") : "60000");
    return new WebHdfsFileSystem(fsUri.toString(), (https ? "https://" : "http://") + address,
        timeout);
  }

  private URL url(String path, String op, String... params) throws IOException {
    // A path without a leading slash gets one, so "tmp/a" and "/tmp/a" give the same URL. The user
    // name is URL-encoded.
    StringBuilder sb = new StringBuilder(baseUrl).append(path.startsWith("/") ? "" : "/")
        .append(path).append("?op=").append(op).append("&user.name=")
        .append(URLEncoder.encode(PlainUser.current().getUserName(), "UTF-8"));
    // params are read as key/value pairs, so an odd last key is dropped. Only values are
    // URL-encoded.
    for (int i = 0; i + 1 < params.length; i += 2) {
      sb.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
    }
    return new URL(sb.toString());
  }

  private HttpURLConnection open(URL url, String method) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod(method);
    conn.setConnectTimeout(timeoutMs);
    conn.setReadTimeout(timeoutMs);
    // Redirects are off so that create() can read the NameNode's Location header itself.
    // open(String) turns them back on.
    conn.setInstanceFollowRedirects(false);
    return conn;
  }

  /**
   * The answer's JSON; a WebHDFS error answer becomes the matching IOException.
   */
  private JsonNode call(URL url, String method) throws IOException {
    HttpURLConnection conn = open(url, method);
    try {
      // The status is checked first because getInputStream throws a bare IOException on error
      // codes, which would lose the WebHDFS exception name.
      check(conn);
      try (InputStream in = conn.getInputStream()) {
        return MAPPER.readTree(in);
      }
    } finally {
      conn.disconnect();
    }
  }

  private static void check(HttpURLConnection conn) throws IOException {
    int code = conn.getResponseCode();
    // Codes below 400 pass, including the 307 redirect that the first step of create() expects.
    if (code < 400) {
      return;
    }
    String exception = null;
    String message = conn.getResponseMessage();
    InputStream err = conn.getErrorStream();
    if (err != null) {
      try {
        // path() yields a missing node rather than null, so an absent RemoteException leaves
        // exception null and keeps the HTTP reason phrase as the message.
        JsonNode remote = MAPPER.readTree(err).path("RemoteException");
        exception = remote.path("exception").asText(null);
        message = remote.path("message").asText(message);
      } catch (IOException e) {
        // no JSON error
      } finally {
        err.close();
      }
    }
    // A 404 maps to FileNotFoundException even without a JSON body. exists() relies on this type.
    if (code == 404 || "FileNotFoundException".equals(exception)) {
      throw new FileNotFoundException(message);
    }
    if ("FileAlreadyExistsException".equals(exception)) {
      // The path reported is the request URL's path, for example "/webhdfs/v1/tmp/a".
      throw new FileAlreadyExistsException(conn.getURL().getPath(), message);
    }
    // For example "WebHDFS 403 AccessControlException: Permission denied". With no JSON it reads
    // "WebHDFS 500: " followed by the reason phrase.
    throw new IOException("WebHDFS " + code + (exception == null ? "" : " " + exception)
        + ": " + message);
  }

  @Override
  public OutputStream create(final String path, boolean overwrite) throws IOException {
    // The NameNode answers with a redirect to a DataNode, to which the data is sent.
    HttpURLConnection conn = open(url(path, "CREATE", "overwrite", String.valueOf(overwrite)),
        "PUT");
    // Step one sends a PUT with no body to the NameNode. Its answer carries the DataNode URL to
    // which step two sends the data.
    final String location;
    try {
      check(conn);
      location = conn.getHeaderField("Location");
      if (location == null) {
        throw new IOException("WebHDFS CREATE of " + path + " gave no DataNode location");
      }
    } finally {
      conn.disconnect();
    }
    // The caller's bytes stay in memory until close(). Nothing is sent to the DataNode before
    // then, so a stream that is never closed sends nothing.
    return new ByteArrayOutputStream() {
      private boolean closed;

      @Override
      public void close() throws IOException {
        // The flag is set before sending, so a second close() neither sends the data again nor
        // retries a send that failed.
        if (closed) {
          return;
        }
        closed = true;
        HttpURLConnection put = open(new URL(location), "PUT");
        try {
          put.setDoOutput(true);
          put.setRequestProperty("Content-Type", "application/octet-stream");
          // Declaring the exact length lets the body be sent without chunked encoding.
          put.setFixedLengthStreamingMode(size());
          try (OutputStream out = put.getOutputStream()) {
            writeTo(out);
          }
          // The status is checked after the body is written, so a DataNode error surfaces as an
          // exception from close().
          check(put);
        } finally {
          put.disconnect();
        }
      }
    };
  }

  @Override
  public FSDataInputStream open(String path) throws IOException {
    HttpURLConnection conn = open(url(path, "OPEN"), "GET");
    // For reads the NameNode's redirect to a DataNode is followed automatically.
    conn.setInstanceFollowRedirects(true);
    final byte[] data;
    try {
      check(conn);
      try (InputStream in = conn.getInputStream()) {
        // The whole file is read into memory here, and the connection is released before the
        // stream is returned.
        data = ByteStreams.toByteArray(in);
      }
    } finally {
      conn.disconnect();
    }
    return new FSDataInputStream() {
      @Override
      public void readFully(long position, byte[] buffer) throws IOException {
        // Trace with a 10-byte file: position 6 with a 4-byte buffer fits (6+4=10), while position
        // 8 needs bytes up to 12 and throws.
        if (position < 0 || position + buffer.length > data.length) {
          throw new EOFException("Reached the end of the file");
        }
        // The cast cannot lose bits here, because the check above keeps position below
        // data.length, which is an int.
        System.arraycopy(data, (int) position, buffer, 0, buffer.length);
      }

      @Override
      public InputStream getInputStream() {
        // Each call returns a new stream that starts at byte 0.
        return new ByteArrayInputStream(data);
      }

      @Override
      public void close() {
      }
    };
  }

  @Override
  public boolean delete(String path, boolean recursive) throws IOException {
    // WebHDFS answers {"boolean": true|false}. A missing field reads as false.
    return call(url(path, "DELETE", "recursive", String.valueOf(recursive)), "DELETE")
        .path("boolean").asBoolean();
  }

  @Override
  public boolean mkdirs(String path, String permission) throws IOException {
    // WebHDFS takes the permission in octal
    String octal = new PlainFsPermission(permission).toString();
    return call(url(path, "MKDIRS", "permission", octal), "PUT").path("boolean")
        .asBoolean();
  }

  @Override
  public boolean exists(String path) throws IOException {
    try {
      // Only FileNotFoundException means absence. Other errors, such as a 403, propagate.
      getFileStatus(path);
      return true;
    } catch (FileNotFoundException e) {
      return false;
    }
  }

  @Override
  public FileStatus getFileStatus(String path) throws IOException {
    return status(path, call(url(path, "GETFILESTATUS"), "GET").path("FileStatus"));
  }

  @Override
  public FileStatus[] listStatus(String path) throws IOException {
    // A missing list yields a missing node, whose size is 0, so the result is an empty array.
    JsonNode list = call(url(path, "LISTSTATUS"), "GET").path("FileStatuses").path("FileStatus");
    FileStatus[] ret = new FileStatus[list.size()];
    // For example, "/tmp" and suffix "a" give "/tmp/a". "/tmp/" is used as it stands.
    String dir = path.endsWith("/") ? path : path + "/";
    for (int i = 0; i < ret.length; i++) {
      ret[i] = status(dir + list.get(i).path("pathSuffix").asText(), list.get(i));
    }
    return ret;
  }

  private FileStatus status(String path, final JsonNode status) {
    URI base = URI.create(fsName);
    final Path p;
    try {
      p = new Path(new URI(base.getScheme(), base.getAuthority(),
          path.startsWith("/") ? path : "/" + path, null, null));
    } catch (URISyntaxException e) {
      // Rethrown unchecked because status() declares no checked exceptions.
      throw new IllegalArgumentException(e);
    }
    return new FileStatus() {
      @Override
      public Path getPath() {
        return p;
      }

      @Override
      public boolean isDir() {
        // Only the type DIRECTORY counts. FILE and SYMLINK entries are not directories.
        return "DIRECTORY".equals(status.path("type").asText());
      }

      @Override
      public boolean isErasureCoded() {
        // Either marker is enough: a true ecBit, or any non-null ecPolicy.
        return status.path("ecBit").asBoolean(false) || status.hasNonNull("ecPolicy");
      }
    };
  }

  @Override
  public void setOwner(String path, String user, String group) throws IOException {
    // SETOWNER returns no body that is used, so only the status is checked.
    HttpURLConnection conn = open(url(path, "SETOWNER", "owner", user, "group", group), "PUT");
    try {
      check(conn);
    } finally {
      conn.disconnect();
    }
  }

  @Override
  public DistributedFileSystem safeGetDistributedFileSystem() {
    // The result is always null, since this class offers no cache directive calls.
    return null;
  }

  /**
   * Nothing is held open between calls, because each request disconnects its own connection.
   */
  @Override
  public void close() {
  }
}
