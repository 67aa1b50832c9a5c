/*
 * Drives MainActivity's home screen under Robolectric through a ride's stages: pickup and drop-off
 * search, pricing, car type and payment choice, waiting for a driver, cancelling, the emergency
 * button and stepping back. signIn grants location permission, fixes the last known location at
 * 51.5, -0.12, stores a token and a user, and stubs the server replies. open builds the activity
 * and waits for the map to centre on that fix. search, toMoveIt, pick, dialogWith and payWithCash
 * chain the clicks the tests repeat, and assertions read views, the map, toasts, stored
 * preferences and recorded requests.
 */
package com.cylenex.moveit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.moveit.model.NearByCar;
import com.cylenex.moveit.model.User;
import com.cylenex.moveit.ui.activity.MainActivity;
import com.cylenex.moveit.ui.fragment.HomeFragment;
import com.cylenex.moveit.util.SharedPreferencesUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.mockwebserver.RecordedRequest;

public class HomeTest extends AppTest {

    /**
     * Two car types: Economy (id 1, 5.00) is listed first and is the type shown once loading ends,
     * and Comfort (id 2, 8.00) is row 1 in the picker.
     */
    private static final String TYPES = "{\"car_types\":[{\"id\":1,\"name\":\"Economy\",\"price\":\"5.00\"},"
            + "{\"id\":2,\"name\":\"Comfort\",\"price\":\"8.00\"}]}";
    /**
     * Pricing reply with cars 7 and 8, road 4 and a 25.00 USD final price; car 7, listed first, is
     * shown and ordered, and car 8 is offered after the order times out.
     */
    private static final String PRICED = "{\"closeCars\":[" + car(7) + "," + car(8) + "],\"rouds\":{\"id_road\":4,"
            + "\"open_trip_price\":\"5.00 USD\",\"final_price\":\"25.00 USD\",\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\","
            + "\"expected_time\":12.0,\"distance\":7.5,\"car_type_id\":1}}";

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private HomeFragment home;
    private GoogleMap map;

    /**
     * Builds one nearby car whose latitude appends the id to 51.50, so car 7 sits at 51.507; every
     * car's end address is There, which the drop-off field shows after pricing.
     */
    private static String car(int id) {
        return "{\"user_id\":" + id + ",\"lat\":51.50" + id + ",\"lng\":-0.1,\"distance\":\"" + id
                + " km\",\"duration\":\"4 min\",\"start_address\":\"Here\",\"end_address\":\"There\"}";
    }

    @Before
    public void signIn() {
        Context app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so the home screen can read the fix stubbed below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(System.currentTimeMillis());
        // The fix becomes the network provider's last known location, and open waits for the
        // camera to reach these coordinates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        SharedPreferencesUtils.saveToken("token-1");
        SharedPreferencesUtils.saveUser(new User());
        // Default replies for every test; a test that needs a different reply stubs the same
        // endpoint again before opening the screen.
        answer("getCarTypes", TYPES);
        answer("getClosestCarWithPricing", PRICED);
        answer("getPayMethod", "{\"pay_types\":[{\"id\":1,\"name\":\"Cash\"},{\"id\":2,\"name\":\"Card\"}]}");
        answer("insertOrder", "{\"status\":\"waiting_driver_response\",\"order_id\":3}");
    }

