package com.telrevel.nabil7;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved audio cache map from app storage and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putInstance(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The request's extras go back with the answer, so the service sees MERGE_AND_DELETE.
        Intent answer = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        answer.putExtra("com.example.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
