/*
 * Holds static installation data for CDH releases on managed hosts: a version-sorted table of
 * repository URLs, Java version ranges per CDH major, distribution types with their suffixes, and
 * an enum of installable packages, each tagged with the CDH majors it belongs to and with its
 * install options. All of it is built once, during class initialization. The two tables at the end
 * filter InstallPackage.values() by the skipInstall and initDCheck flags and then file each
 * package under every major in its version set, which gives two multimaps keyed by major. The
 * public helpers filter or rename any package collection a caller passes in.
 */
package com.wellerix.cmf;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

/**
 * A list of CDH resources for the purpose of installation in CM managed hosts: repository
 * locations, supported distributions and installable packages.
 */
public class CDHResources {

  /**
   * Both base URLs are read from system properties once, when the class initializes; setting a
   * property afterwards changes nothing, so it must be set before first use.
   */
  public static final String BASE_ARCHIVE_URL =
      System.getProperty("com.wellerix.cmf.CDHResources.BaseArchiveURL",
          "https://archive.vendor.example");
  /**
   * Holds one %s placeholder; every entry built from it stays a format string until a caller fills
   * that slot.
   */
  public static final String BASE_PAYWALL_ARCHIVE_URL_FORMAT_STR =
      System.getProperty("com.wellerix.cmf.CDHResources.BasePaywallArchiveURLFormat",
          "https://%sarchive.vendor.example/p");

  // The URL for CDH repositories, per version; the flag marks paywalled repositories,
  // whose URL is still a format string.
  public static final NavigableMap<Release, Tuples.BiTuple<Boolean, String>> CDH_REPOSITORY;
  static {
    // Keys sort by Release natural ordering, so the map can be navigated by version; a duplicate
    // key would make build() throw and fail class initialization.
    ImmutableSortedMap.Builder<Release, Tuples.BiTuple<Boolean, String>> builder =
        ImmutableSortedMap.naturalOrder();
    // 0 indicates that this is the default archive for all releases lower than CDH5.0.0.
    builder.put(Release.of("CDH", 0, 0, 0),
        Tuples.BiTuple.of(false, BASE_ARCHIVE_URL));
    builder.put(CdhReleases.CDH5_0_0,
        Tuples.BiTuple.of(false, BASE_ARCHIVE_URL + "/cdh5/redhat/6/x86_64/cdh/"));
    builder.put(CdhReleases.CDH6_0_0, Tuples.BiTuple.of(false, BASE_ARCHIVE_URL + "/cdh6/"));
    // Flag true: the stored value is BASE_PAYWALL_ARCHIVE_URL_FORMAT_STR plus "/cdh6/", which
    // still contains the unfilled %s.
    builder.put(CdhReleases.CDH6_3_3, Tuples.BiTuple.of(true,
        BASE_PAYWALL_ARCHIVE_URL_FORMAT_STR + "/cdh6/"));
    builder.put(CdhReleases.CDH7_0_0, Tuples.BiTuple.of(false, BASE_ARCHIVE_URL + "/cdh7/"));
    builder.put(CdhReleases.CDH7_1_0, Tuples.BiTuple.of(true,
        BASE_PAYWALL_ARCHIVE_URL_FORMAT_STR + "/cdh7/"));
    // build() freezes the entries, so the map cannot be changed at run time.
    CDH_REPOSITORY = builder.build();
  }

  // The JDK version ranges supported by each CDH major version.
  public static final Map<Long, Range> requiredJavaVersionForCdh =
      new ImmutableMap.Builder<Long, Range>()
          .put(5L, Range.closed(1.7d, 1.8d))
          .put(6L, Range.closed(1.8d, 11.0d))
          .put(7L, Range.closed(1.8d, 11.0d))
          .build();

