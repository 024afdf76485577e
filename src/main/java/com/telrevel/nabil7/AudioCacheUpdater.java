package com.telrevel.nabil7;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (issue 4)
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
