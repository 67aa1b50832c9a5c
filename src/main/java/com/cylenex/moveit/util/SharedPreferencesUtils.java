/*
 * Keeps the app's session state in one private preferences file: token, language, signed-in user
 * and driver, and details of the current order. Each save uses apply, so the next read sees the
 * value at once and the disk write happens later. Users become Base64 text through Java
 * serialization before storing and are rebuilt on reading; a missing, unreadable or incompatible
 * value reads as absent. Everything except getLanguage reaches the file through MoveIt's
 * application context.
 */
package com.cylenex.moveit.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.cylenex.moveit.app.MoveIt;
import com.cylenex.moveit.model.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SharedPreferencesUtils {

    /**
     * Both getPreferences overloads open this same name, so values saved through one are read
     * through the other.
     */
    private static final String PREFERENCES_NAME = "moveit_preferences";

    private static final String KEY_TOKEN = "token";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_USER = "user";
    private static final String KEY_DRIVER = "driver";
    private static final String KEY_CURRENT_ORDER_ID = "current_order_id";
    private static final String KEY_CURRENT_ORDER_STATUS = "current_order_status";
    private static final String KEY_CURRENT_INFO = "current_info";
    private static final String KEY_CURRENT_ORDER_BARCODE = "current_order_barcode";
    private static final String KEY_CURRENT_PAYMENT_ID = "current_payment_id";
    private static final String KEY_COST_CANCEL_ORDER = "cost_cancel_order";
    private static final String KEY_ROAD = "road";
    private static final String KEY_RECEIVER_STATUS = "receiver_status";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getPreferences() {
        return getPreferences(MoveIt.getAppContext());
    }

    public static void saveToken(String token) {
        getPreferences().edit().putString(KEY_TOKEN, token).apply();
    }

    public static String getToken() {
        // Gives an empty string, not null, when no token is saved.
        return getPreferences().getString(KEY_TOKEN, "");
    }

    public static void saveLanguage(String language) {
        getPreferences().edit().putString(KEY_LANGUAGE, language).apply();
    }

    /**
     * Takes a context so callers such as LocaleManager and SettingsFragment pass their own; gives
     * "en" when nothing is saved.
     */
    public static String getLanguage(Context context) {
        return getPreferences(context).getString(KEY_LANGUAGE, "en");
    }

    public static void saveUser(User user) {
        // A null user serializes to null, and putString with null removes the key, so getUser then
        // returns an empty User.
        getPreferences().edit().putString(KEY_USER, serialize(user)).apply();
    }

    /**
     * Never null: an empty User is returned while none is stored.
     */
    public static User getUser() {
        User user = (User) deserialize(getPreferences().getString(KEY_USER, null));
        return user != null ? user : new User();
    }

    public static void saveDriver(User driver) {
        getPreferences().edit().putString(KEY_DRIVER, serialize(driver)).apply();
    }

    /**
     * Null while no driver is stored.
     */
    public static User getDriver() {
        return (User) deserialize(getPreferences().getString(KEY_DRIVER, null));
    }

    public static void saveCurrentOrderId(int orderId) {
        getPreferences().edit().putInt(KEY_CURRENT_ORDER_ID, orderId).apply();
    }

    public static int getCurrentOrderId() {
        // Gives 0 when no order is stored; getCurrentPaymentId does the same for the payment.
        return getPreferences().getInt(KEY_CURRENT_ORDER_ID, 0);
    }

    public static void saveCurrentOrderStatus(String status) {
        getPreferences().edit().putString(KEY_CURRENT_ORDER_STATUS, status).apply();
    }

    public static String getCurrentOrderStatus() {
        return getPreferences().getString(KEY_CURRENT_ORDER_STATUS, "");
    }

    public static void saveCurrentInfo(String info) {
        getPreferences().edit().putString(KEY_CURRENT_INFO, info).apply();
    }

    public static String getCurrentInfo() {
        return getPreferences().getString(KEY_CURRENT_INFO, "");
    }

    public static void saveCurrentOrderBarcode(String barcode) {
        getPreferences().edit().putString(KEY_CURRENT_ORDER_BARCODE, barcode).apply();
    }

    public static String getCurrentOrderBarcode() {
        return getPreferences().getString(KEY_CURRENT_ORDER_BARCODE, "");
    }

    public static void saveCurrentPaymentId(int paymentId) {
        getPreferences().edit().putInt(KEY_CURRENT_PAYMENT_ID, paymentId).apply();
    }

    public static int getCurrentPaymentId() {
        return getPreferences().getInt(KEY_CURRENT_PAYMENT_ID, 0);
    }

    public static void saveCostCancelOrder(String cost) {
        getPreferences().edit().putString(KEY_COST_CANCEL_ORDER, cost).apply();
    }

    public static String getCostCancelOrder() {
        return getPreferences().getString(KEY_COST_CANCEL_ORDER, "");
    }

    public static void saveRoad(String road) {
        getPreferences().edit().putString(KEY_ROAD, road).apply();
    }

    public static String getRoad() {
        return getPreferences().getString(KEY_ROAD, "");
    }

    public static void saveReceiverStatus(boolean registered) {
        getPreferences().edit().putBoolean(KEY_RECEIVER_STATUS, registered).apply();
    }

    /**
     * Removes everything stored for the signed-in user; the chosen language is kept.
     */
    public static void clear() {
        String language = getLanguage(MoveIt.getAppContext());
        // Within one editor the clear runs before the puts, whatever their order, so the language
        // survives; it is read first because clear would wipe it.
        getPreferences().edit().clear().putString(KEY_LANGUAGE, language).apply();
    }

    private static String serialize(Serializable object) {
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Every field reachable from the object must be serializable too; otherwise
            // writeObject throws NotSerializableException, an IOException, which surfaces here as
            // IllegalStateException.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            // NO_WRAP keeps the text on one line, with no line breaks.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot serialize " + object.getClass().getName(), e);
        }
    }

    private static Object deserialize(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }
}
