package com.wellerix.cmf.descriptors;

import com.google.common.base.Preconditions;

/**
 * The management server hands the descriptor out in fragments, each a partial JSON form of an
 * {@link ScmDescriptor} with a hash of its content, so a poller fetches again only the fragments
 * whose hash changed. {@link #toScmDescriptor} joins the fragments.
 */
public abstract class AbstractDescriptorFragment {
  public enum FragmentName {
    /** Clusters, services with their roles and config values, hosts, client configs. */
    SCM_DESCRIPTOR("scmDescriptor"),
    /** Default config values by service, role type and release, and host defaults. */
    CONFIG_DEFAULTS("configDefaults");

    /** The fragment's name on the wire. */
    public final String fragmentName;

    FragmentName(String fragmentName) {
      this.fragmentName = fragmentName;
    }

    /**
     * Null for an unknown name, so callers must check. Names are compared case-sensitively.
     */
    public static FragmentName fromFragmentName(String fragmentName) {
      for (FragmentName name : values()) {
        if (name.fragmentName.equals(fragmentName)) {
          return name;
        }
      }
      return null;
    }
  }

  /** A fragment's JSON text with its hash. */
  public static class FragmentAndHash {
    public final String json;
    public final String hash;

    public FragmentAndHash(String json, String hash) {
      // Both parts are required, since a fragment without a hash could not be compared with a
      // fetched one.
      this.json = Preconditions.checkNotNull(json);
      this.hash = Preconditions.checkNotNull(hash);
    }
  }

  /**
   * Never instantiated; the class only holds the nested types.
   */
  private AbstractDescriptorFragment() {
  }
}
