/*
 * Runs playlist LOAD, EXPAND and SAVE jobs, chosen by the intent action, on the IntentService
 * worker thread, and reports each outcome as a local broadcast. Every step goes through setStatus,
 * which keeps the status in a volatile field and also commits it to shared preferences, so static
 * helpers such as isLoading can read it from any component without a service instance. Loaded or
 * expanded playlists are handed to AudioService and kept in the static currentPlaylist. EXPAND and
 * SAVE then work on that playlist, so a LOAD or a setCurrentPlaylist call must come first. CANCEL
 * is caught in onStartCommand on the main thread, where it sets a flag and marks the running
 * loader or expander cancelled; the LOAD and EXPAND branches check these.
 */
package com.mivorio.dev546104.app985079;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543652_PlaylistManager extends IntentService{
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast copy its name, so it must be set before they are
     * sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and read by the worker; no line
     * in this class sets it back to false.
     */
    private volatile boolean cancelled;
    
    /**
     * Obtained in onCreate; every broadcast helper uses it, so they work only after onCreate has
     * run.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    
    /**
     * Static, so it outlives a single service instance and getCurrentPlaylist can read it without
     * one; EXPAND and SAVE both use whatever it holds when their intent is handled.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the expander of the running EXPAND job so onStartCommand and onDestroy can cancel it
     * from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Holds the store of the current load or save, replaced at the start of each; the cancel paths
     * set its state to CANCELLED.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    
    public Audio543652_PlaylistManager(){
        super("Audio543652_PlaylistManager");
    }
    
    /**
     * Builds an explicit LOAD intent for this service and always puts a max age of 0; loadPlaylist
     * skips the age check for any value not above 0, so such loads never come back STALE.
     */
    static Intent createLoadIntent( final Context context, final String targetFile){
        final Intent intent = new Intent("com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.action.LOAD", null,
                context, Audio543652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", targetFile);
        intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails or is too old; the
     * status it sets (ERROR_LOADING, STALE, NOT_FOUND) tells the failures apart, while a plain
     * cancel leaves the caller's LOADING in place.
     */
    private Playlist loadPlaylist( final String targetFile, final long maxAgeMillis){
        
        // Stored in the field, not a local, so a CANCEL arriving during load() can change its
        // state.
        playlistLoader = new Playlist.PlaylistStore();
        if( playlistLoader == null){
            return null;
        }
        try{
            // Taken before load() starts, so time spent reading the file does not count toward the
            // file's age.
            final long loadTime = System.currentTimeMillis();
            
            playlistLoader.load( Audio543652_PlaylistManager.this, targetFile);
            if( playlistLoader.isCancelled() || playlistLoader.hasFailed()){
                if( playlistLoader.hasFailed()){
                    setStatus( PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            
            // Example: loadTime 5000, timestamp 3500 and maxAgeMillis 1000 give an age of 1500,
            // above the limit, so the result is STALE; a timestamp later than loadTime gives a
            // negative age and is also treated as STALE.
            final long ageOfFileInMillis = loadTime - playlistLoader.timestamp;
            if( maxAgeMillis > 0L &&
                (ageOfFileInMillis < 0L || ageOfFileInMillis > maxAgeMillis)){
                // stored playlist is older than the allowed age
                setStatus( PlaylistStatus.STALE);
                return null;
            }
            // loaded playlist
            final Playlist playlist = playlistLoader.createPlaylist( Audio543652_PlaylistManager.this);
            setStatus( PlaylistStatus.FRESH);

            return playlist;
        }catch( final FileNotFoundException e){
            setStatus( PlaylistStatus.NOT_FOUND);
        }catch( final IOException e){
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING);
        }
        
        return null;
    }
    
    /**
     * Reads the status that setStatus committed, using the same preferences file name as
     * saveStatus; returns UNKNOWN until a status has been stored.
     */
    static PlaylistStatus readStatus( final ContextWrapper wrapper){
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev546104.app985079.Audio543652.PlaylistManager", Context.MODE_PRIVATE);
        if( prefs != null && prefs.contains( "STATUS")){
            final String name = prefs.getString( "STATUS", defaultStatus.name());
            return PlaylistStatus.valueOf( name);
        }
        return defaultStatus;
    }
    
    /**
     * The action and broadcast names used here begin with this string; the extra keys do not.
     */
    public static String getActionPrefix(){
        return "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.";
    }
    
    /**
     * Replaces the playlist that EXPAND and SAVE work on, with no status change or broadcast.
     */
    static void setCurrentPlaylist( final Playlist p){
        currentPlaylist = p;
    }
    
    /**
     * Sets SAVING, writes p to fileName through a new store and, on success, records SAVED and
     * broadcasts PLAYLIST_SAVED. A null playlist, a null or empty name, or an IOException all end
     * in ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist( final Playlist p, final String fileName){
        if( p != null && fileName != null && !"".equals(fileName)){
            setStatus( PlaylistStatus.SAVING);
            
            // Kept in the field so onDestroy can see it; onDestroy does not cancel it while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistStore( p);
            if( playlistLoader == null){
                return;
            }
            
            try{
                playlistLoader.save( this, fileName);
                setStatus( PlaylistStatus.SAVED);
                broadcastPlaylistSaved( fileName);
                return;
            }catch( final IOException e){
                e.printStackTrace();
            }
        }
        
        // setStatus runs first because broadcastError copies the current status into the
        // broadcast.
        setStatus( PlaylistStatus.ERROR_SAVING);
        broadcastError( fileName, null);
        return;
    }
    
    /**
     * Updates the in-memory status and persists it, so this instance and readStatus callers in
     * other components see the same value.
     */
    private void setStatus( final PlaylistStatus newStatus){
        status = newStatus;
        saveStatus( "STATUS", newStatus);
    }
    
    private void broadcastPlaylistSaved( final String fileName){
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", fileName);
        
        localBroadcastManager.sendBroadcast( broadcast);
        return;
    }
    
    private void saveStatus( final String key, final PlaylistStatus value){
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app985079.Audio543652.PlaylistManager", Context.MODE_PRIVATE);
        if( prefs != null){
            final SharedPreferences.Editor editor = prefs.edit();
            if( editor != null){
                editor.putString( key, value.name());
                // commit writes synchronously, so a readStatus call right after setStatus already
                // sees the new value.
                editor.commit();
            }
        }
        return;
    }
    
    /**
     * Sends the ERROR broadcast with the current status name; the file name and playlist id are
     * added only when non-null, so receivers must handle their absence.
     */
    private void broadcastError( final String fileName, final String playlistId){
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.STATUS", status.name());
        if( fileName != null){
            broadcast.putExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", fileName);
        }
        if( playlistId != null){
            broadcast.putExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        localBroadcastManager.sendBroadcast( broadcast);
        return;
    }
    
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    
    static boolean isExpanding( final ContextWrapper wrapper){
        return readStatus( wrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reports true for EXPANDING as well as LOADING; isSaving below likewise counts EXPANDING as
     * saving.
     */
    static boolean isLoading( final ContextWrapper wrapper){
        final PlaylistStatus status = readStatus( wrapper);
        if( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING){
            return true;
        }else{
            return false;
        }
    }
    
    static boolean isSaving( final ContextWrapper wrapper){
        final PlaylistStatus status = readStatus( wrapper);
        if( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING){
            return true;
        }else{
            return false;
        }
    }
    
    @Override
    public void onCreate(){
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        return;
    }
    
    @Override
    public void onDestroy(){
        // A load or save in progress is marked cancelled unless the status is SAVING, so a save
        // that is under way is not cancelled when the service is destroyed.
        if( status != PlaylistStatus.SAVING && playlistLoader != null){
            if( playlistLoader.isLoading() || playlistLoader.isSaving()){
                playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        
        // An expander that has started or is still expanding is cancelled as well.
        if( playlistExpander != null){
            if( playlistExpander.isStarted() || playlistExpander.isExpanding()){
                playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
        return;
    }
    
    @Override
    protected void onHandleIntent( final Intent intent){
        // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
        // jobs never overlap.
        if( intent != null){
            final String action = intent.getAction();
            
            if( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.action.LOAD".equals( action)){
                // LOADING is set before the name is checked, so isLoading reports true from the
                // very start of the job.
                setStatus( PlaylistStatus.LOADING);
                final String targetFile = intent.getStringExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms applies only when the extra is missing; intents from
                // createLoadIntent always carry 0.
                final long maxAgeMillis = intent.getLongExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if( targetFile == null || "".equals(targetFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(targetFile, null);
                } else {
                    final Playlist playlist = loadPlaylist(targetFile, maxAgeMillis);
                    // Cancellation wins over a successful load: a playlist that arrived after a
                    // CANCEL is dropped and reported as CANCELLED_LOADING.
                    if ((cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(targetFile, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // The service is told about the playlist only once the cancel checks
                            // have passed, and before it is published as currentPlaylist.
                            AudioService.onPlaylistLoaded( playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is assigned before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", targetFile);
                            broadcastIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Failure reply; its STATUS extra carries what loadPlaylist set, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", targetFile);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }else if( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.action.EXPAND".equals( action)){
                setStatus( PlaylistStatus.EXPANDING);
                
                // Snapshot of the static playlist, so a setCurrentPlaylist call during expansion
                // does not change the source.
                final Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist != null){
                    final String playlistId = sourcePlaylist.id;
                    
                    // Four string-array resource ids supply the new track data; each defaults to 0
                    // when its extra is missing.
                    final int filesResId = intent.getIntExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILES_RES_ID",
                                0);
                    final int titlesResId = intent.getIntExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                    final int descResId = intent.getIntExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                    final int trackTypesResId = intent.getIntExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                    final String fileName = intent.getStringExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the flag is set and the name is not empty; a null
                    // name passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    Playlist targetPlaylist = null;
                    // A CANCEL that came before this job started stops it before any resources are
                    // read.
                    if( cancelled){
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, sourcePlaylist.id);
                        return;
                    }else if( sourcePlaylist != null){
                        final Resources res = getResources();
                        if( res != null){
                            playlistExpander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.name);
                            if( playlistExpander != null){
                                final String[] files = res.getStringArray( filesResId);
                                final String[] titles = res.getStringArray( titlesResId);
                                final String[] descriptions = res.getStringArray( descResId);
                                final String[] trackTypes = res.getStringArray( trackTypesResId);
                                
                                // The playback index, repeat and shuffle modes and position are
                                // copied, so the expanded playlist carries the source's playback
                                // state.
                                playlistExpander.currentIndex = sourcePlaylist.currentIndex;
                                playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                                playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                playlistExpander.position = sourcePlaylist.position;
                                
                                targetPlaylist = playlistExpander.expand( files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expansion, so a playlist built after a CANCEL is never
                    // published.
                    if( playlistExpander != null && playlistExpander.isCancelled()){
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId);
                        return;
                    }
                    if (targetPlaylist != null) {
                        // If saveAfterExpanding is set, savePlaylist below replaces EXPANDED with
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // The service receives the expanded playlist, not the source one.
                        AudioService.onPlaylistExpanded(targetPlaylist);
                        
                        if (targetPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = targetPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.PLAYLIST_ID", targetPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(targetPlaylist, fileName);
                        }
                    }else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when there is no current playlist to expand.
                setStatus( PlaylistStatus.ERROR_EXPANDING);
                broadcastError( null, null);
                return;
            }else if( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.action.SAVE".equals( action)){
                // savePlaylist sets SAVING again itself; a null currentPlaylist ends in
                // ERROR_SAVING with an error broadcast.
                setStatus( PlaylistStatus.SAVING);
                
                savePlaylist( currentPlaylist, intent.getStringExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME"));
            }else if( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.action.CANCEL".equals( action)){
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId){
        if( intent != null){
            final String command = intent.getAction();
            // IntentService hands queued intents to its worker one by one, so a queued CANCEL
            // would be seen only after the running job ended; catching it here on the main thread
            // reaches the running loader or expander at once.
            if( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.action.CANCEL".equals( command)){
                cancelled = true;
                if( playlistLoader != null){
                    playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if( playlistExpander != null){
                    playlistExpander.cancel();
                }
                // stopSelf without a start id stops the service even when other intents are
                // queued, and onDestroy then cancels what is still running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand( intent, flags, startId);
    }
}
