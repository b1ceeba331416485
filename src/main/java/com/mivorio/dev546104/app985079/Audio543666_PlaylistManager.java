/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome with a local broadcast. Status is kept both in an instance
 * field and in a private SharedPreferences file, so static helpers such as getStatus can read it
 * from any ContextWrapper. The loaded or expanded playlist lives in a static field that callers
 * share through getCurrentPlaylist. Expansion starts from that field and saving writes it, so a
 * load or setCurrentPlaylist must come first. Cancel requests are handled in onStartCommand on the
 * main thread, which flags the running store or expander while onHandleIntent is still busy.
 */
package com.mivorio.dev546104.app985079;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling all interactions with playlists: loading, expanding
 * and saving (based on actions we provide).
 */
public class Audio543666_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this prefix; getActionPrefix hands it to callers so they
     * can build matching action strings.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev546104.app985079.Audio543666.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own prefix, and both the sender and the receiver of an intent must use
     * these constants rather than literal strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app985079.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * One outcome broadcast each for loaded, not loaded, expanded and saved. Every failed or
     * cancelled case goes out as the ERROR broadcast, with EXTRA_STATUS holding the status name.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The last status name is stored under the STATUS key in this private preference file, so it
     * outlives this service instance.
     */
    private static final String PLAYLIST_STATUS_PREF_NAME = "com.mivorio.dev546104.app985079.Audio543666.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREF_KEY = "STATUS";

    /**
     * The field is static, so the playlist survives from one service instance to the next, since
     * an IntentService stops itself once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * A max age of zero turns off the staleness check in loadPlaylist. ONE_DAY is 86,400,000 ms
     * and is the default when a load intent has no max-age extra.
     */
    private static long NO_MAX_AGE = 0;
    private static long ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Only the latest store and expander are referenced here, and they are what onStartCommand and
     * onDestroy cancel.
     */
    private volatile Playlist.PlaylistStore fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio543666_PlaylistManager() {
        // The name passed to super is used for the worker thread.
        super(Audio543666_PlaylistManager.class.getSimpleName());

    }

    /**
     * The explicit NO_MAX_AGE extra means loads started through this intent are never judged
     * STALE. Without it, onHandleIntent would fall back to ONE_DAY.
     */
    static Intent createLoadIntent(Context context, String source) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543666_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, source);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status from preferences rather than the instance field, because static callers
     * have no service instance. Returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPref = contextWrapper.getSharedPreferences(PLAYLIST_STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if ( statusPref != null && statusPref.contains(PLAYLIST_STATUS_PREF_KEY) ) {
            result = PlaylistStatus.valueOf(statusPref.getString(PLAYLIST_STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit is synchronous, so once setStatus returns, any later getStatus call on another thread
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PLAYLIST_STATUS_PREF_KEY, status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences statusPref = getSharedPreferences(PLAYLIST_STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if ( statusPref != null ) {
            SharedPreferences.Editor editor = statusPref.edit();
            if ( editor != null ) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh enough. If the load was cancelled without failing, null comes back and the status
     * stays LOADING, so the caller must check for cancellation itself.
     */
    private Playlist loadPlaylist(String filename, long allowableAge) {
        Playlist result = null;

        fileLoader = new Playlist.PlaylistStore();
        if ( fileLoader != null ) {
            try {
                // The time is taken before load, so time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                long fileTimestamp = fileLoader.timestamp;
                if ( !fileLoader.isCancelled() && !fileLoader.hasFailed() ) {
                    long age = now - fileTimestamp;
                    // Example: with allowableAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit, so the status becomes STALE and null is
                    // returned. A timestamp in the future gives a negative age, which is also
                    // treated as stale.
                    if ( allowableAge > NO_MAX_AGE && (age < 0 || age > allowableAge) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if ( fileLoader.hasFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }  catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to the failure branch. There
     * the status becomes ERROR_SAVING and an error broadcast carries the filename, the same
     * outcome as an IOException.
     */
    private void savePlaylist(Playlist playlist, String targetFilename) {
        boolean success = false;

        if ( playlist != null && targetFilename != null && !"".equals(targetFilename) ) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistStore(playlist);
            if ( fileLoader == null ) {
                return;
            }
            try {
                fileLoader.save(this, targetFilename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if ( success ) {
            broadcastPlaylistSaved(targetFilename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetFilename, null);
        }
    }

    /**
     * Tells receivers the save succeeded, naming the file that was written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is taken from the field, so every caller sets the failure status first and
     * only then calls this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcast helpers can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not flagged cancelled when the service is destroyed; only an
        // unfinished load or save under another status is stopped.
        if ( status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving()) ) {
            fileLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if ( expander != null && (expander.isStarted() || expander.isExpanding()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE},
     * and {@link #ACTION_CANCEL} contained in the Intent given in
     * {@link #onStartCommand(android.content.Intent, int, int)}.
     *
     * Broadcasts back the status of each action, both successful and not.
     *
     * If the running of this class is ever stopped (via cancel or via stopService from the Activity,
     * or via onDestroy()), any ongoing action will be stopped soon thereafter.
     *
     * @param intent see {@link #onStartCommand(android.content.Intent, int, int)}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one after another, so a load, expand and save sent together run in
        // the order they were sent.
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) ) {
                setStatus(PlaylistStatus.LOADING);
                final String source = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, not unlimited; compare createLoadIntent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                Playlist result = null;
                if ( source != null && ! "".equals(source) ) {
                    result = loadPlaylist(source, maxAge);

                    // Cancellation outranks the result, so a playlist that did load is dropped if
                    // a cancel arrived meanwhile.
                    if ( cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(source, null);
                    } else if ( result != null ) {
                        // AudioService gets the playlist before handleActionLoad stores it in
                        // currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                        handleActionLoad(source, result);
                    } else {
                        // The not-loaded broadcast carries whatever status loadPlaylist left, for
                        // example STALE or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, source);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(source, null);
                }
            } else if ( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so that a concurrent setCurrentPlaylist cannot change
                // which playlist is being expanded.
                Playlist originalPlaylist = currentPlaylist;
                if ( originalPlaylist != null ) {
                    String originalPlaylistId = originalPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and shouldSave then depends only on the
                    // boolean extra. savePlaylist later rejects the null name and reports
                    // ERROR_SAVING.
                    boolean shouldSave = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    // Checks the cancel flag before reading resources, so no expander is built
                    // once a cancel has been seen.
                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if ( expander != null ) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Reads the volatile field once and works on that local copy from
                                // here on.
                                Playlist.PlaylistExpander currentExpander = expander;
                                // Index, repeat mode, shuffle mode and position are copied from
                                // the original, so the built playlist keeps them.
                                currentExpander.currentIndex = originalPlaylist.currentIndex;
                                currentExpander.repeatMode = originalPlaylist.repeatMode;
                                currentExpander.shuffleMode = originalPlaylist.shuffleMode;
                                currentExpander.position = originalPlaylist.position;
                                result = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand still wins over a non-null result.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if( result != null ) {
                        handleActionExpand(originalPlaylist, result, shouldSave, saveFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist reports an
                // error when it is null.
                setStatus(PlaylistStatus.SAVING);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();
            // Cancel is handled here, on the main thread, so it takes effect at once instead of
            // waiting in the queue behind running work. The flag is never cleared, so any load or
            // expand already queued in this instance also ends as cancelled.
            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                // this will cancel any ongoing loading or expanding that is still running
                if ( fileLoader != null ) {
                    fileLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any store or expander that
                // is still running.
                stopSelf();
            }
        }
        // super still queues the cancel intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The static currentPlaylist is set before the LOADED broadcast goes out, so receivers see the
     * new playlist.
     */
    private void handleActionLoad(String source, Playlist playlist) {
        if ( playlist != null ) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, source);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void handleActionExpand(Playlist originalPlaylist, Playlist result, boolean shouldSave, String saveFilename) {
        // AudioService is told about the expanded result. currentPlaylist is then replaced by
        // it before the broadcast goes out, so receivers that call getCurrentPlaylist see the
        // new one.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(result);
        if ( result != null ) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = result;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        // The save runs after the EXPANDED broadcast, so receivers get that broadcast before the
        // SAVED or ERROR broadcast from the save.
        if ( shouldSave ) {
            savePlaylist(result, saveFilename);
        }
    }
}
