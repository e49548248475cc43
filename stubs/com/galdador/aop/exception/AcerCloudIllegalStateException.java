/*
 * Stand-in for the SDK's exception: a stand-in call came while the client is not ready for it.
 */
package com.galdador.aop.exception;

public class AcerCloudIllegalStateException extends AcerCloudException {
    private static final long serialVersionUID = 1L;

    public AcerCloudIllegalStateException(String message) {
        super(message);
    }
}
