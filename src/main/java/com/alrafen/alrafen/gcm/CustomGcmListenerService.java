/*
 * Turns each GCM push Bundle into a JSONObject, then uses Gson to map it to one of four model
 * types chosen by the "type" extra. Each show method first records the new item in ItemStore, then
 * reads the whole stored list back. The list size decides between a single-item text, with a large
 * image, and a count text. Each kind has its own notification id and request code: message 2,
 * friend request 3, friend accepted 4, interested 5. Every tap opens MainActivity with a
 * CLEAR_..._NOTIFICATIONS extra for its kind. A missing or unknown type shows nothing.
 */
package com.alrafen.alrafen.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.chat.ChatActivity;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Category;
import unnamed.Interest;
import unnamed.Hobby;
import unnamed.ChatMessage;
import unnamed.ItemStore;

public class CustomGcmListenerService extends GcmListenerService {


    /**
     * Each show method reassigns this field right before it notifies; no other state is kept
     * between pushes.
     */
    NotificationManager notificationManager;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.toString();
        Log.d("GcmListenerService", "From: " + from);
        Log.d("GcmListenerService", "data: " + message);


        JSONObject dataJson = new JSONObject();

        // Each extra is copied under its own key so Gson can fill model fields whose names match.
        // A key that put rejects is logged and left out.
        for (String key : data.keySet()) {

            try {
                dataJson.put(key, data.get(key));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Gson reads the same keys again, so the "type" extra also ends up in the JSON that is
        // parsed.
        String type = data.getString("type");

        Log.d("GcmListenerService", "Type: " + type);
        if (type != null) {
            switch (type) {
                case "interest":
                    // Only getName and getDescription are used from the parsed Hobby. The
                    // description is treated as an image URL.
                    Hobby interested = new Gson().fromJson(dataJson.toString(), Hobby.class);
                    if (interested != null) showInterestedNotification(interested);
                    break;
                case "message":
                    ChatMessage chatMessage = new Gson().fromJson(dataJson.toString(), ChatMessage.class);
                    if (chatMessage != null) showMessageNotification(chatMessage);
                    break;

                case "friendRequest":
                    Interest request = new Gson().fromJson(dataJson.toString(), Interest.class);
                    if (request != null) showFriendRequestNotification(request);
                    break;

                case "friendAccepted":
                    Category accepted = new Gson().fromJson(dataJson.toString(), Category.class);
                    if (accepted != null) showFriendAcceptedNotification(accepted);
                    break;
            }
        }
    }


    private void showInterestedNotification(Hobby push) {
        ItemStore.addInterested(push);
        ArrayList<Hobby> interested = ItemStore.getInterested();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setColor(Color.parseColor("#9115A7"))
                .setSmallIcon(R.drawable.ic_notif)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);

        // Example: a second stored interest gives "2 new interested". A single one uses the
        // person's name as the title and " wants to join your plan" as the text; the text starts
        // with a space.
        if (interested.size() > 1) {
            mBuilder.setContentTitle("Alrafen");
            mBuilder.setContentText(String.format("%s new interested", interested.size()));

        } else {
            mBuilder.setContentTitle(push.getName());
            mBuilder.setLargeIcon(loadLargeIcon(this, push.getDescription()));
            mBuilder.setContentText(" wants to join your plan");
        }

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtra("NAVIGATION", "NOTIFICATIONS");
        resultIntent.putExtra("CLEAR_INTERESTED_NOTIFICATIONS", true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        // Every notification here targets MainActivity. Extras do not tell PendingIntents apart,
        // so each kind takes its notification id as request code, and FLAG_UPDATE_CURRENT rewrites
        // only that kind's extras.
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(5, PendingIntent.FLAG_UPDATE_CURRENT));

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(5, mBuilder.build());
    }

    private void showFriendRequestNotification(Interest push) {
        ItemStore.addFriendRequest(push);
        // Because the new request was added just before, the first request gives a size of 1 and a
        // personal text, and the next one gives "2 new friend requests received".
        ArrayList<Interest> requests = ItemStore.getFriendRequests();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setColor(Color.parseColor("#9115A7"))
                .setSmallIcon(R.drawable.ic_notif)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);

        if (requests.size() > 1) {
            mBuilder.setContentTitle("Alrafen");
            mBuilder.setContentText(String.format("%s new friend requests received", requests.size()));

        } else {
            mBuilder.setContentTitle("Alrafen");
            // As with interests, the description holds the URL for the sender's picture.
            mBuilder.setLargeIcon(loadLargeIcon(this, push.getDescription()));
            mBuilder.setContentText(push.getName() + " sent you a friend request");
        }

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtra("NAVIGATION", "NOTIFICATIONS");
        resultIntent.putExtra("CLEAR_REQUESTS_NOTIFICATIONS", true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_CANCEL_CURRENT cancels this kind's existing PendingIntent before creating this
        // one.
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(3, PendingIntent.FLAG_CANCEL_CURRENT));

