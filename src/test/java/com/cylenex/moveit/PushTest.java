/*
 * Robolectric tests of how push messages drive the ride flow. push() packs a type, title,
 * description and data string into a RemoteMessage, hands it to a new FirebaseNotificationsService
 * and runs the main looper. The tests then check the saved order status, the posted notification
 * and the intent its tap would start, as well as how MainActivity's home screen reacts. order()
 * takes the home screen from the car-type choice through two confirms and the payment sheet to an
 * insertOrder request. The stages covered are driver acceptance or rejection, trip start, trip end
 * with rating and payment, and the reset after payment.
 */
package com.cylenex.moveit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.moveit.app.MoveIt;
import com.cylenex.moveit.model.NearByCar;
import com.cylenex.moveit.service.FirebaseNotificationsService;
import com.cylenex.moveit.ui.activity.MainActivity;
import com.cylenex.moveit.ui.dialog.DriverInfoDialog;
import com.cylenex.moveit.ui.fragment.HomeFragment;
import com.cylenex.moveit.util.Helper;
import com.cylenex.moveit.util.SharedPreferencesUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import okhttp3.mockwebserver.RecordedRequest;

public class PushTest extends AppTest {

    /**
     * Encoded road points placed in the pricing reply; the trip test compares the drawn line's
     * point count with Helper.decodePoly of this string.
     */
    private static final String ROAD = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
    /**
     * Driver in the response: the info sheet is expected to show the first and last name joined,
     * and the car number.
     */
    private static final String DRIVER = "{\"id\":7,\"username\":\"sam\",\"mobile\":\"+4470\","
            + "\"car\":{\"number\":\"MV-7\",\"name\":\"Kia Rio\"},\"profile\":{\"firstname\":\"Sam\","
            + "\"lastname\":\"Lee\",\"image\":\"\",\"rate\":4.5}}";
    /**
     * End-of-trip data: order 3 matches the notification id, and invoice 12 is expected in the
     * payClient request.
     */
    private static final String END = "{\"order_id\":3,\"invoice_id\":12}";

    @Before
    public void closeDriverSheet() {
        // A static flag outlives the test that set it, so it is cleared before each one.
        DriverInfoDialog.isOpened = false;
    }

    /**
     * A status of true means accepted and false means rejected; barcode is the text the accepted
     * test decodes back from the QR image.
     */
    private static String response(boolean accepted) {
        return "{\"order_id\":3,\"status\":" + accepted + ",\"driver\":" + DRIVER
                + ",\"cost_cancel_order\":\"2.00 USD\",\"barcode\":\"ORDER-3\"}";
    }

    /**
     * A nearby car whose user_id identifies it on the map and as driver_id in the order; the
     * rejection test uses 7 and 8.
     */
    private static String car(int id) {
        return "{\"user_id\":" + id + ",\"lat\":1.0,\"lng\":1.0,\"distance\":\"1 km\",\"duration\":\"2 min\","
                + "\"start_address\":\"A\",\"end_address\":\"B\"}";
    }

