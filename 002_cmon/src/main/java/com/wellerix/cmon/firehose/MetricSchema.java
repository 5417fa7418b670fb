/*
 * Loads a JSON object that maps each metric name to an attribute object, turns each entry into a
 * MetricInfo, and indexes the results by name, by id and by context. initialize must succeed
 * before the getters run, because each lookup checks the initialized flag and otherwise throws
 * IllegalStateException. initialize is synchronized and returns true at once after a successful
 * load, so a load is never repeated. MetricInfo.create decides per entry whether the metric is
 * kept, and fills in a rollup default from the metric type.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a description of the metrics collected by the system.
 * 
 */
public class MetricSchema {
  static final Logger LOG =
      LoggerFactory.getLogger(MetricSchema.class);
  
  // Each metric has an ID, type, context, and optional set of attrs.

  public enum MetricType {
    LONG, STATE, GAUGE, COUNTER, STRING, BOOLEAN, TIMESTAMP, DOUBLE
  }

  public enum SampleType {
    FLOAT, LONG, NONE
  }

  // Per-metric information.
  public static class MetricInfo implements MetricDescription {
    private final String name;

    // Id of the metric in the schema. Immutable.
    private Integer id;
    // The corresponding MetricEnum value, for convenience. Immutable.
    private MetricEnum metricEnum;

    // Data type.
    private MetricType type;

    // Underlying archive storage type
    private SampleType sampleType;

    // Units of the metric.
    private String units;

    // If state, the possible values of the state.
    private ArrayList<String> choices;

    // List of contexts.
    private final ArrayList<String> contexts;

    /**
     * These flags are set only from the attrs list in create: time_series, discrete and
     * ignore_negative_derivative turn them on; otherwise they stay false.
     */
    private boolean isTimeSeries = false;

    private boolean isDiscrete = false;

    /**
     * Boxed so create can tell an explicit norollup (false) from no setting (null), which it then
     * replaces with a type-based default.
     */
    private Boolean supportsRollup;

    private boolean ignoreNegativeDerivative = false;

    private MetricInfo(String name) {
      contexts = new ArrayList<String>();
      this.name = name;
      sampleType = SampleType.NONE;
    }

    /**
     * Throws IllegalArgumentException unless jsonObj is a Map, and then treats it as a HashMap.
     * Attributes are read in the map's iteration order, and unknown keys are only logged. Returns
     * null for a deprecated metric, which initialize skips.
     */
    public static MetricInfo create(String name, Object jsonObj) {
      Preconditions.checkArgument(Map.class.isInstance(jsonObj));
      MetricInfo info = new MetricInfo(name);
      HashMap<String, Object> map =
          (HashMap<String, Object>) jsonObj;
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        String attr = entry.getKey();
        Object value = entry.getValue();

        if (attr.equals("id")) {
          // The id is required: initialize calls getId, which unboxes this Integer, so an entry
          // without an id throws NullPointerException there.
          info.id = (Integer) value;
          info.metricEnum = MetricEnum.fromId(info.id);
        } else if (attr.equals("type")) {
          String typeStr = (String) value;
          // The name is upper-cased before the lookup, so "counter" gives COUNTER. A name that
          // matches no constant throws IllegalArgumentException, and initialize does not catch it.
          info.type =
              MetricType.valueOf(typeStr.toUpperCase());
        } else if (attr.equals("units")) {
          info.units = (String) value;
        } else if (attr.equals("context")) {
          for (String elem : (ArrayList<String>) value) {
            // Contexts are stored upper-case and hasContext compares exactly, so a schema value
            // "host" matches hasContext("HOST") but not hasContext("host").
            info.contexts.add(elem.toUpperCase());
          }
        } else if (attr.equals("attrs")) {
          for (String elem : (ArrayList<String>) value) {
            if ("time_series".equals(elem)) {
              info.isTimeSeries = true;
            } else if ("norollup".equals(elem)) {
              info.supportsRollup = false;
            } else if ("discrete".equals(elem)) {
              info.isDiscrete = true;
            } else if ("ignore_negative_derivative".equals(elem)) {
              info.ignoreNegativeDerivative = true;
            }
          }
        } else if (attr.equals("choices")) {
          info.choices = (ArrayList<String>) value;
        } else if (attr.equals("sample_type")) {
          String typeStr = (String) value;
          info.sampleType =
              SampleType.valueOf(typeStr.toUpperCase());
        } else if (attr.equals("deprecated")) {
          // Boolean.valueOf ignores case, so "TRUE" drops the metric, while "no" or any other text
          // keeps it. A value that is not a string throws ClassCastException.
          if (Boolean.valueOf((String) map.get("deprecated"))) {
            // Ignore metric
            return null;
          }
        } else if (attr.equals("desc") || attr.equals("title")
            || attr.equals("comment")) {
          // internal purposes/I18N, ignore
        } else {
          LOG.warn("Ignoring attribute '" + attr + "' in schema for "
              + name);
        }
      }

      // Applies only when attrs had no norollup. For example, type "gauge" alone gives true, type
      // "state" gives false, and "gauge" with norollup stays false. A missing type leaves
      // info.type null, and the switch then throws NullPointerException.
      if (info.supportsRollup == null) {
        switch (info.type) {
        case GAUGE:
        case COUNTER:
        case LONG:
        case DOUBLE:
          info.supportsRollup = true;
          break;
        default:
          info.supportsRollup = false;
          break;
        }
      }

      return info;
    }

    public String toString() {
      return "Metric '" + name + "' (id " + id + ")";
    }

    public String getName() {
      return name;
    }