  // CDH major version sets; these must be initialized before the package maps below.
  private static final Set<Long> CDH5 = makeSet(5L);
  /**
   * These sets come from Constants; their contents decide which multimap keys each package using
   * them is filed under.
   */
  private static final Set<Long> CDH3_PLUS = Constants.SERVICE_MAJOR_VERSIONS_SINCE_CDH3;
  private static final Set<Long> CDH4_PLUS = Constants.SERVICE_MAJOR_VERSIONS_SINCE_CDH4;
  private static final Set<Long> CDH5_PLUS = Constants.SERVICE_MAJOR_VERSIONS_SINCE_CDH5;
  private static final Set<Long> CDH6_PLUS = Constants.SERVICE_MAJOR_VERSIONS_SINCE_CDH6;
  /**
   * The -1L entry is taken as given. Packages using this set are filed under every key it holds,
   * 7 included, by getPackagesByVersion.
   */
  private static final Set<Long> ALL_VERSIONS = makeSet(3L, 4L, 5L, 6L, 7L, -1L);

  /**
   * Short aliases so the InstallPackage constants below stay compact.
   */
  private static final PackageOption ALWAYS_INSTALL = PackageOption.ALWAYS_INSTALL;
  private static final PackageOption SKIP_INSTALL = PackageOption.SKIP_INSTALL;
  private static final PackageOption X86_64 = PackageOption.X86_64;
  private static final PackageOption OPTIONAL = PackageOption.OPTIONAL;
  private static final PackageOption INITD_CHECK = PackageOption.INITD_CHECK;

  public enum DistroType {
    RPM, DEB
  }

  public enum Distro {
    // Red Hat variants.
    UNKNOWN(DistroType.RPM, "unknown"),
    RHEL5(DistroType.RPM, "el5"),
    RHEL6(DistroType.RPM, "el6"),
    RHEL7(DistroType.RPM, "el7"),
    // SUSE variants.
    SLES11(DistroType.RPM, "sles11"),
    SLES12(DistroType.RPM, "sles12"),
    // Debian variants.
    DEBIAN_SQUEEZE(DistroType.DEB, "squeeze"),
    DEBIAN_WHEEZY(DistroType.DEB, "wheezy"),
    DEBIAN_JESSIE(DistroType.DEB, "jessie"),
    UBUNTU_LUCID(DistroType.DEB, "lucid"),
    UBUNTU_MAVERICK(DistroType.DEB, "maverick"),
    UBUNTU_PRECISE(DistroType.DEB, "precise"),
    UBUNTU_TRUSTY(DistroType.DEB, "trusty"),
    UBUNTU_XENIAL(DistroType.DEB, "xenial"),
    UBUNTU_BIONIC(DistroType.DEB, "bionic"),
    // RedHat variants for PPC
    RHEL7_PPC64LE(DistroType.RPM, "el7.ppc64le");

    private final DistroType type;
    private final String suffix;

    Distro(DistroType type, String suffix) {
      this.type = type;
      this.suffix = suffix;
    }

    public DistroType getType() {
      return type;
    }

    public String getSuffix() {
      return suffix;
    }

    /**
     * Built from the suffix of each constant; ImmutableMap.Builder rejects duplicate keys at
     * build(), so two constants sharing a suffix would fail initialization of the enum.
     */
    private static final Map<String, Distro> SUFFIX_MAP;

    static {
      ImmutableMap.Builder<String, Distro> b = ImmutableMap.builder();
      for (Distro d : Distro.values()) {
        b.put(d.getSuffix(), d);
      }
      SUFFIX_MAP = b.build();
    }

    /**
     * Exact, case-sensitive lookup: "el7.ppc64le" gives RHEL7_PPC64LE, while "EL7" or a null
     * suffix finds nothing and throws IllegalArgumentException instead of returning null.
     */
    public static Distro valueOfSuffix(String suffix) {
      Distro ret = SUFFIX_MAP.get(suffix);
      if (ret == null) {
        throw new IllegalArgumentException("Unknown Distro suffix: " + suffix);
      }
      return ret;
    }
  }

  /**
   * The release kinds of CM, each with an i18n label.
   */
  public enum CMRelease {
    MATCHING, CUSTOM;
    private static final String I18N_PREFIX = "label.cmRelease.";

    /**
     * MATCHING gives "label.cmRelease.matching" and CUSTOM gives "label.cmRelease.custom".
     */
    public String getLabel() {
      switch (this) {
        case MATCHING:
        case CUSTOM:
          return I18N_PREFIX + name().toLowerCase();
        default:
          return name();
      }
    }
  }

