/*
 * Stand-in for the SDK's exception: the base of the errors the stand-in client raises. Unchecked,
 * because some callers catch it and some call the same methods bare.
 */
package com.galdador.aop.exception;

public class AcerCloudException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AcerCloudException(String message) {
        super(message);
    }
}
