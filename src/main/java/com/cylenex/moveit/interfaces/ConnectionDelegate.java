/*
 * Outcome of a server request: parsed data, a server error code and message, or a transport error.
 */
package com.cylenex.moveit.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

public interface ConnectionDelegate {

    void onConnectionSuccess(JSONObject response);

    void onConnectionError(int code, String message);

    void onConnectionError(ANError error);
}
