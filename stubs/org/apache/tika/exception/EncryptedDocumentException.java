/*
 * Stand-in for the host framework, not the real one: the exception for encrypted content.
 */
package org.apache.tika.exception;

/**
 * A document whose content is encrypted.
 */
public class EncryptedDocumentException extends TikaException {

    private static final long serialVersionUID = 1L;

    public EncryptedDocumentException(String message) {
        super(message);
    }
}
