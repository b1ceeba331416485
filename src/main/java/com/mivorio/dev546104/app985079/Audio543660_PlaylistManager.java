/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, choosing the path by intent action in onHandleIntent. Load, expand and save each record
 * a PlaylistStatus both in the volatile field and in private shared preferences, so static helpers
 * such as readStatus and isLoadingOrExpanding can check progress from any ContextWrapper. Results
 * go out as local broadcasts. Loaded or expanded playlists are handed to AudioService and kept in
 * the static currentPlaylist, which expand and save read, so a playlist must first be loaded or
 * set through setCurrentPlaylist. Cancellation arrives through onStartCommand on the main thread,
 * which flags the loader or expander that is running.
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

/**
 * Handles asynchronous requests to load, expand or save a playlist
 * within a service on a separate handler thread.
 */
public class Audio543660_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcasts also copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Replaced by each load or save (and the expander by each expand) and kept in fields so
     * onStartCommand and onDestroy can cancel the operation in flight from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Only ever set to true, so once a cancel arrives it stays set for the rest of this service
     * instance; a new instance starts false.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives a single service instance while the process lives; load and expand
     * replace it, while expand and save read it.
     */
    private static Playlist currentPlaylist; 

	/**
	 * Obtained in onCreate; every broadcast goes through it, so only receivers registered in this
	 * process get them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	//Prevent collisions with action names or broadcast names below (done by prepending app's package name)
	private static final String PREFIX = "com.mivorio.dev546104.app985079.Audio543660.PlaylistManager.";

	/**
	 * Private preference file that holds the last status under the STATUS key.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev546104.app985079.Audio543660.PlaylistManager";
	
	public static String getPrefix() {
		return PREFIX;
	}
    
    /**
     * Creates an intent that loads the playlist from the given file.
     * @param context
     * @param fileName
     * @return
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio543660_PlaylistManager.ACTION_LOAD, null, context, Audio543660_PlaylistManager.class);
        intent.putExtra(Audio543660_PlaylistManager.EXTRA_FILE_NAME, fileName);
        // A max age of 0 turns off the staleness check, unlike the 24-hour default that
        // onHandleIntent applies when this extra is absent.
        intent.putExtra(Audio543660_PlaylistManager.EXTRA_MAX_AGE_MILLISEC, 0L);
        
        return intent;
    }
    
    /**
     * Creates the service; the worker thread is named after the class.
     */
    public Audio543660_PlaylistManager() {
        super("Audio543660_PlaylistManager");
    }
    
    /**
     * Load the saved playlist from the file specified.
     *
     * @param fileName
     * @param maxAge maximum age in milliseconds, or 0 for no limit
     * @return Playlist loaded or null if unsuccessful or stale
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Returns null on every outcome other than a fresh load; the status set along the way
        // tells which one happened.
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistStore();
        
        if (playlistLoader != null)
            try {
                // Taken before loading, so time spent reading the file doesn't add to its age.
                // With maxAge 86400000 (24 h) and a stored timestamp 90000000 ms before this time,
                // fileAge is 90000000 and the playlist is STALE; a timestamp ahead of the clock
                // gives a negative age, also STALE.
                final long currentTime = System.currentTimeMillis();

                playlistLoader.load(this, fileName);

                // A cancelled load sets no status here; onHandleIntent detects the cancellation
                // after this method returns.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long fileAge = currentTime - playlistLoader.timestamp;

                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
	                    setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = playlistLoader.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                }
                else if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }
    
	/**
	 * Falls back to UNKNOWN when the key was never written; valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		String statusName = PlaylistStatus.UNKNOWN.name();
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(Audio543660_PlaylistManager.STATUS))
			statusName = preferences.getString(Audio543660_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name());

		return PlaylistStatus.valueOf(statusName);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name fails before any store is built. On success the
	 * status becomes SAVED and only then is the saved broadcast sent.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Storing the new store in the field lets onStartCommand flag it as cancelled; onDestroy
		// leaves it alone while status is SAVING.
		playlistLoader = new Playlist.PlaylistStore(playlist);
		
		if (playlistLoader == null) return;
		
		try {
			playlistLoader.save(this, fileName);
			
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field is set before anything is broadcast because broadcastError reads it, so callers
	 * must call this before broadcasting an error.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}
	
	private void saveStatus(String keyName, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(keyName, status.name());
				// commit writes synchronously on the worker thread, so the status is persisted
				// before any broadcast that follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell ERROR_* from CANCELLED_* outcomes;
	 * file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a service instance and
	 * returns the last value written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus managerStatus = readStatus(context);

		return managerStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus managerStatus = readStatus(context);

		return managerStatus == PlaylistStatus.LOADING || managerStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus managerStatus = readStatus(context);

		return managerStatus == PlaylistStatus.SAVING || managerStatus == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While status is SAVING the loader's state is left untouched, so a save under way is not
    	// flagged CANCELLED.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    	
    	if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isExpanding()))
			playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	Playlist playlist = null;
            	
        		final String fileName = intent.getStringExtra(Audio543660_PlaylistManager.EXTRA_FILE_NAME);
        		// Defaults to 86400000 ms (24 h) when the extra is absent; createLoadIntent always
        		// passes 0.
        		final long maxAge = intent.getLongExtra(Audio543660_PlaylistManager.EXTRA_MAX_AGE_MILLISEC, 86400000L);
        		
            	if (fileName != null && !"".equals(fileName))
            		playlist = loadPlaylist(fileName, maxAge);
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(fileName, null);
            		return;
            	}
            	
            	// Checked after loading returns, so a cancel during the load reports
            	// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED even though playlist is null.
            	if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(fileName, null);
            		return;
            	}
            	
        		// The broadcast carries whatever status loadPlaylist left, such as STALE or
        		// NOT_FOUND.
        		if (playlist == null) {
    				final Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    				broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
    				broadcastManager.sendBroadcast(broadcastIntent);
    			
    				return;
    			}
            		
	            if (playlist != null) {
	    			// AudioService is notified before currentPlaylist is replaced and before the
	    			// loaded broadcast goes out.
	    			AudioService.onPlaylistLoaded(playlist);
	    			final Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			setCurrentPlaylist(playlist);
	    			broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
	    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    			broadcastManager.sendBroadcast(broadcastIntent);
	            }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	final Playlist playlist = getCurrentPlaylist();
            	
            	if (playlist != null) {
                	final String playlistId = playlist.id;
                	
                	// Each missing resource id extra defaults to 0, so the sender must supply all
                	// four.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
        			// An empty name turns saving off; a null name passes this test, and
        			// savePlaylist then reports ERROR_SAVING.
        			final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			
        			Playlist expandedPlaylist = null;
        			
        			// A cancel that arrived before expansion starts ends the request without
        			// building an expander.
        			if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			return;
        			}
        			else if (playlist != null) {
            			final Resources resources = getResources();
            			
                        if (resources != null) {
        					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        					
        					if (playlistExpander != null) {
	        					final String[] trackFilePaths = resources.getStringArray(filesResId);
			                    final String[] trackNames = resources.getStringArray(titlesResId);
			                    final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
			                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
			                    
			                    // Carries the current playlist's index, repeat and shuffle modes
			                    // and position into the expander before expansion.
			                    playlistExpander.currentIndex = playlist.currentIndex;
			                    playlistExpander.repeatMode = playlist.repeatMode;
			                    playlistExpander.shuffleMode = playlist.shuffleMode;
			                    playlistExpander.position = playlist.position;
			                    
			                    expandedPlaylist = playlistExpander.expand(trackFilePaths, trackNames, trackDescriptions, trackTypes).build();
        					}
        				}
        			}
        			
        			// A cancel during expansion overrides any result, so a built expandedPlaylist
        			// is dropped.
        			if (playlistExpander != null && playlistExpander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            			
            			return;
        			}
        			
                	if (expandedPlaylist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			
    					// Given the expanded playlist, not the one before expansion.
    					AudioService.onPlaylistExpanded(expandedPlaylist);
    					
    					if (expandedPlaylist != null) {
	        				final Intent broadcastIntent = new Intent();
	        				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				setCurrentPlaylist(expandedPlaylist);
	        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        				broadcastManager.sendBroadcast(broadcastIntent);
    					}
    					
            			// Runs after the expanded broadcast, so receivers see EXPANDED before
            			// SAVING and then SAVED or ERROR_SAVING.
            			if (saveAfterExpanding)
    						savePlaylist(expandedPlaylist, fileName);
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
                	}
                } else {
        			// With no current playlist the error goes out with neither file name nor
        			// playlist id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// If no playlist was loaded or expanded first, savePlaylist gets null and reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
				final Playlist playlist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

				savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread, so the flags set here reach the running request. super still queues the cancel
		// intent, which onHandleIntent ignores.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			
			if (playlistExpander != null)
				playlistExpander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Preference key under which setStatus stores the status name.
	 */
	private static final String STATUS = "STATUS";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * The extra keys use their own fixed prefix rather than PREFIX, so senders must use these
	 * exact strings.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILE_NAME = "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISEC = "com.mivorio.dev546104.app985079.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app985079.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app985079.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast actions, sent only through the local broadcast manager.
	 */
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
}