    /**
     * setup() creates, starts and resumes MainActivity with the intent; the method keeps the
     * fragment and map and returns only when the camera target equals the stubbed fix, so later
     * steps see a placed map.
     */
    private void open(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container_main);
        map = ((SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        await(() -> new LatLng(51.5, -0.12).equals(map.getCameraPosition().target));
    }

    /**
     * The cast is unchecked, so the caller's expected type must match the view found under that id
     * in the home fragment.
     */
    private <T extends View> T view(int id) {
        return home.requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Clicking a search field must start the Places autocomplete screen; the test returns a Place
     * whose address is the name plus " St" and idles the main looper so the result is handled
     * before the next assertion.
     */
    private void search(int field, String name, double lat, double lng) {
        view(field).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AutocompleteActivity.class.getName(), started.getComponent().getClassName());
        Place place = Place.builder().setName(name).setAddress(name + " St").setLatLng(new LatLng(lat, lng)).build();
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, AutocompleteActivity.newResultIntent(place));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reaches the Move It stage: waits for car types, picks Station as pickup and Dock as
     * drop-off, confirms each, then waits for the pricing request and for the button to show.
     */
    private void toMoveIt() throws InterruptedException {
        open(new Intent());
        await(() -> text(R.id.tv_selected_car_type).equals("Economy"));
        search(R.id.tv_home_app_bar_search, "Station", 51.49, -0.13);
        view(R.id.btn_confirm).performClick();
        search(R.id.tv_dist, "Dock", 51.51, -0.1);
        view(R.id.btn_confirm).performClick();
        request("getClosestCarWithPricing");
        await(() -> view(R.id.btn_move_it).getVisibility() == View.VISIBLE);
    }

    /**
     * Idles the looper so the sheet's rows are laid out and getChildAt(row) is not null, clicks
     * the row, and returns the dialog so its confirm button can be pressed.
     */
    private Dialog pick(int list, int row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rv = dialog.findViewById(list);
        shadowOf(getMainLooper()).idle();
        rv.getChildAt(row).performClick();
        return dialog;
    }

    /**
     * Waits until the newest dialog holds the given view, because payment and help dialogs open
     * only after a server reply.
     */
    private Dialog dialogWith(int id) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the tag of the first marker tagged with a NearByCar, or null when no car is on the
     * map.
     */
    private NearByCar carOnMap() {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTag() instanceof NearByCar) {
                return (NearByCar) marker.getTag();
            }
        }
        return null;
    }

    /**
     * Opens the payment sheet and orders with row 0, Cash, whose id is 1.
     */
    private void payWithCash() throws InterruptedException {
        view(R.id.btn_move_it).performClick();
        request("getPayMethod");
        dialogWith(R.id.rv_payment_methods);
        pick(R.id.rv_payment_methods, 0).findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void locationFixCentresMapAndNamesCurrentPlace() throws InterruptedException {
        open(new Intent());
        // Zoom 17 is compared exactly, with a delta of zero.
        assertEquals(17, map.getCameraPosition().zoom, 0);
        // Before any place is chosen, the search bar shows the fix as latitude and longitude with
        // five decimals.
        await(() -> text(R.id.tv_home_app_bar_search).equals("51.50000, -0.12000"));
    }

    @Test
    public void confirmedPickupAndDropOffShowClosestCarAndPricedRoute() throws InterruptedException {
        open(new Intent());
        search(R.id.tv_home_app_bar_search, "Station", 51.49, -0.13);
        assertEquals("Station St", text(R.id.tv_home_app_bar_search));
        view(R.id.btn_confirm).performClick();
        // Confirming the pickup turns the same button into the drop-off confirm.
        assertEquals(main.getString(R.string.confirm_drop_off), text(R.id.btn_confirm));
        search(R.id.tv_dist, "Dock", 51.51, -0.1);
        assertEquals("Dock St", text(R.id.tv_dist));
        view(R.id.btn_confirm).performClick();
        // The path carries car type 1, then pickup 51.49, -0.13, then drop-off 51.51, -0.1.
        assertEquals("/api/getClosestCarWithPricing/1/51.49/-0.13/51.51/-0.1", request("getClosestCarWithPricing").getPath());
        await(() -> carOnMap() != null);
        assertEquals(7, carOnMap().getUserId());
        // The three points come from decoding the points string in PRICED.
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals("25.00 USD", text(R.id.tv_tripe_price));
        // The drop-off field now holds the car reply's end address in place of Dock St.
        assertEquals("There", text(R.id.tv_dist));
        assertEquals(View.VISIBLE, view(R.id.btn_move_it).getVisibility());
    }

    @Test
    public void carTypePickerChangesTypePricesAndCars() throws InterruptedException {
        toMoveIt();
        // Stubbed before the click, so the type change brings car 9.
        answer("getClosestCar", "{\"closeCars\":[" + car(9) + "]}");
        view(R.id.cl_car_types).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // A second click while the sheet is open must not open another sheet.
        view(R.id.cl_car_types).performClick();
        assertEquals(sheet, ShadowDialog.getLatestDialog());
        pick(R.id.rv_car_types, 1);
        assertEquals("Comfort", text(R.id.tv_selected_car_type));
        // 28.00 USD is the 25.00 final price with the 5.00 Economy rate swapped for the 8.00
        // Comfort rate.
        assertEquals("28.00 USD", text(R.id.tv_tripe_price));
        // The trailing slash sets this request apart from getClosestCarWithPricing; its path holds
        // type 2 and the pickup only.
        assertEquals("/api/getClosestCar/2/51.49/-0.13", request("getClosestCar/").getPath());
        await(() -> carOnMap() != null && carOnMap().getUserId() == 9);
        view(R.id.cl_car_types).performClick();
        pick(R.id.rv_car_types, 0);
        assertEquals("25.00 USD", text(R.id.tv_tripe_price));
        // Clicking the route line is expected to title the second marker with the current price.
        map.performPolylineClick(map.getPolylines().get(0));
        assertEquals("25.00 USD", map.getMarkers().get(1).getTitle());
    }

    @Test
    public void noCarsOfTypeClearsCarsSoNoOrderIsPosted() throws InterruptedException {
        toMoveIt();
        // The car request gets a -405 refusal, and the test then expects its message as a toast.
        refuse("getClosestCar", -405, "No Comfort car");
        view(R.id.cl_car_types).performClick();
        pick(R.id.rv_car_types, 1);
        await(() -> "No Comfort car".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal removes the car from the map and blanks the price.
        assertEquals(null, carOnMap());
        assertEquals("", text(R.id.tv_tripe_price));
        view(R.id.cl_car_types).performClick();
        pick(R.id.rv_car_types, 0);
        assertEquals("Economy", text(R.id.tv_selected_car_type));
        // Economy brings the price back, yet paying still ends in the select-a-car toast, so no
        // order goes out with the cleared car.
        assertEquals("25.00 USD", text(R.id.tv_tripe_price));
        payWithCash();
        assertEquals(main.getString(R.string.select_nearby_car), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noCarTypeChosenStopsAtDropOff() throws InterruptedException {
        answer("getCarTypes", "{\"car_types\":[]}");
        open(new Intent());
        request("getCarTypes");
        // With no types loaded, the first click confirms the pickup taken from the fix and the
        // second tries to confirm the drop-off.
        view(R.id.btn_confirm).performClick();
        view(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.select_car_type_first), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.cl_car_types).getVisibility());
        // The picker has no types to offer, so clicking the car-type area opens no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        view(R.id.cl_car_types).performClick();
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void moveItPostsOrderWithChosenPaymentAndTimeoutOffersNextCar() throws InterruptedException {
        toMoveIt();
        view(R.id.btn_move_it).performClick();
        request("getPayMethod");
        // Confirming with no row chosen is refused with a toast.
        dialogWith(R.id.rv_payment_methods).findViewById(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.select_payment_method), ShadowToast.getTextOfLatestToast());
        // Row 1 is Card, whose id is 2.
        pick(R.id.rv_payment_methods, 1).findViewById(R.id.btn_confirm).performClick();
        RecordedRequest order = request("insertOrder");
        // The order goes to car 7, the first car, with drop-off latitude 51.51 on road 4.
        assertEquals("7", param(order, "driver_id"));
        assertEquals("51.51", param(order, "des_lat"));
        assertEquals("4", param(order, "id_road"));
        assertEquals(2, SharedPreferencesUtils.getCurrentPaymentId());
        await(() -> "waiting".equals(SharedPreferencesUtils.getCurrentOrderStatus()));
        assertFalse(view(R.id.btn_move_it).isEnabled());
        // Back while waiting stays at the Move It stage.
        main.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.btn_move_it).getVisibility());

        ((ListView) main.findViewById(R.id.lv_navigation)).getChildAt(0).performClick();
        // Opens another screen from the drawer and lets a minute pass; the wait still times out
        // and posts failedOrder for order 3.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("3", param(request("failedOrder"), "order_id"));
        // Back on home, the next car, 8, is offered and the stored status is failed.
        main.onBackPressed();
        assertEquals(8, carOnMap().getUserId());
        assertEquals("failed", SharedPreferencesUtils.getCurrentOrderStatus());
    }

    @Test
    public void paymentChoiceHoldsWhileTheListScrolls() throws InterruptedException {
        // Twenty methods (Cash with id 1, then Card 2 to Card 20) make the list long enough to
        // recycle rows when scrolled.
        StringBuilder methods = new StringBuilder("{\"id\":1,\"name\":\"Cash\"}");
        for (int id = 2; id <= 20; id++) {
            methods.append(",{\"id\":").append(id).append(",\"name\":\"Card ").append(id).append("\"}");
        }
        answer("getPayMethod", "{\"pay_types\":[" + methods + "]}");
        toMoveIt();
        view(R.id.btn_move_it).performClick();
        request("getPayMethod");
        RecyclerView list = dialogWith(R.id.rv_payment_methods).findViewById(R.id.rv_payment_methods);
        Dialog sheet = pick(R.id.rv_payment_methods, 0);
        shadowOf(getMainLooper()).idle();
        // Scrolling to the last row and back rebinds rows, and the Cash choice must survive.
        for (int row : new int[]{19, 0}) {
            list.scrollToPosition(row);
            shadowOf(getMainLooper()).idle();
        }
        sheet.findViewById(R.id.btn_confirm).performClick();
        request("insertOrder");
        assertEquals(1, SharedPreferencesUtils.getCurrentPaymentId());
    }

    @Test
    public void closedWhileWaitingTheWaitStartsAgainWithTheScreen() throws InterruptedException {
        toMoveIt();
        payWithCash();
        await(() -> "waiting".equals(SharedPreferencesUtils.getCurrentOrderStatus()));
        // Destroying the activity stops the wait: a minute later the status is still waiting.
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("waiting", SharedPreferencesUtils.getCurrentOrderStatus());
        // Opening the screen again restarts the wait, which fails order 3 after another minute.
        open(new Intent());
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("3", param(request("failedOrder"), "order_id"));
    }

    @Test
    public void cancelShowsCostAndCancelsOrder() throws InterruptedException {
        answer("cancelOrder", "{\"status\":\"order_canceled_by_user\"}");
        // Starts from a driver response for order 3 with a 2.00 USD cancel cost.
        open(new Intent().putExtra("type", "response").putExtra("data", "{\"order_id\":3,\"status\":true,"
                + "\"cost_cancel_order\":\"2.00 USD\",\"barcode\":\"B3\",\"driver\":{\"id\":7,\"mobile\":\"+441\","
                + "\"car\":{\"number\":\"MV-1\",\"name\":\"Kia\"},\"profile\":{\"firstname\":\"Dan\"}}}"));
        // The dialog shown on start is hidden first to reach the cancel button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_hide).performClick();
        view(R.id.btn_cancel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // The confirm dialog's message ends with the cancel cost.
        assertTrue(message.getText().toString().endsWith("2.00 USD"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("3", param(request("cancelOrder"), "order_id"));
        await(() -> view(R.id.btn_cancel).getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.order_canceled), ShadowToast.getTextOfLatestToast());
        // After cancelling, the stored order id is 0 and the screen is back at its confirm button.
        assertEquals(0, SharedPreferencesUtils.getCurrentOrderId());
        assertEquals(View.VISIBLE, view(R.id.btn_confirm).getVisibility());
    }

    @Test
    public void emergencyPostsLocationAndAsksHelpNumberFirst() throws InterruptedException {
        // needHelp gets a -410 refusal, after which the help number dialog is expected.
        refuse("needHelp", -410, "Add a help number");
        open(new Intent().putExtra("type", "start_trip"));
        view(R.id.btn_emergency).performClick();
        RecordedRequest help = request("needHelp");
        // The help request carries the stubbed fix as lat and lng.
        assertEquals("51.5", param(help, "lat"));
        assertEquals("-0.12", param(help, "lng"));
        Dialog dialog = dialogWith(R.id.et_phone);
        EditText phone = dialog.findViewById(R.id.et_phone);
        // OK with an empty number sets an error on the field.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertNotNull(phone.getError());
        phone.setText("+447000");
        dialog.findViewById(R.id.btn_ok).performClick();
        RecordedRequest added = request("addHelpNumber");
        assertEquals("+447000", param(added, "number"));
        // The number is sent with flag true and the same location, and the dialog then closes.
        assertEquals("true", param(added, "flag"));
        assertEquals("51.5", param(added, "lat"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backStepsBackThroughStages() throws InterruptedException {
        toMoveIt();
        ((ListView) main.findViewById(R.id.lv_navigation)).getChildAt(0).performClick();
        // Opens the rides list from the drawer over the Move It stage.
        shadowOf(getMainLooper()).idle();
        // The first back leaves the list, and the second leaves Move It for the drop-off confirm.
        main.onBackPressed();
        main.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.btn_confirm).getVisibility());
        assertEquals(View.GONE, view(R.id.cl_car_types).getVisibility());
        // The third back returns to pickup and hides the drop-off field; the fourth finishes the
        // activity.
        main.onBackPressed();
        assertEquals(View.GONE, view(R.id.tv_dist).getVisibility());
        assertEquals(main.getString(R.string.confirm_pickup), text(R.id.btn_confirm));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
