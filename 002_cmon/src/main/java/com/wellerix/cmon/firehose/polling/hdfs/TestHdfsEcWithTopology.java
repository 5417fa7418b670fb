/*
 * Checks the health summary that VerifyEcWithTopologyRunner gives for one HDFS service subject
 * under three inputs: a verify result marked supported, one marked not supported, and no verify
 * result at all. Each test builds an encoded status record keyed by the subject's record id and a
 * descriptor that turns the check on for role my_hdfs-NAMENODE-3. It hands both to testHealthCheck
 * with the expected summary. The same check then runs again one second later with the same inputs,
 * so the expected summary must hold on consecutive evaluations and not only on the first.
 */
package com.wellerix.cmon.firehose.polling.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsStatus;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsVerifyEcWithTopologyResult;
import com.wellerix.cmon.firehose.nozzle.AvroRoleTypeSummary;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;
import com.wellerix.cmon.kaiser.hdfs.VerifyEcWithTopologyRunner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

public class TestHdfsEcWithTopology extends KaiserTestBase {

	/**
	 * Subject shared by every test; its service name "my_hdfs" must match the service that
	 * createDescriptor scopes the config to and the prefix of the role name used in createRecords.
	 */
	HealthTestSubject CDH_HDFS_SUBJECT =
	        new HealthTestSubject(MonitoringTypes.HDFS_SUBJECT_TYPE,
	                              "my_hdfs",
	                              CdhReleases.CDH6_2_0);

  /**
   * Tests ec topology health check when:
   * - ec with topology polling feature is enabled.
   * - policy is supported.
   * The test result should be green in such scenario.
   */
  @Test
  public void testHdfsEcWithTopologyWhenPolicyIsSupported() throws Exception {
	  Instant instant = new Instant();
	  
      // The message text is never asserted; only the supported flag, true here, drives the
      // expected GREEN result.
      AvroHdfsVerifyEcWithTopologyResult avroEcVerifyResult = createAvroEcVerifyResult(true,
              "Dummy message");
      Map<String, byte[]> records = createRecords(avroEcVerifyResult);
      ReadOnlyScmDescriptorPlus descriptorPlus = createDescriptor(true);
      
      testHealthCheck(CDH_HDFS_SUBJECT,
					  new VerifyEcWithTopologyRunner(),
					  instant,
					  records,
					  ImmutableMap.of(),
					  HealthTestResult.Summary.GREEN,
					  descriptorPlus);
      
      // Moving forward one second gives the second run a distinct evaluation time while reusing
      // the same records and descriptor.
      instant = instant.plus(Duration.standardSeconds(1));
      
	  testHealthCheck(CDH_HDFS_SUBJECT,
			  		  new VerifyEcWithTopologyRunner(),
			  		  instant,
			  		  records,
			  		  ImmutableMap.of(),
			  		  HealthTestResult.Summary.GREEN,
			  		  descriptorPlus);
  }
  
  /**
   * Tests ec topology health check when:
   * - ec with topology polling feature is enabled.
   * - policy is NOT supported by cluster.
   * The test result should be yellow in such scenario.
   */
  @Test
  public void testHdfsEcWithTopologyWhenPolicyIsNotSupported() throws Exception {
	  Instant instant = new Instant();
	  
      // Same setup as the supported case except the flag is false, which is expected to turn the
      // summary YELLOW instead of GREEN.
      AvroHdfsVerifyEcWithTopologyResult avroEcVerifyResult = createAvroEcVerifyResult(false,
              "Dummy message");
      Map<String, byte[]> records = createRecords(avroEcVerifyResult);
      ReadOnlyScmDescriptorPlus descriptorPlus = createDescriptor(true);
      
      testHealthCheck(CDH_HDFS_SUBJECT,
					  new VerifyEcWithTopologyRunner(),
					  instant,
					  records,
					  ImmutableMap.of(),
					  HealthTestResult.Summary.YELLOW,
					  descriptorPlus);
      
      instant = instant.plus(Duration.standardSeconds(1));
      
	  testHealthCheck(CDH_HDFS_SUBJECT,
			  		  new VerifyEcWithTopologyRunner(),
			  		  instant,
			  		  records,
			  		  ImmutableMap.of(),
			  		  HealthTestResult.Summary.YELLOW,
			  		  descriptorPlus);
  }
  
