/*
 * Command-line tool that creates or inspects the Hive metastore schema in a MySQL, Oracle or
 * PostgreSQL database described by a properties file. createTables takes the newest DDL version
 * found in the MySQL scripts directory under the Hive home. It then looks for that version's
 * script for the configured database, first under the Hive home and then in an alternate
 * directory, and runs the script only when the database reports no tables. The other two commands
 * print a table count, or a schema version inferred from which marker tables exist. Every query
 * reads its connection details from the one DbConnectionContext given at construction.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.enterprise.dbutil.DbConnectionContext;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.SqlRunner;
import com.wellerix.enterprise.dbutil.SqlScriptRunner;
import com.wellerix.enterprise.dbutil.SqlScriptRunnerFactory;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to create the Hive metastore database schema
 */
public class HiveMetastoreDbUtil {
  private static final Logger LOG = LoggerFactory.getLogger(HiveMetastoreDbUtil.class);

  /**
   * Matches names like hive-schema-0.10.0.mysql.sql; group 1 is the three-part version, and the
   * database suffix must be lower-case letters.
   */
  private static final Pattern DDL_REGEX = Pattern.compile("hive-schema-(\\d+\\.\\d+\\.\\d+)\\.[a-z]+\\.sql");
  /**
   * Filled with a version and a directory name from getDbDirName, e.g. 0.10.0 and postgres give
   * hive-schema-0.10.0.postgres.sql.
   */
  private static final String DDL_FORMAT_STR = "hive-schema-%s.%s.sql";
  private static final String SCRIPTS_DIR_REL_PATH = "scripts/metastore/upgrade/".replace("/", File.separator);
  private static final FilenameFilter DDL_FILENAME_FILTER = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String name) {
      return DDL_REGEX.matcher(name).matches();
    }
  };
  /**
   * Sorts newest version first by comparing the three parts as integers: 0.10.0 precedes 0.9.0
   * because 9 - 10 is negative, an order a plain string sort would reverse.
   */
  private static final Comparator<File> DDL_SORTER = new Comparator<File>() {
    @Override
    public int compare(File o1, File o2) {
      String[] left = getVersionFromDdlFilename(o1).split("\\.");
      String[] right = getVersionFromDdlFilename(o2).split("\\.");
      for (int pos = 0; pos < 3; pos++) {
        int leftValue = Integer.parseInt(left[pos]);
        int rightValue = Integer.parseInt(right[pos]);
        if (leftValue != rightValue) {
          return rightValue - leftValue;
        }
      }
      return 0;
    }
  };

  private final DbConnectionContext context;
  private final File hiveHome;
  /**
   * Fallback searched by getDdl when the Hive home has no script for the version.
   */
  private final File alternateDdlDir;

  public HiveMetastoreDbUtil(DbConnectionContext context,
      String alternateDdlDir, String hiveHome) {
    // context must be non-null, since its database type is read before any field is set.
    Preconditions.checkArgument(!DbType.DERBY.equals(context.getDbType()),
        "Derby is not supported");
    this.context = context;
    // A null Hive home is accepted here; main checks HIVE_HOME only before --createTables, the
    // only command that builds a lib directory from it.
    this.hiveHome = null == hiveHome ? null : new File(hiveHome);
    this.alternateDdlDir = new File(alternateDdlDir);
  }

  private String detectHiveVersion() {
    // Reads the MySQL directory whatever database is configured; the version found then selects
    // the configured type's script in getDdl.
    List<File> results = listDdlInLib(DbType.MYSQL);
    if (results.isEmpty()) {
      throw new RuntimeException("Failed to detect version. No ddl files in mysql lib dir");
    }
    // After the newest-first sort, the head of the list holds the highest version.
    Collections.sort(results, DDL_SORTER);
    return getVersionFromDdlFilename(Iterables.getFirst(results, null));
  }

  private List<File> listDdlInLib(DbType dbType) {
    Preconditions.checkNotNull(dbType);
    File libDir = getLibDir(dbType);
    if (!libDir.exists()) {
      LOG.info("Path does not exist: " + libDir.getPath());
      return Collections.emptyList();
    }
    LOG.info("Listing ddls in dir: " + libDir.getPath());
    return Arrays.asList(libDir.listFiles(DDL_FILENAME_FILTER));
  }

  private File getLibDir(DbType dbType) {
    // A null type means the context's configured database, which is how getDdl calls this.
    if (null == dbType) {
      dbType = context.getDbType();
    }
    return new File(hiveHome.getPath() + File.separator +
        SCRIPTS_DIR_REL_PATH + getDbDirName(dbType));
  }

  private static String getDbDirName(DbType dbType) {
    switch (dbType) {
      case MYSQL:
      case ORACLE:
        // MySQL and Oracle use the type's properties value as the directory name.
        return dbType.getDbPropertiesValue();

      case POSTGRESQL:
        // Special case
        return "postgres";

      // Any other type fails here, even if it got past the constructor's Derby check.
      default:
        throw new IllegalArgumentException("Unhandled db type: " + dbType.name());
    }
  }

  private static String getVersionFromDdlFilename(File ddlFile) {
    Matcher m = DDL_REGEX.matcher(ddlFile.getName());
    // The filename filter normally ensures a match; an unmatched name fails here with
    // IllegalArgumentException before the group is read.
    Preconditions.checkArgument(m.matches());
    try {
      return m.group(1);
    } catch (RuntimeException e) {
      throw new RuntimeException("Not a ddl file: " + ddlFile.getPath(), e);
    }
  }

  private File getDdl(String version) {
    // Look in Hive home first
    File ret = getDdlFromDir(getLibDir(null), version);
    // Fallback to backups
    if (null == ret) {
      ret = getDdlFromDir(alternateDdlDir, version);
    }
    if (null == ret) {
      throw new RuntimeException("Could not find ddl script for Hive version " + version);
    }
    return ret;
  }

  private File getDdlFromDir(File dir, String version) {
    // Joins the detected version with the configured database's directory name, not the MySQL one
    // used for detection.
    File result = new File(dir, String.format(DDL_FORMAT_STR, version,
        getDbDirName(context.getDbType())));
    if (!result.exists()) {
      LOG.info("Ddl directory does not exist: " + dir.getPath());
      return null;
    }
    return result;
  }

  private int countTables() {
    DbType dbType = context.getDbType();
    String jdbcUrl = context.getJdbcUrl();
    String user = context.getUser();
    String password = context.getPassword();

    try {
      // The database name is resolved first because the count query is built from it and the user.
      String database = SqlRunner.getDatabaseName(dbType, jdbcUrl, user, password);
      // getOnlyElement throws unless exactly one row comes back; this failure and any SQL error
      // are rethrown unchecked.
      return Iterables.getOnlyElement(SqlRunner.runSingleQuery(dbType, jdbcUrl, user, password,
          dbType.getDbHandler().getCountTablesQuery(database, user), Integer.class));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Infers the schema version from the newest known table that is present.
  private int getSchemaVersion() {
    // Markers are tested newest first, so the first hit wins: a database holding both VERSION and
    // COLUMNS_V2 reports 12, and one with none reports -1.
    int version = -1;
    if (isTablePresent("VERSION")) {
      version = 12;
    } else if (isTablePresent("SKEWED_VALUES")) {
      version = 10;
    } else if (isTablePresent("COLUMNS_V2")) {
      version = 8;
    } else if (isTablePresent("INDEX_PARAMS")) {
      version = 7;
    } else if (isTablePresent("SEQUENCE_TABLE")) {
      version = 5;
    }
    return version;
  }

  private boolean isTablePresent(String tableName) {
    DbType dbType = context.getDbType();
    String jdbcUrl = context.getJdbcUrl();
    String user = context.getUser();
    String password = context.getPassword();
    try {
      Set<String> tableEntries =
          Sets.newHashSet(SqlRunner.runSingleQuery(dbType, jdbcUrl, user, password,
              dbType.getDbHandler().getTableExistQuery(tableName), String.class));
      // Any returned row counts as present; duplicate rows collapse in the set.
      if (tableEntries.size() < 1) {
        return false;
      }
      return true;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void runScript(File sqlScript) {
    LOG.info("Running sql script " + sqlScript.getPath());
    // Builds a runner from the shared connection context with a one-element script list.
    SqlScriptRunner scriptRunner =
        SqlScriptRunnerFactory.getSqlScriptRunner(
            context, ImmutableList.of(sqlScript.getPath()));
    scriptRunner.run();
  }

  public void createTables() {
    // Detection and script lookup come before the table count, so a missing script fails even on a
    // populated database.
    String version = detectHiveVersion();
    LOG.info("Detected Hive version " + version);
    File ddl = getDdl(version);
    LOG.info("Using ddl file: " + ddl.getPath());

    int tableCount = countTables();
    // Any nonzero count skips the script, so running it again on a populated database changes
    // nothing.
    if (tableCount > 0) {
      LOG.info("Hive Metastore Database Tables already exist. Found {} " +
          "tables. Skipping.", tableCount);
      return;
    }

    runScript(ddl);
    LOG.info("Successfully created Hive Metastore Database Tables.");
  }

  public void printSchemaVersion() {
    int currentSchemaVersion = getSchemaVersion();
    // Writes only the number to standard output, e.g. -1 when no marker table exists.
    System.out.println(currentSchemaVersion);
  }

  public void printTableCount() {
    int tableCount = countTables();
    System.out.println(tableCount);
  }

  private static final String USAGE = "usage: HiveMetastoreDbUtil databaseInfo.properties alternateDdlDir " +
      "\n--createTables " +
      "\n--printSchemaVersion " +
      "\n--printTableCount";

  private static DbConnectionContext parseDbContext(File propertiesFile)
      throws GeneralSecurityException {
    Properties dbProperties = new Properties();
    BufferedReader inStream = null;
    try {
      inStream = new BufferedReader(
          new InputStreamReader(new FileInputStream(propertiesFile), "UTF-8"));
      dbProperties.load(inStream);
    } catch (Exception e) {
      // Unreadable properties leave the context empty
    } finally {
      IOUtils.closeQuietly(inStream);
    }
    return new DbConnectionContext(dbProperties);
  }

  public static void main(String[] args) {
    // Needs exactly three arguments: the properties path, the alternate DDL directory and one
    // command; a wrong count exits with -1.
    if (args.length != 3) {
      System.err.println(USAGE);
      System.exit(-1);
    }

    String dbPropertiesPath = args[0];
    String alternateDdlDir = args[1];
    String command = args[2];
    // May be unset; only the --createTables branch checks it.
    String hiveHomePath = System.getenv("HIVE_HOME");

    DbConnectionContext context = null;
    try {
      context = parseDbContext(new File(dbPropertiesPath));
    } catch (Exception e) {
      System.err.println("Error parsing db context: " + e);
      System.exit(1);
    }

    HiveMetastoreDbUtil dbUtil = new HiveMetastoreDbUtil(context, alternateDdlDir, hiveHomePath);

    if ("--createTables".equals(command)) {
      // Checked after construction because the constructor accepts a null Hive home.
      Preconditions.checkArgument(!Strings.isNullOrEmpty(hiveHomePath),
          "HIVE_HOME must be set in environment");
      dbUtil.createTables();
    } else if ("--printSchemaVersion".equals(command)) {
      dbUtil.printSchemaVersion();
    } else if ("--printTableCount".equals(command)) {
      dbUtil.printTableCount();
    } else {
      System.err.println(USAGE);
      // An unknown command exits with 1, unlike the -1 used for a wrong argument count.
      System.exit(1);
    }
  }
}
