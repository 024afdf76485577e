/*
 * Keeps a per-URI audio cache map, downloads missing files, and saves and loads the map, all by
 * handing the work to separate services through intents. Four inner receivers listen for those
 * services' local broadcasts and turn them into status updates and AudioCache broadcasts. The
 * current map, currentFile, the saving, loading and next-file guards, the pending-download set and
 * the active-download counter are shared by all receivers. The counter decides when the foreground
 * notification ends and a save is started. The static instances table shares AudioCacheMap objects
 * by cache filename across the process. onCreate must run before anything broadcasts, because it
 * sets broadcastManager.
 */
package com.telrevel.nabil7;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache service for audio files that uses the Android internal storage and an Android file downloader service.
 */
public class AudioCacheService extends Service implements CacheManager {
    // key: cache filename
    // value: AudioCacheMap
    private static Map<String, AudioCacheMap> instances = null;

    /**
     * Set in onCreate; every broadcast method sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the current map belongs to. Each download carries it as
     * AUDIO_CACHE_FILENAME so that replies can be matched to it. It stays empty until
     * selectCacheFile runs.
     */
    String currentFile = "";
    /**
     * Name of the save now in flight. startSaving refuses to start a second save under the same
     * name, and the saver receiver clears it to "" on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    /**
     * Name of the load now in flight. loadCache refuses to repeat it, and the loader receiver
     * compares replies against it before clearing it.
     */
    private String loadingFile;
    /**
     * When non-empty, this file is loaded as soon as the current save ends. loadCache clears it
     * when that same name is loaded directly.
     */
    private String nextFile = "";

