/*
 * An exception carrying a numeric error code, with negative constants for the three failures
 * HttpRequest reports: transport failure, non-success status and unparseable body.
 */
package com.brivilio.airoom.request;

public class HttpRequestError extends Exception {

    public final static int IOERROR = -1;
    public final static int HTTPERROR = -2;
    public final static int CONTENTERROR = -4;

    private int errorCode;
    private String errorMessage;
    private Throwable cause;

    /**
     * This constructor leaves errorMessage null, so getErrorMessage returns null while getMessage
     * still holds the text.
     */
    public HttpRequestError( int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.cause = cause;
        this.errorCode = errorCode;
    }

    public HttpRequestError( int errorCode, String errorMessage) {
        super( errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * errorCode stays 0 here and in the no-argument constructor.
     */
    public HttpRequestError( String message) {
        super( message);
    }

    public HttpRequestError() {
    }

    /**
     * Returns the cause field, which only the three-argument constructor sets.
     */
    @Override
    public Throwable getCause() {
        return cause;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
