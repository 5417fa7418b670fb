package com.wellerix.cmon.tree;

import com.wellerix.cmon.tree.db.DbActivity;
import com.wellerix.cmon.tree.db.DbAttempt;
import com.wellerix.cmon.tree.db.TreeEntityManager;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.cmon.tree.db.DbActivityAttribute;
import com.wellerix.cmon.tree.db.DbActivityLastMetricValue;
import com.wellerix.cmon.tree.db.DbAttemptLastMetricValue;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the activities (with their attributes and last metric values) that
 * began before the activity retention, in batches. Attempts are deleted here
 * only where the database has no partitions; elsewhere their partitions
 * expire.
 */
public class ActivityAndAttemptPurgeService extends PeriodicEnterpriseService {
  private static final Logger LOG = LoggerFactory.getLogger(ActivityAndAttemptPurgeService.class);

  private static final Duration PURGE_INTERVAL = Duration.standardHours(1);

  /**
   * Deletes one batch of rows, through the given table of ids to delete.
   */
  interface DeleteCommand {
    /** @return the number of rows chosen for deletion in this batch */
    int delete(TreeEntityManager tem, String tableName, int deleteBatchSize);

    Class<?> getTableBeingPurged();
  }

  private final EntityManagerFactory emf;
  private final Duration activityPurgeDuration;
  private final Duration attemptPurgeDuration;
  private final int deleteBatchSize;

  public ActivityAndAttemptPurgeService(String name, EntityManagerFactory emf,
      Duration activityPurgeDuration, Duration attemptPurgeDuration, int deleteBatchSize) {
    super(PURGE_INTERVAL, name);
    // The batch loop ends only when a batch chooses fewer rows than this size, so a size of zero
    // would never end.
    Preconditions.checkArgument(deleteBatchSize > 0);
    this.emf = Preconditions.checkNotNull(emf);
    this.activityPurgeDuration = activityPurgeDuration;
    this.attemptPurgeDuration = attemptPurgeDuration;
    this.deleteBatchSize = deleteBatchSize;
  }

  /**
   * The end of the UTC day that was the given duration before now: rows that
   * began before it are purged, whole days at a time.
   */
  @VisibleForTesting
  static Instant getCutOff(Duration duration) {
    // A duration of 30 days, taken at 10:00 UTC, lands at 10:00 thirty days back and is rounded up
    // to the following midnight. Rows are therefore kept between 29 and 30 days. An exact midnight
    // stays as it is.
    return new DateTime(DateTimeZone.UTC).minus(duration).dayOfMonth().roundCeilingCopy()
        .toInstant();
  }

  @Override
  public void run() {
    final DbType dbType = DbType.getDatabaseType(emf);
    // Attempts go first because they are chosen through the begin time of their activity rows;
    // once those activities are deleted, their attempts can no longer be found this way.
    if (!DbType.canHandlePartitioning(dbType)) {
      runDeleteCommand(new PurgeByActivityBegin(dbType, getCutOff(attemptPurgeDuration),
          DbAttempt.class, "SELECT ID FROM %s WHERE ACTIVITY_ID IN (SELECT ID FROM %s WHERE BEGIN_TS <= :cutOff)",
          DbAttempt.class, DbActivity.class) {
        @Override
        void deleteChosen(TreeEntityManager tem, String ids) {
          // Last metric values reference their attempts, so they are deleted before the attempts.
          execute(tem, "DELETE FROM %s WHERE ATTEMPT_ID IN (SELECT ID FROM %s)",
              DbAttemptLastMetricValue.class, ids);
          execute(tem, "DELETE FROM %s WHERE ID IN (SELECT ID FROM %s)", DbAttempt.class, ids);
        }
      }, "CMON_PURGE_ATTEMPT");
    }
    runDeleteCommand(new PurgeByActivityBegin(dbType, getCutOff(activityPurgeDuration),
        DbActivity.class, "SELECT ID FROM %s WHERE BEGIN_TS <= :cutOff", DbActivity.class) {
      @Override
      void deleteChosen(TreeEntityManager tem, String ids) {
        // Children of a purged activity keep their rows but lose the parent link before the parent
        // row goes.
        execute(tem, "UPDATE %s SET PARENT_ID = NULL WHERE PARENT_ID IN (SELECT ID FROM %s)",
            DbActivity.class, ids);
        // Attributes and last values reference their activity, so they are deleted before it.
        execute(tem, "DELETE FROM %s WHERE ACTIVITY_ID IN (SELECT ID FROM %s)",
            DbActivityAttribute.class, ids);
        execute(tem, "DELETE FROM %s WHERE ACTIVITY_ID IN (SELECT ID FROM %s)",
            DbActivityLastMetricValue.class, ids);
        execute(tem, "DELETE FROM %s WHERE ID IN (SELECT ID FROM %s)", DbActivity.class, ids);
      }
    }, "CMON_PURGE_ACTIVITY");
  }

