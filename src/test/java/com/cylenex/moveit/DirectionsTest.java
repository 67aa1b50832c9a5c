/*
 * Checks DataLoader's Directions call against a local MockWebServer by having a DirectionsDelegate
 * append each decoded route or connection error to a list. One test makes three calls in order.
 * The first reply has a non-OK status, the second carries an encoded polyline, and the third goes
 * to a server that is already shut down, so each call ends in one callback or in none.
 */
package com.cylenex.moveit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.androidnetworking.error.ANError;
import com.cylenex.moveit.interfaces.DirectionsDelegate;
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.util.SharedPreferencesUtils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class DirectionsTest extends AppTest {

    private final List<List<LatLng>> routes = new ArrayList<>();
    private final List<ANError> errors = new ArrayList<>();
    private final DirectionsDelegate delegate = new DirectionsDelegate() {
        @Override
        public void onSuccess(List<LatLng> points) {
            routes.add(points);
        }

        @Override
        public void onConnectionError(ANError error) {
            errors.add(error);
        }
    };

    /**
     * Builds a Directions-style JSON body with the given status and one route whose overview
     * polyline holds the given encoded points.
     */
    private static String reply(String status, String points) {
        return "{\"status\":\"" + status + "\",\"routes\":[{\"overview_polyline\":{\"points\":\"" + points + "\"}}]}";
    }

    @Test
    public void okReplyGivesDecodedPointsOtherStatusNothingTransportErrorReported() throws Exception {
        MockWebServer google = new MockWebServer();
        google.enqueue(new MockResponse().setBody(reply("ZERO_RESULTS", "??")));
        google.enqueue(new MockResponse().setBody(reply("OK", "_p~iF~ps|U_ulLnnqC_mqNvxq`@")));
        google.start();
        String link = google.url("/maps/api/directions/json?origin=1,2&destination=3,4").toString();

        SharedPreferencesUtils.saveToken("token-1");
        DataLoader.getDirections(link, delegate);
        // The first request must reach the server with no Token header, even though a token is
        // stored; takeRequest waits up to ten seconds for it.
        assertNull(google.takeRequest(10, TimeUnit.SECONDS).getHeader("Token"));
        DataLoader.getDirections(link, delegate);
        await(() -> !routes.isEmpty());
        google.shutdown();
        // After shutdown this call cannot connect, so the delegate's error callback fires and adds
        // to errors.
        DataLoader.getDirections(link, delegate);
        await(() -> !errors.isEmpty());

        // Exactly one route is expected, which shows the ZERO_RESULTS reply added nothing to
        // routes and the failed call went to errors.
        assertEquals(Arrays.asList(Arrays.asList(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95),
                new LatLng(43.252, -126.453))), routes);
    }
}
