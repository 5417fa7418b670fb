package com.wellerix.cmf;

import com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentAndHash;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentName;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * A descriptor with the fragments it was built from; a polling proxy starts from the fragments.
 */
public class DescriptorAndFragments {
  public final ScmDescriptor scmDescriptor;
  public final Map<FragmentName, FragmentAndHash> fragments;

  public DescriptorAndFragments(Map<FragmentName, FragmentAndHash> fragments) throws IOException {
    // Copied into an immutable map. Guava's copyOf rejects null keys and values.
    this.fragments = ImmutableMap.copyOf(fragments);
    this.scmDescriptor = toScmDescriptor(fragments);
  }

  /** Reads every fragment, each a partial JSON form of the descriptor, into one descriptor. */
  static ScmDescriptor toScmDescriptor(Map<FragmentName, FragmentAndHash> fragments)
      throws IOException {
    // The map built here serves only as a set of the two required names, and its values are
    // ignored. Other fragments are optional.
    Preconditions.checkArgument(fragments.keySet().containsAll(
        ImmutableMap.of(FragmentName.SCM_DESCRIPTOR, 0, FragmentName.CONFIG_DEFAULTS, 0).keySet()),
        "Missing fragments: %s", fragments.keySet());
    ObjectMapper mapper = JsonUtil.createObjectMapper();
    ScmDescriptor descriptor = new ScmDescriptor();
    // Later fragments overwrite fields set by earlier ones. The order is the iteration order of
    // the given map, which is enum order for an EnumMap.
    for (FragmentAndHash fragment : fragments.values()) {
      // Each fragment is partial JSON, so the updating reader sets only the fields it contains and
      // keeps the rest.
      mapper.updatingReader(descriptor).readValue(fragment.json);
    }
    return descriptor;
  }
}
