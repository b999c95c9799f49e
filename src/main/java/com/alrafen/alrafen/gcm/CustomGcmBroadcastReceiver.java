/*
 * On each push intent, a background thread builds notification id 2 for "message" pushes from the
 * chat messages held in ItemStore and from the push extras. Meanwhile the calling thread logs
 * every extra and passes the intent on to GcmReceiver. The thread and the super call run at the
 * same time and read the same extras Bundle. CustomGcmListenerService also posts message
 * notifications under id 2, so whichever posts later replaces the other.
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

import com.google.android.gms.gcm.GcmReceiver;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import unnamed.ChatMessage;
import unnamed.ItemStore;

/**
 * Builds the chat-message notification from the raw push intent, then hands the intent with its
 * extras to GcmReceiver, which passes them on to CustomGcmListenerService.
 */
public class CustomGcmBroadcastReceiver extends GcmReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        // The work runs on its own thread because loadLargeIcon blocks on a download. onReceive
        // returns without waiting for the thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only a chat message push is shown here; CustomGcmListenerService shows the others.
                if (!"message".equals(extras.getString("type"))) return;
                ArrayList<ChatMessage> messages = ItemStore.getMessages();
                boolean isMultisender = false;
                String previousName ="";

                // The list counts as multi-sender as soon as two consecutive stored names differ,
                // and the scan stops there. For example, names A, A, B give true at B, and A, A
                // give false. An empty name is not compared with the next one, so the names ""
                // then B give false.
                for (ChatMessage message : messages) {
                    if(!TextUtils.isEmpty(previousName) && !previousName.equals(message.getName()) ){
                        isMultisender  = true;
                        Log.d("MyGcmBroadcastReceiver", "multisender true");
                        break;
                    }
                    previousName = message.getName();
                }



                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setColor(Color.parseColor("#9115A7"))
                        .setSmallIcon(R.drawable.ic_notif)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL);
                // With several senders, the text shows only a count and the tap carries no sender
                // extras. With a single sender, the tap carries profile id, name and image so
                // MainActivity can open that conversation.
                if(isMultisender){
                    mBuilder.setContentTitle("Alrafen");

                    mBuilder.setContentText(String.format("%s new chat messages received", messages.size()));
                    Intent resultIntent = new Intent(context, MainActivity.class);
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    resultIntent.putExtra("CLEAR_MESSAGE_NOTIFICATIONS", true);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addNextIntent(resultIntent);
                    mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                }else{

                    mBuilder.setContentTitle("Alrafen");
                    mBuilder.setLargeIcon(loadLargeIcon(context, extras.getString("image_path","")));

                    // With 3 stored messages from one sender the text reads "sent you 3 new
                    // messages". With 1 or 0 stored messages it reads "<name> sent you a message",
                    // where the name comes from the push extras.
                    mBuilder.setContentText((messages.size() > 1 ? String.format("sent you %s new messages", messages.size()) : extras.getString("name","") + " sent you a message"));
                    Intent resultIntent = new Intent(context, MainActivity.class);
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    resultIntent.putExtra("type", "message");
                    resultIntent.putExtra("PROFILE_ID", extras.getString("profileId","")); //user ID
                    resultIntent.putExtra("USER_NAME", extras.getString("name",""));
                    resultIntent.putExtra("PROFILE_IMAGE",  extras.getString("image_path", ""));
                    resultIntent.putExtra("CLEAR_MESSAGE_NOTIFICATIONS", true);

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addNextIntent(resultIntent);

                    // FLAG_ONE_SHOT makes the tap work once, and FLAG_UPDATE_CURRENT puts this
                    // sender's extras in a matching untapped one. The push extras are passed as the
                    // activity options bundle.
                    mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT, extras));
                }
                // The badge number is set only when more than one message is stored.
                if (messages.size() > 1) mBuilder.setNumber(messages.size());


                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 2 is the same id the listener service uses for messages, so the two posts
                // replace each other instead of stacking.
                mNotifyMgr.notify(2, mBuilder.build());
            }
        }).start();


        Set<String> keys = extras.keySet();
        // A push with no extras still goes to GcmReceiver; it just skips the logging.
        if (keys == null || keys.isEmpty()) {
            super.onReceive(context, intent);
            return;
        }
        // Each extra is logged; the intent reaches super.onReceive with all of them.
        for (String key : keys) {
            String value = extras.getString(key);
            Log.d("MyGcmBroadcastReceiver", "BroadCast Values :" + key + "  " + value);
        }
        super.onReceive(context, intent);
    }


    /**
     * Returns null when the URL is null or empty, or when the download throws IOException, and the
     * notification then has no large icon. Picasso's get blocks, so this must be called off the
     * main thread, as the thread in onReceive does.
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
