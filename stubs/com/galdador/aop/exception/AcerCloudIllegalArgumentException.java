/*
 * Stand-in for the SDK's exception: a stand-in call was given an argument it cannot use.
 */
package com.galdador.aop.exception;

public class AcerCloudIllegalArgumentException extends AcerCloudException {
    private static final long serialVersionUID = 1L;

    public AcerCloudIllegalArgumentException(String message) {
        super(message);
    }
}
