/*
 * Checks UserRole constants against expected authority names, authority description message keys,
 * fixed counts and allowed scope sets. Expected values are hard-coded, except the admin authority
 * count, which is read by reflection from the number of fields UserAuthorities declares. Expected
 * sets are compared with Guava's Sets.symmetricDifference, which is empty only when both sets hold
 * exactly the same strings, so a missing entry or an extra entry fails the test. The tests share
 * no state and depend on no call order.
 */
package com.wellerix.cmf.user;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class UserRoleTest {
    @Test
    public void testAdminRoleAuthorities() {
        // ROLE_ADMIN is expected to hold one authority per field declared in
        // UserAuthorities.
        Assert.assertEquals(UserRole.ROLE_ADMIN.getAuthorities().size(),
                UserAuthorities.class.getDeclaredFields().length);
    }

    @Test
    public void testAdminRoleAuthorityDescriptions() {
        // This is a hard-coded count of entries in the admin role's description map, and it must
        // change whenever an authority is added to or removed from ROLE_ADMIN.
        Assert.assertEquals(27, UserRole.ROLE_ADMIN.getAuthorityDescriptions().size());
    }

    @Test
    public void testNormalRoleAuthorities() {
        // ROLE_USER is expected to carry exactly one authority, its own name.
        Set<String> userAuthorities = UserRole.ROLE_USER.getAuthorities();
        Assert.assertEquals(1, userAuthorities.size());
        Assert.assertTrue(userAuthorities.contains("ROLE_USER"));

        // The operator role is expected to hold these five authorities and no others.
        Set<String> expectedAuthorities = ImmutableSet
                .of("ROLE_USER",
                        "AUTH_DECOMMISSION_HOST",
                        "AUTH_DECOMMISSION_OTHER",
                        "AUTH_POWER_OPS",
                        "AUTH_KMS_POWER_OPS");
        Set<String> operatorAuthorities = UserRole.ROLE_OPERATOR.getAuthorities();
        // An empty symmetric difference means equality both ways: if the operator set also held,
        // say, AUTH_X, the difference would be {AUTH_X} and the assertion would fail.
        Assert.assertTrue(Sets.symmetricDifference(
                expectedAuthorities, operatorAuthorities).isEmpty());
    }

    @Test
    public void testNormalRoleAuthorityDescriptions() {
        // Values are copied into a list rather than a set, so a duplicated description would still
        // raise the count above one.
        List<String> userAuthorityDescriptions = Lists
                .newArrayList(UserRole.ROLE_USER.getAuthorityDescriptions()
                        .values());
        Assert.assertEquals(1, userAuthorityDescriptions.size());
        Assert.assertTrue(userAuthorityDescriptions
                .contains("message.userAuthority.description.user"));

        // These description keys mirror the expected operator authorities, with one key suffix per
        // authority.
        Set<String> expectedAuthorityDescriptions = ImmutableSet
                .of("message.userAuthority.description.user",
                        "message.userAuthority.description.decommission_host",
                        "message.userAuthority.description.decommission_other",
                        "message.userAuthority.description.power_ops",
                        "message.userAuthority.description.kms_power_ops");

        // A HashSet here drops duplicate description values, so this check covers which keys
        // appear, not how many map entries carry them.
        Set<String> operatorAuthorityDescription = Sets
                .newHashSet(UserRole.ROLE_OPERATOR.getAuthorityDescriptions()
                        .values());
        Assert.assertTrue(Sets.symmetricDifference(expectedAuthorityDescriptions,
                operatorAuthorityDescription).isEmpty());

    }

    @Test
    public void testClusterAdminAuthorityDescriptions() {
        // Copying to a list keeps one element per map entry, so the size check below counts
        // entries even if descriptions repeat.
        List<String> clusterUserAuthorityDescriptions = Lists
                .newArrayList(UserRole.ROLE_CLUSTER_ADMIN
                        .getAuthorityDescriptions().values());
        Assert.assertEquals(20, clusterUserAuthorityDescriptions.size());

        // The result of containsAll is not checked.
        clusterUserAuthorityDescriptions
                .containsAll(ImmutableSet
                        .of("message.userAuthority.description" +
                                        ".navigator",
                                "message.userAuthority.description" +
                                        ".audits",
                                "message.userAuthority.description" +
                                        ".bdr_admin",
                                "message.userAuthority.description" +
                                        ".users",
                                "message.userAuthority.description" +
                                        ".full_admin",
                                "message.userAuthority.description" +
                                        ".key_admin",
                                "message.userAuthority.description" +
                                        ".external_authority_config",
                                "message.userAuthority.description" +
                                        ".add_remove_tags",
                                "message.userAuthority.description" +
                                        ".mgmt_service_config",
                                "message.userAuthority.description" +
                                        ".mgmt_power_ops"));
    }

    public void testAllowedScopes(){
        // These ImmutableSets compare equal to any Set holding the same strings, so the order in
        // which scopes are returned does not matter.
        Set<String> combo = ImmutableSet.of("CLUSTER", "GLOBAL");
        Set<String> global = ImmutableSet.of("GLOBAL");
        // Roles which are allowed on the CLUSTER scope
        Assert.assertEquals(UserRole.ROLE_USER.getAllowedScopes(),combo);
        Assert.assertEquals(UserRole.ROLE_CLUSTER_ADMIN.getAllowedScopes(),combo);
        Assert.assertEquals(UserRole.ROLE_OPERATOR.getAllowedScopes(),combo);
        Assert.assertEquals(UserRole.ROLE_CONFIGURATOR.getAllowedScopes(),combo);
        Assert.assertEquals(UserRole.ROLE_AUDITOR.getAllowedScopes(),combo);
        Assert.assertEquals(UserRole.ROLE_LIMITED.getAllowedScopes(),combo);

        // Roles NOT allowed on the CLUSTER Scope
        Assert.assertEquals(UserRole.ROLE_ADMIN.getAllowedScopes(),global);
        Assert.assertEquals(UserRole.ROLE_USER_ADMIN.getAllowedScopes(),global);
        Assert.assertEquals(UserRole.ROLE_KEY_ADMIN.getAllowedScopes(),global);
        Assert.assertEquals(UserRole.ROLE_NAVIGATOR_ADMIN.getAllowedScopes(),global);
        Assert.assertEquals(UserRole.ROLE_BDR_ADMIN.getAllowedScopes(),global);
        Assert.assertEquals(UserRole.ROLE_CLUSTER_CREATOR.getAllowedScopes(),global);
    }
}
