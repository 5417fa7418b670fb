/*
 * Static helpers that convert monitoring data from firehose event objects and domain objects into
 * the Avro types of the nozzle package, convert one of those types back, and render events as
 * readable text. The converters build their results field by field for archive records, metrics,
 * time-series responses, Impala runtime profiles and histogram requests, and toAvroMetric picks
 * the value form from the metric's declared type. The toString overloads nest: the AgentMsg
 * renderer calls the attempt, host, role and service renderers, which call the per-metric
 * renderer, which looks names up in the current MetricSchema. The mv helpers build MetricValue
 * entries keyed by a metric's unique id, and no state is shared apart from the logger.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.domain.FhArchiveRecord;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.ArchiveRecord;
import com.wellerix.cmon.firehose.event.AttemptContext;
import com.wellerix.cmon.firehose.event.AttemptUpdate;
import com.wellerix.cmon.firehose.event.DiskUpdate;
import com.wellerix.cmon.firehose.event.FlumeUpdate;
import com.wellerix.cmon.firehose.event.FsUpdate;
import com.wellerix.cmon.firehose.event.HostDirUpdate;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.NicUpdate;
import com.wellerix.cmon.firehose.event.RegionUpdate;
import com.wellerix.cmon.firehose.event.RoleDirUpdate;
import com.wellerix.cmon.firehose.event.RoleUpdate;
import com.wellerix.cmon.firehose.event.ServiceUpdate;
import com.wellerix.cmon.firehose.event.SolrUpdate;
import com.wellerix.cmon.firehose.event.StateChange;
import com.wellerix.cmon.firehose.nozzle.AvroArchiveRecord;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRecord;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmonAvroUtil {


    /**
     * Used only by toAvroMetric, to report a metric whose type the switch does not handle.
     */
    static final Logger LOG = LoggerFactory.getLogger(CmonAvroUtil.class);


    /**
     * Copies each argument unchanged into a new ArchiveRecord; the timestamps and step are in
     * seconds, and stddev is stored in the deviation field.
     */
    public static ArchiveRecord makeArchiveRecord(long startTsSec, long endTsSec,
        long lastUpdateTsSec, long stepSecs, double lastValue, double minimum,
        double average, double maximum, double stddev, long nSamples) {

        ArchiveRecord ar = new ArchiveRecord();
        ar.setStartTsSecs(startTsSec);
        ar.setEndTsSecs(endTsSec);
        ar.setLastUpdateTsSecs(lastUpdateTsSec);
        ar.setStepSecs(stepSecs);
        ar.setLastValue(lastValue);
        ar.setMinimum(minimum);
        ar.setAverage(average);
        ar.setMaximum(maximum);
        ar.setDeviation(stddev);
        ar.setNsamples(nSamples);
        return ar;
    }

    /**
     * Wraps the given records as they are and sets an empty query trace list, so the result
     * carries an empty trace rather than none.
     */
    public static AvroMRUsageSummarization toAvroMRUsageSummarization(
            List<AvroMRUsageRecord> mruRecords) {
        AvroMRUsageSummarization res = new AvroMRUsageSummarization();
        res.setMruRecords(mruRecords);
        res.setQueryTraceInfo(Lists.newArrayList());
        return res;
    }


    /**
     * Copies the id and the timestamp as epoch milliseconds, then chooses how to store the value
     * from the metric's declared type; it returns null instead of a partial record when the type
     * is not handled, so callers must check for null.
     */
    public static AvroMetric toAvroMetric(FhMetric metric) {
        final AvroMetric res = new AvroMetric();
        res.setKey(metric.getMetricId());
        res.setTimestampMs(metric.getTimestamp().getTime());
        switch (metric.getMetricInfo().getType()) {
        case GAUGE:
        case COUNTER:
            // Gauges and counters carry an aggregated archive record rather than a single number.
            res.setValue(toAvroValArchiveRecord(metric.getValArchiveRecord()));
            break;
        case STATE:
            // A state is sent as the decimal text of its index, so index 3 becomes "3"; the state
            // change's own timestamp is not carried over.
            res.setValue(String.valueOf(metric.getValStateChange().getStateIdx()));
            break;
        case LONG:
        case TIMESTAMP:
            // Longs and timestamps are also sent as decimal text rather than as numbers, so 1500
            // becomes "1500".
            res.setValue(String.valueOf(metric.getValLong()));
            break;
        case DOUBLE:
            // Only doubles keep a numeric value; unboxing means a null double here would throw
            // NullPointerException.
            res.setValue(metric.getValDouble().doubleValue());
            break;
        case STRING:
            res.setValue(metric.getValString());
            break;
        default:
            // Logs the metric and its type, then returns without building a record for this
            // metric.
            LOG.error("Cannot convert " + metric + " to Avro: Unknown type: "
                    + metric.getMetricInfo().getType());
            return null;
        }
        return res;
    }

    /**
     * Maps the domain archive record onto the Avro one field by field; the end, mtime and start
     * dates become epoch milliseconds through getTime, so each of them must be non-null.
     */
    public static AvroArchiveRecord toAvroValArchiveRecord(FhArchiveRecord fhArchiveRecord) {
        AvroArchiveRecord avroArchiveRecord = new AvroArchiveRecord();
        avroArchiveRecord.setAverage(fhArchiveRecord.getAverage());
        avroArchiveRecord.setEndTime(fhArchiveRecord.getEndTime().getTime());
        avroArchiveRecord.setLastValue(fhArchiveRecord.getLastValue());
        avroArchiveRecord.setMaximum(fhArchiveRecord.getMaximum());
        avroArchiveRecord.setMinimum(fhArchiveRecord.getMinimum());
        avroArchiveRecord.setMTime(fhArchiveRecord.getMtime().getTime());
        avroArchiveRecord.setNSamples(fhArchiveRecord.getNumSamples());
        avroArchiveRecord.setStartTime(fhArchiveRecord.getStartTime().getTime());
        avroArchiveRecord.setStddev(fhArchiveRecord.getStddev());
        avroArchiveRecord.setStepSec(fhArchiveRecord.getStepSec());
        avroArchiveRecord.setTotalValue(fhArchiveRecord.getTotalValue());
        return avroArchiveRecord;
    }

    /**
     * Renders an attempt context by its task attempt id alone.
     */
    public static String toString(AttemptContext ctx) {
        return ctx.getTaskAttemptId().toString();
    }

    /**
     * Produces, for example, "StateChange to 2 [1700]" for state index 2 at second 1700.
     */
    public static String toString(StateChange change) {
        return "StateChange to " + change.getStateIdx() + " [" + change.getTsSecs() + "]";
    }

    /**
     * Prefixes the metric id with its name from the current schema, as in "Metric type 42(cpu) --
     * ", or with "(unknown)" when the schema has no such id, then renders the value.
     */
    public static String toString(MetricValue metric) {
        StringBuilder res = new StringBuilder("Metric type ");
        res.append(metric.getId());
        MetricSchema schema = MetricSchema.getCurrentSchema();
        MetricInfo metricInfo = schema.getMetricInfo(metric.getId());
        if (metricInfo == null) {
            res.append("(unknown)");
        } else {
            res.append("(");
            res.append(metricInfo.getName());
            res.append(")");
        }
        res.append(" -- ");
        // Exact class comparison picks the archive-record and state-change renderers; any other
        // value, including a subclass of either, falls back to its own toString.
        Class<?> valClass = metric.getValue().getClass();
        if (valClass == ArchiveRecord.class) {
            res.append(toString((ArchiveRecord)metric.getValue()));
        } else if (valClass == StateChange.class) {
            res.append(toString((StateChange)metric.getValue()));
        } else {
            res.append(metric.getValue().toString());
        }

        return res.toString();
    }

    /**
     * Prints the timestamp, role name, role type and service name, one per line, then each metric;
     * the metric list is read without a null check, while the four nested update lists are
     * optional.
     */
    public static String toString(RoleUpdate roleUpdate) {
        StringBuilder res = new StringBuilder("Role update: ");
        res.append(" [").append(roleUpdate.getTsSecs()).append("] ");
        res.append(roleUpdate.getRolename()).append('\n');
        res.append(roleUpdate.getRoletype()).append('\n');
        res.append(roleUpdate.getServiceName()).append('\n');
        for (MetricValue metric : roleUpdate.getMetrics()) {
            res.append(toString(metric)).append('\n');
        }
        // Each optional list that is present gets a leading newline per entry and one closing
        // newline, so an empty but non-null list still adds a blank line; a null list adds
        // nothing.
        if (roleUpdate.getDirUpdates() != null) {
            for (RoleDirUpdate dirUpdate : roleUpdate.getDirUpdates()) {
                res.append("\n").append(toString(dirUpdate));
            }
            res.append("\n");
        }

        if (roleUpdate.getFlumeUpdates() != null) {
            for (FlumeUpdate flumeUpdate : roleUpdate.getFlumeUpdates()) {
                res.append("\n").append(toString(flumeUpdate));
            }
            res.append("\n");
        }

        if (roleUpdate.getRegionUpdates() != null) {
            for (RegionUpdate regionUpdate : roleUpdate.getRegionUpdates()) {
                res.append("\n").append(toString(regionUpdate));
            }
            res.append("\n");
        }

        if (roleUpdate.getSolrUpdates() != null) {
            for (SolrUpdate solrUpdate : roleUpdate.getSolrUpdates()) {
                res.append("\n").append(toString(solrUpdate));
            }
            res.append("\n");
        }
        return res.toString();
    }

    /**
     * Uses the same layout as the HostDirUpdate renderer: path, mount point in parentheses, mount
     * options in brackets, then one metric per line.
     */
    public static String toString(RoleDirUpdate update) {
        StringBuilder sb = new StringBuilder("RoleDirUpdate ")
                .append(update.getPath())
                .append("(").append(update.getMountpoint()).append(")")
                .append("[").append(update.getMountOptions()).append("]");
        for (MetricValue metric : update.getMetrics()) {
            sb.append("\n").append(toString(metric));
        }
        return sb.toString();
    }

    /**
     * Names the component and its type, then lists its metrics one per line.
     */
    public static String toString(FlumeUpdate update) {
        StringBuilder sb = new StringBuilder("FlumeUpdate ")
                .append(update.getComponentName()).append(" ")
                .append(update.getComponentType());
        for (MetricValue metric : update.getMetrics()) {
            sb.append("\n").append(toString(metric));
        }
        return sb.toString();
    }

    /**
     * Identifies the region by namespace, table and region name before listing its metrics.
     */
    public static String toString(RegionUpdate update) {
        StringBuilder sb = new StringBuilder("RegionUpdate ")
                .append(" namespace=").append(update.getNamespaceName())
                .append(" table=").append(update.getTableName())
                .append(" region=").append(update.getRegionName());
        for (MetricValue metric : update.getMetrics()) {
            sb.append("\n").append(toString(metric));
        }
        return sb.toString();
    }

    /**
     * A replica is identified only by its name.
     */
    public static String toString(SolrUpdate update) {
        StringBuilder sb = new StringBuilder("SolrUpdate ")
                .append(update.getReplicaName());
        for (MetricValue metric : update.getMetrics()) {
            sb.append("\n").append(toString(metric));
        }
        return sb.toString();
    }

    /**
     * Uses the same layout as the role directory renderer, applied to host directories.
     */
    public static String toString(HostDirUpdate update) {
        StringBuilder sb = new StringBuilder("HostDirUpdate ")
                .append(update.getPath())
                .append("(").append(update.getMountpoint()).append(")")
                .append("[").append(update.getMountOptions()).append("]");
        for (MetricValue metric : update.getMetrics()) {
            sb.append("\n").append(toString(metric));
        }
        return sb.toString();
    }

    /**
     * Uses the same header and metric lines as the role renderer but has no nested update lists.
     */
    public static String toString(ServiceUpdate serviceUpdate) {
        StringBuilder res = new StringBuilder("Service update: ");
        res.append(" [").append(serviceUpdate.getTsSecs()).append("] ");
        res.append(serviceUpdate.getServiceName()).append('\n');
        res.append(serviceUpdate.getServiceType()).append('\n');
        for (MetricValue metric : serviceUpdate.getMetrics()) {
            res.append(toString(metric)).append('\n');
        }
        return res.toString();
    }

    /**
     * Renders every archive field on one line with "; " after each one, including a trailing "; "
     * after the sample count.
     */
    public static String toString(ArchiveRecord ar) {
        StringBuilder res = new StringBuilder();
        res.append("[").append(ar.getStartTsSecs()).append(" to ").append(ar.getEndTsSecs())
                .append("] ")
                .append("last ts: ").append(ar.getLastUpdateTsSecs()).append("; ")
                .append("step: ").append(ar.getStepSecs()).append("; ")
                .append("last: ").append(ar.getLastValue()).append("; ")
                .append("min: ").append(ar.getMinimum()).append("; ")
                .append("max: ").append(ar.getMaximum()).append("; ")
                .append("avg: ").append(ar.getAverage()).append("; ")
                .append("dev: ").append(ar.getDeviation()).append("; ")
                .append("nsamples(): ").append(ar.getNsamples()).append("; ");

        return res.toString();
    }

    /**
     * Writes a header with the timestamp and attempt id, then one metric per line; the context and
     * the metric list must both be present.
     */
    public static String toString(AttemptUpdate att) {
        StringBuilder res = new StringBuilder("=> AttemptUpdate ");
        res.append("[").append(att.getTsSecs()).append("] ");
        res.append(toString(att.getContext()));
        for (MetricValue metric : att.getMetrics()) {
            res.append("\n").append(toString(metric));
        }
        return res.toString();
    }

    /**
     * Walks the whole agent message and delegates to the per-type renderers; the host id, the host
     * update and the attempt, role and service lists are each printed only when non-null.
     */
    public static String toString(AgentMsg msg) {
        StringBuilder res = new StringBuilder("AgentMsg ");
        res.append("[").append(msg.getTsSecs()).append("] message").append(" from ").append(
                msg.getHostname());
        if (msg.getHostId() != null) {
            res.append(" (hostId -- ").append(msg.getHostId()).append(")");
        }

        if (msg.getAttemptMetrics() != null) {
            res.append("\nAttempts ---");
            for (AttemptUpdate att : msg.getAttemptMetrics()) {
                res.append("\n").append(toString(att));
            }
        }

        // The host section repeats the message timestamp rather than taking one from the host
        // update.
        if (msg.getHostUpdate() != null) {
            res.append("\nHost ").append("\n[").append(msg.getTsSecs()).append("] ---");
            for (MetricValue metric : msg.getHostUpdate().getMetrics()) {
                res.append("\n").append(toString(metric));
            }

            // The fs, disk and NIC lists are iterated without a null check, so they must be
            // present whenever a host update is; only the directory list is optional.
            for (FsUpdate fsupdate : msg.getHostUpdate().getFsUpdates()) {
                res.append("\n").append(toString(fsupdate));
            }

            for (DiskUpdate diskupdate : msg.getHostUpdate().getDiskUpdates()) {
                res.append("\n").append(toString(diskupdate));
            }

            for (NicUpdate nicupdate : msg.getHostUpdate().getNicUpdates()) {
                res.append("\n").append(toString(nicupdate));
            }

            if (msg.getHostUpdate().getDirUpdates() != null) {
                for (HostDirUpdate dirUpdate : msg.getHostUpdate().getDirUpdates()) {
                    res.append("\n").append(toString(dirUpdate));
                }
                res.append("\n");
            }
        }

        if (msg.getRoleMetrics() != null) {
            res.append("\nRoles ---");
            for (RoleUpdate update : msg.getRoleMetrics()) {
                res.append("\n").append(toString(update));
            }
        }

        if (msg.getServiceUpdates() != null) {
            res.append("\nServices ---");
            for (ServiceUpdate update : msg.getServiceUpdates()) {
                res.append("\n").append(toString(update));
            }
        }
        return res.toString();
    }

    public static String toString(FsUpdate update) {
        StringBuilder sb = new StringBuilder("FsUpdate ")
                .append(update.getMountpoint()).append("[").append(update.getMountOptions())
                .append("]")
                .append("(").append(update.getPartition()).append(")");
        for (MetricValue metric : update.getMetrics()) {
            sb.append("\n").append(toString(metric));
        }
        return sb.toString();
    }

    public static String toString(DiskUpdate update) {
        StringBuilder sb = new StringBuilder("DiskUpdate ")
                .append(update.getDevice());
        for (MetricValue metric : update.getMetrics()) {
            sb.append("\n").append(toString(metric));
        }
        return sb.toString();
    }

    public static String toString(NicUpdate update) {
        StringBuilder sb = new StringBuilder("NicUpdate ")
                .append(update.getIface());
        for (MetricValue metric : update.getMetrics()) {
            sb.append("\n").append(toString(metric));
        }
        return sb.toString();
    }

    /**
     * Renders each group by name and context and joins the metric ids with commas inside Guava's
     * toStringHelper output, for example AvroTimeSeries2Request{startTimeMillis=0,
     * endTimeMillis=10, timeSeriesGroups=AvroTimeSeriesGroup(name=a,context=b), metricsIds=1,2};
     * Joiner throws on a null id.
     */
    public static String toString(AvroTimeSeries2Request request) {
        StringBuilder groupsBuilder = new StringBuilder();
        for (Iterator<AvroTimeSeriesGroup> it = request.getTimeSeriesGroups().iterator(); it
                .hasNext();) {
            AvroTimeSeriesGroup group = it.next();
            groupsBuilder.append("AvroTimeSeriesGroup(").append("name=").append(group.getName())
                    .append(",").append("context=").append(group.getContext()).append(")");
            // The separator is appended only while more groups follow, which avoids a trailing
            // comma.
            if (it.hasNext()) {
                groupsBuilder.append(",");
            }
        }

        return MoreObjects.toStringHelper(request)
                          .add("startTimeMillis", request.getStartTimeMillis())
                          .add("endTimeMillis", request.getEndTimeMillis())
                          .add("timeSeriesGroups", groupsBuilder.toString())
                          .add("metricsIds", Joiner.on(',').join(request.getMetricIds()))
                          .toString();
    }

    /**
     * No space follows the colon, so query q renders as "TimeSeriesQueryRequest:Query: q".
     */
    public static String toString(TimeSeriesQueryRequest request) {
         StringBuilder sb = new StringBuilder("TimeSeriesQueryRequest:");
         sb.append("Query: ");
         sb.append(request.getQuery());
         return sb.toString();
    }

    /**
     * Lists only the query strings: queries a and b give "TimeSeriesMultiQueryRequest: a, b", and
     * an empty list leaves just the prefix.
     */
    public static String toString(TimeSeriesMultiQueryRequest multiRequest) {
        StringBuilder sb = new StringBuilder("TimeSeriesMultiQueryRequest: ");
        boolean first = true;
        for (TimeSeriesQueryRequest request : multiRequest.getRequests()) {
            // The flag puts the separator before every query except the first.
            if (!first) {sb.append(", ");}
            sb.append(request.getQuery());
            first = false;
        }
        return  sb.toString();
    }

    /**
     * Like the usage summarization builder, wraps the map unchanged and sets an empty query trace
     * list.
     */
    public static AvroTimeSeriesResponse toAvroTimeSeriesResponse(
            Map<String, List<AvroMetric>> timeSeriesData) {
        AvroTimeSeriesResponse response = new AvroTimeSeriesResponse();
        response.setTimeSeriesData(timeSeriesData);
        response.setQueryTraceInfo(Lists.newArrayList());
        return response;
    }

    /**
     * Each mv overload builds a value keyed by the metric's unique id; this one stores a plain
     * double.
     */
    public static MetricValue mv(MetricEnum metric, double value) {
        MetricValue v = new MetricValue();
        v.setId(metric.getUniqueMetricId());
        v.setValue(value);
        return v;
    }

    public static MetricValue mv(MetricEnum metric, String value) {
        MetricValue v = new MetricValue();
        v.setId(metric.getUniqueMetricId());
        v.setValue(value);
        return v;
    }

    /**
     * Wraps a state change whose timestamp is in whole seconds, so 1999 ms truncates to 1.
     */
    public static MetricValue mvState(MetricEnum metric, Instant timestamp, int stateIdx) {
        MetricValue v = new MetricValue();
        v.setId(metric.getUniqueMetricId());
        StateChange sc = new StateChange();
        v.setValue(sc);
        sc.setStateIdx(stateIdx);
        sc.setTsSecs(timestamp.getMillis() / 1000);
        return v;
    }

    /**
     * Stores the instant as epoch milliseconds, unlike mvState, which stores seconds.
     */
    public static MetricValue mv(MetricEnum metric, Instant minute) {
        MetricValue v = new MetricValue();
        v.setId(metric.getUniqueMetricId());
        v.setValue(minute.getMillis());
        return v;
    }

    /**
     * Rejects a null profile with NullPointerException; ByteBuffer.wrap shares the compressed
     * bytes instead of copying them; the start time is required, and a null end time stays null.
     */
    public static AvroImpalaRuntimeProfile toAvroImpalaRuntimeProfile(
            ImpalaRuntimeProfile profile) {
        Preconditions.checkNotNull(profile);
        return AvroImpalaRuntimeProfile.newBuilder()
                .setCompressedRuntimeProfile(ByteBuffer.wrap(profile.getCompressedData()))
                .setServiceName(profile.getServiceName())
                .setFrontEndHostId(profile.getFrontEndHostId())
                .setDefaultStartTimeMs(profile.getDefaultStartTime().getMillis())
                .setDefaultEndTimeMs(profile.getDefaultEndTime() == null ? null
                        : profile.getDefaultEndTime().getMillis())
                .build();
    }

    /**
     * Reverses toAvroImpalaRuntimeProfile: millisecond fields become Instants, a null end time
     * stays null, and the caller's formats are passed on together with the tree's millisecond
     * formatter.
     */
    public static ImpalaRuntimeProfile toImpalaRuntimeProfile(
            AvroImpalaRuntimeProfile avroProfile, List<DateTimeFormatter> formats) {
        Preconditions.checkNotNull(avroProfile);
        // array() returns the buffer's entire backing array regardless of position, so the buffer
        // must be array-backed and hold exactly the compressed bytes.
        return new ImpalaRuntimeProfile(avroProfile.getCompressedRuntimeProfile().array(),
                avroProfile.getServiceName(), avroProfile.getFrontEndHostId(),
                new Instant(avroProfile.getDefaultStartTimeMs()), avroProfile.getDefaultEndTimeMs()
                        == null ? null : new Instant(avroProfile.getDefaultEndTimeMs()),
                formats, ImpalaRuntimeProfileTree.MILLISECOND_TIME_FORMATTER);
    }

    /**
     * Builds one histogram request per grouping attribute, in list order, so an empty list yields
     * a request with no histograms; the top and bottom item counts are fixed at five each.
     */
    public static AvroHistogramsRequest buildHistogramRequest(List<String> attributes) {
        List<AvroHistogramRequest> requests = Lists.newArrayList();
        for (String attribute : attributes) {
            requests.add(AvroHistogramRequest.newBuilder().setGroupingAttribute(attribute).build());
        }
        return AvroHistogramsRequest.newBuilder()
                .setHistogramRequests(requests)
                .setNumTopItems(5)
                .setNumBottomItems(5)
                .build();
    }
}
