/*
 * Receives push messages and token refreshes for the app, and posts a new push token to the server
 * without waiting for a reply. Data messages are dispatched on their notificationType.
 * Driver-response and trip types are rebroadcast inside the process and also shown as a system
 * notification. Payment completion does the same without the order data, and general messages only
 * produce a notification. sendNotification builds the tap intent, ensures the channel exists and
 * posts the notification under the order id.
 */
package com.cylenex.moveit.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cylenex.moveit.R;
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.netwok.URLs;
import com.cylenex.moveit.ui.activity.MainActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseNotificationsService extends FirebaseMessagingService {


    /**
     * Set in onCreate, which runs before any message callback, so the handlers use it without a
     * null check.
     */
    private LocalBroadcastManager broadcaster;


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onNewToken(String token) {

        HashMap<String, String> params = new HashMap<>();
        params.put("fcm_token", token);
        // With a null delegate, neither success nor failure of the registration is observed.
        DataLoader.postRequest(URLs.SetFcmToken.getLink(), params, null);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages without a data payload are ignored here.
        if (remoteMessage.getData().size() <= 0)
            return;

        // Types not listed fall to default and are dropped.
        switch (remoteMessage.getData().get("notificationType")) {

            case "response_driver": {

                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("description");
                // Receivers registered for this action get the raw notificationData string as
                // "info", plus a "type" saying which event it was.
                Intent intent = new Intent("com.cylenex.movite.responseOrder");
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("info", remoteMessage.getData().get("notificationData"));
                intent.putExtra("type", "response");
                broadcaster.sendBroadcast(intent);

                String notificationData = remoteMessage.getData().get("notificationData");
                // The broadcast has already gone out. So if notificationData is not valid JSON,
                // in-app receivers still hear of the event but no system notification is shown.
                try {

                    JSONObject jsonObject = new JSONObject(notificationData);
                    // A missing order_id reads as 0, which then serves as both request code and
                    // notification id.
                    sendNotification(title, body, "response", notificationData, jsonObject.optInt("order_id"));
                } catch (JSONException ignored) {
                }
                break;
            }

            case "start_trip": {

                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("description");

                Intent intent = new Intent("com.cylenex.movite.responseOrder");
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("info", remoteMessage.getData().get("notificationData"));
                intent.putExtra("type", "start_trip");
                broadcaster.sendBroadcast(intent);

                String notificationData = remoteMessage.getData().get("notificationData");
                try {

                    JSONObject jsonObject = new JSONObject(notificationData);
                    sendNotification(title, body, "start_trip", notificationData, jsonObject.optInt("order_id"));
                } catch (JSONException ignored) {
                }
                break;
            }

            case "end_trip": {

                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("description");

                Intent intent = new Intent("com.cylenex.movite.responseOrder");
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("info", remoteMessage.getData().get("notificationData"));
                intent.putExtra("type", "end_trip");
                broadcaster.sendBroadcast(intent);

                String notificationData = remoteMessage.getData().get("notificationData");

                try {
                    JSONObject jsonObject = new JSONObject(notificationData);
                    sendNotification(title, body, "end_trip", notificationData, jsonObject.optInt("order_id"));
                } catch (JSONException ignored) {
                }
                break;
            }

            case "pay_done": {

                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("description");

                Intent intent = new Intent("com.cylenex.movite.responseOrder");
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // No info extra is added for this type, so receivers reading it get null.
                intent.putExtra("type", "payDone");
                broadcaster.sendBroadcast(intent);
                // Uses id 0, so each payment notification replaces the previous one and any
                // general notification still showing.
                sendNotification(title, body, "payDone", "", 0);
                break;
            }

            case "general": {
                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("description");
                // Empty type and data mean the tapped notification opens MainActivity with blank
                // extras; nothing is broadcast for this type.
                sendNotification(title, body, "", "", 0);
                break;
            }

            default:
                break;
        }

    }

    private void scheduleJob() {
    }

    private void handleNow() {
    }

    /**
     * orderId is the key that ties the pending intent and the posted notification together.
     */
    private void sendNotification(String title, String messageBody, String type, String info, int orderId) {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are closed rather than
        // stacked on.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        // The info string goes under "data" here, while the broadcast uses "info" for the same
        // value, so the two receivers must read different keys.
        bundle.putString("data", info);
        bundle.putString("type", type);
        intent.putExtras(bundle);

        // One-shot, so the pending intent can be fired only once. One per notification id, and its
        // extras are those of the latest notification under that id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, orderId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "MoveItChannelId")
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8, and recreating an existing channel with the same
        // values has no further effect. The id must match the builder's, or the notification is
        // not shown on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("MoveItChannelId",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // A later notification with the same order id replaces this one instead of adding a
        // second.
        notificationManager.notify(orderId /* ID of notification */, notificationBuilder.build());
    }
}
