package com.mivorio.dev546104.app985079;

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

public class AudioCacheService extends Service
        implements CacheListener {

    /**
     * One map per cache file name, shared across all service instances because it is static;
     * created lazily on the first put and never reset, so maps survive the service being destroyed
     * and recreated.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private String currentFileName = "";
    private String savingFileName;
    private String loadingFileName;
    /**
     * A cache file name waiting to be loaded after the current save finishes. An empty string
     * means nothing is queued.
     */
    private String queuedFileName = "";
    /**
     * Keys of downloads this service is tracking. It is null rather than empty when nothing is
     * pending, so every remove is followed by a reset to null once the set empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Compared with lastSaveTime in hasUnsavedChanges. Any status change or load bumps it, so the
     * cache counts as modified until the next confirmed save of the current file.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    private CacheListener.StatusCallback statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that raised the foreground notification. Each finished, cancelled or failed
     * pending download decrements it, and it is clamped back to 0. Only when it reaches 0 is the
     * cache saved and the foreground state dropped.
     */
    private int foregroundCount;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Class that is receiving broadcasts from the Audio Cache Updater service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev546104.app985079.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.PATH");

                    // handle autoplay
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // handle foreground activity
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // For example, with two pending downloads the count goes from 2 to 1 here
                        // and the notification stays up; the last one takes it to 0, which
                        // triggers the save and stopForeground.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev546104.app985079.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.KEY");
                if ((key != null) && (key.length() > 0) &&
                        isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev546104.app985079.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.KEY");
                if ((key != null) && (key.length() > 0) &&
                        isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Listener for the AudioCacheMap that broadcasts the result of a file deletion.
     */
    private AudioCacheMap.DeleteCallback mapListener =
            new AudioCacheMap.DeleteCallback() {
                @Override
                public void onDelete(String key, final String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * The map starts with capacity 1024 and the deletion listener, but without itemListener;
     * onCreate attaches that, so status changes are not tracked before onCreate runs.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(1024, mapListener);

    /**
     * Listener for item status changes in the cache map; marks the cache as changed,
     * broadcasts the new status and forwards it to the status listener.
     */
    private CacheListener.StatusCallback itemListener =
            new CacheListener.StatusCallback() {
                @Override
                public void onStatusChanged(String key, CacheItem.ItemState state) {
                    // Any item status change marks the cache as modified, so saveIfModified will
                    // write it on the next check.
                    lastUpdateTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev546104.app985079.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev546104.app985079.extra.STATUS", state.name());
                    intent.putExtra("com.mivorio.dev546104.app985079.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, state);
                    }
                }
            };

    /**
     * Class that is receiving broadcasts from the Audio Cache Saver service.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app985079.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FILENAME");
                // Results for any file other than the one being saved are ignored, so a stale
                // saver broadcast cannot clear savingFileName.
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Only a save of the current file counts the current map as saved.
                    if (fileName.equals(currentFileName)) {
                        lastSaveTime = System.currentTimeMillis();
                    }
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev546104.app985079.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev546104.app985079.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    // A load deferred while this save was in flight is started only now, after the
                    // save has ended, whether it succeeded, was cancelled or failed.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app985079.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app985079.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Class that is receiving broadcasts from the Audio Cache Loader service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app985079.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app985079.extra.MERGE_AND_DELETE", false);
                    // In a merge-and-delete load, the loaded map of another file absorbs the
                    // current items and then replaces the current map under currentFileName. The
                    // other file is then deleted, marked not found and dropped from cacheMaps so
                    // it is never merged again.
                    if (mergeAndDelete) {
                        AudioCacheMap oldMap = null;
                        if ((fileName != null) && (fileName.length() > 0) &&
                                !fileName.equals(currentFileName)) {
                            oldMap = getCacheMap(fileName);
                        }
                        if (oldMap != null) {
                            AudioCacheMap newMap = oldMap;
                            if (newMap != null) {
                                newMap.deleteCallback = mapListener;
                                newMap.statusCallback = itemListener;
                                if ((newMap != currentMap) && (currentMap != null)) {
                                    newMap.mergeFrom(currentMap);
                                }
                                currentMap = newMap;
                            }
                            // The merged map is re-registered under the current file name, even
                            // though it came from the other file's entry; that entry is removed
                            // below.
                            putCacheMap(currentFileName, currentMap);

                            File oldFile = getFileStreamPath(fileName);
                            String oldPath = oldFile.getAbsolutePath();
                            if (oldFile.exists()) {
                                new FileDeleteTask(
                                        new NoOpDeleteCallback(AudioCacheService.this, oldPath))
                                        .execute(oldPath);
                            }

                            // The not-found flag makes mergeAndDeleteFile skip this file from now
                            // on, even before the asynchronous delete has finished.
                            markNotFound(AudioCacheService.this, fileName);

                            if ((fileName != null) && (fileName.length() > 0)) {
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }

                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Loads for files that are no longer current are dropped. Only the file
                        // still selected is installed, and it is merged with whatever items were
                        // collected meanwhile.
                        if (fileName.equals(currentFileName)) {
                            setCurrentFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app985079.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev546104.app985079.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app985079.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete request, a missing file is only flagged, so no later
                // merge is attempted. No error is broadcast, because the user did not ask for this
                // load.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev546104.app985079.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app985079.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && (fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Class that is receiving broadcasts from the File Downloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // check if this is the current cache
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (audioCacheFilename != null) &&
                    audioCacheFilename.equals(currentFileName);

            if ("com.mivorio.dev546104.app985079.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isCurrent || currentMap.hasItem(fromUri))) {
                    String path = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.TO_PATH");
                    currentMap.setState(fromUri, CacheItem.ItemState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev546104.app985079.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev546104.app985079.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.mivorio.dev546104.app985079.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.TO_PATH");
                        currentMap.setFlag(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.ItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // A download started for the current cache is counted as pending even if
                        // its key was never added here. The foreground count is still decremented,
                        // and it is clamped at 0.
                        boolean isPending = (isCurrent || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if (isPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache file is passed on to
                    // AudioCacheUpdater, so that file on disk records the path and flag even
                    // though it is not loaded.
                    if (!isCurrent) {
                        // set the path and flag in the audio cache updater
                        String path = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.TO_PATH");
                        if ((audioCacheFilename != null) && !audioCacheFilename.isEmpty() &&
                                (fromUri != null) && !fromUri.isEmpty() &&
                                (path != null) && !path.isEmpty()) {
                            Intent downloadedIntent = new Intent("com.mivorio.dev546104.app985079.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // intent is never null inside onReceive here. All original extras,
                                // such as autoplay, are forwarded, and the three keyed extras
                                // below then override any clashing values.
                                downloadedIntent.putExtras(intent.getExtras());
                            }
                            downloadedIntent.putExtra("com.mivorio.dev546104.app985079.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            downloadedIntent.putExtra("com.mivorio.dev546104.app985079.extra.KEY", fromUri);
                            downloadedIntent.putExtra("com.mivorio.dev546104.app985079.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app985079.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isCurrent || currentMap.hasItem(fromUri))) {
                    long bytes = intent.getLongExtra("com.mivorio.dev546104.app985079.extra.PROGRESS_BYTES", 0);
                    long maxBytes = intent.getLongExtra("com.mivorio.dev546104.app985079.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.TO_PATH");
                    if (path != null) {
                        // Only the file name is shown in the notification. Both '/' and '\'
                        // separators are handled; for example "a/b/song.mp3" shows as "song.mp3".
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            path = path.substring(pos + 1);
                        }
                    } else {
                        path = "";
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) maxBytes, (int) bytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev546104.app985079.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isCurrent || currentMap.hasItem(fromUri))) {
                    currentMap.setState(fromUri, CacheItem.ItemState.CANCELLED);
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app985079.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isCurrent || currentMap.hasItem(fromUri))) {
                    currentMap.setState(fromUri, CacheItem.ItemState.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev546104.app985079.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev546104.app985079.extra.ERROR_MESSAGE", message);
                        broadcastIntent.putExtra("com.mivorio.dev546104.app985079.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // the cache map and isOnline() need the app context, also when no screen has set it
        ConnectivityUtil.setContext(this);

        // get important objects
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        //==Create Default Notification Channel (if needed)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int notificationImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    notificationImportance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // allocate the default current cache map
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY_MAP)) {
            currentMap = new AudioCacheMap(1024, mapListener);
        }
        currentMap.statusCallback = itemListener;

        // allocate the file downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985079.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev546104.app985079.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev546104.app985079.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev546104.app985079.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app985079.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // allocate the saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985079.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev546104.app985079.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app985079.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting savingFileName lets the first save after creation start, since
                // startSave skips a name equal to the one in flight.
                savingFileName = "";
            }
        }

        // allocate the loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985079.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev546104.app985079.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev546104.app985079.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app985079.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // allocate the updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985079.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev546104.app985079.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app985079.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // remove broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Receivers are removed first so that no saver result arrives after teardown. The save
        // request itself still goes out through startSave.
        saveIfModified();

        // Callbacks are detached because the map may live on in the static cacheMaps after this
        // service is gone.
        if (currentMap != null) {
            currentMap.statusCallback = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;

        // finish
        super.onDestroy();
    }

    /**
     * Selects the cache for the given filename. If another cache is current, it is
     * saved first; the cache for the new file is loaded if it is not in memory.
     *
     * @param fileName the file name of the cache map to select
     */
    public final void selectFile(String fileName) {
        // A null fileName throws here. Callers must pass a non-null name.
        if (fileName.length() <= 0) {
            return;
        }
        if (currentMap != null) {
            if (fileName.equals(currentFileName)) {
                // same cache, no need to change
                return;
            }
            // With no file selected yet, items gathered so far are merged into the chosen cache
            // rather than discarded.
            if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                // no file yet, merge the current items into the new cache
                setCurrentFile(fileName, true);
                return;
            }
            // save changes to current cache
            saveCurrentCache();
        }

        // load the new cache (will occur asynchronously)
        setCurrentFile(fileName, false);
    }

    /**
     * Makes the cache map of the given file the current one, creating and loading
     * it if it is not in memory yet.
     *
     * @param filename the file name of the cache map
     * @param replace  true to merge the current map into the selected one
     */
    private void setCurrentFile(String filename, boolean replace) {
        // A map already in memory is reused and rebound to this instance's listeners. Otherwise a
        // fresh map is registered at once and filled asynchronously by the loader.
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            currentMap = new AudioCacheMap(1024, mapListener);
            currentMap.statusCallback = itemListener;
            putCacheMap(filename, currentMap);
            loadFile(filename);
        } else {
            newMap.deleteCallback = mapListener;
            newMap.statusCallback = itemListener;
            if (replace && (currentMap != null) &&
                    (newMap != currentMap)) {
                newMap.mergeFrom(currentMap);
            }
            currentMap = newMap;
        }
        currentFileName = filename;
    }

    /**
     * Gets the cache map for the given key.
     *
     * @param key the key of the cache map
     * @return the cache map
     */
    public static AudioCacheMap getCacheMap(String key) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    /**
     * Puts the cache map under the given key.
     *
     * @param key the key of the map
     * @param map the map. If null, the key is removed from the map of maps.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns the default cache size.
     *
     * @return the default cache size
     */
    @SuppressWarnings({"EmptyMethod", "SameReturnValue"})
    static int getDefaultCacheSize() {
        // Matches the capacity that is hard-coded wherever this class creates an AudioCacheMap.
        return 1024;
    }

    /**
     * Gets a cache item by name.
     *
     * @param key the name of the item to look for.
     * @return the item, or the empty object if there is no current cache.
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true if the current cache has an item with the given key, or false if not.
     *
     * @param key the key of the item to look for (usually a URI or path)
     * @return true if the map has the item or false if not
     */
    public final boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }
        return false;
    }

    /**
     * Returns true if the given URI has an associated cached item, or false if not.
     *
     * @param fromUri the from URI to look for
     * @return true if there is a item for the URI, and false if not
     */
    public final boolean isCached(String fromUri) {
        if (currentMap != null) {
            return currentMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * Gets the cache local file path for the given item URI.
     *
     * @param fromUri the from URI
     * @return the file path, or an empty string if there is no current cache.
     */
    public final String getFilePath(String fromUri) {
        if (currentMap != null) {
            return currentMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Gets the cache item filename for the given URI, either cached or not.
     *
     * @param fromUri the from URI
     * @return the item name, or an empty string if there is no current cache.
     */
    public final String getItemName(String fromUri) {
        if (currentMap != null) {
            return currentMap.getItemName(fromUri);
        }
        return "";
    }

    /**
     * Sets the state of the cache item for the given URI.
     *
     * @param fromUri the from URI
     * @param state   the state
     */
    public final void setItemState(String fromUri, CacheItem.ItemState state) {
        if (currentMap != null) {
            currentMap.setState(fromUri, state);
        }
    }

    /**
     * Sets the progress and state of the cache item for the given URI.
     *
     * @param fromUri  the from URI
     * @param progress the progress
     * @param state    the state
     */
    public final void setItemProgressState(String fromUri, int progress, CacheItem.ItemState state) {
        if (currentMap != null) {
            currentMap.setProgressState(fromUri, progress, state);
        }
    }

    /**
     * Sets the cache item flag for the given URI, either cached or not.
     *
     * @param fromUri the from URI
     * @param flags   the flag
     */
    public final void setItemFlag(String fromUri, boolean flags) {
        if (currentMap != null) {
            currentMap.setFlag(fromUri, flags);
        }
    }

    /**
     * Sets the cache item priority for the given URI, either cached or not.
     *
     * @param fromUri  the from URI
     * @param priority the new priority
     */
    public final void setItemPriority(String fromUri, int priority) {
        if (currentMap != null) {
            currentMap.setPriority(fromUri, priority);
        }
    }

    /**
     * Registers the current cache map under the current file name and saves it.
     */
    private void saveCurrentCache() {
        putCacheMap(currentFileName, currentMap);
        saveCacheFile(currentFileName);
    }

    /**
     * Saves the cache of the given file: the current map for the current file, otherwise the map
     * held in memory for that file, if any.
     */
    private void saveCacheFile(String fileName) {
        startSave(fileName, ((fileName != null) && fileName.equals(currentFileName))
                ? currentMap : getCacheMap(fileName));
    }

    /**
     * Call to start the saver service.
     *
     * @param filename the file name of the cache
     * @param cache    the cache
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0) ||
                (cache == null)) {
            return;
        }
        // Only one save per file name is in flight at a time; repeated requests are dropped until
        // the saver reports back.
        if (filename.equals(savingFileName)) {
            // already saving this file
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver takes the map from the static registry by file name, so the map must be
        // registered before the service starts.
        putCacheMap(filename, cache);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.FILENAME", filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Call to load the cache for the given filename.
     *
     * @param filename the file name of the cache
     */
    final void loadFile(String filename) {
        // A second request for the file already loading is dropped. loadingFileName is cleared
        // when the loader reports back.
        if ((filename == null) || (filename.length() <= 0) ||
                filename.equals(loadingFileName)) {
            // already loading this file
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);
        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Returns the cache directory of the current cache.
     *
     * @return the cache directory, or an empty string if there is no current cache
     */
    public final String getCachePath() {
        if (currentMap != null) {
            return currentMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Marks the file as not found. This is used so that a loader request for a cache
     * map that is known to not have an associated file can be marked so that we don't
     * do it again.
     *
     * @param context the context
     * @param key     the file cache key to mark
     */
    private static void markNotFound(Context context, String key) {
        if ((key == null) || (key.length() <= 0)) {
            return;
        }
        // Flags persist in private preferences under "notfound_" plus the key, so they outlast
        // process restarts.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + key, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns true if the given file is marked as not found, or false if not.
     *
     * @param context the context
     * @param key     the key of the file to look for
     * @return true if the file is marked as not found, and false if not
     */
    private static boolean isMarkedNotFound(Context context, String key) {
        boolean notFound = false;
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return notFound;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind on later binds.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, @SuppressWarnings("unused") int flags,
                              @SuppressWarnings("unused") int startId) {
        // A null intent or a missing action throws here. This service is started non-sticky, so
        // the system does not redeliver a null intent.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev546104.app985079.AudioCache.action.START")) {
            // nothing to do here
        } else if (action.equals("com.mivorio.dev546104.app985079.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FILENAME");
            if (((filename == null) || (filename.length() <= 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev546104.app985079.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FILENAME");
            if (((filename == null) || (filename.length() <= 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            boolean saveIfChanged = intent.getBooleanExtra("com.mivorio.dev546104.app985079.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless lastUpdateTime is newer than
            // lastSaveTime.
            if (!saveIfChanged || hasUnsavedChanges()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.mivorio.dev546104.app985079.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev546104.app985079.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FROM_URI");
            boolean forceDownload = intent.getBooleanExtra("com.mivorio.dev546104.app985079.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, forceDownload, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev546104.app985079.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // The service is not restarted after being killed. Pending work relies on new start
        // commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Asks the loader to load the given cache file so that it is merged into the
     * current cache and then deleted. Files marked as not found and the current
     * file are skipped.
     *
     * @param filename the filename of the other cache to merge and delete
     */
    public final void mergeAndDeleteFile(String filename) {
        // A null filename throws here. Files already flagged as not found, or the current file,
        // are never requested.
        if ((filename.length() <= 0) || isMarkedNotFound(this, filename) ||
                filename.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Saves the current audio cache map if it has unsaved changes.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, currentMap);
        }
    }

    /**
     * Starts the download
     *
     * @param fromUri        the from URI
     * @param forceDownload  true to download even if the file is already cached
     * @param autoplay       the auto-play
     * @param autoplayIntent the intent to send when the download is done, or null
     * @return true if the file is cached, pending or queued for download
     */
    public final boolean startDownload(String fromUri, boolean forceDownload, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        // A URI that is already downloading is reported as accepted without a second download or
        // another foreground count.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (!forceDownload && currentMap.isCached(fromUri)) {
                String cachePath = currentMap.getFilePath(fromUri);
                File f = new File(cachePath);
                if (f.exists()) {
                    currentMap.setState(fromUri, CacheItem.ItemState.READY);
                    broadcastAlreadyInCache(fromUri, cachePath);
                    return true;
                }
            }

            // no cache entry, start download
            if (ConnectivityUtil.isOnline()) {
                currentMap.setState(fromUri, CacheItem.ItemState.QUEUED);
                File dir = new File(currentMap.getCacheDirectory());
                // The cache directory must exist before the target path is built; mkdirs does
                // nothing if it is already there.
                dir.mkdirs();
                String cachePath = currentMap.createFilePath(fromUri);
                currentMap.setFilePath(fromUri, cachePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev546104.app985079.extra.TO_PATH", currentMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev546104.app985079.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.mivorio.dev546104.app985079.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.mivorio.dev546104.app985079.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Overwrite is always false toward the downloader; forceDownload only decides
                // whether the cached copy is bypassed here.
                downloadIntent.putExtra("com.mivorio.dev546104.app985079.extra.OVERWRITE", false);
                ArrayList<String> bads = new ArrayList<>();
                // HTML responses are refused, so an error page is never stored as audio.
                bads.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev546104.app985079.extra.UNACCEPTABLE_MIME_TYPES",
                        bads);
                // Foreground is entered, and the count incremented, only once a download starts;
                // its outcome releases it.
                showForegroundNotification(
                        getNotificationBuilder()
                                .setContentText("")
                                .build());
                this.startService(downloadIntent);
                // The key is marked pending after the downloader is started. Both happen on this
                // thread, so the downloader's broadcasts are still delivered after this call.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the download
     *
     * @param fromUri the from URI
     */
    public final boolean startDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Cancels the download
     *
     * @param fromUri the from URI
     */
    public final void cancelDownload(String fromUri) {
        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.ItemState state = currentMap.getState(fromUri);
            if ((state == CacheItem.ItemState.QUEUED) ||
                    (state == CacheItem.ItemState.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.mivorio.dev546104.app985079.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev546104.app985079.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev546104.app985079.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Starts the deleting of a downloaded file
     *
     * @param fromUri the from URI
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // Deletion is refused while offline, and false is returned in that case.
        if ((currentMap == null) || (fromUri == null) || (fromUri.length() <= 0) ||
                !ConnectivityUtil.isOnline()) {
            return false;
        }
        if (currentMap.isCached(fromUri)) {
            final String cachePath = currentMap.getFilePath(fromUri);
            if (cachePath != null && cachePath.length() > 0) {
                File f = new File(cachePath);
                if (f.exists()) {
                    // The result may come after another file was selected or the service was
                    // destroyed, so it goes to the map the delete was asked of.
                    final AudioCacheMap map = currentMap;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                map.setFlag(fromUri, false);
                                map.setState(fromUri, CacheItem.ItemState.READY);
                                broadcastDeleted(fromUri, cachePath);
                            } else {
                                broadcastErrorMessage(fromUri,
                                        getString(R.string.unable_to_delete_file, cachePath));
                            }
                        }
                    }).execute(cachePath);
                } else {
                    // If the file is already gone, the entry is reset without broadcasting a
                    // deletion.
                    currentMap.setFlag(fromUri, false);
                    currentMap.setState(fromUri, CacheItem.ItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true if there have been changes made to the cache since the last
     * time it was saved.
     *
     * @return true if there have been changes, and false if not
     */
    private boolean hasUnsavedChanges() {
        // Uses wall-clock times. A save confirmed in the same millisecond as an update leaves that
        // update counted as saved.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Broadcasts that a file has been downloaded.
     *
     * @param fromUri the from URI
     * @param toPath  the to path
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985079.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file is already in the cache.
     *
     * @param fromUri the from URI
     * @param toPath  the to path
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985079.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file has been deleted.
     *
     * @param key  the key that was deleted
     * @param path the path
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985079.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the cache was loaded.
     *
     * @param filename the filename that was loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985079.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that loading or saving the cache was cancelled.
     *
     * @param filename the file name of the cache
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985079.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an error occurred.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985079.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an error occurred.
     *
     * @param filename the file
     * @param message  the message that occurred
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985079.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev546104.app985079.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the notification builder.
     *
     * @return the builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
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
     * Displays a foreground notification.
     *
     * @param notification the notification to show
     */
    private void showForegroundNotification(Notification notification) {
        // Every call adds one foreground share. Each one must be released by a download outcome,
        // or the notification stays up.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true if the given key is in the pending download list.
     *
     * @param key the key to look for
     * @return true if the key is pending and false if not
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null) &&
                (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Adds a pending download.
     *
     * @param key the key of the item to add
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // ArraySet keeps the usually small set of pending keys compact. It is not
            // synchronized, so it is only touched from the main thread, where receivers and
            // service calls run.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

}
