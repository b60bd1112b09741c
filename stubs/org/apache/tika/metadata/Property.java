/*
 * Stand-in for the host framework, not the real one: the name of a metadata key.
 */
package org.apache.tika.metadata;

/**
 * A metadata key, known by its name.
 */
public record Property(String name) {
}
