/*
 * Builds a fixed, enum-like set of user roles, each with a name, code, group name, authorities
 * from UserAuthorities, scopes from UserRoleScope, an optional feature and a modify authority. The
 * first static block creates fourteen roles, and each constructor call registers itself in
 * allRoles. The second static block then walks that set to build the code and name lookups and the
 * code-indexed group list. Lookups, labels and SAML groups read those tables, and equality and
 * hashing use only the name.
 */
package com.wellerix.cmf.user;

import com.wellerix.cmf.FeatureAware;
import com.wellerix.cmf.ProductState.Feature;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts like an enum, with name() and valueOf mirroring Enum; since equality is by name, a
 * deserialized copy still equals its constant.
 */
public class UserRole implements FeatureAware, Serializable {

  private static final long serialVersionUID = 1L;

  public static final UserRole ROLE_USER;

  public static final UserRole ROLE_AUDITOR;

  public static final UserRole ROLE_LIMITED;

  public static final UserRole ROLE_OPERATOR;

  public static final UserRole ROLE_CONFIGURATOR;

  public static final UserRole ROLE_CLUSTER_ADMIN;

  public static final UserRole ROLE_LIMITED_CLUSTER_ADMIN;

  public static final UserRole ROLE_BDR_ADMIN;

  public static final UserRole ROLE_NAVIGATOR_ADMIN;

  public static final UserRole ROLE_USER_ADMIN;

  public static final UserRole ROLE_ADMIN;

  public static final UserRole ROLE_KEY_ADMIN;

  public static final UserRole ROLE_DASHBOARD_USER;

  public static final UserRole ROLE_CLUSTER_CREATOR;

  /**
   * Must be initialized before the first static block, because static initializers run in source
   * order and every constructor registers here; declared later, it would still be null during role
   * creation.
   */
  private static final Set<UserRole> allRoles = Sets.newHashSet();

  /**
   * Leaves feature null. A role built after class initialization still joins allRoles and
   * values(), but not codeLookup, nameLookup or groups, which are built once.
   */
  public UserRole(String name, int code, String group, Set<String> auths,
                  Set<String> allowedScopes, String modifyAuth, int externalScriptCode) {
    this(name, code, group, auths, allowedScopes, null, modifyAuth, externalScriptCode);
  }

  private UserRole(String name, int code, String group, Set<String> auth,
                   Set<String> allowedScopes, Feature feature, String modifyAuth,
                   int externalScriptCode) {
    Preconditions.checkArgument(name != null);
    this.code = code;
    this.group = group;
    this.auth = auth;
    this.allowedScopes = allowedScopes;
    this.feature = feature;
    this.modifyAuth = modifyAuth;
    this.name = name;
    this.externalScriptCode = externalScriptCode;
    this.hash = Objects.hashCode(this.name);
    register(this);
  }

