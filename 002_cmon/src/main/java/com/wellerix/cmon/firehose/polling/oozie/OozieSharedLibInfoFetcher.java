package com.wellerix.cmon.firehose.polling.oozie;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.oozie.OozieSharedLibFetchStatus;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.UrlUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OozieSharedLibInfoFetcher implements OozieMetricsFetcher {

  private static final Logger LOG = LoggerFactory.getLogger(OozieSharedLibInfoFetcher.class);
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  @JsonIgnoreProperties(ignoreUnknown=true)
  static class OozieBuildVersion {
    public String buildVersion;

    @JsonProperty
    public void setBuildVersion(String buildVersion) {
      this.buildVersion = buildVersion;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown=true)
  static class OozieSharedLibList {
    public List<OozieSharedLib> sharedLibs = Lists.newArrayList();

    @JsonProperty
    public void setSharelib(List<OozieSharedLib> sharedLibs) {
      // always keep a non-null list, even when the JSON has no entries
      this.sharedLibs = Lists.newArrayList();
      if (null == sharedLibs) {
        return;
      } else {
        this.sharedLibs.addAll(sharedLibs);
      }
    }
  }

  @JsonIgnoreProperties(ignoreUnknown=true)
  static class OozieSharedLib {
    public String name;
    public List<String> files;

    @JsonProperty
    public void setName(String name) {
      this.name = name;
    }

    @JsonProperty
    public void setFiles(List<String> files) {
      // always keep a non-null list, even when the JSON has no entries
      this.files = Lists.newArrayList();
      if (null == files) {
        return;
      } else {
        this.files.addAll(files);
      }
    }
  }
  /**
   * Captures everything after "oozie-sharelib-oozie-" up to ".jar", for example
   * "/lib/oozie-sharelib-oozie-4.1.0.jar" gives "4.1.0"; the whole path must match.
   */
  private static Pattern oozieSharedLibRegex = Pattern.compile(".*oozie-sharelib-oozie-(.+)\\.jar");

  private final String mr1SharedLibSubstring;
  private final String hadoopConfDirPropName;

  /**
   * @param mr1SharedLibSubstr string used to detect when MapReduce is running in MapReduce1.
   *        null or empty string disables detection of MapReduce1 and shared lib containing it
   * @param hadoopConfDirPropName property name that is used to get hadoop config dir.
   */
  OozieSharedLibInfoFetcher(String hadoopConfDirPropName, String mr1SharedLibSubstr) {
    // Stored as given; null or blank disables MapReduce1 detection in extractMapReduceService.
    this.mr1SharedLibSubstring = mr1SharedLibSubstr;
    this.hadoopConfDirPropName = hadoopConfDirPropName;
  }

  /**
   * @param oozieServerBaseUrl oozie server base URL
   * @param timeout connect and read timeout
   * @param httpConnConfigurator see {@link HttpConnectionConfigurator}
   * @param requiresAuthentication true iff the client must authenticate itself when making a connection
   * @param serviceVersion version of the service being monitored by this metrics fetcher
   * @param metrics data structure to which the fetcher will write to
   */
  @Override
  public void fetch(
      String oozieServerBaseUrl,
      Duration timeout,
      @Nullable HttpConnectionConfigurator httpConnConfigurator,
      boolean requiresAuthentication,
      Release serviceVersion,
      OozieMetrics metrics) throws IOException {
    Preconditions.checkNotNull(oozieServerBaseUrl);
    Preconditions.checkNotNull(timeout);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(serviceVersion);

    // set the status to failed before we try to do anything
    metrics.sharedLibInfo.fetchStatus = OozieSharedLibFetchStatus.FAIL;

    OozieBuildVersion versionInfo =
        fetchBuildVersion(oozieServerBaseUrl, timeout, httpConnConfigurator, requiresAuthentication, metrics.serverName);

    OozieSharedLibList oozieSharedLibList =
        fetchSharedLibList(oozieServerBaseUrl, timeout, httpConnConfigurator, requiresAuthentication, metrics.serverName);

    String mrService =
        fetchMapReduceService(oozieServerBaseUrl, timeout, httpConnConfigurator, requiresAuthentication, metrics.serverName);

    // set the status to success, meaning - we will write all data from this fetch later
    metrics.sharedLibInfo.fetchStatus = OozieSharedLibFetchStatus.SUCCESS;
    metrics.sharedLibInfo.buildVersion = versionInfo.buildVersion;
    String extractedVersion = extractSharedLibVersion(oozieSharedLibList);
    metrics.sharedLibInfo.installedVersion = extractedVersion;
    metrics.sharedLibInfo.effectiveMapReduceService = mrService;
    metrics.sharedLibInfo.installedSharedLibMrJarType = extractMapReduceService(oozieSharedLibList);

    // An empty version is only logged, not treated as a failure; the file names of each shared lib
    // are logged to show why the regex did not match.
    if (StringUtils.isEmpty(extractedVersion)) {
      THROTTLED_LOG.info(String.format("Not able to extract shared library version for Oozie Server %s", metrics.serverName));
      for (OozieSharedLib sharedLib : oozieSharedLibList.sharedLibs) {
        THROTTLED_LOG.info(
            String.format("Shared library %s on server %s has following files: %s", sharedLib.name, metrics.serverName,Joiner.on(',').join(sharedLib.files)));
      }
    }
  }

  private String fetchMapReduceService(String oozieServerBaseUrl,
                                       Duration timeout,
                                       HttpConnectionConfigurator httpConnConfigurator,
                                       boolean requiresAuthentication,
                                       String serverName) throws IOException {
    Preconditions.checkNotNull(oozieServerBaseUrl);
    Preconditions.checkNotNull(timeout);
    Preconditions.checkNotNull(serverName);

    InputStream is = null;
    try {
      is = getInputStream(oozieServerBaseUrl + "/v1/admin/configuration",
                          timeout,
                          httpConnConfigurator,
                          requiresAuthentication);

      String mrService = parseOozieMrServiceJson(is);

      // An empty service is turned into a JsonRuntimeException so it is logged and rethrown like a
      // parse failure, and the fetch status stays FAIL.
      if (StringUtils.isEmpty(mrService)) {
        throw new JsonUtil2.JsonRuntimeException(
            new RuntimeException(String.format("Oozie MapReduce service is empty on Oozie Server %s", serverName)));
      }

      return mrService;
    } catch (IOException ex) {
      THROTTLED_LOG.warn(String.format("IOException when getting MapReduce service for server %s", serverName), ex);
      throw ex;
    } catch (JsonUtil2.JsonRuntimeException ex) {
      THROTTLED_LOG.warn(String.format("Json Parsing exception when getting MapReduce service for server %s", serverName), ex);
      throw ex;
    } finally {
      // Closes the stream on every path, including when getInputStream threw and the stream is
      // still null.
      IOUtils.closeQuietly(is);
    }
  }

  @VisibleForTesting
  protected String parseOozieMrServiceJson(InputStream is) {
    Map<String, String> jsonFile = JsonUtil2.valueFromStream(Map.class, is);
    String value = jsonFile.get(hadoopConfDirPropName);
    // Only the exact value "*=yarn-conf" maps to YARN; any other value maps to MAPREDUCE. A
    // missing property leaves value null and this call throws a NullPointerException, which the
    // catch blocks in the caller do not log.
    if (value.equals("*=yarn-conf")) {
      return "YARN";
    } else {
      // the specific value indicates hadoop config dir for mapreduce
      return "MAPREDUCE";
    }
  }

  private OozieBuildVersion fetchBuildVersion(String oozieServerBaseUrl,
                                  Duration timeout,
                                  @Nullable HttpConnectionConfigurator httpConnConfigurator,
                                  boolean requiresAuthentication,
                                  String serverName) throws IOException {
    Preconditions.checkNotNull(oozieServerBaseUrl);
    Preconditions.checkNotNull(timeout);
    Preconditions.checkNotNull(serverName);

    InputStream is = null;
    try {
      is = getInputStream(oozieServerBaseUrl + "/v1/admin/build-version",
                          timeout,
                          httpConnConfigurator,
                          requiresAuthentication);

      OozieBuildVersion versionInfo = parseOozieBuildVersionJson(is);
      // A missing or empty build version is reported as a parse failure so the caller never stores
      // an empty build version with SUCCESS.
      if (StringUtils.isEmpty(versionInfo.buildVersion)) {
        throw new JsonUtil2.JsonRuntimeException(
            new RuntimeException(String.format("Oozie build-version is empty on Oozie Server %s", serverName)));
      }
      return versionInfo;
    } catch (IOException ex) {
      THROTTLED_LOG.warn(String.format("IOException when getting build-version for server %s", serverName), ex);
      throw ex;
    } catch (JsonUtil2.JsonRuntimeException ex) {
      THROTTLED_LOG.warn(String.format("Json Parsing exception when getting build-version for server %s", serverName), ex);
      throw ex;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  private OozieSharedLibList fetchSharedLibList(String oozieServerBaseUrl,
                                                Duration timeout,
                                                @Nullable HttpConnectionConfigurator httpConnConfigurator,
                                                boolean requiresAuthentication,
                                                String serverName) throws IOException {
    Preconditions.checkNotNull(oozieServerBaseUrl);
    Preconditions.checkNotNull(timeout);
    Preconditions.checkNotNull(serverName);

    OozieSharedLibList oozieSharedLibList = null;

    InputStream is = null;
    try {
      is = getInputStream(oozieServerBaseUrl + "/v1/admin/list_sharelib?lib=oozie",
                          timeout,
                          httpConnConfigurator,
                          requiresAuthentication);

      // No emptiness check here: an empty list is valid and later yields a null version and a null
      // MapReduce type.
      oozieSharedLibList = parseOozieSharedLibListJson(is);
    } catch (IOException ex) {
      THROTTLED_LOG.warn(String.format("IOException when getting shared library list for server %s", serverName), ex);
      throw ex;
    } catch (JsonUtil2.JsonRuntimeException ex) {
      THROTTLED_LOG.warn(String.format("Json Parsing exception when getting shared library list for server %s", serverName), ex);
      throw ex;
    } finally {
      IOUtils.closeQuietly(is);
    }

    return oozieSharedLibList;
  }

  @VisibleForTesting
  protected OozieBuildVersion parseOozieBuildVersionJson(InputStream is) {
    return JsonUtil2.valueFromStream(OozieBuildVersion.class, is);
  }

  @VisibleForTesting
  protected OozieSharedLibList parseOozieSharedLibListJson(InputStream is) {
    return JsonUtil2.valueFromStream(OozieSharedLibList.class, is);
  }

  private boolean noSharedLibInfo(OozieSharedLibList oozieSharedLibList) {
    // Treats a null list object, a null list and an empty list alike, so both extract methods
    // return null (unknown) for all three.
    if (null == oozieSharedLibList || null == oozieSharedLibList.sharedLibs || oozieSharedLibList.sharedLibs.size() == 0) {
      return true;
    }
    return false;
  }

  /**
   * Try to find in oozieSharedLibList a file that matches the regex for Oozie Shared Lib version.
   * @param oozieSharedLibList should be the object unmarshalled from the Oozie Shared Lib JSON data
   * @return string representing the version of the oozie shared lib, null if unable to parse
   */
  @VisibleForTesting
  protected String extractSharedLibVersion(OozieSharedLibList oozieSharedLibList) {
    if (noSharedLibInfo(oozieSharedLibList)) {
      return null;
    }

    // The first matching file in list order wins; later matches are ignored.
    for (OozieSharedLib sharedLib : oozieSharedLibList.sharedLibs) {
      for (String file : sharedLib.files) {
        Matcher m = oozieSharedLibRegex.matcher(file);
        if (m.matches()) {
          return m.group(1);
        }
      }
    }
    return null;
  }

  /**
   * @param oozieSharedLibList should be the object unmarshalled from the Oozie Shared Lib JSON data
   * @return String representation of MapReduce Service that the installed shared lib supports.
   * The return value can have one of the following values: {"YARN", "MAPREDUCE", null}.
   * If the return value is "YARN", or "MAPREDUCE", the only thing that can be inferred
   * with high degree of confidence is that the shared library contains MapReduce version that will work with
   * either MapReduce1 service or with YARN. However, it doesn't necessarily mean that the shared lib won't work for
   * other MapReduce implementations.
   * A return value of null is to be interpreted as unknown status of what MapReduce service versions the
   * installed shared lib supports.
   */
  @VisibleForTesting
  protected String extractMapReduceService(OozieSharedLibList oozieSharedLibList) {
    if (noSharedLibInfo(oozieSharedLibList)) {
      return null;
    }

    // A null or blank substring skips detection, so any non-empty list is reported as YARN.
    if (StringUtils.isNotBlank(mr1SharedLibSubstring)) {
      for (OozieSharedLib sharedLib : oozieSharedLibList.sharedLibs) {
        for (String file : sharedLib.files) {
          // Plain substring match on the file path; one matching file in any shared lib is enough
          // to report MAPREDUCE.
          if (file.contains(mr1SharedLibSubstring)) {
            return "MAPREDUCE";
          }
        }
      }
    }
    return "YARN";
  }

  @VisibleForTesting
  protected InputStream getInputStream(String url,
                                       Duration timeout,
                                       HttpConnectionConfigurator httpConnConfigurator,
                                       boolean requiresAuthentication) throws IOException {
    // The same duration is used as both connect and read timeout.
    return UrlUtil.readUrlWithTimeouts(url, timeout, timeout, httpConnConfigurator, UrlUtil.EMPTY_REQUEST_PROPERTIES, requiresAuthentication);
  }
}
