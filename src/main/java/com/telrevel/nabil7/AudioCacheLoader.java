package com.telrevel.nabil7;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (issue 4)
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
