package com.solrinia.xdiscordultimate.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to specify module dependencies
 * Used on module classes to declare which modules they depend on
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DependsOn {
    /**
     * Array of module identifiers that this module depends on
     * @return Module IDs
     */
    String[] value();
}
