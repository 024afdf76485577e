package com.telrevel.nabil7;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

    // Apart from the ids of AudioCacheService and AudioCacheSaver, which may be in the foreground too.
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground while it works.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workingNotification(this));
        if ("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.example.app.extra.KEY");
            String result = "SAVED";
            try {
                // The registered map, else the one saved in the file.
                AudioCacheMap map = AudioCacheService.getInstance(filename);
                if (map == null)
                    map = AudioCacheMap.load(this, filename);
                map.setFilename(key, intent.getStringExtra("com.example.app.extra.PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
            // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the answer.
            Intent answer = new Intent("com.example.app.AudioCacheUpdater.broadcast." + result);
            answer.addCategory(Intent.CATEGORY_DEFAULT);
            answer.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        }
        stopForeground(true);
    }
}
