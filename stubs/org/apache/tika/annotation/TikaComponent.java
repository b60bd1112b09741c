/*
 * Stand-in for the host framework, not the real one: the annotation that marks a class as a
 * component the host can load.
 */
package org.apache.tika.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a parser the host can load.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TikaComponent {
}
