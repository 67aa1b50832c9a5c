// Stand-in for com.androidnetworking.error.ANError of the com.androidnetworking networking library:
// the failure handed to onError (transport error, non-2xx answer or unparsable body).
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }

    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
