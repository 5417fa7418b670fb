// Runtime profile of an Impala query, as the Impala daemons serialise it (TCompactProtocol) and the agents
// forward it, compressed, in AgentAvroImpalaRuntimeProfile. Field ids and enum values follow Impala's wire format.

namespace java com.wellerix.impala.thrift

enum TUnit {
  UNIT = 0,
  UNIT_PER_SECOND = 1,
  CPU_TICKS = 2,
  BYTES = 3,
  BYTES_PER_SECOND = 4,
  TIME_NS = 5,
  DOUBLE_VALUE = 6,
  NONE = 7,
  TIME_MS = 8,
  TIME_S = 9,
  TIME_US = 10,
  BASIS_POINTS = 11
}

struct TCounter {
  1: required string name
  2: required TUnit unit
  3: required i64 value
}

// Labelled timestamps (ns since the query started), e.g. "Query Timeline"
struct TEventSequence {
  1: required string name
  2: required list<i64> timestamps
  3: required list<string> labels
}

// Values sampled every period_ms
struct TTimeSeriesCounter {
  1: required string name
  2: required TUnit unit
  3: required i32 period_ms
  4: required list<i64> values
}

// One node of the profile tree; the tree is flattened in pre-order, num_children gives its shape
struct TRuntimeProfileNode {
  1: required string name
  2: required i32 num_children
  3: required list<TCounter> counters
  6: required map<string, string> info_strings
  7: required list<string> info_strings_display_order
  8: required map<string, set<string>> child_counters_map
  9: optional list<TEventSequence> event_sequences
  10: optional list<TTimeSeriesCounter> time_series_counters
}

struct TRuntimeProfileTree {
  1: required list<TRuntimeProfileNode> nodes
}