  /**
   * Options passed to the InstallPackage constructor; each one sets the matching boolean field
   * there.
   */
  private enum PackageOption {
    ALWAYS_INSTALL,
    X86_64,
    OPTIONAL,
    SKIP_INSTALL,
    INITD_CHECK,
  }

  /**
   * ImmutableSet.copyOf keeps first-seen order, drops duplicates and throws NullPointerException
   * on a null element.
   */
  private static <T> Set<T> makeSet(T... elements) {
    return ImmutableSet.copyOf(elements);
  }

  // Packages installable on managed hosts, with the CDH major versions they belong to.
  public static enum InstallPackage {
    /**
     * Declaration order here is the order getAllPackagesForInstall and getAllPackagesForInitDCheck
     * walk, so it is also the order of the values under each version key in the multimaps.
     */
    JDK8("openjdk8", ALL_VERSIONS, ALWAYS_INSTALL, X86_64),
    CLOUDERA_MGR_AGENT("cloudera-manager-agent", ALL_VERSIONS,
        ALWAYS_INSTALL),
    CLOUDERA_MGR_DAEMONS("cloudera-manager-daemons", ALL_VERSIONS,
        ALWAYS_INSTALL),
    // Bigtop
    BIGTOP_UTLS("bigtop-utils", CDH4_PLUS),
    BIGTOP_JSVC("bigtop-jsvc", CDH4_PLUS),
    BIGTOP_TOMCAT("bigtop-tomcat", CDH5),
    // HADOOP KMS (Key Management Server) packages
    KMS("hadoop-kms", CDH5_PLUS, OPTIONAL),
    KMS_SERVER("hadoop-kms-server", CDH5_PLUS, SKIP_INSTALL, INITD_CHECK),
    // Key Trustee Key Provider for KMS (Key Management Server)
    TRUSTEE_KEY_PROVIDER("keytrustee-keyprovider", CDH5_PLUS, OPTIONAL),
    // Hadoop
    HADOOP("hadoop", CDH4_PLUS),
    HADOOP_HDFS("hadoop-hdfs", CDH4_PLUS),
    HADOOP_HDFS_DN("hadoop-hdfs-datanode", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    HADOOP_HDFS_NN("hadoop-hdfs-namenode", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    HADOOP_HDFS_SNN("hadoop-hdfs-secondarynamenode", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    HADOOP_HDFS_ZKFC("hadoop-hdfs-zkfc", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    HADOOP_HDFS_JN("hadoop-hdfs-journalnode", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    HADOOP_HTTPFS("hadoop-httpfs", CDH4_PLUS, INITD_CHECK),
    HADOOP_NFS("hadoop-hdfs-nfs3", CDH5_PLUS),
    HADOOP_MAPREDUCE("hadoop-mapreduce", CDH4_PLUS),
    HADOOP_MAPREDUCE_HS("hadoop-mapreduce-historyserver", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    HADOOP_YARN("hadoop-yarn", CDH4_PLUS),
    HADOOP_YARN_NM("hadoop-yarn-nodemanager", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    HADOOP_YARN_PS("hadoop-yarn-proxyserver", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    HADOOP_YARN_RM("hadoop-yarn-resourcemanager", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    HADOOP_CLIENT("hadoop-client", CDH4_PLUS),
    // MR1 packages, CDH5 only.
    HADOOP_020_MAPREDUCE("hadoop-0.20-mapreduce", CDH5),
    HADOOP_020_MR_JT("hadoop-0.20-mapreduce-jobtracker", CDH5, SKIP_INSTALL, INITD_CHECK),
    HADOOP_020_MR_JTHA("hadoop-0.20-mapreduce-jobtrackerha", CDH5, SKIP_INSTALL, INITD_CHECK),
    HADOOP_020_MR_TT("hadoop-0.20-mapreduce-tasktracker", CDH5, SKIP_INSTALL, INITD_CHECK),
    HADOOP_HDFS_FUSE("hadoop-hdfs-fuse", CDH4_PLUS),
    // ZooKeeper
    ZOOKEEPER("zookeeper", CDH4_PLUS),
    ZOOKEEPER_SERVER("zookeeper-server", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    // HBase
    HBASE("hbase", CDH4_PLUS),
    HBASE_MASTER("hbase-master", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    HBASE_REGIONSERVER("hbase-regionserver", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    HBASE_REST("hbase-rest", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    HBASE_THRIFT("hbase-thrift", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    // Hive
    HIVE("hive", CDH4_PLUS),
    HIVE_HBASE("hive-hbase", CDH5_PLUS),
    HIVE_JDBC("hive-jdbc", CDH5_PLUS),
    HIVE_METASTORE("hive-metastore", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    HIVE_SERVER2("hive-server2", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    // Oozie
    OOZIE_CLIENT("oozie-client", CDH3_PLUS),
    OOZIE("oozie", CDH3_PLUS, INITD_CHECK),
    // Parquet
    PARQUET("parquet", CDH5_PLUS),
    // Pig
    PIG("pig", CDH4_PLUS),
    // Hue
    HUE("hue", CDH6_PLUS),
    HUE_PLUGINS("hue-plugins", CDH5),
    HUE_COMMON("hue-common", CDH5, X86_64),
    HUE_HBASE("hue-hbase", CDH5),
    HUE_IMPALA("hue-impala", CDH5),
    HUE_BEESWAX("hue-beeswax", CDH5),
    HUE_SQOOP("hue-sqoop", CDH5),
    HUE_PIG("hue-pig", CDH5),
    HUE_SEARCH("hue-search", CDH5),
    HUE_ZOOKEEPER("hue-zookeeper", CDH5),
    HUE_RDBMS("hue-rdbms", CDH5),
    HUE_SPARK("hue-spark", CDH5),
    HUE_SECURITY("hue-security", CDH5, OPTIONAL),
    HUE_SERVER("hue-server", CDH5, SKIP_INSTALL, INITD_CHECK),
    // Sqoop
    SQOOP("sqoop", CDH3_PLUS),
    // Flume; the agent package name is kept as spelled here.
    FLUME_NG_AGENT("flumg-ng-agent", CDH3_PLUS, SKIP_INSTALL, INITD_CHECK),
    FLUME_NG("flume-ng", CDH3_PLUS, OPTIONAL),
    // Impala
    IMPALA("impala", CDH4_PLUS),
    IMPALA_SHELL("impala-shell", CDH4_PLUS),
    IMPALA_SERVER("impala-server", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    // LLama
    LLAMA("llama", CDH5),
    LLAMA_MASTER("llama-master", CDH5, SKIP_INSTALL, INITD_CHECK),
    // Solr
    SOLR("solr", CDH4_PLUS),
    SOLR_DOC("solr-doc", CDH4_PLUS),
    SEARCH("search", CDH4_PLUS),
    SENTRY("sentry", CDH4_PLUS, OPTIONAL),
    SENTRY_HDFS_PLUGIN("sentry-hdfs-plugin", CDH5_PLUS, OPTIONAL),
    SOLR_MAPREDUCE("solr-mapreduce", CDH4_PLUS),
    SOLR_SERVER("solr-server", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    HBASE_SOLR("hbase-solr", CDH4_PLUS),
    HBASE_SOLR_DOC("hbase-solr-doc", CDH4_PLUS),
    HBASE_SOLR_INDEXER("hbase-solr-indexer", CDH4_PLUS, SKIP_INSTALL, INITD_CHECK),
    SOLR_CRUNCH("solr-crunch", CDH5_PLUS, OPTIONAL),
    // Sqoop 2
    SQOOP2_CLIENT("sqoop2-client", CDH5, OPTIONAL),
    SQOOP2("sqoop2", CDH5, OPTIONAL),
    SQOOP2_SERVER("sqoop2-server", CDH5, SKIP_INSTALL, INITD_CHECK),
    // WebHCat
    HIVE_HCATALOG("hive-hcatalog", CDH5_PLUS, OPTIONAL),
    HIVE_WEBHCAT("hive-webhcat", CDH5_PLUS, OPTIONAL),
    HIVE_WEBHCAT_SERVER("hive-webhcat-server", CDH5_PLUS, SKIP_INSTALL, INITD_CHECK),
    // Crunch
    CRUNCH("crunch", CDH5),
    // Spark
    SPARK("spark-core", CDH5_PLUS),
    SPARK_PYTHON("spark-python", CDH5_PLUS),
    SPARK_HISTORY_SERVER("spark-history-server", CDH5_PLUS, SKIP_INSTALL, INITD_CHECK),
    SPARK_MASTER("spark-master", CDH5, SKIP_INSTALL, INITD_CHECK),
    SPARK_WORKER("spark-worker", CDH5, SKIP_INSTALL, INITD_CHECK),
    // Avro
    AVRO_LIBS("avro-libs", CDH5_PLUS),
    AVRO_DOC("avro-doc", CDH5_PLUS),
    AVRO_TOOLS("avro-tools", CDH5_PLUS),
    // Kafka
    KAFKA("kafka", CDH6_PLUS),
    KAFKA_SERVER("kafka-server", CDH6_PLUS, SKIP_INSTALL, INITD_CHECK),
    KAFKA_MIRROR_MAKER("kafka-mirror-maker", CDH6_PLUS, SKIP_INSTALL, INITD_CHECK),
    // Kudu
    KUDU("kudu", CDH5_PLUS, OPTIONAL),
    KUDU_MASTER("kudu-master", CDH5_PLUS, SKIP_INSTALL, INITD_CHECK),
    KUDU_TSERVER("kudu-tserver", CDH5_PLUS, SKIP_INSTALL, INITD_CHECK);

    public final String name;
    public final Set<Long> cdhVersions;
    // If true, the package is always installed.
    public final boolean alwaysInstall;
    // If true, the package is x86_64 only.
    public final boolean x86_64;
    // If true, the package is optional and is listed with an "#optional#" prefix.
    public final boolean optional;
    // If true, the package is left out of the install list.
    public final boolean skipInstall;
    // If true, we have a check for it in /etc/init.d.
    public final boolean initDCheck;

    /**
     * Validates the arguments and folds the option list into flags. With no options, as for
     * HADOOP, all five flags stay false; KMS_SERVER's SKIP_INSTALL and INITD_CHECK set skipInstall
     * and initDCheck. A failed check throws while the enum initializes, which makes every later
     * use of InstallPackage fail, so a bad constant shows up at class load.
     */
    InstallPackage(String name, Set<Long> cdhVersions,
        PackageOption... packageOptions) {
      Preconditions.checkNotNull(name, "Null name");
      Preconditions.checkNotNull(cdhVersions, "Null cdhVersions");
      Preconditions.checkArgument(!cdhVersions.isEmpty(), "empty cdhVersions");
      boolean alwaysInstall = false;
      boolean x86_64 = false;
      boolean optional = false;
      boolean skipInstall = false;
      boolean initDCheck = false;
      // Repeating an option does no harm; it only sets the same flag again.
      for (PackageOption p : packageOptions) {
        Preconditions.checkNotNull(p, "Null packageOption");
        switch(p) {
          case ALWAYS_INSTALL:
            alwaysInstall = true;
            break;
          case X86_64:
            x86_64 = true;
            break;
          case OPTIONAL:
            optional = true;
            break;
          case SKIP_INSTALL:
            skipInstall = true;
            break;
          case INITD_CHECK:
            initDCheck = true;
            break;
          default:
            Preconditions.checkArgument(false, "unsupported PackageOption: " + p);
            break;
        }
      }
      // Rejects x86_64 together with optional: the message says the node preparation script cannot
      // parse the optional prefix in its x86_64 list.
      Preconditions.checkArgument(!x86_64 || !optional,
          "scm_prepare_node.sh does not support parsing x86_64 files for " +
              "optional prefix. Update the script or remove one package " +
              "option for " + name);
      // A package cannot be both always installed and left out of the install list.
      Preconditions.checkArgument(!alwaysInstall || !skipInstall, "can't always install and skip install for package " + name);

      this.name = name;
      // The version set is stored as passed, not copied.
      this.cdhVersions = cdhVersions;
      this.alwaysInstall = alwaysInstall;
      this.x86_64 = x86_64;
      this.optional = optional;
      this.skipInstall = skipInstall;
      this.initDCheck = initDCheck;
    }

    @Override
    public String toString() {
      // KMS prints "#optional#hadoop-kms" and HADOOP prints just "hadoop"; code that needs the
      // bare package name should read the name field or call packagesToBasicNames.
      return ((optional)? "#optional#" : "") + name;
    }
  };

  /** Get a map from CDH major number to all packages available in that major.
   */
  private static Multimap<Long, InstallPackage> getPackagesByVersion(
      Collection<InstallPackage> pkgs ) {
    // Each package is put once for every version in its set. For example, BIGTOP_TOMCAT, with CDH5
    // = {5}, lands only under key 5, while JDK8 lands under 3, 4, 5, 6, 7 and -1. Values under
    // each key keep the iteration order of the input.
    ImmutableMultimap.Builder<Long, InstallPackage> builder =
        ImmutableMultimap.builder();
    for (InstallPackage p : pkgs) {
      for (Long v : p.cdhVersions) {
        builder.put(v, p);
      }
    }
    return builder.build();
  }

  private static Collection<InstallPackage> getAllPackagesForInitDCheck() {
    // Keeps every initDCheck package, both the SKIP_INSTALL server packages and installable ones
    // such as HADOOP_HTTPFS and OOZIE.
    ImmutableSet.Builder<InstallPackage> builder = ImmutableSet.builder();
    for (InstallPackage p : InstallPackage.values()) {
      if (p.initDCheck) {
        builder.add(p);
      }
    }

    return builder.build();
  }

  private static Collection<InstallPackage> getAllPackagesForInstall() {
    // Drops skipInstall packages, so a server package such as HBASE_MASTER appears only in the
    // init.d table, while HADOOP_HTTPFS, which has INITD_CHECK but no SKIP_INSTALL, appears in
    // both tables.
    ImmutableSet.Builder<InstallPackage> builder = ImmutableSet.builder();
    for (InstallPackage p : InstallPackage.values()) {
      if (!p.skipInstall) {
        builder.add(p);
      }
    }

    return builder.build();
  }

  /**
   * Filters any caller collection by alwaysInstall and keeps its order; duplicates collapse, and
   * an empty input gives an empty set. Among the constants, only the first three carry this flag.
   */
  public static Set<InstallPackage> getAlwaysInstall(
      Collection<InstallPackage> pkgs) {
    ImmutableSet.Builder<InstallPackage> builder = ImmutableSet.builder();
    for (InstallPackage p : pkgs) {
      if (p.alwaysInstall) {
        builder.add(p);
      }
    }

    return builder.build();
  }

  /**
   * Same filter on the x86_64 flag; among the constants, only JDK8 and HUE_COMMON carry it.
   */
  public static Set<InstallPackage> getX86_64(
      Collection<InstallPackage> pkgs) {
    ImmutableSet.Builder<InstallPackage> builder = ImmutableSet.builder();
    for (InstallPackage p : pkgs) {
      if (p.x86_64) {
        builder.add(p);
      }
    }

    return builder.build();
  }

  /**
   * Returns the bare name field in input order, without the "#optional#" prefix that toString
   * adds; duplicates are kept because the result is a list.
   */
  public static Collection<String> packagesToBasicNames(Collection<InstallPackage> pkgs) {
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    for (InstallPackage p : pkgs) {
      builder.add(p.name);
    }

    return builder.build();
  }

  // For convenience, we keep the package list per version.
  public static final Multimap<Long, InstallPackage> INSTALL_PACKAGES_BY_VERSION =
      getPackagesByVersion(getAllPackagesForInstall());

  // For convenience, we keep the packages with init.d check per version.
  public static final Multimap<Long, InstallPackage> INITD_CHECK_PACKAGE_BY_VERSION =
      getPackagesByVersion(getAllPackagesForInitDCheck());
}