  /**
   * Tests ec topology health check when:
   * - ec with topology polling feature is enabled.
   * - ec with topology verify result is missing (not arrived)
   * The test result should be not available in such scenario.
   */
  @Test
  public void testHdfsEcWithTopologyWhenNoVerifyResultArrives() throws Exception {
	  Instant instant = new Instant();
	  
      // Passing null stores a status whose verify-result field is null, so the record exists but
      // carries no result; the expected summary for that is NOT_AVAIL rather than a color.
      Map<String, byte[]> records = createRecords(null);
      // The check stays enabled here, so NOT_AVAIL has to come from the missing result and not
      // from the feature being switched off.
      ReadOnlyScmDescriptorPlus descriptorPlus = createDescriptor(true);
      
      testHealthCheck(CDH_HDFS_SUBJECT,
					  new VerifyEcWithTopologyRunner(),
					  instant,
					  records,
					  ImmutableMap.of(),
					  HealthTestResult.Summary.NOT_AVAIL,
					  descriptorPlus);
      
      instant = instant.plus(Duration.standardSeconds(1));
      
	  testHealthCheck(CDH_HDFS_SUBJECT,
			  		  new VerifyEcWithTopologyRunner(),
			  		  instant,
			  		  records,
			  		  ImmutableMap.of(),
			  		  HealthTestResult.Summary.NOT_AVAIL,
			  		  descriptorPlus);
  }

  /**
   * Creates an HDFS service status record and inserts the given ec verify result into it.
   */
  private Map<String, byte[]> createRecords(AvroHdfsVerifyEcWithTopologyResult avroEcVerifyResult) {
      // The map key is derived from the same subject later passed to testHealthCheck, so the
      // record is stored under that subject's id.
      SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_HDFS_SUBJECT);
      // Starts from an unknown status for the HDFS type and then marks the service RUNNING before
      // any role summary or verify result is attached.
      ServiceStatus serviceStatus = (ServiceStatus) StatusUtil.createUnknownStatus(MonitoringTypes.HDFS_SUBJECT_TYPE);
      serviceStatus.setScmServiceState(ServiceState.RUNNING);
      // Summarizes a single NAMENODE role, counted once as GREEN health and once as RUNNING state,
      // and named to match the role that the descriptor enables the check for.
      serviceStatus.getAvroRecord(AvroHdfsStatus.class)
              .getServiceStatus()
              .setRoleTypeSummaries(ImmutableMap.of("NAMENODE",
                      AvroRoleTypeSummary.newBuilder()
                              .setCountByHealth(ImmutableMap.of(
                                      Integer.toString(HealthTestResult.Summary.GREEN.value), 1))
                              .setCountByRoleState(ImmutableMap.of(
                                      Integer.toString(RoleState.RUNNING.value), 1))
                              .setRoleNames(ImmutableList.of("my_hdfs-NAMENODE-3")).build()));

      // Set on the same Avro record after the role summaries; a null argument leaves the field
      // null.
      serviceStatus.getAvroRecord(AvroHdfsStatus.class)
              .setEcVerifyResult(avroEcVerifyResult);

      Map<String, byte[]> records = Maps.newHashMap();
      // The map value is the encoded status bytes, not the status object.
      records.put(subjectRecordId.toString(), serviceStatus.encode());
      return records;
  }

  private AvroHdfsVerifyEcWithTopologyResult createAvroEcVerifyResult(Boolean isPolicySupported,
                                                             String resultMessage) {
      AvroHdfsVerifyEcWithTopologyResult avroVerifyResult = new AvroHdfsVerifyEcWithTopologyResult();
      avroVerifyResult.setIsSupported(isPolicySupported);
      avroVerifyResult.setResultMessage(resultMessage);
      return avroVerifyResult;
  }

  /**
   * Creates a read-only SCM descriptor. The ec with topology health test of the role
   * my_hdfs-NAMENODE-3 is enabled or disabled based on the input parameter.
   */
  private ReadOnlyScmDescriptorPlus createDescriptor(Boolean isEnabled) {
      ScmDescriptor descriptor = createScmDescriptor();

      // The flag is stored as the string "true" or "false" and scoped to service my_hdfs and role
      // my_hdfs-NAMENODE-3; a null isEnabled would throw on toString.
      descriptor.addConfig(HdfsThresholdConstants.HDFS_VERIFY_EC_WITH_TOPOLOGY_ENABLED_NAME,
    		  	isEnabled.toString(),
    		  	"my_hdfs",
                "my_hdfs-NAMENODE-3");

      return new ReadOnlyScmDescriptorPlus(descriptor);
  }

}
