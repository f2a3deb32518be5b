/*
 * Stand-in for Fast Android Networking's ANError (not served by a registry).
 */
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(Throwable cause) {
        super(cause);
    }
}
