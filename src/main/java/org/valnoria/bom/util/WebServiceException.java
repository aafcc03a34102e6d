/*
 * Checked exception that tags a web service failure with an ErrorType, so callers can tell a
 * missing network from bad data or other causes. Each constructor stores the type next to the
 * usual message and cause.
 */
package org.valnoria.bom.util;

public class WebServiceException extends Exception {

    private static final long serialVersionUID = 8684933399779379314L;

    public static enum ErrorType {
        NO_NETWORK, INVALID_DATA, OTHER
    }

    /**
     * Assigned only by the constructors, and no setter is present.
     */
    private ErrorType errorType;

    /**
     * Package-private, so only code in org.valnoria.bom.util can create one without a message or cause.
     */
    WebServiceException(ErrorType errorType) {
        this.errorType = errorType;
    }

    public WebServiceException(ErrorType errorType, Throwable throwable) {
        super(throwable);
        this.errorType = errorType;
    }

    public WebServiceException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public WebServiceException(ErrorType errorType, String message, Throwable throwable) {
        super(message, throwable);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