        // The badge count is set only from two requests up.
        if (requests.size() > 1) mBuilder.setNumber(requests.size());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(3, mBuilder.build());
    }

    private void showFriendAcceptedNotification(Category push) {
        ItemStore.addAcceptedRequest(push);
        ArrayList<Category> accepted = ItemStore.getAcceptedRequests();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setColor(Color.parseColor("#9115A7"))
                .setSmallIcon(R.drawable.ic_notif)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);

        if (accepted.size() > 1) {
            mBuilder.setContentTitle("Alrafen");
            // Example: three stored acceptances give "3 people have accepted your friend
            // requests".
            mBuilder.setContentText(String.format("%s people have accepted your friend requests", accepted.size()));

        } else {
            mBuilder.setContentTitle("Alrafen");
            mBuilder.setLargeIcon(loadLargeIcon(this, push.getDescription()));
            mBuilder.setContentText(push.getName() + " accepted your friend request");
        }

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtra("NAVIGATION", "NOTIFICATIONS");
        resultIntent.putExtra("CLEAR_ACCEPTED_NOTIFICATIONS", true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 4 keeps this PendingIntent apart from the other kinds, and
        // FLAG_UPDATE_CURRENT swaps in the newest extras.
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(4, PendingIntent.FLAG_UPDATE_CURRENT));

        if (accepted.size() > 1) mBuilder.setNumber(accepted.size());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(4, mBuilder.build());
    }

    private void showMessageNotification(ChatMessage newMessage) {
        // The message is added before the list is read, so both the count and the sender check
        // include it. The very first message gives size 1 and "<name> sent you a message".
        ItemStore.addMessage(newMessage);

        ArrayList<ChatMessage> messages = ItemStore.getMessages();
        boolean isMultisender = false;
        String previousName ="";
        // This is the same scan as in CustomGcmBroadcastReceiver: consecutive names are compared,
        // and an empty name is never compared with the next one.
        for (ChatMessage message : messages) {
            if(!TextUtils.isEmpty(previousName) && !previousName.equals(message.getName()) ){
                isMultisender  = true;
                break;
            }
            previousName = message.getName();
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setColor(Color.parseColor("#9115A7"))
                .setSmallIcon(R.drawable.ic_notif)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);

        if (isMultisender) {
            mBuilder.setContentTitle("Alrafen");
            mBuilder.setContentText(String.format("%s new chat messages received", messages.size()));
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.putExtra("CLEAR_MESSAGE_NOTIFICATIONS", true);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(resultIntent);
            mBuilder.setContentIntent(stackBuilder.getPendingIntent(2, PendingIntent.FLAG_UPDATE_CURRENT));

        } else {

            mBuilder.setContentTitle("Alrafen");
            mBuilder.setLargeIcon(loadLargeIcon(this, newMessage.getImagePath()));
            mBuilder.setContentText((messages.size() > 1 ? String.format("sent you %s new messages", messages.size()) : newMessage.getName() + " sent you a message"));

            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.putExtra("type", "message");
            resultIntent.putExtra("PROFILE_ID", newMessage.getProfileId());
            resultIntent.putExtra("USER_NAME", newMessage.getName());
            resultIntent.putExtra("PROFILE_IMAGE", newMessage.getImagePath());
            resultIntent.putExtra("CLEAR_MESSAGE_NOTIFICATIONS", true);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // The parent activities declared for ChatActivity are put ahead of MainActivity, so
            // back navigation from the opened screen goes through them. The multi-sender branch
            // builds no such stack.
            stackBuilder.addParentStack(ChatActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            // Both branches use request code 2 with FLAG_UPDATE_CURRENT, so a tap always carries
            // the extras of the most recent sender.
            mBuilder.setContentIntent(stackBuilder.getPendingIntent(2, PendingIntent.FLAG_UPDATE_CURRENT));

        }

        if (messages.size() > 1) mBuilder.setNumber(messages.size());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2, mBuilder.build());

    }


    /**
     * Returns null when the URL is null or empty, or when the download throws IOException. The
     * blocking get is acceptable here because GcmListenerService delivers messages on a background
     * thread.
     */
    public Bitmap loadLargeIcon(Context context, String url) {
        Bitmap image = null;
        if (!TextUtils.isEmpty(url)) {
            try {
                image = Picasso.with(context).load(url).get();
            } catch (IOException e) {
                // the notification is shown without a large icon
            }

        }
        return image;
    }

}
