// Stand-in for com.androidnetworking.interfaces.ParsedRequestListener of the
// com.androidnetworking networking library.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface ParsedRequestListener<T> {

    void onResponse(T response);

    void onError(ANError error);
}