  static {
    // Codes run 0 to 13 with no gaps or repeats, as the second static block requires; ROLE_ADMIN
    // is created last with code 0.
    ROLE_USER = new UserRole("ROLE_USER", 1, "user", ImmutableSet.of(
        UserAuthorities.USER), ImmutableSet.of(UserRoleScope.GLOBAL, UserRoleScope.CLUSTER),
        UserAuthorities.USERS_CONFIG, 0);

    // Limited, operator and configurator nest: operator adds DECOMMISSION_OTHER, POWER_OPS and
    // KMS_POWER_OPS, and configurator adds MAINTENANCE_MODE, SERVICE_CONFIG and ADD_REMOVE_TAGS.
    ROLE_LIMITED = new UserRole("ROLE_LIMITED", 2, "limited", ImmutableSet.of(
        UserAuthorities.USER, UserAuthorities.DECOMMISSION_HOST),
        ImmutableSet.of(UserRoleScope.GLOBAL, UserRoleScope.CLUSTER),
        Feature.FINE_GRAINED_USER_ROLES, UserAuthorities.USERS_CONFIG, 2);

    ROLE_OPERATOR = new UserRole("ROLE_OPERATOR", 3, "operator",
        ImmutableSet.of(UserAuthorities.USER, UserAuthorities.DECOMMISSION_HOST,
            UserAuthorities.DECOMMISSION_OTHER, UserAuthorities.POWER_OPS, UserAuthorities.KMS_POWER_OPS),
        ImmutableSet.of(UserRoleScope.GLOBAL, UserRoleScope.CLUSTER),
        Feature.FINE_GRAINED_USER_ROLES, UserAuthorities.USERS_CONFIG, 3);

    ROLE_CONFIGURATOR = new UserRole("ROLE_CONFIGURATOR", 4, "configurator",
        ImmutableSet.of(UserAuthorities.USER, UserAuthorities.DECOMMISSION_HOST,
            UserAuthorities.DECOMMISSION_OTHER, UserAuthorities.POWER_OPS,
            UserAuthorities.KMS_POWER_OPS, UserAuthorities.MAINTENANCE_MODE, UserAuthorities.SERVICE_CONFIG, UserAuthorities.ADD_REMOVE_TAGS),
        ImmutableSet.of(UserRoleScope.GLOBAL, UserRoleScope.CLUSTER),
        Feature.FINE_GRAINED_USER_ROLES,  UserAuthorities.USERS_CONFIG, 4);

    ROLE_CLUSTER_ADMIN = new UserRole("ROLE_CLUSTER_ADMIN", 5,
        "clusterAdmin", ImmutableSet.of(UserAuthorities.USER,
        UserAuthorities.DECOMMISSION_HOST, UserAuthorities.DECOMMISSION_OTHER,
        UserAuthorities.POWER_OPS, UserAuthorities.KMS_POWER_OPS, UserAuthorities.MAINTENANCE_MODE,
        UserAuthorities.SERVICE_CONFIG, UserAuthorities.CREATE_CLUSTER,
        UserAuthorities.ADMIN, UserAuthorities.REDACTION, UserAuthorities.NAVIGATOR,
        UserAuthorities.SEE_AVAILABLE_HOSTS, UserAuthorities.PARCEL_OPERATOR,
        UserAuthorities.SEND_DIAG_BUNDLE,
        UserAuthorities.UPGRADE_CLUSTER,
        UserAuthorities.INSPECT_HOSTS,
        UserAuthorities.IMPORT_CLUSTER_TEMPLATE,
        UserAuthorities.ADD_REMOVE_TAGS,
        UserAuthorities.MGMT_SERVICE_CONFIG,
        UserAuthorities.MGMT_POWER_OPS),
        ImmutableSet.of(UserRoleScope.GLOBAL, UserRoleScope.CLUSTER),
        Feature.FINE_GRAINED_USER_ROLES,
        UserAuthorities.USERS_CONFIG, 5);

    // From here on, every role except ROLE_LIMITED_CLUSTER_ADMIN allows only the GLOBAL scope.
    ROLE_BDR_ADMIN = new UserRole("ROLE_BDR_ADMIN", 6, "bdrAdmin",
        ImmutableSet.of(UserAuthorities.USER, UserAuthorities.BDR_ADMIN),
        ImmutableSet.of(UserRoleScope.GLOBAL), Feature.FINE_GRAINED_USER_ROLES,
        UserAuthorities.USERS_CONFIG, 6);

    ROLE_NAVIGATOR_ADMIN = new UserRole("ROLE_NAVIGATOR_ADMIN", 7, "navAdmin",
        ImmutableSet.of(UserAuthorities.USER, UserAuthorities.NAVIGATOR, UserAuthorities.AUDITS),
        ImmutableSet.of(UserRoleScope.GLOBAL), Feature.FINE_GRAINED_USER_ROLES,
        UserAuthorities.USERS_CONFIG, 7);

    ROLE_USER_ADMIN = new UserRole("ROLE_USER_ADMIN", 8, "userAdmin",
        ImmutableSet
            .of(UserAuthorities.USER, UserAuthorities.USERS_CONFIG, UserAuthorities.EXTERNAL_ACCOUNT_CONFIG),
        ImmutableSet.of(UserRoleScope.GLOBAL), Feature.FINE_GRAINED_USER_ROLES,
        UserAuthorities.USERS_CONFIG, 8);

    ROLE_AUDITOR = new UserRole("ROLE_AUDITOR", 9, "auditor",
        ImmutableSet.of(UserAuthorities.USER, UserAuthorities.AUDITS),
        ImmutableSet.of(UserRoleScope.GLOBAL), Feature.FINE_GRAINED_USER_ROLES,
        UserAuthorities.USERS_CONFIG, 9);

    // The only role gated on Feature.NAVIGATOR; ROLE_USER and ROLE_ADMIN have no feature and the
    // rest use FINE_GRAINED_USER_ROLES.
    ROLE_KEY_ADMIN = new UserRole("ROLE_KEY_ADMIN", 10, "keyAdmin",
        ImmutableSet.of(UserAuthorities.USER, UserAuthorities.KEY_ADMIN, UserAuthorities.KMS_POWER_OPS),
        ImmutableSet.of(UserRoleScope.GLOBAL), Feature.NAVIGATOR,
        UserAuthorities.USERS_CONFIG, 10);

    ROLE_DASHBOARD_USER = new UserRole("ROLE_DASHBOARD_USER", 11,
        "dashboardUser", ImmutableSet.of(UserAuthorities.USER,
        UserAuthorities.DASHBOARDS), ImmutableSet.of(UserRoleScope.GLOBAL),
        Feature.FINE_GRAINED_USER_ROLES,
        UserAuthorities.USERS_CONFIG, 11);

    // The only role whose authorities omit ROLE_USER.
    ROLE_CLUSTER_CREATOR = new UserRole("ROLE_CLUSTER_CREATOR", 12, "clusterCreator",
        ImmutableSet.of(UserAuthorities.CREATE_CLUSTER,
            UserAuthorities.SEE_AVAILABLE_HOSTS,
            UserAuthorities.PARCEL_OPERATOR),
        ImmutableSet.of(UserRoleScope.GLOBAL), Feature.FINE_GRAINED_USER_ROLES,
        UserAuthorities.USERS_CONFIG, 12);

    // Holds all of ROLE_CLUSTER_ADMIN's authorities except CREATE_CLUSTER, ADMIN, REDACTION,
    // SEE_AVAILABLE_HOSTS and UPGRADE_CLUSTER.
    ROLE_LIMITED_CLUSTER_ADMIN = new UserRole("ROLE_LIMITED_CLUSTER_ADMIN", 13,
        "limitedClusterAdministrator", ImmutableSet.of(
        UserAuthorities.USER, UserAuthorities.DECOMMISSION_HOST,
        UserAuthorities.DECOMMISSION_OTHER, UserAuthorities.POWER_OPS,
        UserAuthorities.KMS_POWER_OPS, UserAuthorities.MAINTENANCE_MODE,
        UserAuthorities.SERVICE_CONFIG,
        UserAuthorities.PARCEL_OPERATOR,
        UserAuthorities.SEND_DIAG_BUNDLE,
        UserAuthorities.INSPECT_HOSTS,
        UserAuthorities.IMPORT_CLUSTER_TEMPLATE,
        UserAuthorities.ADD_REMOVE_TAGS,
        UserAuthorities.MGMT_SERVICE_CONFIG,
        UserAuthorities.MGMT_POWER_OPS,
        UserAuthorities.NAVIGATOR
        ),
        ImmutableSet.of(UserRoleScope.GLOBAL, UserRoleScope.CLUSTER),
        Feature.FINE_GRAINED_USER_ROLES,  UserAuthorities.USERS_CONFIG, 13);
    
    
    // Holds every constant in UserAuthorities, so getAuthorityDescriptions yields one entry per
    // field for it.
    ROLE_ADMIN = new UserRole("ROLE_ADMIN", 0, "admin",
        ImmutableSet.of(UserAuthorities.USER, UserAuthorities.DECOMMISSION_HOST,
            UserAuthorities.DECOMMISSION_OTHER, UserAuthorities.POWER_OPS,
            UserAuthorities.KMS_POWER_OPS, UserAuthorities.MAINTENANCE_MODE,
            UserAuthorities.SERVICE_CONFIG, UserAuthorities.DASHBOARDS,
            UserAuthorities.ADMIN, UserAuthorities.BDR_ADMIN, UserAuthorities.NAVIGATOR,
            UserAuthorities.AUDITS, UserAuthorities.USERS_CONFIG,
            UserAuthorities.FULL_ADMIN_CONFIG,
            UserAuthorities.REDACTION,
            UserAuthorities.KEY_ADMIN,
            UserAuthorities.EXTERNAL_ACCOUNT_CONFIG,
            UserAuthorities.CREATE_CLUSTER,
            UserAuthorities.SEE_AVAILABLE_HOSTS,
            UserAuthorities.PARCEL_OPERATOR,
            UserAuthorities.SEND_DIAG_BUNDLE,
            UserAuthorities.UPGRADE_CLUSTER,
            UserAuthorities.INSPECT_HOSTS,
            UserAuthorities.IMPORT_CLUSTER_TEMPLATE,
            UserAuthorities.ADD_REMOVE_TAGS,
            UserAuthorities.MGMT_SERVICE_CONFIG,
            UserAuthorities.MGMT_POWER_OPS),
        ImmutableSet.of(UserRoleScope.GLOBAL), null, UserAuthorities.FULL_ADMIN_CONFIG, 1);
  }

