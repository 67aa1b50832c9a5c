// Stand-in for com.androidnetworking.interfaces.JSONObjectRequestListener of the
// com.androidnetworking networking library.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError error);
}
