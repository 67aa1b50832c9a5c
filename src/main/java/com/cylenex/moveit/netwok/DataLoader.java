/*
 * Sends requests to the app's server and to the directions service through Fast Android
 * Networking, and answers asynchronously through delegate callbacks. The post, get and upload
 * paths each attach the headers built by getHeaders and unwrap the same reply envelope. A code of
 * 1 means success, and only the nested data object reaches the delegate. Any other code is passed
 * on with its message, and transport failures arrive as ANError. getDirections instead maps the
 * reply to a typed object and returns decoded polyline points; a null delegate is accepted by
 * every method and simply drops the result.
 */
package com.cylenex.moveit.netwok;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.android.gms.maps.model.LatLng;
import com.cylenex.moveit.app.MoveIt;
import com.cylenex.moveit.interfaces.ConnectionDelegate;
import com.cylenex.moveit.interfaces.DirectionsDelegate;
import com.cylenex.moveit.model.google.DirectionObject;
import com.cylenex.moveit.util.Helper;
import com.cylenex.moveit.util.SharedPreferencesUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DataLoader {

    /**
     * Built fresh on each call, so a token or language stored later is sent with the very next
     * request.
     */
    public static HashMap<String, String> getHeaders() {

        HashMap<String, String> headers = new HashMap<>();

        headers.put("Token", SharedPreferencesUtils.getToken());
        headers.put("Language", SharedPreferencesUtils.getLanguage(MoveIt.getAppContext()));
        headers.put("package-name", "com.cylenex.moveit");
        headers.put("version-code", String.valueOf(10));
        headers.put("system", "android");
        return headers;
    }

    /**
     * Params go out as form-encoded body fields, and the delegate is held by the anonymous
     * listener until the request finishes.
     */
    public static void postRequest(String url, HashMap<String, String> params, ConnectionDelegate connectionDelegate) {
        AndroidNetworking.post(url)
                .addHeaders(getHeaders())
                .addBodyParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (connectionDelegate != null) {
                            // A missing code reads as 0, so such a reply takes the error path with
                            // code 0. On success, optJSONObject yields null when data is absent or
                            // not an object, and that null reaches onConnectionSuccess.
                            if (response.optInt("code") == 1) {
                                connectionDelegate.onConnectionSuccess(response.optJSONObject("data"));
                            } else {
                                connectionDelegate.onConnectionError(response.optInt("code"), response.optString("msg"));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        if (connectionDelegate != null) {
                            connectionDelegate.onConnectionError(error);
                        }
                    }
                });
    }

    /**
     * The same map fills any {key} placeholders in the URL and also the query string, so a key
     * used in the path is repeated as a query parameter.
     */
    public static void getRequest(String url, HashMap<String, String> params, ConnectionDelegate connectionDelegate) {
        AndroidNetworking.get(url)
                .addHeaders(getHeaders())
                .addPathParameter(params)
                .addQueryParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (connectionDelegate != null) {
                            // Same envelope handling as postRequest; a change to the reply format
                            // has to be made in all three request methods.
                            if (response.optInt("code") == 1) {
                                connectionDelegate.onConnectionSuccess(response.optJSONObject("data"));
                            } else {
                                connectionDelegate.onConnectionError(response.optInt("code"), response.optString("msg"));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        if (connectionDelegate != null) {
                            connectionDelegate.onConnectionError(error);
                        }
                    }
                });
    }

    /**
     * Sends a multipart request with the file under the part name "file" and each param as its own
     * text part.
     */
    public static void uploadRequest(String url, HashMap<String, String> params, File file, ConnectionDelegate connectionDelegate) {
        AndroidNetworking.upload(url)
                .addHeaders(getHeaders())
                .addMultipartFile("file", file)
                .addMultipartParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (connectionDelegate != null) {
                            if (response.optInt("code") == 1) {
                                connectionDelegate.onConnectionSuccess(response.optJSONObject("data"));
                            } else {
                                connectionDelegate.onConnectionError(response.optInt("code"), response.optString("msg"));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        if (connectionDelegate != null) {
                            connectionDelegate.onConnectionError(error);
                        }
                    }
                });
    }

    /**
     * The response is parsed straight into DirectionObject, not the code/data envelope used by the
     * other requests. The app's headers, with the session token, stay with the app's own server.
     */
    public static void getDirections(String url, DirectionsDelegate directionsDelegate) {
        AndroidNetworking.get(url)
                .build()
                .getAsObject(DirectionObject.class, new ParsedRequestListener<DirectionObject>() {
                    @Override
                    public void onResponse(DirectionObject response) {
                        // Only an "OK" status produces a callback; with any other status neither
                        // delegate method runs.
                        if (response.getStatus().equals("OK")) {
                            // Helper turns the returned routes into the LatLng path handed to
                            // onSuccess.
                            List<LatLng> path = Helper.getDirectionPolylines(response.getRoutes());
                            if (directionsDelegate != null)
                                directionsDelegate.onSuccess(path);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (directionsDelegate != null)
                            directionsDelegate.onConnectionError(anError);
                    }
                });
    }
}