  /**
   * A second role with an existing name leaves the set unchanged, since equality is by name.
   */
  static void register(UserRole r) {
    allRoles.add(r);
  }

  /**
   * Returns null for an unknown code.
   */
  public static UserRole getByCode(int code) {
    return codeLookup.get(code);
  }

  /**
   * Returns null for an unknown name, whereas valueOf throws.
   */
  public static UserRole getByName(String name) {
    return nameLookup.get(name);
  }

  /**
   * A read-only view of the live set, so later registrations appear here; iteration order is
   * unspecified.
   */
  public static Set<UserRole> values() {
    return Collections.unmodifiableSet(allRoles);
  }
  
  /**
   * As with Enum.valueOf, a null name throws NullPointerException and an unknown name throws
   * IllegalArgumentException.
   */
  public static UserRole valueOf(String name) {
    Preconditions.checkNotNull(name);
    UserRole result = nameLookup.get(name);
    Preconditions.checkArgument(result != null, "No role with name %s exists", name);
    return result;
  }

  /**
   * @return the role group names, indexed by role code
   */
  public static List<String> getSAMLGroups() {
    // For example, index 0 is admin and index 1 is user, matching the codes of ROLE_ADMIN and
    // ROLE_USER.
    return groups;
  }

  /**
   * Returns a message key, not display text; for example, ROLE_AUDITOR gives
   * label.userRole.role_auditor.
   */
  public String getLabel() {
    return I18N_LABEL_PREFIX + name().toLowerCase();
  }