  /**
   * Creates the table of ids, runs the command in batches until a batch comes
   * back short, and drops the table again, also when the command fails.
   */
  @VisibleForTesting
  int runDeleteCommand(DeleteCommand cmd, String tableName) {
    // The id table is created and committed in its own transaction, so every batch transaction
    // sees it.
    TreeEntityManager tem = new TreeEntityManager(emf);
    try {
      tem.begin();
      tem.createPurgeTable(tableName);
      tem.commit();
    } finally {
      tem.close();
    }
    int total = 0;
    // The drop below only guards the batches; if creating the table fails, nothing is dropped.
    try {
      int deleted;
      do {
        tem = new TreeEntityManager(emf);
        try {
          tem.begin();
          // Each batch commits on its own, so a failure loses only the current batch.
          deleted = cmd.delete(tem, tableName, deleteBatchSize);
          tem.commit();
        } finally {
          tem.close();
        }
        total += deleted;
      } while (deleted >= deleteBatchSize);
      LOG.info("Purged {} rows of {}", total, cmd.getTableBeingPurged().getSimpleName());
    } finally {
      tem = new TreeEntityManager(emf);
      try {
        tem.begin();
        tem.dropTable(tableName);
        tem.commit();
      } finally {
        tem.close();
      }
    }
    return total;
  }

  /**
   * Chooses a batch of ids, by the begin time of the activity, into the id
   * table, and deletes the rows that belong to them.
   */
  private abstract static class PurgeByActivityBegin implements DeleteCommand {
    private final DbType dbType;
    private final Instant cutOff;
    private final Class<?> purged;
    private final String select;
    private final Class<?>[] selectTables;

    PurgeByActivityBegin(DbType dbType, Instant cutOff, Class<?> purged, String select,
        Class<?>... selectTables) {
      this.dbType = dbType;
      this.cutOff = cutOff;
      this.purged = purged;
      this.select = select;
      this.selectTables = selectTables;
    }

    @Override
    public int delete(TreeEntityManager tem, String tableName, int deleteBatchSize) {
      // The id table must hold only this batch's ids, because the deletes remove everything listed
      // in it.
      tem.truncateTable(tableName);
      Object[] tables = new Object[selectTables.length];
      for (int i = 0; i < selectTables.length; i++) {
        tables[i] = DatabaseManager.classToTable(selectTables[i]);
      }
      // The offset is always 0: rows deleted by earlier batches no longer match, so each batch
      // takes the next ones.
      String choose = dbType.getDbHandler().addOffsetLimitClause(
          String.format(select, tables), 0, deleteBatchSize);
      Query insert = tem.createNativeQuery(
          String.format("INSERT INTO %s (ID) %s", tableName, choose));
      // BEGIN_TS is compared with the cut-off as epoch milliseconds.
      insert.setParameter("cutOff", cutOff.getMillis());
      int chosen = insert.executeUpdate();
      // An empty batch runs no deletes, and returning 0 ends the loop.
      if (chosen > 0) {
        deleteChosen(tem, tableName);
      }
      return chosen;
    }

    abstract void deleteChosen(TreeEntityManager tem, String ids);

    void execute(TreeEntityManager tem, String sql, Class<?> table, String ids) {
      // The second placeholder is the id table, which holds the ids chosen for this batch.
      Query q = tem.createNativeQuery(String.format(sql, DatabaseManager.classToTable(table), ids));
      q.executeUpdate();
    }

    @Override
    public Class<?> getTableBeingPurged() {
      return purged;
    }
  }
}
