/*
 * Stand-in for the host framework, not the real one: the exception a parse fails with.
 */
package org.apache.tika.exception;

/**
 * A document that cannot be parsed.
 */
public class TikaException extends Exception {

    private static final long serialVersionUID = 1L;

    public TikaException(String message) {
        super(message);
    }

    public TikaException(String message, Throwable cause) {
        super(message, cause);
    }
}
