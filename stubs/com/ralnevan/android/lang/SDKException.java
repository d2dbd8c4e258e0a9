/*
 * Stand-in for the platform SDK's exception.
 */
package com.ralnevan.android.lang;

public class SDKException extends Exception {
    private static final long serialVersionUID = 1L;

    public SDKException(String message) {
        super(message);
    }
}
