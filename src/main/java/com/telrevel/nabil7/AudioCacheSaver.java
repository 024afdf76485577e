package com.telrevel.nabil7;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under a file name to that file in app storage.
 */
public class AudioCacheSaver extends IntentService {

    // Apart from AudioCacheService's id, so stopping this foreground leaves its notification alone.
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground while it works.
        startForeground(NOTIFICATION_ID, workingNotification(this));
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getInstance(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.example.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        stopForeground(true);
    }

    /**
     * The notification that the saver and the updater show while they are in the foreground.
     */
    static Notification workingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }
}
