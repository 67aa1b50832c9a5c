package com.cylenex.moveit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Base of the app's tests: a local HTTP server stands in for the backend (URLs is pointed at it
 * through its system properties) and answers each endpoint as the test says.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final MockWebServer server = new MockWebServer();
    private static final Map<String, String> answers = new ConcurrentHashMap<>();
    private static final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();

    static {
        try {
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("moveit.scheme", "http://");
        System.setProperty("moveit.host", "127.0.0.1:" + server.getPort() + "/");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getPath().replaceFirst("\\?.*", "");
                String body = answers.get(path);
                for (Map.Entry<String, String> answer : answers.entrySet()) {
                    if (body == null && path.startsWith(answer.getKey() + "/")) {
                        body = answer.getValue();
                    }
                }
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
    }

    @Before
    public void resetServer() {
        answers.clear();
        requests.clear();
    }

    /** Picasso outlives a test: its loads still pending would call back into the next one. */
    @After
    public void cancelImageLoads() {
        for (Object target : new ArrayList<>(imageLoads().keySet())) {
            Picasso.with(RuntimeEnvironment.getApplication()).cancelRequest((ImageView) target);
        }
    }

    /** Picasso's loads not yet delivered, by their image view. */
    protected static Map<?, ?> imageLoads() {
        try {
            Field loads = Picasso.class.getDeclaredField("targetToAction");
            loads.setAccessible(true);
            return (Map<?, ?>) loads.get(Picasso.with(RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server answers the endpoint (and any path below it) with code 1 and this data. */
    protected static void answer(String endpoint, String data) {
        answers.put(path(endpoint), "{\"code\":1,\"msg\":\"\",\"data\":" + data + "}");
    }

    /** The server answers the endpoint with another code and a message. */
    protected static void refuse(String endpoint, int code, String msg) {
        answers.put(path(endpoint), "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}");
    }

    protected static String url(String endpoint) {
        return "http://127.0.0.1:" + server.getPort() + path(endpoint);
    }

    private static String path(String endpoint) {
        return endpoint.startsWith("/") ? endpoint : "/api/" + endpoint;
    }

    /** Waits for the app's next request to a path starting with the endpoint's, skipping others. */
    protected static RecordedRequest request(String endpoint) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            RecordedRequest request = requests.poll(20, TimeUnit.MILLISECONDS);
            if (request != null && request.getPath().startsWith(path(endpoint))) {
                return request;
            }
        }
        throw new AssertionError("no request to " + endpoint);
    }

    /** Runs the main looper until the condition holds, as answers arrive on it. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** A form or query parameter of a request. */
    protected static String param(RecordedRequest request, String name) {
        String query = request.getRequestUrl().query();
        String form = request.getBody().clone().readUtf8();
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
