// Stand-in for the request and request builders of the com.androidnetworking networking library:
// builds an OkHttp request, sends it off the main thread and calls the listener on the main thread.
package com.androidnetworking;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ANRequest {

    enum Kind { GET, POST, UPLOAD }

    private static final Gson GSON = new Gson();

    private final Request request;
    private final ANError buildError;

    private ANRequest(Request request, ANError buildError) {
        this.request = request;
        this.buildError = buildError;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        send(JSONObject::new, listener::onResponse, listener::onError);
    }

    public <T> void getAsObject(Class<T> type, ParsedRequestListener<T> listener) {
        send(body -> {
            T object = GSON.fromJson(body, type);
            if (object == null) {
                throw new IOException("Empty response body");
            }
            return object;
        }, listener::onResponse, listener::onError);
    }

    private interface Parser<T> {
        T parse(String body) throws Exception;
    }

    private <T> void send(Parser<T> parser, Consumer<T> onResponse, Consumer<ANError> onError) {
        Handler main = new Handler(Looper.getMainLooper());
        if (buildError != null) {
            main.post(() -> onError.accept(buildError));
            return;
        }
        AndroidNetworking.CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ANError error = new ANError(e.getMessage() != null ? e.getMessage() : e.toString(), e);
                main.post(() -> onError.accept(error));
            }

            @Override
            public void onResponse(Call call, Response response) {
                T result;
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // Unlike the library, whose ANError for a non-2xx reply reports the status
                        // through getErrorCode and the reply text through getErrorBody, this
                        // stub's ANError carries only this message, so the status can be read only
                        // from the text.
                        ANError error = new ANError("HTTP " + response.code() + " " + response.message());
                        main.post(() -> onError.accept(error));
                        return;
                    }
                    result = parser.parse(body.string());
                } catch (Exception e) {
                    ANError error = new ANError("Unreadable response: " + e.getMessage(), e);
                    main.post(() -> onError.accept(error));
                    return;
                }
                main.post(() -> onResponse.accept(result));
            }
        });
    }

    public static class Builder {

        private final Kind kind;
        private String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, String> queryParameters = new LinkedHashMap<>();
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private final Map<String, String> multipartParameters = new LinkedHashMap<>();
        private final Map<String, File> multipartFiles = new LinkedHashMap<>();

        Builder(Kind kind, String url) {
            this.kind = kind;
            this.url = url;
        }

        public Builder addHeaders(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        public Builder addPathParameter(Map<String, String> params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                url = url.replace("{" + entry.getKey() + "}", Uri.encode(String.valueOf(entry.getValue())));
            }
            return this;
        }

        public Builder addQueryParameter(Map<String, String> params) {
            queryParameters.putAll(params);
            return this;
        }

        public Builder addBodyParameter(Map<String, String> params) {
            bodyParameters.putAll(params);
            return this;
        }

        public Builder addMultipartParameter(Map<String, String> params) {
            multipartParameters.putAll(params);
            return this;
        }

        public Builder addMultipartFile(String name, File file) {
            if (file != null) {
                multipartFiles.put(name, file);
            }
            return this;
        }

        public ANRequest build() {
            HttpUrl parsed = HttpUrl.parse(url);
            if (parsed == null) {
                return new ANRequest(null, new ANError("Invalid URL: " + url));
            }
            HttpUrl.Builder urlBuilder = parsed.newBuilder();
            for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getValue() != null) {
                    requestBuilder.header(entry.getKey(), entry.getValue());
                }
            }
            if (kind == Kind.POST) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> entry : bodyParameters.entrySet()) {
                    form.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
                requestBuilder.post(form.build());
            } else if (kind == Kind.UPLOAD) {
                MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (Map.Entry<String, String> entry : multipartParameters.entrySet()) {
                    multipart.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
                }
                for (Map.Entry<String, File> entry : multipartFiles.entrySet()) {
                    File file = entry.getValue();
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                    multipart.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(mediaType, file));
                }
                requestBuilder.post(multipart.build());
            }
            return new ANRequest(requestBuilder.build(), null);
        }
    }
}