    public int getId() {
      return id;
    }

    public MetricEnum getMetricEnum() {
      return metricEnum;
    }

    public MetricType getType() {
      return type;
    }

    public SampleType getArchiveSampleType() {
      return sampleType;
    }

    /**
     * Builds a message key from the name; for example, name "x" gives "message.metrics.x.desc".
     * The title key below follows the same pattern.
     */
    public String getDescI18nKey() {
      return "message.metrics." + getName() + ".desc";
    }

    public String getUnits() {
      return units;
    }

    public String getNameI18nKey() {
      return "message.metrics." + getName() + ".title";
    }

    public ArrayList<String> getChoices() {
      return choices;
    }

    public boolean hasContext(String ctx) {
      return contexts.contains(ctx);
    }

    public boolean isTimeSeries() {
      return isTimeSeries;
    }

    public boolean isDiscrete() {
      return isDiscrete;
    }

    public boolean supportsRollup() {
      return supportsRollup;
    }

    @Override
    public int getUniqueMetricId() {
      return getId();
    }

    public boolean isIgnoreNegativeDerivative() {
      return this.ignoreNegativeDerivative;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      // Identity is the schema id alone, so two infos with different names but the same id are
      // equal and hash alike.
      MetricInfo that = (MetricInfo) o;
      return id.equals(that.id);
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }
  }

  // ****************** MetricSchema Class Definition *********************
  // List of all metrics, indexed by metric ID.
  private final Map<Integer, MetricInfo> metricsById;
  // Metric schema, indexed by metric name.
  private final HashMap<String, MetricInfo> metricByName;

  // Metrics categorized by context
  private final HashMap<String, ArrayList<MetricInfo>> metricByCtx;

  protected boolean initialized = false;

  protected String name;
  protected String resourceName;

  public MetricSchema(String name, String resourceName) {
    metricsById = new HashMap<Integer, MetricInfo>();
    metricByName = new HashMap<String, MetricInfo>();
    metricByCtx = new HashMap<String, ArrayList<MetricInfo>>();
    this.name = name;
    this.resourceName = resourceName;
  }

  protected InputStream makeSchemaInputStream() {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    // Resolved through the current thread's context class loader, so the resource must be visible
    // to that loader. The located URL is logged first.
    LOG.info("Schema json: " + classLoader.getResource(resourceName));
    return classLoader.getResourceAsStream(resourceName);
  }

  /**
   * initialize reads a metric schema from a json formatted input stream. This
   * method is synchronized to ensure atomic update of the metric database.
   * 
   * @param json
   *          stream opened on resource bundle file
   * @return true if the schema was successfully initialized, false if there was
   *         a problem loading the metric database
   */
  public synchronized boolean initialize(InputStream json) {
    if (initialized) {
      LOG.info("MetricSchema " + getName() + " already initialized");
      return true;
    }

    try {
      ObjectMapper mapper = new ObjectMapper();
      HashMap<String, Object> objMap =
          mapper.readValue(json, HashMap.class);
      for (Map.Entry<String, Object> entry : objMap.entrySet()) {
        String name = entry.getKey();
        // Entries that create drops, such as deprecated ones, are left out of every index.
        MetricInfo minfo = MetricInfo.create(name, entry.getValue());
        if (minfo == null) {
          continue;
        }
        metricByName.put(name, minfo);
        // If two names share an id, both stay in metricByName, but metricsById keeps the one the
        // loop reaches last.
        metricsById.put(minfo.getId(), minfo);
        for (String ctx : minfo.contexts) {
          addCtxMetric(ctx, minfo);
        }
      }

      initialized = true;
      return true;
    } catch (JsonMappingException e) {
      LOG.error("Error parsing metrics json file", e);
      return false;
    } catch (JsonParseException e) {
      LOG.error("Error metrics file contains invalid json", e);
      return false;
    } catch (IOException e) {
      LOG.error("Error reading metrics json file", e);
      return false;
    }
  }

  private void addCtxMetric(String ctx, MetricInfo minfo) {
    // A context seen for the first time gets a new list, so each context maps to its metrics in
    // load order.
    synchronized (metricByCtx) {
      ArrayList<MetricInfo> value = metricByCtx.get(ctx);
      if (value == null) {
        value = new ArrayList<MetricInfo>();
        metricByCtx.put(ctx, value);
      }
      value.add(minfo);
    }
  }

  public boolean initialize() {
    return initialize(makeSchemaInputStream());
  }

  public boolean isInitialized() {
    return initialized;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns null for an id that is not in the schema, rather than throwing.
   */
  public MetricInfo getMetricInfo(int id) {
    Preconditions.checkState(initialized);
    MetricInfo res = metricsById.get(id);

    return res;
  }

  /**
   * Convenience method for getting a MetricInfo from a MetricEnum
   */
  public MetricInfo getMetricInfo(MetricEnum metric) {
    return getMetricInfo(metric.id);
  }

  public Collection<MetricInfo> getAllMetricInfo() {
    Preconditions.checkState(initialized);
    // Returns the values view of the name index, with one entry per loaded name.
    return metricByName.values();
  }

  public Collection<MetricInfo> getMetricInfo(String ctx) {
    Preconditions.checkState(initialized);
    // Builds a new list by testing every metric's contexts. The result is empty when no metric has
    // ctx, and ctx must be upper-case to match.
    ArrayList<MetricInfo> res = new ArrayList<MetricInfo>();
    for (MetricInfo mi : getAllMetricInfo()) {
      if (mi.hasContext(ctx)) {
        res.add(mi);
      }
    }

    return res;
  }
}
