/*
 * Marks a type or method, readable by reflection at run time, as belonging to one
 * ProductState.Feature.
 */
package com.wellerix.cmf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface BelongsTo {
  ProductState.Feature value();
}
