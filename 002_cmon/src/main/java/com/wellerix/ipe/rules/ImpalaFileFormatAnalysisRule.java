/*
 * Collects the distinct format names from every execution node's "File Formats" info string into a
 * sorted set, then joins them with single spaces into the file_formats attribute.
 */
package com.wellerix.ipe.rules;

import static com.wellerix.ipe.rules.ImpalaAttributes.metadata;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * The file formats the query's HDFS scans read, from their "File Formats" info strings
 * ("PARQUET/SNAPPY:10 TEXT/NONE:2"), as "FORMAT/COMPRESSION" names in alphabetical order.
 */
public class ImpalaFileFormatAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    SortedSet<String> formats = Sets.newTreeSet();
    for (ImpalaRuntimeProfileNode node : tree.getExecutionNodes()) {
      String value = node.getInfoString("File Formats");
      if (value == null) {
        continue;
      }
      // Trimming first keeps a leading space from producing an empty first token. Each token is
      // cut at its last colon, so "PARQUET/SNAPPY:10" gives "PARQUET/SNAPPY", and a token with no
      // colon is kept whole.
      for (String part : value.trim().split("\\s+")) {
        int colon = part.lastIndexOf(':');
        String format = colon < 0 ? part : part.substring(0, colon);
        // A token such as ":3" leaves an empty name and is skipped.
        if (!format.isEmpty()) {
          formats.add(format);
        }
      }
    }
    // If no node has the info string, or it yields only empty names, the result is an empty map.
    if (formats.isEmpty()) {
      return ImmutableMap.of();
    }
    return ImmutableMap.of("file_formats", Joiner.on(" ").join(formats));
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(metadata("file_formats", AttributeDataType.STRING, false, null));
  }
}
