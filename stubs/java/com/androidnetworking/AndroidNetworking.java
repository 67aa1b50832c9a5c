// Stand-in for com.androidnetworking.AndroidNetworking of the com.androidnetworking networking
// library: entry point creating GET, form POST and multipart upload requests, sent with OkHttp.
package com.androidnetworking;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    static final OkHttpClient CLIENT = new OkHttpClient();

    private AndroidNetworking() {
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder(ANRequest.Kind.GET, url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder(ANRequest.Kind.POST, url);
    }

    public static ANRequest.Builder upload(String url) {
        return new ANRequest.Builder(ANRequest.Kind.UPLOAD, url);
    }
}
