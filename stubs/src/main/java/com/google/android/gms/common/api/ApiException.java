package com.google.android.gms.common.api;

/**
 * Stand-in for play-services-base's ApiException: a failed call with its status code (4 sign-in
 * required, 12501 sign-in cancelled).
 */
public class ApiException extends Exception {
    private final int statusCode;

    /**
     * It is built from a bare code here, where the real exception takes a Status.
     */
    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