    /**
     * Stamped on every status change by broadcastStatusListener and on each LOADED. Compared with
     * lastSaveTime to tell whether there are unsaved changes.
     */
    private long lastUpdateTime;
    /**
     * Stamped only when the saver reports SAVED for savingFile. For example, an update at 1500
     * after a save at 1200 means a save is still needed.
     */
    private long lastSaveTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of downloads this service still counts as running. It is raised once per started
     * download and lowered when a pending or current-file download ends in any way. When it
     * reaches zero, the changes are saved and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Given to each map this service uses. A successful delete becomes a DELETED broadcast; a
     * failed one becomes an ERROR broadcast naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String location, String path, boolean success) {
            if (success)
                broadcastDeleted(location, path);
            else
                broadcastErrorFor(location, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created when the field is initialised. onCreate replaces it only if it is null or
     * AudioCacheMap.EMPTY, and then attaches the status listener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Optional extra listener, called after the broadcast when it is non-null.
     */
    private CacheManager.StatusListener statusListener;

    /**
     * Attached to every map this service selects. Each change stamps lastUpdateTime first, so that
     * saveIfChanged later sees pending changes, then sends STATUS_CHANGE and finally notifies the
     * optional listener.
     */
    private CacheManager.StatusListener broadcastStatusListener = new CacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String location, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(location, status);
            if (statusListener != null)
                statusListener.onStatusChanged(location, status);
        }
    };

    /**
     * This setter and the queries below check cacheMap because onDestroy sets it to null; with no
     * map, setters do nothing and queries return empty defaults.
     */
    @Override
    public void setItemProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    @Override
    public void setItemFlag(String uri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(uri, downloaded);
    }

    @Override
    public void setItemStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    @Override
    public CacheItem getItem(String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        else
            return CacheItem.empty();
    }

    /**
     * Uses isCached, meaning the entry is marked as downloaded. isAvailable below uses contains,
     * which is true for any known entry even if it was never downloaded.
     */
    public boolean hasFile(String uri) {
        if (cacheMap != null)
            return cacheMap.isCached(uri);
        else
            return false;
    }

    @Override
    public boolean isAvailable(String uri) {
        if (cacheMap != null)
            return cacheMap.contains(uri);
        else
            return false;
    }

    @Override
    public String getFilePath(String uri) {
        if (cacheMap != null)
            return cacheMap.getPath(uri);
        else
            return "";
    }

    /**
     * Goes through startSaving, so an empty filename, a null map or a save already running under
     * this name does nothing.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    // Try to delete the target uri,
    // the results of the operation are pushed to subscribers who must call the IntentFilter AudioCache.DELETED with a from_uri extra
    public boolean delete(final String uri) {
        // Deleting needs an entry marked as cached; otherwise nothing changes and
        // false is returned.
        if (cacheMap == null || uri == null || uri.length() == 0 || !cacheMap.isCached(uri))
            return false;

        // The stored path decides the outcome. An empty path still returns true but changes
        // nothing.
        final String path = cacheMap.getPath(uri);
        if (path != null && path.length() > 0) {
            // If the file exists, it is deleted on a FileDeleteTask and the entry is reset only in
            // the callback, on success. If the file is already gone, the entry is reset at once
            // and no DELETED broadcast is sent.
            if (new File(path).exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(uri, path);
                        } else
                            AudioCacheService.this.broadcastErrorFor(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                });
                task.execute(path);
            } else {
                cacheMap.setDownloaded(uri, false);
                cacheMap.setStatus(uri, CacheItem.Status.READY);
            }
            // True means the delete was started, not that it succeeded; the outcome arrives later
            // as DELETED or ERROR.
            return true;
        }
        return true;
    }

    @Override
    public boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent resultIntent) {
        // A URI already in pendingDownloads reports success without a second request, so
        // activeDownloads is not raised twice for the same file.
        if (isPending(fromUri))
            return true;

        if (cacheMap == null || fromUri == null || fromUri.length() == 0)
            return false;

        // If configured to not overwrite, check if we have the requested file in cache and broadcast ALREADY_IN_CACHE and READY if found
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String existing = cacheMap.getPath(fromUri);
            // If the map marks the file as cached but it is missing on disk, the code falls
            // through and downloads it again.
            if (new File(existing).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, existing);
                return true;
            }
        }

        // The network is checked only after the cache check, so a cached file is still served
        // offline. With no network the call returns false and the status is left unchanged.
        if (!NetworkUtils.isNetworkAvailable())
            return false;

        // Go over normal download behavior
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        // mkdirs ensures the cache directory exists before the downloader writes into it; an
        // existing directory is fine.
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        // The new filename is stored in the map before the intent is built, so TO_PATH below reads
        // back exactly that stored path.
        String path = cacheMap.createFilename(fromUri);
        cacheMap.setFilename(fromUri, path);

        // Send an intent to the FileDownloader to start downloading the file
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getPath(fromUri));
        downloadIntent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
        // Lets the receivers tell whether a reply belongs to the map that is selected at the time
        // it arrives, which may differ from the one selected now.
        downloadIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
        if (resultIntent != null)
            downloadIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", resultIntent);
        // With overwrite the downloader replaces an existing file; without it the file is kept.
        downloadIntent.putExtra("com.example.app.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // All downloads share one notification id. PROGRESS broadcasts later update the same
        // notification through notificationManager.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Raised before startForeground. Each decrement in the receivers balances one of these
        // increments.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(downloadIntent);
        // Marked pending after the request is sent. A later DOWNLOADING reply adds it again, which
        // the set ignores.
        addPendingDownload(fromUri);
        return true;
    }

    @Override
    public boolean downloadFile(String fromUri) {
        // Plain download: keep any cached copy, no autoplay, no result intent.
        return download(fromUri, false, false, null);
    }

    /**
     * Switches the current map to the one shared under filename. If none is shared yet, a fresh
     * empty map is registered and filled by an asynchronous load. Otherwise the shared map is
     * reused with this service's listeners attached, and, when savePrevious is set, the old map's
     * entries are merged into it. For example, switching from "a" to a known "b" with savePrevious
     * merges a's entries into b's map.
     */
    final void selectCacheFile(String filename, boolean savePrevious) {
        AudioCacheMap cm = getInstance(filename);
        if (cm == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = broadcastStatusListener;
            putInstance(filename, cacheMap);
            loadCache(filename);
        } else {
            cm.deleteListener = deleteListener;
            cm.statusListener = broadcastStatusListener;
            if (savePrevious && cacheMap != null && cm != cacheMap)
                cm.merge(cacheMap);
            cacheMap = cm;
        }

        // Updated in both branches, after the map has been chosen.
        currentFile = filename;
    }

    /*
    Load Android cache
     */
    void loadCache(String filename) {
        // A second request for the file already loading is dropped until loadingFile is cleared by
        // a loader reply.
        if (filename == null || filename.length() == 0 || filename.equals(loadingFile))
            return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.example.app.extra.FILENAME", filename);
        // Set before the loader is started, so that its reply can be matched against this name.
        loadingFile = filename;
        startService(loadIntent);

        // Clears nextFile when it names the file being loaded, so the saver receiver does not load
        // it a second time.
        if ((filename != null) && (filename.equals(nextFile)))
            nextFile = "";
    }

    /*
        Save Android cache
    */
    private void startSaving(String filename, AudioCacheMap cm) {
        // Skips empty names, a null map and a save already running for this filename.
        if (filename == null || filename.length() == 0 || cm == null || filename.equals(savingFile))
            return;

        Intent i = new Intent(this, AudioCacheSaver.class);
        // Registers the map under the filename before the saver starts, so that
        // getInstance(filename) returns this exact map.
        putInstance(filename, cm);
        i.putExtra("com.example.app.extra.FILENAME", filename);
        savingFile = filename;
        // Started as a foreground service through ContextCompat, which uses startForegroundService
        // on Android O and later and startService before that.
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Returns null for an empty key or when nothing has been registered yet.
     */
    public static AudioCacheMap getInstance(String key) {
        if (key == null || key.length() == 0 || instances == null)
            return null;

        return instances.get(key);
    }

    /**
     * Creates the shared table on first use. A null map removes the key instead of storing it.
     */
    public static void putInstance(String key, AudioCacheMap map) {
        if (key == null || key.length() == 0)
            return;

        if (instances == null)
            instances = new ConcurrentHashMap<String, AudioCacheMap>();
        if (instances == null)
            return;

        if (map == null) {
            instances.remove(key);
            return;
        }
        instances.put(key, map);
    }

    /**
     * Reacts to the downloader's broadcasts. A reply is handled when it carries currentFile or
     * when its URI is already in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean inCurrentFile = false;
            // Compared with currentFile as it is now, so replies for downloads started under a
            // different cache file do not count as current.
            String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFile))
                inCurrentFile = true;

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (inCurrentFile || cacheMap.contains(fromUri))) {
                    String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks it pending here too, so that the end of the download lowers
                    // activeDownloads even if this service did not start it.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentFile || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay intent is sent only after the entry is marked as
                        // downloaded. If it has been cancelled, the exception is swallowed.
                        if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                            PendingIntent resultIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (resultIntent != null) {
                                try {
                                    resultIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The pending intent has already been cancelled: nothing to do
                                }
                            }
                        }

                        // Captured before removePendingDownload, which would make isPending false.
                        boolean decActiveDownloads = (inCurrentFile || isPending(fromUri));
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (decActiveDownloads) {
                            activeDownloads--;
                            // After the last active download, unsaved changes are saved and the
                            // notification is dropped. Clamping to zero keeps extra replies from
                            // driving the count negative.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map was updated above. Any reply that is not
                    // for currentFile is forwarded to AudioCacheUpdater with SET_DOWNLOADED,
                    // together with all of the original extras.
                    if (!inCurrentFile) {
                        // The file belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0) {
                            Intent i = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.example.app.extra.KEY", fromUri);
                            i.putExtra("com.example.app.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (inCurrentFile || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.example.app.extra.TO_PATH");

                    // Shows only the last path segment, splitting on '/' or, if there is none, on
                    // '\\'. For example, "/data/cache/x.mp3" is shown as "x.mp3", and a path with
                    // neither separator is shown whole.
                    String filenameDisplay = "";
                    if (path != null) {
                        filenameDisplay = path;
                        int index = filenameDisplay.lastIndexOf('/');
                        if (index < 0)
                            index = filenameDisplay.lastIndexOf('\\');
                        if (index >= 0)
                            filenameDisplay = filenameDisplay.substring(index + 1);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameDisplay)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            }
            // Marks the entry CANCELLED. The counter is lowered only for current-file or pending
            // downloads.
            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (inCurrentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (inCurrentFile || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (inCurrentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                    // An empty or missing ERROR_MESSAGE falls back to broadcastError(), which
                    // sends an empty message.
                    if (message != null && message.length() > 0)
                        broadcastError(message);
                    else
                        broadcastError();
                    if (inCurrentFile || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded into another cache file. These replies
     * carry the URI as KEY rather than FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.example.app.extra.PATH");
                    if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                        PendingIntent resultIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (resultIntent != null) {
                            try {
                                resultIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The pending intent has already been cancelled: nothing to do
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. Only a pending download lowers the
                    // counter, so replies for downloads this service never counted leave it alone.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for savingFile. Each outcome clears savingFile and then loads any
     * queued nextFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    // Stamping lastSaveTime makes hasPendingChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastError();
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies, both ordinary loads and MERGE_AND_DELETE loads that fold
     * another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge flow: the map registered under filename receives the current entries
                    // and becomes current, stored under currentFile. The source file is then
                    // deleted in the background, marked as not found in preferences and dropped
                    // from instances.
                    if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                        final File file;
                        final String absolutePath;
                        boolean found = false;
                        // A merge of the current file into itself is skipped, and then no LOADED
                        // is sent.
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFile))) {
                            AudioCacheMap loadedMap = AudioCacheService.getInstance(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = broadcastStatusListener;
                                    // Entries go from the old current map into the loaded map,
                                    // which then replaces it.
                                    if ((loadedMap != cacheMap) && (cacheMap != null))
                                        loadedMap.merge(cacheMap);
                                    cacheMap = loadedMap;
                                    AudioCacheService.putInstance(currentFile, cacheMap);
                                }
                                file = getFileStreamPath(filename);
                                absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    task.execute(absolutePath);
                                }
                                // Records the name under "notfound_" in the service's preferences,
                                // where isMarkedNotFound can read it.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (instances != null))
                                    instances.remove(filename);
                                found = true;
                            }
                        }
                        if (found) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        selectCacheFile(filename, true);

                        if ((filename != null) && (filename.equals(nextFile)))
                            nextFile = "";
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Errors on merge requests are ignored; only the tracked normal load reports
                // ERROR.
                if (!intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false) && (filename != null) && (filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Saves the current map under currentFile, but only when a status change came after the last
     * completed save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * For example, lastUpdateTime 2000 and lastSaveTime 1800 give true; equal stamps give false.
     */
    private boolean hasPendingChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Each AudioCache broadcast is sent locally with CATEGORY_DEFAULT and the URI or filename as
     * extras, for listeners inside this process.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String location, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", location);
        intent.putExtra("com.example.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the affected URI as FILE, unlike broadcastError, which carries only a message.
     */
    final void broadcastErrorFor(String location, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.app.extra.FILE", location);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        broadcastError("");
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name, so status must be non-null.
     */
    protected void broadcastStatusChange(final String uri, final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.STATUS", status.name());
        intent.putExtra("com.example.app.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Clients reach this instance through the returned ServiceBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later, notifications need a channel. Its id "audio_cache" matches the
        // one given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map carried over from field initialisation, or swaps in a fresh one for null or
        // EMPTY. Either way the status listener is attached.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = broadcastStatusListener;

        // Each receiver is created and registered only once, guarded by its field; the filters add
        // CATEGORY_DEFAULT to match the broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A newly registered saver receiver starts with no save in flight.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is considered in flight at start.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action, which must be non-null because equals is called on it.
     * Every path returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        final String action = i.getAction();
        if (action.equals("com.example.app.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String filename = i.getStringExtra("com.example.app.extra.FILENAME");
            // Without a FILENAME extra, the current cache file is used.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                filename = currentFile;
            // With ONLY_IF_CHANGED set, the save runs only if a status change came after the last
            // save; otherwise it always runs.
            if ((!i.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false)) || (hasPendingChanges()))
                saveCache(filename);
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String filename = i.getStringExtra("com.example.app.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                filename = currentFile;
            loadCache(filename);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            download(
                    i.getStringExtra("com.example.app.extra.FROM_URI"),
                    i.getBooleanExtra("com.example.app.extra.OVERWRITE", false),
                    i.getBooleanExtra("com.example.app.extra.AUTOPLAY", false),
                    i.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            delete(
                    i.getStringExtra("com.example.app.extra.FROM_URI")
            );
        }
        return START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers, saves pending changes and detaches this service's listeners from
     * the map, which may still be shared through instances.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is set to null, because startSaving ignores a null map.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind when new clients bind later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Reads the "notfound_" flag written by markNotFound. filename must be non-null, because
     * length() is called on it.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Writes the flag with apply, which commits to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * URIs whose downloads this service is waiting on. Created on first add and set back to null
     * when emptied.
     */
    private Set<String> pendingDownloads;


    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built once and reused. Content text or progress set by one caller remain on the builder for
     * the next build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False when the set is null, which is also how an emptied set is represented.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Dropping the emptied set to null keeps isPending's null check as the empty case.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }
}
