/*
 * Deletes, on each run of the periodic service, the activity rows that began before now minus the
 * retention. Each run uses its own transaction, and the run keeps the deleted count for the state
 * report.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.PeriodicEnterpriseService;

import java.io.PrintWriter;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes, every period, the polled MapReduce activities that began longer ago than the audit
 * events are kept.
 */
class ActivityAuditPurgeService extends PeriodicEnterpriseService {
  private static final Logger LOG = LoggerFactory.getLogger(ActivityAuditPurgeService.class);

  private final EntityManagerFactory emf;
  private final Duration retention;
  /**
   * Written by run and read by reportState; volatile so that a reader sees the latest count.
   */
  private volatile int lastDeleted;

  ActivityAuditPurgeService(EntityManagerFactory emf, Duration period, Duration retention) {
    super(period, ActivityAuditPurgeService.class.getSimpleName());
    this.emf = emf;
    this.retention = retention;
  }

  @Override
  public void run() {
    NavigatorEntityManager nem = new NavigatorEntityManager(emf);
    try {
      nem.begin();
      // For example, a retention of 2160 hours removes the activities that began more than 90 days
      // before this run.
      lastDeleted = nem.deleteActivitiesOlderThan(new Instant().minus(retention));
      nem.commit();
    } finally {
      nem.close();
    }
    LOG.debug("Deleted {} activities older than {}", lastDeleted, retention);
  }

  @Override
  public void reportState(PrintWriter writer) {
    super.reportState(writer);
    writer.println("<br>Activities deleted in the last run: " + lastDeleted);
  }
}
