/*
 * Stand-in for the host framework, not the real one: a media type such as image/png.
 */
package org.apache.tika.mime;

/**
 * A media type, equal to another of the same type and subtype.
 */
public record MediaType(String type, String subtype) {

    public static MediaType application(String subtype) {
        return new MediaType("application", subtype);
    }

    public static MediaType image(String subtype) {
        return new MediaType("image", subtype);
    }

    public String getSubtype() {
        return subtype;
    }

    /** As written in a Content-Type, e.g. {@code image/png}. */
    @Override
    public String toString() {
        return type + "/" + subtype;
    }
}