    /**
     * A new service instance handles each message; idling afterwards runs work posted to the main
     * thread so that the asserts see its effect.
     */
    private static void push(String type, String data) {
        Bundle bundle = new Bundle();
        bundle.putString("notificationType", type);
        bundle.putString("title", type);
        bundle.putString("description", "about " + type);
        bundle.putString("notificationData", data);
        Robolectric.buildService(FirebaseNotificationsService.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));
        shadowOf(getMainLooper()).idle();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) MoveIt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The intent saved inside the notification's PendingIntent, which is what tapping it would
     * start.
     */
    private static Intent tap(int id) {
        return shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();
    }

    /**
     * The casts fail unless HomeFragment is the current screen and its map fragment sits in
     * R.id.map.
     */
    private static GoogleMap map(MainActivity main) {
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container_main);
        return ((SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /**
     * Queues one car type, a pricing reply with the given cars and ROAD, two payment types and an
     * insertOrder reply. The test waits for btn_move_it after two presses of btn_confirm.
     */
    private static MainActivity order(String cars) throws InterruptedException {
        answer("getCarTypes", "{\"car_types\":[{\"id\":1,\"name\":\"Economy\",\"price\":\"5.00\"}]}");
        answer("getClosestCarWithPricing", "{\"closeCars\":[" + cars + "],\"rouds\":{\"id_road\":1,"
                + "\"open_trip_price\":\"5.00 USD\",\"final_price\":\"25.00 USD\",\"points\":\"" + ROAD
                + "\",\"expected_time\":12.0,\"distance\":7.5,\"car_type_id\":1}}");
        answer("getPayMethod", "{\"pay_types\":[{\"id\":1,\"name\":\"Cash\"},{\"id\":2,\"name\":\"Card\"}]}");
        answer("insertOrder", "{\"status\":\"waiting_driver_response\",\"order_id\":3}");
        MainActivity main = home();
        TextView carType = main.findViewById(R.id.tv_selected_car_type);
        await(() -> carType.getText().toString().equals("Economy"));
        main.findViewById(R.id.btn_confirm).performClick();
        main.findViewById(R.id.btn_confirm).performClick();
        View moveIt = main.findViewById(R.id.btn_move_it);
        await(() -> moveIt.getVisibility() == View.VISIBLE);
        payAndOrder(main);
        return main;
    }

    /**
     * Row 1 of the payment sheet is Card, id 2 in the queued pay types, which the trip test
     * expects as type_pay_id. Returns once the saved status reads waiting.
     */
    private static RecordedRequest payAndOrder(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.btn_move_it).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.rv_payment_methods) != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView methods = sheet.findViewById(R.id.rv_payment_methods);
        await(() -> methods.getChildCount() == 2);
        methods.getChildAt(1).performClick();
        sheet.findViewById(R.id.btn_confirm).performClick();
        RecordedRequest order = request("insertOrder");
        await(() -> "waiting".equals(SharedPreferencesUtils.getCurrentOrderStatus()));
        return order;
    }

    private static RecordedRequest rateAndPay() throws InterruptedException {
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.rate)).setRating(4);
        rate.findViewById(R.id.btn_ok).performClick();
        return request("payClient");
    }

    @Test
    public void eachMessageReachesHomeAndItsNotification() throws Exception {
        home();
        // The columns are message type, data, expected status, notification id and the type extra
        // of the tap intent. Order messages use order id 3 as the notification id, so each one
        // replaces the last, while pay_done and general use 0. general leaves the status at
        // payDone and its tap carries an empty type.
        String[][] steps = {{"response_driver", response(true), "accepted", "3", "response"},
                {"start_trip", "{\"order_id\":3}", "tripStarted", "3", "start_trip"},
                {"end_trip", END, "needPayment", "3", "end_trip"},
                {"pay_done", "", "payDone", "0", "payDone"},
                {"general", "", "payDone", "0", ""}};
        for (String[] step : steps) {
            push(step[0], step[1]);
            assertEquals(step[2], SharedPreferencesUtils.getCurrentOrderStatus());
            Notification shown = notifications().getNotification(Integer.parseInt(step[3]));
            assertEquals(step[0], shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(step[4], tap(Integer.parseInt(step[3])).getStringExtra("type"));
        }
        // After the loop, id 3 holds end_trip, whose tap carries END as data; only ids 3 and 0
        // remain, hence 2 notifications.
        assertEquals(END, tap(3).getStringExtra("data"));
        assertEquals(2, notifications().size());
    }

    @Test
    public void acceptedDriverShowsInfoWithQrCodeAndViewInfo() throws Exception {
        MainActivity main = home();
        push("response_driver", response(true));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Sam Lee", ((TextView) sheet.findViewById(R.id.tv_driver_name)).getText().toString());
        assertEquals("MV-7", ((TextView) sheet.findViewById(R.id.tv_driver_car_number)).getText().toString());
        // The QR image's pixels are decoded with ZXing and must give back the barcode from the
        // response.
        Bitmap qr = ((BitmapDrawable) ((ImageView) sheet.findViewById(R.id.iv_barcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("ORDER-3", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // Hiding the sheet and pressing view info must open a fresh dialog; cancel is visible and
        // confirm is invisible.
        sheet.findViewById(R.id.btn_hide).performClick();
        main.findViewById(R.id.btn_view_info).performClick();
        assertTrue(ShadowDialog.getLatestDialog() != sheet && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_confirm).getVisibility());
    }

    @Test
    public void rejectionOffersTheNextCar() throws Exception {
        MainActivity main = order(car(7) + "," + car(8));
        // The clock moves 30 seconds while waiting for the driver, and again after the second
        // order; the status must still be waiting then.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        push("response_driver", response(false));
        assertEquals("rejected", SharedPreferencesUtils.getCurrentOrderStatus());
        StringBuilder cars = new StringBuilder();
        // Only markers tagged with a NearByCar are cars. Their ids joined give 8, so car 7, whose
        // driver refused, is gone, and ordering again goes to car 8.
        for (Marker marker : map(main).getMarkers()) {
            if (marker.getTag() instanceof NearByCar) {
                cars.append(((NearByCar) marker.getTag()).getUserId());
            }
        }
        assertEquals("8", cars.toString());
        assertTrue(main.findViewById(R.id.btn_move_it).isEnabled());
        assertEquals("8", param(payAndOrder(main), "driver_id"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("waiting", SharedPreferencesUtils.getCurrentOrderStatus());
    }

    @Test
    public void tripDrawsRoadThenEndPostsPaymentWithRatingAndPayDoneResets() throws Exception {
        MainActivity main = order(car(7));
        push("response_driver", response(true));
        push("start_trip", "{\"order_id\":3}");
        // The newest polyline, which is untagged, is the trip road; its point count must match the
        // decoded ROAD.
        Polyline road = map(main).getPolylines().get(map(main).getPolylines().size() - 1);
        assertNull(road.getTag());
        assertEquals(Helper.decodePoly(ROAD).size(), road.getPoints().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_emergency).getVisibility());

        push("end_trip", END);
        // Paying sends the invoice from END, Card (2) as chosen in payAndOrder, and the rating of
        // 4.
        RecordedRequest pay = rateAndPay();
        assertEquals("12", param(pay, "invoice_id"));
        assertEquals("2", param(pay, "type_pay_id"));
        assertEquals("4.0", param(pay, "rate"));

        // pay_done must reset home: confirm reads confirm_pickup, the lines are cleared, the
        // distance is hidden and the car types are enabled again.
        push("pay_done", "");
        assertEquals(main.getString(R.string.confirm_pickup), ((TextView) main.findViewById(R.id.btn_confirm)).getText().toString());
        assertTrue(map(main).getPolylines().isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.tv_dist).getVisibility());
        assertTrue(main.findViewById(R.id.cl_car_types).isEnabled());
    }

    @Test
    public void notificationTapAndRestartRebuildTheStage() throws Exception {
        // The end_trip message arrives with no activity open; starting MainActivity with its tap
        // intent must reach needPayment and show the rating dialog.
        push("end_trip", END);
        Robolectric.buildActivity(MainActivity.class, tap(3)).setup();
        await(() -> "needPayment".equals(SharedPreferencesUtils.getCurrentOrderStatus()));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.rate) != null);

        // A plain relaunch without the tap intent must again offer rating and pay invoice 12.
        home();
        assertEquals("12", param(rateAndPay(), "invoice_id"));
    }

    @Test
    public void newTokenIsPosted() throws Exception {
        // A token refresh on its own must post the new token.
        Robolectric.buildService(FirebaseNotificationsService.class).create().get().onNewToken("fcm-1");
        assertEquals("fcm-1", param(request("insertFCMToken"), "fcm_token"));
    }
}