  public String getDescription() {
    return I18N_DESC_PREFIX + name().toLowerCase();
  }

  public Set<String> getAuthorities() {
    return auth;
  }

  public Set<String> getAllowedScopes() {
    return allowedScopes;
  }

  /**
   * Keys by field name, not value: for ROLE_AUDITOR, holding ROLE_USER and AUTH_AUDITS, it maps
   * USER to message.userAuthority.description.user and AUDITS to
   * message.userAuthority.description.audits. Entry order follows getDeclaredFields, which Java
   * does not guarantee.
   */
  public Map<String, String> getAuthorityDescriptions() {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    Set<String> authorities = auth;

    Field[] declaredFields = UserAuthorities.class.getDeclaredFields();
    
    for (Field field : declaredFields) {
      try {
        // Reading with a null instance works only for static fields; an instance field would throw
        // here.
        if (authorities.contains(field.get(null))) {
          builder.put(field.getName(), "message.userAuthority.description." + field.getName().toLowerCase());
        }
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }

    return builder.build();
  }

  @Override
  public Feature getFeature() {
    return feature;
  }

  public String getModifyAuth() {
    return modifyAuth;
  }

  private final int code;
  /**
   * Equals code for every role except ROLE_ADMIN (code 0, value 1) and ROLE_USER (code 1, value
   * 0).
   */
  private final int externalScriptCode;
  private final String group;
  private final Feature feature;
  private final String modifyAuth;
  private final String name;
  /**
   * Only the reference is final: the static block passes immutable sets, but the public
   * constructor stores whatever set it receives.
   */
  public final Set<String> auth;
  public final Set<String> allowedScopes;

  private final int hash;

  private static final String I18N_LABEL_PREFIX = "label.userRole.";
  private static final String I18N_DESC_PREFIX = "message.userRole.";
  private static final Map<Integer, UserRole> codeLookup;
  private static final List<String> groups;
  private static final Map<String, UserRole> nameLookup;

  static {
    // allRoles is complete by now. rawGroups is indexed by code, so codes must be exactly 0 to
    // size minus one: a larger code overflows the array, a gap leaves a null that
    // ImmutableList.copyOf rejects, and a repeated code makes build throw.
    ImmutableMap.Builder<Integer, UserRole> codeBuilder = ImmutableMap.builder();
    ImmutableMap.Builder<String, UserRole> nameBuilder = ImmutableMap.builder();
    // group names are stored at the index of their role code
    String[] rawGroups = new String[allRoles.size()];
    for (UserRole r : UserRole.values()) {
      codeBuilder.put(r.code, r);
      nameBuilder.put(r.name, r);
      rawGroups[r.code] = r.group;
    }
    codeLookup = codeBuilder.build();
    nameLookup = nameBuilder.build();
    groups = ImmutableList.copyOf(rawGroups);
  }

  /**
   * Must follow the first static block; placed earlier, the constants would still be null and
   * ImmutableSet.of would throw.
   */
  private static final Set<UserRole> ROLES_ENABLED_FOR_DEDICATED_UI = ImmutableSet.of(
      ROLE_USER, ROLE_USER_ADMIN, ROLE_ADMIN);

  public boolean isEnabledForDedicatedUi() {
    return ROLES_ENABLED_FOR_DEDICATED_UI.contains(this);
  }

  /**
   * @return the role name, compatible with Enum.name()
   */
  public String name() {
    return this.name;
  }

  /**
   * @return the role group, also used as the SAML group name
   */
  public String group() {
    return this.group;
  }

  /**
   * @return the role code
   */
  public int code() {
    return this.code;
  }

  public int externalScriptCode() {
    return this.externalScriptCode;
  }

  @Override
  public int hashCode() {
    return this.hash;
  }

  @Override
  public boolean equals(Object obj) {
    // Requires the exact class and then compares only names, consistent with hashCode.
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    UserRole other = (UserRole) obj;
    return Objects.equal(name, other.name);
  }

  @Override
  public String toString() {
    // Matches name(), so a printed role reads like an enum constant, such as ROLE_ADMIN.
    return this.name();
  }
}
