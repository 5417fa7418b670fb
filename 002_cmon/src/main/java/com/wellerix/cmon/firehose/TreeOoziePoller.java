/*
 * Tells the Oozie poller whether an activity has finished by looking it up in the activity tree
 * database. A bounded, insertion-ordered in-memory set of ids already seen as finished lets repeat
 * checks skip the query. Each lookup uses a fresh manager from createTreeEntityManager.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmon.tree.db.DbActivity;
import com.wellerix.cmon.tree.db.TreeEntityManager;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.persistence.EntityManagerFactory;

public class TreeOoziePoller extends OoziePoller {

  private final Set<String> finishedActivitiesCache = Sets.newLinkedHashSet();
  private final EntityManagerFactory emf;

  public TreeOoziePoller(EntityManagerFactory emf,
                         CMONConfiguration config,
                         FirehosePipeline pipeline,
                         PollingScmProxy scmProxy,
                         HttpConnectionConfigurator connectionConfigurator,
                         CdhVersion cdhVersion,
                         boolean pollSecurily) {
    super(config, pipeline, scmProxy, connectionConfigurator, cdhVersion, pollSecurily);
    this.emf = emf;
  }

  /**
   * All database access in this class goes through this method, which creates one new manager per
   * lookup.
   */
  protected TreeEntityManager createTreeEntityManager() {
    return new TreeEntityManager(emf);
  }

  @Override
  protected boolean isActivityFinished(String activityId) {
    // Only finished ids are cached, so unknown or still-running activities are queried again on
    // every call.
    if (finishedActivitiesCache.contains(activityId)) {
      return true;
    }

    TreeEntityManager tem = createTreeEntityManager();
    try {
      tem.beginForRollbackAndReadonly();

      DbActivity activity = tem.findActivityByName(activityId, false);
      if (activity == null) {
        return false;
      }

      if (activity.getEnd() == null) {
        // still running
        return false;
      }

      // A finished activity won't transition to running. Cache it!
      finishedActivitiesCache.add(activityId);
      // Once the size passes twice MAX_OOZIE_WORKFLOWS, the oldest cached id, the first in
      // insertion order, is evicted. With a limit of 100, adding the 201st id drops the first.
      if (finishedActivitiesCache.size() > 2 * MAX_OOZIE_WORKFLOWS) {
        finishedActivitiesCache.remove(
            Iterables.getFirst(finishedActivitiesCache, null));
      }

      return true;
    } finally {
      tem.close();
    }
  }
}
