/*
 * Checks that the features of the EXPRESS product are a subset of the ENTERPRISE features, by
 * requiring the set difference express minus enterprise to be empty.
 */
package com.wellerix.cmf;

import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class ProductStateTest {
    @Test
    public void testExpressSubsetOfEnterprise() {
        Set<ProductState.Feature> express = Sets.newHashSet(ProductState.getProductFeatures(VersionData.ProductType.EXPRESS));
        Set<ProductState.Feature> enterprise = Sets.newHashSet(ProductState.getProductFeatures(VersionData.ProductType.ENTERPRISE));
        Assert.assertTrue(Sets.difference(express, enterprise).isEmpty());
    }
}
