/*
 * Stand-in for the host framework, not the real one: the HTTP header keys of metadata.
 */
package org.apache.tika.metadata;

/**
 * Metadata keys named as HTTP headers.
 */
public interface HttpHeaders {

    Property CONTENT_TYPE = new Property("Content-Type");

    Property CONTENT_LENGTH = new Property("Content-Length");

    Property CONTENT_ENCODING = new Property("Content-Encoding");
}
